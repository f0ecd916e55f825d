/*
 * Bridges a web page to native video playback with two engines: ExoPlayer built on Media3 and
 * OkHttp, and NativeVlc as the alternative engine, chosen by `want` and applied on the next
 * `load()`. The page calls the `@JavascriptInterface` methods from its own thread, and each one
 * either posts its work to the UI thread or reads volatile counters. On the main looper, a 250 ms
 * ticker refreshes those counters and runs a frozen-picture watchdog. Player events and errors go
 * back to the page through `emit`. Stalls, ended live streams and a live position that falls
 * behind the window trigger a bounded stop/prepare restart before an error is reported.
 */
package tv.brironex.app

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import okhttp3.OkHttpClient

import org.json.JSONArray
import org.json.JSONObject

/**
 * Moteur de lecture Android — Media3/ExoPlayer : décodage logiciel FFmpeg
 * via extension, fallback décodeur, audio français préféré, buffer réglé
 * direct/replay, watchdog image-figée + auto-reconnexion du live ; VLC en
 * moteur alternatif.
 *
 * Exposé en JavascriptInterface. Les états remontent via JS
 * `window.Brironex._on(evt, data)` — évènements: state,playing,pause,frame,
 * size,tracks,noaudio,error,retry,vlc.
 */
@SuppressLint("UnsafeOptInUsageError")
class NativePlayer(
    private val act: Activity,
    private val web: WebView,
    private val container: ViewGroup
) {
    /**
     * Null until the first Exo `load()` builds it through `ensure`, and again after `release()`;
     * it is torn down and rebuilt whenever the stream class or the buffer level changes.
     */
    private var player: ExoPlayer? = null
    /**
     * Without built-in controls; the page drives everything through the bridge methods.
     */
    private val view: PlayerView = PlayerView(act).apply {
        useController = false
        setBackgroundColor(Color.BLACK)
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        // Starts at 0×0 and hidden; `setRect` gives it a size and `load` makes it visible.
        layoutParams = ViewGroup.LayoutParams(0, 0)
        visibility = View.GONE
    }
    /**
     * Every player call, watchdog and delayed runnable goes through this main-looper handler, so
     * ExoPlayer is only touched from the thread it was built on.
     */
    private val main = Handler(Looper.getMainLooper())
    private var tok = 0
    private var isLive = false

    // --- watchdog image figée + reconnexion ---
    private var wPos = -1L
    /**
     * Time of the last observed position change, from `elapsedRealtime`, so clock changes do not
     * affect it.
     */
    private var wAt = 0L
    /**
     * Consecutive restart attempts; reset on `STATE_READY` and on every new load, and also used as
     * the attempt counter for the behind-live-window recovery.
     */
    private var stalls = 0
    /**
     * Wall-clock timestamps of recent reconnects; entries older than 60 s are pruned in
     * `reconnect`.
     */
    private val recon = ArrayList<Long>()

    // --- métriques thread-safe pour les accesseurs synchrones @JavascriptInterface ---
    // (appelés depuis le thread JS du WebView → alimentées par un poll 250 ms
    // et par les évènements.)
    @Volatile private var cPos = 0.0
    @Volatile private var cDur = 0.0
    @Volatile private var cBuf = 0.0
    @Volatile private var cPlaying = false
    @Volatile private var cTracks = "{}"
    /**
     * Self-reposting 250 ms loop. `ensure`, `load` and `onResume` paths always remove it before
     * posting, so only one loop runs; `stop`, the stopper and `release` remove it to end the loop.
     */
    private val ticker = object : Runnable {
        override fun run() {
            snapshot()
            if (useVlc) vlc?.watch() else watch()
            main.postDelayed(this, 250)
        }
    }

    // --- relance du direct au retour de l'arrière-plan ---
    private var resumeOnReturn = false
    // want = choix utilisateur du moteur ; useVlc = moteur réellement en lecture.
    @Volatile private var want = "exo"
    /**
     * Set only after the VLC engine accepted a load, and cleared on a failed load, an Exo load,
     * stop, drop and release; the event filter, snapshot and every control method branch on it.
     */
    @Volatile private var useVlc = false
    /**
     * Only "big", "small" or "normal" reach this field (see `setBuffer`); it is read when Exo is
     * rebuilt and is passed to VLC on load.
     */
    @Volatile private var bufLevel = "normal"
    /**
     * Last non-fullscreen placement in pixels (left, top, width, height), or null for fullscreen;
     * kept so an engine created later starts with the current placement.
     */
    private var lastRect: IntArray? = null
    private var vlc: NativeVlc? = null
    /**
     * Synchronized lazy creation, because it can be reached from the JS thread (`vlcState`,
     * `vlcGet`) as well as from the UI thread. The callback drops engine events while Exo is
     * active, except "vlc", which carries engine status to the page.
     */
    @Synchronized private fun vlcEng(): NativeVlc = vlc ?: NativeVlc(act, container) { ev, d ->
        if (ev == "vlc" || useVlc) { // évènements VLC relayés seulement si VLC est actif (sauf « vlc »)
            // Cached so that the synchronous `tracks()` getter returns VLC's list while VLC plays.
            if (ev == "tracks") cTracks = d.toString()
            emit(ev, d)
        }
    }.also { it.setRect(lastRect); vlc = it }
    /**
     * Private preferences; the "playing" key holds "film", "direct" or an empty string, and
     * "vlcCrash" is cleared by `vlcReset`.
     */
    private val prefs: SharedPreferences by lazy { act.getSharedPreferences("nx", Context.MODE_PRIVATE) }

    /**
     * Copies the active engine's metrics into the volatile fields that the JS thread reads; with
     * no engine present all four are zeroed.
     */
    private fun snapshot() {
        if (useVlc) {
            // Compteurs depuis VLC ; remis à zéro sans moteur
            vlc?.let { v ->
                cPos = v.pos / 1000.0
                cDur = v.dur / 1000.0
                // The buffered value is set equal to the position on this path.
                cBuf = cPos
                cPlaying = v.playing
            } ?: run { cPos = 0.0; cDur = 0.0; cBuf = 0.0; cPlaying = false }
            return
        }
        val p = player
        if (p == null) { cPos = 0.0; cDur = 0.0; cBuf = 0.0; cPlaying = false; return }
        // Clamped at 0 because Media3 reports unknown times as the negative `C.TIME_UNSET`; for
        // example, an unknown live duration is published as 0.0.
        cPos = p.currentPosition.coerceAtLeast(0) / 1000.0
        cDur = p.duration.coerceAtLeast(0) / 1000.0
        cBuf = p.bufferedPosition.coerceAtLeast(0) / 1000.0
        cPlaying = p.isPlaying
    }

    /**
     * Index 0 places the video view beneath any sibling views added later in the same container.
     */
    init { container.addView(view, 0) }

    /**
     * Armed by the listener on entering buffering while play is requested. For VOD, if the
     * buffered position grew by more than 500 ms since arming, it waits another 25 s. For live,
     * `advancing` is always false, so one timeout leads to a reconnect.
     */
    private val stallCheck: Runnable = object : Runnable {
        override fun run() {
            val p = player ?: return
            // Buffering bloqué : en VOD, si le buffer avance encore on patiente,
            // sinon on relance.
            if (p.playWhenReady && p.playbackState == Player.STATE_BUFFERING) {
                // Example: armed at 40 000 ms buffered, now 40 300 ms, so the check is false and a
                // reconnect follows; at 41 000 ms the wait is extended.
                val advancing = !isLive && p.bufferedPosition > stallBuf + 500
                if (!advancing) reconnect(p, "flux figé")
                // download vivant : on laisse filer
                else { stallBuf = p.bufferedPosition; main.postDelayed(this, 25000) }
            }
        }
    }
    /**
     * Buffered position at the moment `stallCheck` was armed or last extended.
     */
    private var stallBuf = 0L

    /** Watchdog image figée. */
    private fun watch() {
        // Runs from the ticker only while Exo is the active engine.
        val p = player ?: return
        if (!p.isPlaying) { wPos = -1; return }
        val pos = p.currentPosition
        val now = SystemClock.elapsedRealtime()
        // Any position change refreshes the reference. Paused playback resets `wPos` to -1 one
        // line above, so pauses never count as frozen time.
        if (pos != wPos) { wPos = pos; wAt = now; return }
        // Example: position unchanged from t=0 while playing; the first poll past 8000 ms, about
        // 8.25 s, restarts the stream, and `wPos` resets so the next sample starts a fresh window.
        if (now - wAt > 8000) { wPos = -1; reconnect(p, "image figée") }
    }

    /** Reconnexion auto : max 3 essais de suite, fenêtre glissante 60 s max 5.
     *  Au-delà : erreur ERROR_CODE_STALL. */
    private fun reconnect(p: ExoPlayer, why: String) {
        // Wall-clock time, matching the timestamps kept in `recon`.
        val t = System.currentTimeMillis()
        recon.removeAll { t - it > 60_000 }
        // Two limits apply: 3 consecutive tries without reaching READY, or 5 tries inside 60 s
        // even with READY in between. Example: a sixth stall 50 s after the first one reports
        // ERROR_CODE_STALL and does not restart.
        if (stalls >= 3 || recon.size >= 5) {
            emit("error", JSONObject().put("code", "ERROR_CODE_STALL").put("msg", why).put("http", 0))
            return
        }
        // The attempt number goes to the page in "retry", counting from 1.
        stalls++; recon.add(t)
        emit("retry", JSONObject().put("n", stalls).put("why", why))
        // relance : stop puis prepare
        p.stop()
        p.prepare()
        p.playWhenReady = true
    }

    /**
     * Returns the existing player when it matches the requested configuration, otherwise builds a
     * new one, attaches it to the view and starts the ticker.
     */
    private fun ensure(live: Boolean): ExoPlayer {
        player?.let {
            // Reconstruit le player si la classe de flux (live / VOD) ou le
            // niveau de buffer change
            if (curLive != live || builtLevel != bufLevel) {
                // The view is detached first so it never holds a released player.
                view.player = null; it.release(); player = null
            } else return it
        }
        // Records the configuration this instance was built for. `curLive` starts as null, so the
        // first call always builds.
        curLive = live; builtLevel = bufLevel
        // French is preferred for audio and subtitles, using the two-letter and both three-letter
        // language codes.
        val selector = DefaultTrackSelector(act)
        selector.setParameters(selector.buildUponParameters()
            .setPreferredAudioLanguages("fr", "fra", "fre")
            .setPreferredTextLanguage("fr"))
        // Extension renderers such as FFmpeg are tried before platform decoders, and decoder
        // fallback lets initialisation move on to another decoder when one fails.
        val renderers = DefaultRenderersFactory(act)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER) // FFmpeg prioritaire si dispo
            .setEnableDecoderFallback(true) // MediaCodec planté → repli logiciel
        // Données via le client OkHttp partagé
        val httpFactory = OkHttpDataSource.Factory(http).setUserAgent(userAgent)
        // Wraps the OkHttp source so that local and other non-HTTP URIs also resolve.
        val dataFactory = DefaultDataSource.Factory(act, httpFactory)
        // Any other value of `bufLevel` means the normal profile.
        val big = bufLevel == "big"; val small = bufLevel == "small"
        // Time thresholds do not win over the byte target, so `setTargetBufferBytes` caps memory
        // even when the time windows are not yet full.
        val load = DefaultLoadControl.Builder()
            .setPrioritizeTimeOverSizeThresholds(false)
            .apply {
                // Live profile: 15–30 s window; start after 0.5, 0.8 or 2 s (small, normal, big)
                // and resume after a rebuffer at 1.5, 2.5 or 5 s.
                if (live) {
                    // DIRECT
                    setBufferDurationsMs(
                        15000,
                        30000,
                        if (big) 2000 else if (small) 500 else 800,
                        if (big) 5000 else if (small) 1500 else 2500)
                    // The big level takes precedence over low RAM; otherwise 24 MiB on low-RAM
                    // devices and 40 MiB elsewhere.
                    setTargetBufferBytes((if (big) 48 else if (lowRam) 24 else 40) * 1024 * 1024)
                } else {
                    // REPLAY
                    val lo = when { big -> 30000; else -> 15000 }
                    // Example: small VOD uses min 15 000, max 20 000, start 500 and rebuffer 2000
                    // ms; big uses 30 000, 60 000, 2500 and 5000 ms.
                    val hi = when { big -> 60000; small -> 20000; else -> 30000 }
                    val play = when { big -> 2500; small -> 500; else -> 1000 }
                    val vodRebuf = when { big -> 5000; small -> 2000; else -> 3000 }
                    setBufferDurationsMs(lo, hi, play, vodRebuf)
                    // Byte cap: big gets 96 MiB, or 64 on low RAM; other levels get 64 MiB, or 40
                    // on low RAM.
                    setTargetBufferBytes((if (big) (if (lowRam) 64 else 96) else (if (lowRam) 40 else 64)) * 1024 * 1024)
                }
            }.build()
        // The load control, track selector and data source built above are all tied to this
        // instance, which is why a level or class change requires a rebuild.
        val p = ExoPlayer.Builder(act, renderers)
            .setTrackSelector(selector).setLoadControl(load)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataFactory)).build()
        // Every callback runs on the main looper, as do the handlers used here.
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(s: Int) {
                // Any state change cancels a pending stall check; it is re-armed only when
                // buffering starts again.
                main.removeCallbacks(stallCheck)
                // Reaching READY means playback recovered, so the consecutive-try counter restarts
                // from 0.
                if (s == Player.STATE_READY) stalls = 0
                // Watchdog uniquement quand playWhenReady reste coincé en buffering.
                if (p.playWhenReady) {
                    if (s == Player.STATE_BUFFERING) {
                        stallBuf = p.bufferedPosition
                        // Live streams are given 10 s and VOD 25 s before the stall check runs.
                        main.postDelayed(stallCheck, if (isLive) 10_000 else 25_000)
                    } else if (isLive && s == Player.STATE_ENDED) { reconnect(p, "flux terminé"); return }
                }
                // Duration in seconds, with the unknown value clamped to 0; other states map to
                // "idle".
                emit("state", JSONObject()
                    .put("state", when (s) { Player.STATE_BUFFERING -> "buffering"; Player.STATE_READY -> "ready"; Player.STATE_ENDED -> "ended"; else -> "idle" })
                    .put("dur", p.duration.coerceAtLeast(0) / 1000.0))
            }
            // Fires on every transition, including pauses caused by buffering.
            override fun onIsPlayingChanged(isPlaying: Boolean) { emit(if (isPlaying) "playing" else "pause", JSONObject()) }
            override fun onPlayerError(error: PlaybackException) {
                main.removeCallbacks(stallCheck)
                // Recovery is silent, with no "retry" event, and shares the `stalls` budget; after
                // 3 attempts the error is reported like any other.
                if (isLive && error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    // Direct sorti de la fenêtre : on repart du bord du direct
                    val maxTries = 3
                    // Moves to the live edge and re-prepares. `stalls` is reset when READY is
                    // reached.
                    if (stalls < maxTries) { stalls++; p.seekToDefaultPosition(); p.prepare(); return }
                }
                // Code HTTP de la première réponse invalide dans la chaîne des causes
                var cause: Throwable? = error.cause
                var httpCode = 0
                // Walks the cause chain to the first HTTP status error; "http" stays 0 when there
                // is none.
                while (cause != null) {
                    if (cause is HttpDataSource.InvalidResponseCodeException) { httpCode = cause.responseCode; break }
                    cause = cause.cause
                }
                emit("error", JSONObject()
                    .put("code", error.errorCodeName)
                    .put("msg", error.message ?: "")
                    .put("http", httpCode))
            }
            // The cached string serves the synchronous `tracks()` getter, and the event pushes the
            // same data to the page.
            override fun onTracksChanged(tracks: Tracks) {
                cTracks = tracksJson(tracks).toString()
                emit("tracks", tracksJson(tracks))
                // Pistes audio présentes mais aucune décodable → on le signale
                val audio = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
                // Only when audio groups exist and not one is decodable; a stream with no audio
                // track at all sends no warning.
                if (audio.isNotEmpty() && audio.none { it.isSupported }) {
                    // Reports the MIME type of the first track of the first audio group, or an
                    // empty string.
                    val codec = audio[0].getTrackFormat(0).sampleMimeType ?: ""
                    emit("noaudio", JSONObject().put("codec", codec))
                }
            }
            override fun onRenderedFirstFrame() { emit("frame", JSONObject()) }
            override fun onVideoSizeChanged(sz: VideoSize) { emit("size", JSONObject().put("w", sz.width).put("h", sz.height)) }
        })
        // Attaching to the view routes video output to its surface.
        view.player = p
        player = p
        // Remove then post keeps a single ticker loop running.
        main.removeCallbacks(ticker); main.post(ticker)
        return p
    }

    /**
     * Nullable so the first `ensure` always sees a mismatch.
     */
    private var curLive: Boolean? = null
    /**
     * The empty initial value never equals a real level, so the first build always records one.
     */
    private var builtLevel = ""
    /**
     * True when the system flags the device as low-RAM or its total memory is below the fixed byte
     * threshold; any failure while querying counts as false. It is computed once.
     */
    private val lowRam: Boolean by lazy {
        try { val am = act.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo(); am.getMemoryInfo(mi)
            am.isLowRamDevice || mi.totalMem < 2_411_724_800L } catch (_: Throwable) { false }
    }
    /**
     * Safe to call from any thread: the script is posted to the WebView's thread.
     */
    private fun emit(ev: String, data: JSONObject) {
        // The guard skips the call when the page has not defined the handler. The event name is
        // quoted and the payload is inserted as JSON text.
        val js = "window.Brironex&&Brironex._on&&Brironex._on(${JSONObject.quote(ev)},$data)"
        web.post { web.evaluateJavascript(js, null) }
    }

    private val userAgent = "Brironex TV/5.8 (Android)"
    /**
     * Shared client from `Net`, so playback requests reuse its connection pool and settings.
     */
    private val http: OkHttpClient = Net.http

    /**
     * Result has the shape {audio:[…], text:[…]}; video and other track types are left out.
     */
    private fun tracksJson(tracks: Tracks): JSONObject {
        val audio = JSONArray(); val text = JSONArray()
        tracks.groups.forEachIndexed { gi, g ->
            for (ti in 0 until g.length) {
                // Here "g" is the index in `tracks.groups` and "i" the index within that group;
                // `selectTrack` expects exactly these values back.
                val f = g.getTrackFormat(ti)
                // The label falls back to the language, then to a 1-based "Piste n", so the second
                // unlabelled track shows "Piste 2".
                val entry = JSONObject().put("g", gi).put("i", ti)
                    .put("label", f.label ?: f.language ?: "Piste ${ti + 1}")
                    .put("lang", f.language ?: "").put("on", g.isTrackSelected(ti))
                    .put("codec", f.sampleMimeType ?: "")
                when (g.type) {
                    C.TRACK_TYPE_AUDIO -> audio.put(entry)
                    C.TRACK_TYPE_TEXT -> text.put(entry)
                }
            }
        }
        return JSONObject().put("audio", audio).put("text", text)
    }

    // ---- surface exposée à la webapp ----

    @JavascriptInterface
    fun load(url: String, kind: String, live: Boolean, startMs: Long) {
        // Called from the JS thread; all player work happens on the UI thread.
        act.runOnUiThread {
            // Cancelling the delayed purge keeps the buffer and surface alive when one stream
            // replaces another.
            main.removeCallbacks(stopper) // une lecture neuve annule l'arrêt différé
            main.removeCallbacks(stallCheck)
            // Moteur VLC choisi : Exo mis à l'arrêt, VLC charge le flux.
            if (want == "vlc") {
                // Exo is quieted but kept alive, so switching back needs no rebuild unless its
                // configuration changes.
                try { player?.let { it.playWhenReady = false; it.stop(); it.clearMediaItems() } } catch (_: Throwable) {}
                view.visibility = View.GONE
                // Tracks are cleared until the new engine reports its own.
                tok++; isLive = live; cTracks = "{}"
                useVlc = true
                // Any exception while creating or loading counts as a failed load.
                val ok = try { vlcEng().load(url, live, startMs, bufLevel) } catch (_: Throwable) { false }
                if (ok) {
                    // Records whether the current content is a film or a live stream.
                    try { prefs.edit().putString("playing", if (!live) "film" else "direct").apply() } catch (_: Throwable) {}
                    main.removeCallbacks(ticker); main.post(ticker)
                } else { useVlc = false; emit("error", JSONObject().put("code", "VLC").put("msg", "moteur indisponible").put("http", 0)) }
                return@runOnUiThread
            }
            // Exo : on coupe VLC s'il jouait
            if (useVlc) { try { vlc?.stop() } catch (_: Throwable) {} ; useVlc = false }
            // May rebuild the player when switching between live and VOD, or when the buffer level
            // has changed since the last build.
            val p = ensure(live)
            // A new item gets fresh retry budgets and a fresh watchdog reference.
            tok++; isLive = live; stalls = 0; recon.clear()
            resumeOnReturn = false; wPos = -1
            try { prefs.edit().putString("playing", if (!live) "film" else "direct").apply() } catch (_: Throwable) {}
            // "hls" and "ts" set the MIME type explicitly; any other kind leaves it unset for the
            // media source factory to work out.
            val item = MediaItem.Builder().setUri(Uri.parse(url)).apply {
                when (kind) { "hls" -> setMimeType(MimeTypes.APPLICATION_M3U8); "ts" -> setMimeType(MimeTypes.VIDEO_MP2T) }
            }.build()
            // Reprise : la position de départ est passée directement au moteur.
            p.setMediaItem(item, if (startMs > 0) startMs else C.TIME_UNSET); p.prepare(); p.playWhenReady = true
            view.visibility = View.VISIBLE
            // Restarts the ticker, which is stopped by a finished stop/purge.
            main.removeCallbacks(ticker); main.post(ticker)
        }
    }

    // Appelé depuis le thread JS : le travail passe sur le thread UI.
    @JavascriptInterface
    fun stop() {
        // For the VLC branch, the UI-thread body stops the engine at once, zeroes metrics via
        // `snapshot` and clears the "playing" preference.
        act.runOnUiThread {
            // VLC : arrêt immédiat. Exo : pause tout de suite, purge complète
            // différée de 350 ms (annulée par un load() entrant).
            if (useVlc) { try { vlc?.stop() } catch (_: Throwable) {} ; useVlc = false; isLive = false; resumeOnReturn = false; cTracks = "{}"; main.removeCallbacks(ticker); snapshot();
                try { prefs.edit().putString("playing", "").apply() } catch (_: Throwable) {}; return@runOnUiThread }
            // For Exo, playback pauses now and the purge is queued 350 ms later; a `load()` inside
            // that window cancels it.
            main.removeCallbacks(stallCheck); isLive = false; resumeOnReturn = false
            player?.playWhenReady = false
            // Remove first so repeated stops leave only one pending purge.
            main.removeCallbacks(stopper); main.postDelayed(stopper, 350)
            try { prefs.edit().putString("playing", "").apply() } catch (_: Throwable) {}
        }
    }
    /** Purge différée du dernier stop. Annulée par tout load() entrant : le
     *  buffer n'est pas vidé pendant un zapping. */
    private val stopper = Runnable {
        // Clears the items and hides the view; snapshot then publishes the new state, after the
        // ticker has already been removed.
        player?.stop()
        player?.clearMediaItems()
        view.visibility = View.GONE
        cTracks = "{}"; main.removeCallbacks(ticker); snapshot()
    }

    /** Extension FFmpeg (décodage logiciel) disponible ? */
    @JavascriptInterface
    fun ffmpeg(): Boolean = try { FfmpegLibrary.isAvailable() } catch (_: Throwable) { false }

    /**
     * Takes effect at the next Exo load that needs a rebuild, or at the next VLC load.
     */
    @JavascriptInterface
    fun setBuffer(level: String) { bufLevel = if (level == "big" || level == "small") level else "normal" }

    @JavascriptInterface fun play() = act.runOnUiThread { if (useVlc) vlc?.play() else player?.play() }
    @JavascriptInterface fun pause() = act.runOnUiThread { if (useVlc) vlc?.pause() else player?.pause() }
    /**
     * Seconds from the page become milliseconds; the snapshot is refreshed immediately so
     * `position()` shows the new value without waiting for the ticker.
     */
    @JavascriptInterface fun seek(sec: Double) = act.runOnUiThread { if (useVlc) vlc?.seek((sec * 1000).toLong()) else player?.seekTo((sec * 1000).toLong()); snapshot() }
    /**
     * Applied to both engines whenever they exist, so the rate carries over when engines switch.
     */
    @JavascriptInterface fun setRate(r: Float) = act.runOnUiThread { player?.setPlaybackSpeed(r); vlc?.setRate(r) }
    /**
     * Mute sets volume to 0 or 1, discarding any other volume level.
     */
    @JavascriptInterface fun setMuted(m: Boolean) = act.runOnUiThread { player?.volume = if (m) 0f else 1f; vlc?.setMuted(m) }
    // ---- moteur VLC ----
    @JavascriptInterface
    fun vlcState(): String = try { vlcEng().stateJson() } catch (_: Throwable) { "{\"can\":false}" }
    /**
     * Runs on the calling JS thread; a failure is reported as a "vlc" event with state "error".
     */
    @JavascriptInterface
    fun vlcGet(base: String) { try { vlcEng().get(base) } catch (_: Throwable) { emit("vlc", JSONObject().put("state","error").put("pct",0).put("msg","indisponible")) } }
    @JavascriptInterface
    fun vlcDrop() { act.runOnUiThread {
        // Clears `useVlc` before dropping the engine, so later events are filtered unless they are
        // "vlc".
        try { if (useVlc) { useVlc = false; cTracks = "{}" }; vlcEng().drop() } catch (_: Throwable) {}
    } }
    // Remet à zéro le compteur de plantages VLC
    @JavascriptInterface
    fun vlcReset() { try { prefs.edit().putInt("vlcCrash", 0).apply() } catch (_: Throwable) {} }
    // Choix utilisateur du moteur : "vlc" ou "exo" (défaut) ; pris en compte
    // au prochain load().
    @JavascriptInterface fun setEngine(e: String) { want = if (e == "vlc") "vlc" else "exo" }
    // Moteur RÉELLEMENT en lecture.
    @JavascriptInterface fun engine(): String = if (useVlc) "vlc" else "exo"

    // Métriques lues depuis les compteurs poussés (évènements + poll 250 ms) :
    // aucun accès cross-thread à ExoPlayer depuis le thread JS.
    @JavascriptInterface fun position(): Double = cPos
    /**
     * These getters only read volatile fields, so they are up to 250 ms stale.
     */
    @JavascriptInterface fun duration(): Double = cDur
    @JavascriptInterface fun buffered(): Double = cBuf
    @JavascriptInterface fun isPlaying(): Boolean = cPlaying

    // Placement + coins arrondis. w ≤ 0 = plein écran.
    @JavascriptInterface
    fun setRect(x: Float, y: Float, w: Float, h: Float, radius: Float) {
        // Sizes arrive in dp from the page and are converted to pixels with the display density.
        act.runOnUiThread {
            val dp = { v: Float -> v * act.resources.displayMetrics.density }
            // Reuses the current params when they are margin params; otherwise starts from 0×0.
            val lp = (view.layoutParams as ViewGroup.MarginLayoutParams?) ?: ViewGroup.MarginLayoutParams(0, 0)
            // A width of 0 or less means fullscreen: the view fills the parent, margins are zeroed
            // and the height is ignored.
            if (w <= 0) { lp.width = ViewGroup.LayoutParams.MATCH_PARENT; lp.height = ViewGroup.LayoutParams.MATCH_PARENT; lp.leftMargin = 0; lp.topMargin = 0 }
            else { lp.width = dp(w).toInt(); lp.height = dp(h).toInt(); lp.leftMargin = dp(x).toInt(); lp.topMargin = dp(y).toInt() }
            view.layoutParams = lp
            // Example: density 2 with (10, 20, 160, 90) stores left 20, top 40, width 320, height
            // 180.
            lastRect = if (w <= 0) null else intArrayOf(lp.leftMargin, lp.topMargin, lp.width, lp.height)
            vlc?.setRect(lastRect)
            // The radius in dp is converted inside the outline provider, which is null when there
            // is no radius.
            view.clipToOutline = radius > 0
            view.outlineProvider = if (radius > 0) object : android.view.ViewOutlineProvider() {
                override fun getOutline(v: android.view.View, o: android.graphics.Outline) { o.setRoundRect(0, 0, v.width, v.height, dp(radius)) }
            } else null
            // Plein écran : FIT ; rectangle : ZOOM.
            view.resizeMode = if (w <= 0) AspectRatioFrameLayout.RESIZE_MODE_FIT else AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        }
    }

    /** Mode d'affichage vidéo : "fit" (letterbox, par défaut), "fill"
     *  (remplit en étirant), "cover" (remplit en recadrant). */
    @JavascriptInterface
    fun setFit(mode: String) {
        // Applied to VLC as well, even when it is not the active engine.
        act.runOnUiThread {
            vlc?.setFit(mode)
            // Exo : cover = ZOOM (recadre, ratio conservé), fill = plein
            // étirement, fit = letterbox.
            view.resizeMode = when (mode) {
                "cover" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                "fill" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
        }
    }

    /**
     * Takes effect on the UI thread; with VLC active only the type and group are passed on.
     */
    @JavascriptInterface
    fun selectTrack(type: String, group: Int, index: Int) {
        act.runOnUiThread {
            if (useVlc) { vlc?.selectTrack(type, group); return@runOnUiThread }
            val p = player ?: return@runOnUiThread
            // Any type other than "audio" is treated as text.
            val trackType = if (type == "audio") C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT
            val params = p.trackSelectionParameters.buildUpon()
            // A negative group disables that track type entirely; a valid group re-enables it with
            // an override.
            if (group < 0) {
                params.setTrackTypeDisabled(trackType, true) // groupe -1 = désactiver
            } else {
                params.setTrackTypeDisabled(trackType, false)
                // Groups are indexed like "g" in `tracksJson`; a group or track index that is out
                // of range leaves the selection unchanged.
                val grp = p.currentTracks.groups.getOrNull(group)?.takeIf { index in 0 until it.length } ?: return@runOnUiThread
                // `setOverrideForType` replaces any earlier override for the same type, so only
                // one chosen track applies per type.
                params.setOverrideForType(TrackSelectionOverride(grp.mediaTrackGroup, index))
            }
            // Assigning the parameters triggers a new track selection, which later fires
            // `onTracksChanged`.
            p.trackSelectionParameters = params.build()
        }
    }

    /**
     * "{}" until tracks are known, and again after any stop, purge or engine switch.
     */
    @JavascriptInterface fun tracks(): String = cTracks

    // ---- accesseurs directs (hors pont JS) ----
    fun posMs(): Long = if (useVlc) (vlc?.pos ?: 0L) else (player?.currentPosition?.coerceAtLeast(0) ?: 0L)
    /**
     * Unlike the bridge getters these read the engines live, so they belong on the main thread; an
     * unknown or zero duration gives 0.
     */
    fun durMs(): Long = if (useVlc) (vlc?.dur ?: 0L) else (player?.duration?.takeIf { it > 0 } ?: 0L)
    /**
     * On the VLC path the buffered value equals the position.
     */
    fun bufMs(): Long = if (useVlc) (vlc?.pos ?: 0L) else (player?.bufferedPosition?.coerceAtLeast(0) ?: 0L)
    /**
     * Reports the requested play state, not actual playback, which can still be buffering.
     */
    fun wantsPlay(): Boolean = if (useVlc) (vlc?.wants == true) else (player?.playWhenReady == true)
    fun ended(): Boolean = if (useVlc) (vlc?.ended == true) else (player?.playbackState == Player.STATE_ENDED)
    fun buffering(): Boolean = if (useVlc) (vlc?.buffering == true) else (player?.playbackState == Player.STATE_BUFFERING)

    /** Commandes directes (toggle + seek + play). */
    fun toggle() {
        if (useVlc) { vlc?.toggle(); return }
        val p = player ?: return
        when {
            // Pressing toggle once content has ended restarts it from the beginning.
            p.playbackState == Player.STATE_ENDED -> { p.seekTo(0); p.play() }
            p.playWhenReady -> p.pause()
            else -> p.play()
        }
    }
    /**
     * Negative values are clamped to 0 on the Exo path only.
     */
    fun seekMs(ms: Long) { if (useVlc) { vlc?.seek(ms); snapshot(); return }; player?.let { it.seekTo(ms.coerceAtLeast(0)); snapshot() } }
    fun playNow() { if (useVlc) vlc?.play() else player?.play() }

    /**
     * Chips techniques : résolution · cadence, codec vidéo, HDR, codec et
     * canaux audio.
     */
    fun formatChips(): List<String> {
        // VLC fournit ses propres chips.
        if (useVlc) return vlc?.chips() ?: emptyList()
        // Empty when no Exo player exists; any exception thrown while reading formats ends the
        // list early.
        val p = player ?: return emptyList()
        val out = ArrayList<String>()
        try {
            p.videoFormat?.let { v ->
                val res = when {
                    // Checked from largest to smallest. Example: 1920×800 gives "1080p", 1280×720
                    // gives "720p", and 1440×1080 falls through to "1080p" via its height.
                    v.width >= 3800 || v.height >= 2100 -> "4K"
                    v.width >= 1900 && v.height <= 1100 -> "1080p"
                    v.width >= 1260 && v.height <= 730 -> "720p"
                    else -> "${v.height}p"
                }
                // Frame rates above 1 are rounded, so 29.97 becomes " · 30 i/s"; no resolution
                // chip appears when the height is unknown.
                if (v.height > 0) out.add(res + (if (v.frameRate > 1f) " · ${Math.round(v.frameRate)} i/s" else ""))
                out.add(when {
                    v.sampleMimeType?.contains("avc") == true -> "H.264"
                    v.sampleMimeType?.contains("hevc") == true -> "HEVC"
                    v.sampleMimeType?.contains("vp9") == true -> "VP9"
                    v.sampleMimeType?.contains("av01") == true -> "AV1"
                    v.sampleMimeType?.contains("mpeg2") == true -> "MPEG-2"
                    v.sampleMimeType?.contains("dolby-vision") == true -> "Dolby Vision"
                    else -> ""
                })
                // Only PQ (ST 2084) and HLG transfers add a chip.
                when (v.colorInfo?.colorTransfer) {
                    androidx.media3.common.C.COLOR_TRANSFER_ST2084 -> out.add("HDR10")
                    androidx.media3.common.C.COLOR_TRANSFER_HLG -> out.add("HLG")
                }
            }
            // The audio chip joins codec and channel layout, such as "AAC stéréo", and is omitted
            // when both are empty.
            p.audioFormat?.let { a ->
                val codec = when {
                    // E-AC-3 is tested before AC-3 because "eac3" also contains "ac3".
                    a.sampleMimeType?.contains("eac3") == true -> "Dolby Digital+"
                    a.sampleMimeType?.contains("ac3") == true -> "Dolby Digital"
                    a.sampleMimeType?.contains("true-hd") == true -> "Dolby TrueHD"
                    a.sampleMimeType?.contains("dts") == true -> "DTS"
                    a.sampleMimeType?.contains("mp4a") == true -> "AAC"
                    // The MPEG layer II check comes before the plain "mpeg" check, which would
                    // otherwise match it too.
                    a.sampleMimeType?.contains("mpeg-L2") == true -> "MP2"
                    a.sampleMimeType?.contains("mpeg") == true -> "MP3"
                    a.sampleMimeType?.contains("opus") == true -> "Opus"
                    a.sampleMimeType?.contains("flac") == true -> "FLAC"
                    a.sampleMimeType?.contains("raw") == true -> ""
                    else -> ""
                }
                // Only 1, 2, 6 and 8 channels get a label.
                val ch = when (a.channelCount) { 1 -> "mono"; 2 -> "stéréo"; 6 -> "5.1"; 8 -> "7.1"; else -> "" }
                out.add(listOf(codec, ch).filter { it.isNotEmpty() }.joinToString(" "))
            }
        } catch (_: Throwable) {}
        // Removes empty codec strings, including those of unrecognised video formats.
        return out.filter { it.isNotEmpty() }
    }

    /** Libère les deux moteurs. */
    fun release() {
        // All pending runnables are removed before teardown, so none runs against a released
        // player.
        main.removeCallbacks(ticker); main.removeCallbacks(stopper); main.removeCallbacks(stallCheck)
        view.player = null; player?.release(); player = null
        try { vlc?.release() } catch (_: Throwable) {}; vlc = null; useVlc = false
        // With no engine left, this zeroes the counters read by the page.
        snapshot()
    }

    // Arrière-plan : pause explicite ; un direct qui jouait est relancé
    // (stop/prepare) au retour.
    fun onPause() { if (useVlc) { vlc?.onPause(); return }; val p = player ?: return; resumeOnReturn = isLive && p.playWhenReady; main.removeCallbacks(stallCheck); p.pause() }
    /**
     * Only a live stream that was meant to play is marked for restart on return; VOD simply stays
     * paused where it was. The stall check is cancelled because paused buffering would otherwise
     * trigger a reconnect.
     */
    fun onResume() { if (useVlc) { vlc?.onResume(); return }; val p = player ?: return; if (!resumeOnReturn) return; resumeOnReturn = false; stalls = 0;
        emit("retry", JSONObject().put("n", 0).put("why", "retour"));
        p.stop(); p.prepare(); p.playWhenReady = true
    }
}
