/*
 * Shows a splash over `root`: an opaque black cover with a tinted radial glow, plus a logo
 * animated on a separate on-top SurfaceView. The logo is decoded and cropped on a background
 * thread, then sized to the screen. Its frames are drawn by a Choreographer living on a dedicated
 * HandlerThread, so vsync timestamps drive the timeline without using the main thread. The main
 * thread owns the lifecycle: `done()` schedules the exit, `leave()` starts the fades and
 * `remove()` tears everything down. Volatile flags and `lock` keep the drawing thread from
 * touching a destroyed surface. Gaps between drawn frames during the slide are logged once and
 * exposed through `stats()`.
 */
package tv.brironex.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.Choreographer
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout

/**
 * Splash natif : cover plein écran opaque avec un halo teinté, et logo animé dessiné sur un
 * SurfaceView setZOrderOnTop, une image par frame au Choreographer.FrameCallback d'un thread dédié.
 * Un compteur mesure le pire écart entre dessins pendant le glissement.
 *
 * Déroulé :
 *   WAIT     attente silencieuse, cover opaque
 *   IN       fondu d'apparition du logo
 *   HOLD     logo immobile
 *   ROLL     glissement de la partie droite du logo, UNIQUEMENT s'il a une coupure
 *   sortie   fondu FADE du logo, puis fondu OUT de la cover et retrait
 *
 * Réglages :
 *   - taille du logo : LOGO PAYSAGE (ratio ≥ 1.6) : 30 % largeur (écran large) / 56 % (étroit) ;
 *     sinon 24 % / 15 % de la hauteur, plafonné à 70 % de la largeur.
 *   - timing : ajuster WAIT / IN / HOLD / REST / ROLL en tête de classe.
 *   - couleur du halo : `tint`.
 *
 * Filet : leave() au plus tard après MAX.
 */
