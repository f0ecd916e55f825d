/*
 * Downloads, checks and installs the native libVLC libraries for the device ABI, then plays a link
 * in a VLCVideoLayout placed inside the given container, reporting progress, state, tracks and
 * errors as JSON through emit. get() runs a background thread that streams the zip into the cache,
 * extracts only the three expected libraries while hashing them, and renames the staging folder
 * into place before writing an "ok" marker; have() then turns true and libs() can load them.
 * load() builds LibVLC and MediaPlayer once, attaches the view and calls open(), which bumps gen
 * and posts the blocking stop, set-media and play calls to a worker thread so that stale openings
 * are dropped. Player events, watch() and retry() share pos, moved, stalls and wants, while
 * onPause/onResume stop and later reopen at the saved position. release() quits the worker thread,
 * so it has to be the last call.
 */
package tv.brironex.app

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import java.io.File
import java.io.IOException
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Lecteur libVLC en vue native. Les bibliothèques sont téléchargées à la demande,
 * vérifiées par empreinte SHA-256, puis chargées depuis le dossier de l'application.
 */
class NativeVlc(
    private val act: Activity,
    private val container: ViewGroup,
    private val emit: (String, JSONObject) -> Unit
) {
    /**
     * Constants and the load flag live in the companion, so they are shared by every instance in
     * the process.
     */
    companion object {
        const val VER = "3.6.5"
        /**
         * Reported as "mb" by stateJson, next to the version.
         */
        const val MB = 22
        /**
         * libs() loads the files in this order, with the shared C++ runtime before the libraries
         * that link against it; get() also needs exactly this many verified files.
         */
        private val LIBS = arrayOf("libc++_shared.so", "libvlc.so", "libvlcjni.so")
        // Empreintes SHA-256 attendues, par ABI.
        private val SUMS = mapOf(
            "arm64-v8a" to mapOf(
                "libc++_shared.so" to "ab4e6c71b96b851de45a8a9bd86369e7dbc2130a44b3b4520564be94847910f2",
                "libvlc.so" to "dc1c1ab8c6a4d9a742cb68c75b6aeebbca3d81286114d13f53e451324f26f211",
                "libvlcjni.so" to "93d40e1fb2b2cefdbc1a01c3494eef11883be00cb33eaa3d29044f93742081fb"
            ),
            "armeabi-v7a" to mapOf(
                "libc++_shared.so" to "092a44574c247982e265743acb1227e11a2f079a765814fef1b627dbfb2b79d5",
                "libvlc.so" to "39f4ebcb03e87292afe707499df12b75f5ba456d2bf088ee9dad2fbed2889066",
                "libvlcjni.so" to "f02995f3e5b31b27f395b3e2f22053f3f31ba345ceb3cc5843c47cf718acedd9"
            )
        )

        /**
         * Native libraries stay loaded for the life of the process, so once this is true every
         * instance skips loading again.
         */
        @Volatile
        private var libsOn = false
    }

    /**
     * A 64-bit process gets arm64-v8a and a 32-bit one gets armeabi-v7a, each only when the device
     * lists it; any other device, or any exception, gives "". Computed once.
     */
    val abi by lazy {
        try {
            if (android.os.Process.is64Bit()) {
                if ("arm64-v8a" in Build.SUPPORTED_64_BIT_ABIS) "arm64-v8a" else ""
            } else {
                if ("armeabi-v7a" in Build.SUPPORTED_32_BIT_ABIS) "armeabi-v7a" else ""
            }
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * Both are getters and are recomputed on each access; dir is, for example, vlc/3.6.5-arm64-v8a
     * under filesDir.
     */
    private val root get() = File(act.filesDir, "vlc")
    private val dir get() = File(root, "$VER-$abi")

    /**
     * abi is only ever one of the two SUMS keys or "", so this is false exactly when the ABI is
     * unsupported.
     */
    fun can(): Boolean = abi.isNotEmpty() && SUMS.containsKey(abi)

    // Marqué comme défaillant après deux plantages enregistrés.
    fun bad(): Boolean = try {
        // stop() resets this counter to 0 after a session that actually played.
        prefs.getInt("vlcCrash", 0) >= 2
    } catch (_: Throwable) {
        false
    }

    fun have(): Boolean = try {
        // The "ok" marker is written last by get(), and length() is 0 for a missing file, so a
        // partial or interrupted install never counts as present.
        can() && File(dir, "ok").exists() && LIBS.all { File(dir, it).length() > 0L }
    } catch (_: Throwable) {
        false
    }

    /**
     * Set before the download thread starts and cleared by that thread on both success and
     * failure.
     */
    @Volatile
    private var busy = false

    /**
     * -1 means no download; 0 to 92 covers the transfer and 94 to 98 the verified extraction.
     */
    @Volatile
    private var pct = -1

    @Volatile
    private var err = ""

    /**
     * Snapshot for polling; busy, pct and err are written by the download thread, which is why
     * they are volatile.
     */
    fun stateJson(): String {
        return JSONObject()
            .put("can", can())
            .put("have", have())
            .put("bad", bad())
            .put("busy", busy)
            .put("pct", pct)
            .put("err", err)
            .put("ver", VER)
            .put("mb", MB).toString()
    }

    /**
     * Every download message goes out on the "vlc" channel with a state, a percentage and an
     * optional message.
     */
    private fun tell(state: String, p: Int = 0, e: String = "") {
        emit("vlc", JSONObject().put("state", state).put("pct", p).put("msg", e))
    }

    /**
     * Récupère le moteur. Un seul téléchargement à la fois, vérifié avant installation.
     * Rien n'est installé tant que les trois fichiers ne sont pas justes.
     */
    fun get(base: String) {
        if (!can()) {
            tell("error", 0, "Ce moteur n'existe pas pour cet appareil")
            return
        }
        if (have()) {
            tell("ready")
            return
        }
        // A second call while a download runs returns silently; the running thread emits the
        // outcome.
        if (busy) return
        busy = true
        pct = 0
        err = ""
        tell("downloading")

        Thread({
            // The archive sits in the cache; the staging folder sits under root next to the final
            // folder, so the later renameTo stays inside one directory.
            val tmp = File(act.cacheDir, "vlc-$abi.zip")
            val unz = File(root, "$VER-$abi.tmp")
            try {
                // Place libre nécessaire : archive + décompression.
                if (act.filesDir.usableSpace < 130 * 1_048_576L) {
                    throw IOException("Pas assez de place sur l'appareil (il faut 130 Mo libres)")
                }

                // A base of "X/" gives "X/vendor/vlc/3.6.5/arm64-v8a.zip"; the trailing slash is
                // trimmed to avoid a double slash.
                val u = "${base.trimEnd('/')}/vendor/vlc/$VER/$abi.zip"
                Net.http.newCall(
                    Request.Builder().url(u)
                        .header("User-Agent", ua).build()
                ).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        throw IOException("Téléchargement refusé (${resp.code})")
                    }
                    val body = resp.body ?: throw IOException("Téléchargement vide")
                    // contentLength() is -1 when the server sends no length; the bytes are still
                    // saved, but no progress is emitted.
                    val total = body.contentLength()
                    var got = 0L
                    var shown = 0
                    body.byteStream().use { inp ->
                        tmp.outputStream().use { out ->
                            val b = ByteArray(64 * 1024)
                            while (true) {
                                val n = inp.read(b)
                                if (n < 0) break
                                out.write(b, 0, n)
                                got += n
                                if (total > 0) {
                                    // The transfer maps onto 0 to 92 %, and an event goes out only
                                    // after 2 more points: for 100 MB, 50 MB read gives 46.
                                    val p = (got * 92 / total).toInt()
                                    if (p >= shown + 2) {
                                        shown = p
                                        pct = p
                                        tell("downloading", p)
                                    }
                                }
                            }
                        }
                    }
                }

                // Décompression : seuls les fichiers attendus sont gardés, chacun
                // vérifié par son empreinte SHA-256.
                unz.deleteRecursively()
                unz.mkdirs()
                // Cannot be null here, because can() already checked that abi is a SUMS key.
                val want = SUMS[abi]!!
                var seen = 0
                java.util.zip.ZipInputStream(tmp.inputStream().buffered()).use { zin ->
                    while (true) {
                        val e = zin.nextEntry ?: break
                        // Only the base name is kept, so the folder paths inside the zip are
                        // ignored; unexpected names and directories are skipped and never written.
                        val name = File(e.name).name
                        val exp = want[name]
                        if (exp == null || e.isDirectory) continue
                        // The digest covers the same bytes that are written, so the file on disk
                        // is exactly the one that was checked; one mismatch aborts the whole
                        // install and the catch deletes the staging folder.
                        val dig = java.security.MessageDigest.getInstance("SHA-256")
                        val b = ByteArray(64 * 1024)
                        File(unz, name).outputStream().use { out ->
                            while (true) {
                                val n = zin.read(b)
                                if (n < 0) break
                                dig.update(b, 0, n)
                                out.write(b, 0, n)
                            }
                        }
                        // Lowercase two-digit hex per byte, so the SUMS values must be lowercase
                        // too.
                        val ok = dig.digest()
                            .joinToString("") { "%02x".format(it) } == exp
                        if (!ok) throw IOException("Fichier refusé (empreinte)")
                        seen++
                        pct = 92 + seen * 2
                        tell("downloading", pct)
                    }
                }
                // Fewer verified entries than the three libraries means the archive lacked one, so
                // nothing is installed.
                if (seen != LIBS.size) throw IOException("Fichier incomplet")

                // Tout est juste : on installe. Une seule version à la fois.
                root.listFiles()?.forEach { if (it != unz) it.deleteRecursively() }
                if (!unz.renameTo(dir)) throw IOException("Rangement impossible")
                // Written only after the rename, so have() never sees the marker without the
                // libraries in place.
                File(dir, "ok").writeText(VER)
                pct = -1
                busy = false
                tell("ready")
            } catch (e: Throwable) {
                try {
                    unz.deleteRecursively()
                } catch (_: Throwable) {}
                // Kept to 90 characters for stateJson and the error event.
                err = (e.message ?: e.javaClass.simpleName).take(90)
                pct = -1
                busy = false
                tell("error", 0, err)
            } finally {
                try {
                    // Runs on both paths, so the downloaded archive never stays in the cache.
                    tmp.delete()
                } catch (_: Throwable) {}
            }
        }, "nx-vlc-dl").apply {
            priority = Thread.MIN_PRIORITY
        }.start()
    }

    /** Arrête la lecture et supprime le moteur installé. */
    fun drop() {
        // Playback stops before the files go; libraries already loaded stay loaded and libsOn is
        // not reset.
        try {
            stop()
            root.deleteRecursively()
        } catch (_: Throwable) {}
    }

    /** Charge les bibliothèques installées et marque LibVLC comme déjà chargé. */
    private fun libs(): Boolean {
        if (libsOn) return true
        if (!have()) return false
        return try {
            // The field is looked up before any System.load, so a missing field fails before
            // native code is loaded, and it is set to true only after all three loads succeed.
            val f = LibVLC::class.java.getDeclaredField("sLoaded")
            f.isAccessible = true
            for (n in LIBS) System.load(File(dir, n).absolutePath)
            f.setBoolean(null, true)
            libsOn = true
            true
        } catch (e: Throwable) {
            // Stored for stateJson; load() then returns false.
            err = "chargement : " + (e.message ?: e.javaClass.simpleName).take(70)
            false
        }
    }

    /**
     * Created by load() and reused by later loads; release() clears them.
     */
    private var lib: LibVLC? = null
    private var mediaPlayer: MediaPlayer? = null
    private var layout: VLCVideoLayout? = null
    /**
     * True once attachViews has run on the current layout; attach() and release() keep it in step.
     */
    private var attached = false

    // Reprise après onPause : le média se remet en pause dès qu'il joue.
    private var holdPause = false

    // Numéro d'ouverture : les tâches d'une ouverture dépassée sont ignorées.
    @Volatile
    private var gen = 0

    // Les événements ne sont traités qu'une fois le média posé.
    @Volatile
    private var armed = false
    /**
     * Kept so that open(), retries and resumes reopen the same link.
     */
    private var url = ""
    private var live = false
    private var level = "normal"
    private var rect: IntArray? = null
    private var mini = false
    private var fit = "contain"
    private var muted = false
    /**
     * Stored so that each Playing event can apply it again to the new media.
     */
    private var rate = 1f
    private var resumeOnReturn = false
    /**
     * Position saved by onPause and reopened by onResume for non-live media.
     */
    private var backPos = 0L
    /**
     * True from load() until stop(); onPause ignores a player that is not loaded.
     */
    private var loaded = false

    @Volatile
    var pos = 0L
        private set

    @Volatile
    var dur = 0L
        private set

    var buffering = false
        private set

    @Volatile
    var playing = false
        private set
    var ended = false
        private set

    /**
     * The intention to play; watch() acts only while it is true, and fail() and pause() clear it.
     */
    var wants = false
        private set
    private var everPlayed = false
    /**
     * Consecutive retries; reset when time advances during playback, on load() and on onResume().
     */
    private var stalls = 0
    /**
     * elapsedRealtime of the last sign of progress, which watch() compares against.
     */
    private var moved = 0L

    @Volatile
    var tracksJson = "{}"
        private set
    /**
     * Main-thread handler used for armed updates, failures and the delayed track refresh.
     */
    private val main = Handler(Looper.getMainLooper())

    // Les appels bloquants de libVLC passent par ce fil.
    private val workThread = HandlerThread("nx-vlc").apply { start() }
    private val workHandler = Handler(workThread.looper)

    /**
     * The layout is made lazily and added at index 0, so it sits behind the container's other
     * children; it stays hidden until attach() shows it.
     */
    private fun view(): VLCVideoLayout {
        layout?.let { return it }
        val v = VLCVideoLayout(act)
        v.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        v.visibility = View.GONE
        container.addView(v, 0)
        layout = v
        place()
        return v
    }

    private fun place() {
        val v = layout ?: return
        // If the container did not give margin parameters, positioning is skipped and the view
        // keeps its current size.
        val lp = v.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        val r = rect
        if (r == null) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT
            lp.leftMargin = 0
            lp.topMargin = 0
        } else {
            // rect holds left, top, width and height in that order.
            lp.leftMargin = r[0]
            lp.topMargin = r[1]
            lp.width = r[2]
            lp.height = r[3]
        }
        v.layoutParams = lp
        scale()
    }

    /**
     * A non-null rect also turns on mini mode, which forces fit-screen scaling in scale().
     */
    fun setRect(r: IntArray?) {
        rect = r
        mini = r != null
        place()
    }

    fun setFit(mode: String) {
        fit = mode
        scale()
    }

    /**
     * Mini or "cover" gives SURFACE_FIT_SCREEN, "fill" gives SURFACE_FILL and anything else,
     * including "contain", gives best fit; nothing happens without a player.
     */
    private fun scale() {
        try {
            mediaPlayer?.videoScale = when {
                mini || fit == "cover" -> MediaPlayer.ScaleType.SURFACE_FIT_SCREEN
                fit == "fill" -> MediaPlayer.ScaleType.SURFACE_FILL
                else -> MediaPlayer.ScaleType.SURFACE_BEST_FIT
            }
        } catch (_: Throwable) {}
    }

    private fun emitState(s: String) {
        // The duration goes out in seconds: 5,400,000 ms becomes 5400.0.
        emit("state", JSONObject().put("state", s).put("dur", dur / 1000.0))
    }

    private fun fail(why: String) {
        // Clearing wants also stops watch() from retrying after a failure.
        wants = false
        playing = false
        buffering = false
        emit("error", JSONObject().put("code", "VLC").put("msg", why).put("http", 0))
    }

    /** Charge un lien. Renvoie false si le moteur ne se charge pas ou si l'ouverture échoue. */
    fun load(u: String, isLive: Boolean, startMs: Long, bufLevel: String): Boolean {
        // When the libraries cannot load, err was already set by libs().
        if (!libs()) return false
        return try {
            // Options prefer French audio tracks and let HTTP streams reconnect.
            val l = lib ?: LibVLC(act, arrayListOf(
                "--audio-language=fr,fra,fre",
                "--http-reconnect",
            ))
            lib = l
            val p = mediaPlayer ?: MediaPlayer(l).also {
                mediaPlayer = it
                // The wrapper keeps exceptions from onEvent from reaching the library's callback.
                it.setEventListener { e ->
                    try {
                        onEvent(e)
                    } catch (_: Throwable) {}
                }
            }

            attach(p)

            url = u
            live = isLive
            level = bufLevel
            // Every load starts again in "contain" mode; scale() applies it on the next Playing
            // event.
            fit = "contain"
            stalls = 0
            everPlayed = false
            resumeOnReturn = false
            holdPause = false
            loaded = true
            dur = 0L
            tracksJson = "{}"
            chipList = emptyList()
            // Moteur en cours et démarrage de l'appareil, notés avant de lancer.
            try {
                // stop() clears playEng again.
                prefs.edit().putString("playEng", "vlc")
                    .putInt("playBoot", bootCount()).apply()
            } catch (_: Throwable) {}

            open(startMs)
            true
        } catch (e: Throwable) {
            err = "ouverture : " + (e.message ?: e.javaClass.simpleName).take(70)
            false
        }
    }

    private fun attach(p: MediaPlayer) {
        // Already attached and the video output still reports its views attached: only show the
        // layout again.
        if (attached && try {
                p.vlcVout.areViewsAttached()
            } catch (_: Throwable) {
                false
            }
        ) {
            view().visibility = View.VISIBLE
            return
        }
        if (attached) {
            try {
                p.detachViews()
            } catch (_: Throwable) {}
            attached = false
        }
        // Otherwise the old views are detached, the old layout is thrown away and a fresh one is
        // built and attached, with subtitles on and a SurfaceView rather than a TextureView.
        layout?.let {
            try {
                container.removeView(it)
            } catch (_: Throwable) {}
        }
        layout = null
        val v = view()
        v.visibility = View.VISIBLE
        p.attachViews(v, null, true, false)
        attached = true
    }

    private val prefs: SharedPreferences by lazy { act.getSharedPreferences("nx", Context.MODE_PRIVATE) }

    /**
     * Returns 0 when the setting cannot be read.
     */
    private fun bootCount(): Int {
        return try {
            Settings.Global.getInt(act.contentResolver, Settings.Global.BOOT_COUNT, 0)
        } catch (_: Throwable) {
            0
        }
    }

    /**
     * Sent both on the download request and as the HTTP user agent of each media.
     */
    private val ua = "ExamplePlayer/5.8 (Android)"

    private fun open(startMs: Long) {
        val l = lib ?: return
        val p = mediaPlayer ?: return
        // The new number makes every task from an earlier open() give up, and armed stays false
        // until the new media is set, so events from the old media are ignored.
        val g = ++gen
        armed = false
        pos = startMs.coerceAtLeast(0L)
        playing = false
        ended = false
        buffering = true
        wants = true
        moved = SystemClock.elapsedRealtime()

        // Cache réseau (ms) selon le niveau choisi.
        val cachingMs = if (live) when (level) {
            "big" -> 3000
            "small" -> 800
            else -> 1500
        } else when (level) {
            "big" -> 6000
            "small" -> 1500
            else -> 3000
        }

        // Copied now, so the worker uses the link as it was at this call.
        val u = url
        workHandler.post {
            try {
                // stop runs before the gen check, so even a stale task leaves the player stopped.
                p.stop()
            } catch (_: Throwable) {}
            if (g != gen) return@post
            try {
                val m = Media(l, Uri.parse(u))
                // Hardware decoding is enabled but not forced.
                m.setHWDecoderEnabled(true, false)
                m.addOption(":network-caching=$cachingMs")
                m.addOption(":http-user-agent=$ua")
                // Given in whole seconds and only past one second: 90,500 ms starts at 90.
                if (startMs > 1000L) m.addOption(":start-time=${startMs / 1000}")
                p.media = m
                // p.media keeps its own reference, so the local one is released right away.
                m.release()
                main.post { if (g == gen) armed = true }
                p.play()
            } catch (e: Throwable) {
                main.post { if (g == gen) fail("ouverture impossible") }
            }
        }
        // Sent at once, before the worker has run.
        emitState("buffering")
    }

    private fun onEvent(e: MediaPlayer.Event) {
        if (!armed) return
        val p = mediaPlayer ?: return
        when (e.type) {
            MediaPlayer.Event.Playing -> {
                // Resume after onPause: the first Playing event pauses the media right away and
                // reports it ready without emitting "playing".
                if (holdPause) {
                    holdPause = false
                    everPlayed = true
                    buffering = false
                    wants = false
                    try {
                        p.pause()
                    } catch (_: Throwable) {}
                    emitState("ready")
                    return
                }
                playing = true
                wants = true
                ended = false
                buffering = false
                moved = SystemClock.elapsedRealtime()
                // Filled from the player only while no LengthChanged value has arrived.
                if (dur <= 0L) dur = try { p.length.coerceAtLeast(0L) } catch (_: Throwable) { 0L }
                try {
                    p.setVolume(if (muted) 0 else 100)
                    if (rate != 1f) p.rate = rate
                } catch (_: Throwable) {}
                scale()
                everPlayed = true
                emitState("ready")
                emit("playing", JSONObject())
                main.removeCallbacks(refresh)
                // Tracks are read 700 ms after playback starts.
                main.postDelayed(refresh, 700)
            }
            MediaPlayer.Event.Paused -> {
                playing = false
                emit("pause", JSONObject())
            }
            MediaPlayer.Event.EndReached -> {
                playing = false
                // On a live stream an end is treated as a drop and retried from the live edge.
                if (live) retry("flux terminé") else {
                    ended = true
                    wants = false
                    emitState("ended")
                }
            }
            MediaPlayer.Event.EncounteredError -> {
                playing = false
                // An error before anything has played fails at once; after that it counts as a
                // stall and is retried.
                if (everPlayed) retry("erreur de lecture") else fail("lecture impossible")
            }
            MediaPlayer.Event.Buffering -> {
                // A percentage below 100 means buffering; only changes pass, and states are
                // emitted only after the first play.
                val b = e.buffering < 100f
                moved = SystemClock.elapsedRealtime()
                if (b == buffering) return
                buffering = b
                if (everPlayed) emitState(if (b) "buffering" else "ready")
            }
            MediaPlayer.Event.TimeChanged -> {
                pos = e.timeChanged.coerceAtLeast(0L)
                moved = SystemClock.elapsedRealtime()
                // Progress during playback clears the stall count, so the limit of three applies
                // to consecutive retries only.
                if (stalls > 0 && playing) stalls = 0
            }
            MediaPlayer.Event.LengthChanged -> {
                dur = e.lengthChanged.coerceAtLeast(0L)
            }
            MediaPlayer.Event.ESAdded, MediaPlayer.Event.ESDeleted,
            MediaPlayer.Event.Vout, MediaPlayer.Event.ESSelected -> {
                // Les pistes changent : on les relit un peu plus tard.
                main.removeCallbacks(refresh)
                main.postDelayed(refresh, 400)
            }
        }
    }

    private fun retry(why: String) {
        // stalls goes 1, 2, 3 on the first three calls; the fourth call fails instead of
        // reopening.
        if (stalls >= 3) {
            fail(why)
            return
        }
        stalls++
        emit("retry", JSONObject().put("n", stalls).put("why", why))
        // En direct on repart du bord du flux.
        open(if (live) 0L else pos)
    }

    /**
     * Chien de garde : relance la lecture si rien n'a bougé depuis 15 s (direct)
     * ou 25 s (autres).
     */
    fun watch() {
        if (!wants || !armed) return
        val idle = SystemClock.elapsedRealtime() - moved
        if (idle > (if (live) 15_000 else 25_000)) {
            // Reset before retrying, so the next retry needs another full idle period.
            moved = SystemClock.elapsedRealtime()
            retry(if (buffering) "flux figé" else "image figée")
        }
    }

    /**
     * Maps a codec description to a short key, or "" when unknown; order matters, so "MPEG Audio
     * layer 3" gives "mp3" because "layer 3" is tested before "mpeg audio".
     */
    private fun codecKey(c: String): String {
        val s = c.lowercase()
        return when {
            // e-ac3 avant ac3 : « eac3 » contient « ac3 ».
            s.contains("e-ac3") || s.contains("a/52 b") || s.contains("eac3") -> "eac3"
            s.contains("a52") || s.contains("ac3") || s.contains("ac-3") -> "ac3"
            s.contains("truehd") -> "truehd"
            s.contains("dts") -> "dts"
            s.contains("aac") -> "aac"
            s.contains("layer 3") -> "mp3"
            s.contains("mpeg audio") || s.contains("layer 1/2") || s.contains("layer 2") -> "mp2"
            s.contains("opus") -> "opus"
            s.contains("flac") -> "flac"
            s.contains("vorbis") -> "vorbis"
            s.contains("hevc") || s.contains("h.265") || s.contains("h265") -> "hevc"
            s.contains("h264") || s.contains("h.264") || s.contains("avc") -> "h264"
            s.contains("vp9") -> "vp9"
            s.contains("av1") -> "av1"
            s.contains("mpeg-1/2 video") || s.contains("mpeg-2") -> "mpeg2"
            else -> ""
        }
    }

    /**
     * Builds the audio and subtitle lists plus the info chips, and publishes them through emit,
     * tracksJson and chipList.
     */
    private fun readTracks() {
        val p = mediaPlayer ?: return
        // Codec de chaque voie, lu sur le média.
        val codecs = HashMap<Int, String>()
        var curA = -1; var curACh = 0
        var curACodec = ""
        try { curA = p.audioTrack } catch (_: Throwable) {}
        try {
            p.media?.apply {
                try {
                    for (i in 0 until trackCount) {
                        val t = getTrack(i) ?: continue
                        codecs[t.id] = codecKey(t.codec ?: "")
                        // The first audio track fills the codec and channel count, and the
                        // selected track overrides them when it is seen.
                        if (t is IMedia.AudioTrack && (t.id == curA || curACodec.isEmpty())) {
                            curACodec = codecKey(t.codec ?: "")
                            curACh = t.channels
                        }
                    }
                } catch (_: Throwable) {}
                // The Media obtained from p.media is released once it has been read.
                release()
            }
        } catch (_: Throwable) {}

        val audio = JSONArray()
        val text = JSONArray()
        try {
            p.audioTracks?.forEach { t ->
                if (t.id < 0) return@forEach
                // "g" is the track id and "i" is always 0; the codec becomes "audio/ac3" style
                // when known, else "".
                audio.put(JSONObject().put("g", t.id).put("i", 0)
                    .put("label", t.name ?: "").put("lang", "")
                    .put("on", t.id == curA)
                    .put("codec", codecs[t.id]?.let { if (it.isEmpty()) "" else "audio/$it" }
                        ?: ""))
            }
        } catch (_: Throwable) {}

        var curS = -1
        try { curS = p.spuTrack } catch (_: Throwable) {}
        try {
            p.spuTracks?.forEach { t ->
                if (t.id < 0) return@forEach
                text.put(JSONObject().put("g", t.id).put("i", 0)
                    .put("label", t.name ?: "").put("lang", "")
                    .put("on", t.id == curS).put("codec", ""))
            }
        } catch (_: Throwable) {}

        val tracks = JSONObject().put("audio", audio).put("text", text)
        tracksJson = tracks.toString()
        emit("tracks", tracks)

        // Les puces d'information : définition, cadence, codecs, son.
        val chips = mutableListOf<String>()
        try {
            val vt = p.currentVideoTrack
            if (vt != null) {
                emit("size", JSONObject().put("w", vt.width).put("h", vt.height))
                val res = when {
                    // 4K needs width ≥ 3800 or height ≥ 2100; 1920×1080 and 1920×800 both give
                    // 1080p, 1280×720 gives 720p, and 720×576 falls through to "576p".
                    vt.width >= 3800 || vt.height >= 2100 -> "4K"
                    vt.width >= 1900 && vt.height <= 1100 -> "1080p"
                    vt.width >= 1260 && vt.height <= 730 -> "720p"
                    else -> "${vt.height}p"
                }
                // 30000/1001 gives 29.97, shown as "30 i/s"; rates outside 1 to 200 are left out.
                val fps = if (vt.frameRateDen > 0) vt.frameRateNum.toFloat() / vt.frameRateDen else 0f
                if (vt.height > 0) chips.add(res + if (fps > 1 && fps < 200) " · ${Math.round(fps)} i/s" else "")
                val cd = codecKey(vt.codec ?: "")
                // Unknown codecs add "", which is filtered out below.
                chips.add(when (cd) {
                    "hevc" -> "HEVC"
                    "h264" -> "H.264"
                    "vp9" -> "VP9"
                    "av1" -> "AV1"
                    "mpeg2" -> "MPEG-2"
                    else -> ""
                })
            }
        } catch (_: Throwable) {}
        // For example eac3 with 6 channels gives "Dolby Digital+ 5.1"; an unmapped codec leaves
        // only the channel label.
        val al = listOf(
            when (curACodec) { "ac3" -> "Dolby Digital"; "eac3" -> "Dolby Digital+"
                "truehd" -> "Dolby TrueHD"; "dts" -> "DTS"; "aac" -> "AAC"
                "mp3" -> "MP3"; "mp2" -> "MP2"; "flac" -> "FLAC"
                "opus" -> "Opus"; else -> "" },
            when (curACh) { 6 -> "5.1"; 8 -> "7.1"; 2 -> "stéréo"; 1 -> "mono"; else -> "" }
        ).filter { it.isNotEmpty() }.joinToString(" ")
        if (al.isNotEmpty()) chips.add(al)
        // The engine chip always comes last.
        chips.add("VLC")
        chipList = chips.filter { it.isNotEmpty() }
    }

    @Volatile
    private var chipList = listOf<String>()
    fun chips(): List<String> = chipList

    /**
     * One shared Runnable, so removeCallbacks followed by postDelayed merges bursts of track
     * events into a single read.
     */
    private val refresh = Runnable {
        try {
            readTracks()
        } catch (_: Throwable) {}
    }

    fun selectTrack(type: String, group: Int) {
        val p = mediaPlayer ?: return
        try {
            // Any negative subtitle group becomes -1, which turns subtitles off; audio groups are
            // passed as given.
            if (type == "audio") p.setAudioTrack(group) else p.setSpuTrack(if (group < 0) -1 else group)
        } catch (_: Throwable) {}
        main.removeCallbacks(refresh)
        main.postDelayed(refresh, 300)
    }

    fun play() {
        val p = mediaPlayer ?: return
        // After the end, play means reopening from the start rather than resuming.
        if (ended) {
            open(0)
            return
        }
        holdPause = false
        wants = true
        moved = SystemClock.elapsedRealtime()
        try {
            p.play()
        } catch (_: Throwable) {}
    }

    fun pause() {
        val p = mediaPlayer ?: return
        wants = false
        try {
            p.pause()
        } catch (_: Throwable) {}
    }

    fun toggle() {
        // Chooses by intention (wants) rather than by the player's actual state.
        if (ended) open(0) else if (wants) pause() else play()
    }

    fun seek(ms: Long) {
        val p = mediaPlayer ?: return
        val t = ms.coerceAtLeast(0L)
        // After the end, a seek reopens the media at the target instead of setting the time.
        if (ended) {
            open(t)
            return
        }
        try {
            p.setTime(t)
        } catch (_: Throwable) {}
        // pos is updated at once, and moved is reset so that the watchdog does not count the seek
        // as idle time.
        pos = t
        moved = SystemClock.elapsedRealtime()
    }

    fun setRate(r: Float) {
        // Stored so that the next Playing event applies it again.
        rate = r
        try {
            mediaPlayer?.rate = r
        } catch (_: Throwable) {}
    }

    fun setMuted(m: Boolean) {
        muted = m
        try {
            mediaPlayer?.setVolume(if (m) 0 else 100)
        } catch (_: Throwable) {}
    }

    fun stop() {
        val p = mediaPlayer
        // Makes pending open tasks give up; the blocking player stop is posted to the worker after
        // the fields are reset.
        gen++
        armed = false
        val had = everPlayed
        wants = false
        playing = false
        buffering = false
        ended = false
        pos = 0L
        dur = 0L
        tracksJson = "{}"
        chipList = emptyList()
        resumeOnReturn = false
        everPlayed = false
        loaded = false
        holdPause = false
        main.removeCallbacks(refresh)
        // The layout is hidden but kept, so the next attach() can reuse it.
        layout?.visibility = View.GONE
        try {
            prefs.edit().putString("playEng", "")
                .apply { if (had) putInt("vlcCrash", 0) }
                .apply()
        } catch (_: Throwable) {}
        if (p != null) workHandler.post {
            try {
                p.stop()
            } catch (_: Throwable) {}
        }
    }

    fun onPause() {
        val p = mediaPlayer ?: return
        // Nothing to do for an unloaded or finished player, or for a live stream the user had
        // paused.
        if (!loaded || ended) return
        if (live && !wants) return
        resumeOnReturn = true
        backPos = pos
        // Non-live media come back paused at the same spot; live streams come back playing from
        // the edge.
        holdPause = !live
        gen++
        armed = false
        if (!live) {
            wants = false
            playing = false
            emit("pause", JSONObject())
        }
        // The player is stopped on the worker; onResume() reopens it because resumeOnReturn is
        // set.
        workHandler.post { try { p.stop() } catch (_: Throwable) {} }
    }

    fun onResume() {
        if (!resumeOnReturn) return
        resumeOnReturn = false
        stalls = 0
        val p = mediaPlayer ?: return
        // The view may have lost its surface while in the background, so it is attached again
        // first.
        try { attach(p) } catch (_: Throwable) { fail("image indisponible"); return }
        if (live) emit("retry", JSONObject().put("n", 0).put("why", "retour"))
        val hp = holdPause
        // open() sets wants to true, so a held pause is restored afterwards, keeping watch() quiet
        // until the user plays.
        open(if (live) 0L else backPos)
        holdPause = hp
        if (hp) wants = false
    }

    fun release() {
        val p = mediaPlayer
        val l = lib
        // The fields are cleared first, so later calls find no player and return early.
        mediaPlayer = null
        lib = null
        gen++
        armed = false
        main.removeCallbacks(refresh)
        try { if (attached && p != null) p.detachViews() } catch (_: Throwable) {}
        attached = false
        // Stop, player release and LibVLC release run in that order on the worker, and quitSafely
        // still lets these posted tasks finish.
        workHandler.post {
            try { p?.stop() } catch (_: Throwable) {}
            try { p?.release() } catch (_: Throwable) {}
            try { l?.release() } catch (_: Throwable) {}
        }
        try { workThread.quitSafely() } catch (_: Throwable) {}
    }
}