class NativeHomeSplash(
    private val act: Activity,
    private val root: FrameLayout,
    internal val tint: Int,
) {
    /**
     * Carries every lifecycle timer; `remove()` clears all of its pending posts, including the MAX
     * safety exit.
     */
    private val main = Handler(Looper.getMainLooper())
    // Thread de dessin : porte le Choreographer des frames du splash.
    private val rt = HandlerThread("nx-splash", Process.THREAD_PRIORITY_URGENT_DISPLAY)
    /**
     * Assigned in init only after `rt.start()`, since the looper exists only once the thread runs.
     */
    private val rh: Handler
    /**
     * Stays true until `remove()`; read by the loader thread and the drawing thread.
     */
    @Volatile var active = true
        private set
    /**
     * Set once by `done()`; read only on the main thread.
     */
    private var ready = false
    private var leaving = false
    /**
     * 0 means the surface has not been created yet; `done()` and its 1.5 s fallback test this.
     */
    @Volatile private var startMs = 0L          // uptimeMillis de la création de la surface
    private var chor: Choreographer? = null
    private var bmp: Bitmap? = null             // logo rogné SANS marge transparente (bbox alpha)
    private var lw = 0                          // taille d'affichage du logo (= surface)
    private var lh = 0
    private var cutPx = -1                      // position de la coupure en px de surface ; -1 = pas de coupure
    private var surf: SurfaceView? = null
    @Volatile private var surfOk = false        // gate : le Choreographer ne dessine qu'une surface vivante
    private val lock = Any()                    // sérialise les dessins ↔ destroy de surface
    /**
     * Vsync timestamp of the first frame; the timeline is measured from here, not from startMs.
     */
    private var t0 = 0L
    private var inNs = 0L                       // fin de l'attente = départ du fondu d'apparition
    private var rollNs = 0L                     // départ du roll
    private var leaveNs = 0L                    // départ du fondu de sortie
    @Volatile private var wantLeave = false     // posé sur le main thread, lu sur le thread dessin
    // État émis : n'émettre une frame que si quelque chose a VRAIMENT bougé.
    private var lastA = -1f
    private var lastP = -1f
    private var lastK = -1f
    private val paint = Paint()
    // Mesure : compteur d'images livrées au Choreographer + pire écart entre dessins.
    private var lastNs = 0L
    private var maxNs = 0L
    private var late = 0                        // écarts > 25 ms
    private var nF = 0
    private var drawNs = 0L                     // pire durée d'un lockCanvas+dessin+poste
    /**
     * Nanotime of the first and last measured draws; their difference is the slide duration in the
     * stats.
     */
    private var rollFrom = 0L
    private var rollTo = 0L
    /**
     * Empty until the timeline ends, then filled once on the drawing thread.
     */
    @Volatile private var statText = ""

    private val cover = object : View(act) {
        private val glow = Paint(Paint.ANTI_ALIAS_FLAG)
        private var forW = 0
        override fun onDraw(c: Canvas) {
            try {
                val w = width; val h = height
                if (w == 0 || h == 0) return
                val wide = w >= h
                val radius = (if (wide) 0.58f else 0.95f) * w
                // The shader is rebuilt only when the width changes, for example after rotation.
                if (forW != w) {
                    forW = w
                    // Drops the tint's alpha, so the gradient runs from alpha 0x30 at the centre
                    // through 0x10 to fully transparent at the radius.
                    val col = tint and 0x00FFFFFF
                    glow.shader = RadialGradient(
                        w / 2f, 0f, radius,
                        intArrayOf(col or 0x30000000, col or 0x10000000, col),
                        floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP,
                    )
                }
                c.save()
                // Squashes the circle around the top centre into a half-ellipse; at 1920×1080 the
                // radius is 1113.6, the target depth is 561.6, so the scale is about 0.504.
                c.scale(1f, (h * (if (wide) 0.52f else 0.36f)) / radius, w / 2f, 0f)
                c.drawCircle(w / 2f, 0f, radius, glow)
                c.restore()
            } catch (_: Throwable) {}
        }
    }.apply {
        setBackgroundColor(Color.BLACK)  // opaque
        isClickable = false; isFocusable = false
        // High elevation keeps the cover above sibling views in `root`.
        elevation = 9999f
    }

    init {
        // Added first and full size, so nothing behind it shows while the logo loads.
        root.addView(cover, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        rt.start()
        rh = Handler(rt.looper)
        // Choreographer du thread de dessin : les callbacks partent et restent sur ce thread.
        rh.post { chor = Choreographer.getInstance() }
        // Décodage + rognage du logo HORS thread principal.
        Thread {
            // A failed load gives no surface; the cover alone stays until leave().
            val ok = try { load() } catch (_: Throwable) { false }
            // Rechecks `active` because remove() may have run during decoding.
            main.post { if (active && ok) addSurface() }
        }.start()
        main.postDelayed({ leave() }, MAX)  // filet ultime
    }

    /** Tout est prêt : sortie à startMs + total() si la surface a démarré ; sinon sortie
     * 1,5 s plus tard si elle n'a toujours pas démarré. */
    fun done() {
        // Repeated calls are ignored.
        if (ready) return
        ready = true
        // If the surface already started, the exit is timed from its start; otherwise
        // surfaceCreated schedules it when it sees `ready`.
        if (startMs > 0) leaveWhenDone()
        else main.postDelayed({ if (startMs == 0L) leave() }, 1500)
    }

    fun stats(): String = statText

    /**
     * With a cut: 280+120+880+480+430 = 2190 ms; without one: 1760 ms.
     */
    private fun total(): Long = (if (cutPx > 0) WAIT + IN + HOLD + REST + ROLL else WAIT + IN + HOLD + REST).toLong()

    /** Programme leave() à la fin du timeline, mesurée depuis startMs (uptimeMillis). */
    private fun leaveWhenDone() = main.postDelayed(
        { leave() },
        (startMs + total() - SystemClock.uptimeMillis()).coerceAtLeast(0L)
    )

    /**
     * Main thread only; the `leaving` flag makes later calls no-ops.
     */
    private fun leave() {
        if (leaving) return
        leaving = true
        wantLeave = true   // départ du fondu LU par onFrame sur la frame vsync suivante
        rh.post { kick() }  // s'assure qu'au moins une frame de fin se déclenche
        // Fondu de la cover, puis retrait.
        main.postDelayed({
            try { cover.animate().alpha(0f).setDuration(OUT).withEndAction { remove() }.start() }
            catch (_: Throwable) { remove() }
        }, 180L)
        // remove() checks `active`, so whichever of the two removals comes second does nothing.
        main.postDelayed({ remove() }, 710L)  // filet si l'animation a sauté
    }

    /**
     * Runs on the main thread.
     */
    private fun remove() {
        if (!active) return
        active = false
        main.removeCallbacksAndMessages(null)
        // Taken under the lock, so a draw already in progress finishes first and any later draw
        // returns early.
        synchronized(lock) { surfOk = false }   // plus aucun lockCanvas possible
        try { surf?.let { root.removeView(it) } } catch (_: Throwable) {}
        try { root.removeView(cover) } catch (_: Throwable) {}
        // Ends the drawing thread after its queue drains; no more frame callbacks run after that.
        try { rt.quitSafely() } catch (_: Throwable) {}
        bmp = null
    }

    // ── Logo (hors thread principal) ────────────────────────────────────────────────────────

    private fun load(): Boolean {
        val dm = act.resources.displayMetrics
        val sw = dm.widthPixels; val sh = dm.heightPixels
        val wide = sw >= sh
        // Decode target width: at 1920 px wide this is 652 px, with a floor of 240.
        val reqW = (sw * (if (wide) 0.34f else 0.62f)).toInt().coerceAtLeast(240)
        // sous-échantillonnage puissance de 2 le plus fort qui garde ≥ reqW
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        act.assets.open("logo.png").use { BitmapFactory.decodeStream(it, null, o) }
        var sample = 1
        // For a 2048 px logo and reqW 652: 1024 ≥ 652 gives sample 2, but 512 < 652 stops the
        // loop, so decoding yields 1024 px.
        while (o.outWidth / (sample * 2) >= reqW) sample *= 2
        val src = act.assets.open("logo.png").use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return false
        val w = src.width; val h = src.height
        val px = IntArray(w * h)
        src.getPixels(px, 0, w, 0, 0, w, h)
        // bbox du contenu NON transparent + occupation par colonne
        val colHits = IntArray(w)
        var x0 = w; var x1 = -1; var y0 = h; var y1 = -1
        for (y in 0 until h) {
            val row = y * w
            var any = false
            // A pixel counts as content when its alpha exceeds 24; colHits counts such pixels per
            // column.
            for (x in 0 until w) if ((px[row + x] ushr 24) > 24) { any = true; colHits[x]++ }
            if (any) { if (y < y0) y0 = y; y1 = y }
        }
        // If no column has content, x1 stays -1 and the size check below rejects the logo.
        for (x in 0 until w) if (colHits[x] > 0) { x0 = x; break }
        for (x in w - 1 downTo x0) if (colHits[x] > 0) { x1 = x; break }
        // A content box under 8 px in either dimension is treated as a failed load.
        if (x1 - x0 < 8 || y1 - y0 < 8) return false
        val cw = x1 - x0 + 1; val ch = y1 - y0 + 1
        // Logo paysage : cible en largeur. Logo vertical/carré : cible en hauteur, plafonnée en largeur.
        val landscape = cw.toFloat() / ch >= 1.6f
        var tw: Float; var th: Float
        if (landscape) {
            tw = sw * (if (wide) 0.30f else 0.56f)
            th = tw / (cw.toFloat() / ch)
        } else {
            th = sh * (if (wide) 0.24f else 0.15f)
            tw = th * (cw.toFloat() / ch)
            // The width cap rescales the height too, so the aspect ratio is kept.
            if (tw > sw * 0.70f) { tw = sw * 0.70f; th = tw / (cw.toFloat() / ch) }
        }
        lw = Math.round(tw).coerceAtLeast(8); lh = Math.round(th).coerceAtLeast(8)
        // Crop coordinates are in the subsampled bitmap, the same space as colHits.
        val cropped = Bitmap.createBitmap(src, x0, y0, cw, ch)
        bmp = Bitmap.createScaledBitmap(cropped, lw, lh, true)
        // Coupure = milieu du PREMIER trou de colonnes vides qui commence entre 6 % et 45 % de la
        // largeur du logo paysage. Reportée de la full-size vers la surface.
        val gap = if (landscape) {
            var mid = -1
            val cutLimit = x0 + (cw * 0.45f).toInt()
            // The scan starts at 6 % of the content width and stops before 45 %; only the first
            // empty column found there counts.
            var x = x0 + (cw * 0.06f).toInt()
            while (x < cutLimit) {
                if (colHits[x] == 0) {
                    var end = x
                    // Extends the gap while the next column is empty, never past x1.
                    while (end < x1 && colHits[end + 1] == 0) end++
                    mid = (x + end) / 2 - x0 + 1
                    break
                }
                x++
            }
            mid
        } else -1
        // Scales into surface pixels: gap 320, cw 1000, lw 576 gives 184. A gap of 0 or -1 means
        // no cut and no roll.
        cutPx = if (gap > 0) Math.round(gap * lw / cw.toFloat()) else -1
        return true
    }

    // ── Vue séparée setZOrderOnTop : dessins libérés du thread principal ───────────────────────

    private fun addSurface() {
        val sv = SurfaceView(act).apply {
            // Puts the surface above the window, so it draws over the cover.
            setZOrderOnTop(true)                                     // au-dessus des autres vues
            // Translucent so that cleared pixels show the cover underneath.
            holder.setFormat(PixelFormat.TRANSLUCENT)
            isFocusable = false
            holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(h: SurfaceHolder) {
                    synchronized(lock) { surfOk = true }
                    // Only the first creation sets the start; a recreated surface does not restart
                    // the exit timing.
                    if (startMs == 0L) {
                        startMs = SystemClock.uptimeMillis()
                        if (ready) leaveWhenDone()  // done() a pu arriver avant la surface
                    }
                    rh.post { kick() }
                }
                override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, hh: Int) { rh.post { kick() } }
                // Only closes the gate; onFrame then returns without re-posting, and a later
                // surfaceCreated restarts the loop.
                override fun surfaceDestroyed(h: SurfaceHolder) { synchronized(lock) { surfOk = false } }
            })
        }
        surf = sv
        // Sized exactly lw×lh and centred, so surface and bitmap coordinates match.
        root.addView(sv, FrameLayout.LayoutParams(lw, lh, Gravity.CENTER))
    }

    // Relance le rendu à la prochaine frame du Choreographer.
    private fun kick() { chor?.apply { removeFrameCallback(frame); postFrameCallback(frame) } }
    /**
     * Any failure in a frame ends the whole splash through the main thread.
     */
    private val frame = Choreographer.FrameCallback { ns -> try { onFrame(ns) } catch (_: Throwable) { main.post { remove() } } }

    // ── Timeline (sur le thread de dessin, une frame du vsync à la fois) ──────────────────────

    private fun onFrame(ns: Long) {
        // Returns without kick(), so the frame loop stops until something posts it again.
        if (!active || !surfOk) return
        if (t0 == 0L) t0 = ns
        val elapsed = ns - t0
        // The fade-in starts on the first vsync at least WAIT ms after t0.
        if (inNs == 0L && elapsed / 1e6f >= WAIT) inNs = ns
        val inT = if (inNs != 0L) (ns - inNs) / 1e6f else -1f
        // The roll starts IN + HOLD = 1000 ms after the fade-in begins, and only when there is a
        // cut.
        if (cutPx > 0 && rollNs == 0L && inT >= IN + HOLD) rollNs = ns
        val aIn = if (inT < 0f) 0f else (inT / IN).coerceIn(0f, 1f)
        val p = if (rollNs != 0L) slide((ns - rollNs) / 1e6f / ROLL) else 0f
        if (wantLeave && leaveNs == 0L) leaveNs = ns
        // For example, 100 ms after leaveNs: k = 1 − 100/200 = 0.5.
        val k = if (leaveNs != 0L) 1f - ((ns - leaveNs) / 1e6f / FADE).coerceIn(0f, 1f) else 1f
        val measure = rollNs != 0L && lastP < 1f  // mesure seulement pendant le glissement
        // Draws only when something changed; during HOLD nothing is drawn, but the loop keeps
        // ticking.
        if (aIn != lastA || p != lastP || k != lastK) {
            val t = System.nanoTime()
            draw(aIn, p, k)
            val t2 = System.nanoTime()
            if (measure) {
                if (lastNs != 0L) { val d = t2 - lastNs; if (d > maxNs) maxNs = d; if (d > 25_000_000L) late++ }
                else rollFrom = t2
                nF++; lastNs = t2; rollTo = t2
                if (t2 - t > drawNs) drawNs = t2 - t
            }
            lastA = aIn; lastP = p; lastK = k
        }
        val doneTl = aIn >= 1f && (cutPx <= 0 || p >= 1f)
        // Once the timeline is done and no exit is pending, frames stop; leave() kicks the loop
        // again.
        when {
            leaveNs != 0L -> { if (k > 0f) kick() }  // poursuit jusqu'au logo à alpha 0
            !doneTl -> kick()                        // timeline en cours
            statText.isEmpty() -> {
                val ms = (rollTo - rollFrom) / 1e6f
                // Rate example: 26 images over 430 ms gives 25 × 1000 / 430 ≈ 58/s; the draw time
                // is shown in ms with one decimal.
                statText = if (nF < 2) "pas de glissement" else
                    "$nF images en ${Math.round(ms)} ms (${Math.round((nF - 1) * 1000f / ms.coerceAtLeast(1f))}/s) · pire écart ${maxNs/1000000L} ms · $late en retard · dessin ${drawNs/100000L/10f} ms"
                Log.i("BrironexSplash", statText)
            }
        }
    }

    /** Courbe de glissement : 0 → 1, ralentie en fin de course. */
    private fun slide(v: Float): Float {
        // Cubic ease-out with zero slope at the end: slide(0.5) = 1 − 0.25 × 0.775 ≈ 0.806.
        val c = 1f - v.coerceIn(0f, 1f)
        return 1f - c * c * (0.55f + 0.45f * c)
    }

    private fun draw(a: Float, p: Float, k: Float) {
        synchronized(lock) {
        // Checked under the same lock that remove() and surfaceDestroyed take.
        if (!surfOk) return   // surface morte : pas de lockCanvas
        val b = bmp ?: return
        val h = surf?.holder ?: return
        val c = try { h.lockCanvas() } catch (_: Throwable) { null } ?: return
        try {
            // The whole surface is cleared on every frame.
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            // Returning here still posts the cleared canvas through `finally`, so the logo is
            // invisible.
            if (a <= 0f || k <= 0f) return
            paint.alpha = (255 * a * k).toInt()
            if (cutPx > 0) {
                val travel = (lw - cutPx).toFloat()  // distance à parcourir pour amener P en butée
                // With lw 576 and cutPx 184, travel is 392. At p = 0, left = 196 and the left part
                // sits centred alone. At p = 1, left = 0 and the whole logo fills the surface.
                val left = Math.round((lw - (cutPx + p * travel)) / 2f).toFloat()
                // partie gauche : jusqu'à la coupure
                c.save(); c.clipRect(left, 0f, left + cutPx, lh.toFloat())
                c.drawBitmap(b, left, 0f, paint); c.restore()
                // partie droite (entre avec P) : de la coupure au bord droit, décalée de -off
                if (p > 0f) {
                    // At p = 1 the offset is 0, so the right part lands back in its place in the
                    // bitmap. Its clip starts at the cut, so it seems to come out from behind it.
                    val off = Math.round((1f - p) * travel).toFloat()
                    c.save(); c.clipRect(left + cutPx, 0f, lw.toFloat(), lh.toFloat())
                    c.drawBitmap(b, left - off, 0f, paint); c.restore()
                }
            } else c.drawBitmap(b, 0f, 0f, paint)
        } finally { try { h.unlockCanvasAndPost(c) } catch (_: Throwable) {} }
        }
    }

    /**
     * Durations in milliseconds. The float values feed the per-frame math; the Long values go to
     * Handler and animator calls.
     */
    private companion object {
        const val WAIT = 280f    // attente silencieuse avant l'apparition du logo
        const val IN = 120f      // fondu d'apparition
        const val HOLD = 880f    // logo IMMOBILE avant le roll
        const val REST = 480f    // marge ajoutée à la durée totale du timeline
        const val ROLL = 430f    // durée du glissement (courbe slide)
        const val FADE = 200f    // fondu de sortie du logo
        const val OUT = 260L     // fondu de la cover
        const val MAX = 12000L   // filet : sortie forcée
    }
}
