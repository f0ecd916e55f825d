/*
 * Builds a full-screen TV home overlay above a WebView. It has a top bar with two tabs, two tool
 * buttons and a clock, a Home tab with a favourites row and an other-apps row, and an Apps tab
 * with setting pills and a six-column grid. Every view is created once in init and attached to
 * root, and show and hide only toggle visibility and focus. load scans launchable packages on a
 * worker thread and posts the result to home.main, where split rebuilds the three adapter lists
 * from all and favs. Favourites persist as a JSON array under deskFav, and D-pad movement is
 * steered mostly by explicit key listeners.
 */
package tv.brironex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.provider.Settings
import android.text.TextUtils
import android.view.FocusFinder
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray

/**
 * Accueil Android TV natif.
 *
 *  « Accueil » : rangée des favoris et rangée des autres applications,
 *    OK maintenu pour le menu contextuel.
 *  « Applications » : pastilles + grille de toutes les applications installées.
 *    Tuile « + Toutes les applications » en fin de rangée.
 *
 * Les raccourcis (Wi-Fi, réglages) ouvrent les réglages du système, avec un
 * message quand la clé ne les ouvre pas.
 */
class NativeHomeDesk(
    private val act: Activity,
    private val home: NativeHome,
    root: ViewGroup,
    private val web: WebView,
) {
    private val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    private val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    private val GREY = Color.parseColor("#B3FFFFFF")
    private val DIM = Color.parseColor("#66FFFFFF")
    private val INK = Color.parseColor("#0B0C11")
    private val SOFT = Color.parseColor("#1FFFFFFF")
    /**
     * Sentinel package values for the tile of this app itself and the trailing "Toutes les
     * applications" tile; open and menu check for them before treating pkg as a real package.
     */
    private val SELF = "@self"
    private val PLUS = "@plus"
    /**
     * Shared by the grid's column count and the row arithmetic in the tile key listener, so both
     * change together.
     */
    private val COLS = 6

    /**
     * One launchable entry; banner records that pic came from a banner, which makes the tile crop
     * edge to edge instead of fitting a padded icon.
     */
    private class App(val pkg: String, val name: String, val pic: Drawable?, val banner: Boolean)

    /**
     * Sorted result of the last accepted load, never containing this app's own package.
     */
    private var all = ArrayList<App>()
    /**
     * Ordered favourite packages; this order is the left-to-right order of the favourites row
     * after the self tile.
     */
    private var favs = ArrayList<String>()
    /**
     * Pipe-joined package list of the last accepted load; it stays empty until the first load
     * lands, which split uses to decide whether pruning favs is possible.
     */
    private var sig = ""
    /**
     * The three lists below are owned by the adapters; only split rewrites them, and it always
     * notifies the adapters afterwards.
     */
    private val rowFav = ArrayList<App>()
    private val rowOther = ArrayList<App>()
    private val gridAll = ArrayList<App>()

    private fun sp(): SharedPreferences = act.getSharedPreferences("nx", Context.MODE_PRIVATE)

    private val fmtH = SimpleDateFormat("HH:mm", Locale.FRENCH)
    private val fmtD = SimpleDateFormat("EEE d MMM", Locale.FRENCH)
    private val ticker = object : Runnable {
        // Reposts itself every 20 s only while on; show removes any pending copy before running
        // it, so a single chain runs, and hide removes it.
        override fun run() { tick(); if (on) home.main.postDelayed(this, 20000) }
    }
    private fun tick() {
        // Exceptions are swallowed so the clock never interrupts the repost chain.
        try { val n = Date(); clock.text = fmtH.format(n); day.text = fmtD.format(n) } catch (_: Throwable) {}
    }

    /** Logo des assets, recadré sur ses pixels opaques. */
    private fun logoBitmap(): Bitmap? {
        return try {
            // A first pass reads only the dimensions so the sample size is chosen before any
            // pixels are allocated.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            act.assets.open("logo.png").use { BitmapFactory.decodeStream(it, null, opts) }
            var sample = 1
            // Doubles the sample while half the sampled width is still at least 700; e.g. width
            // 3000 gives 1500 then 750 (both pass) then 375, so sample is 4 and the decoded width
            // about 750.
            while (opts.outWidth / sample / 2 >= 700) sample *= 2
            val raw = act.assets.open("logo.png").use { BitmapFactory.decodeStream(it, null,
                BitmapFactory.Options().apply { inSampleSize = sample }) } ?: return null
            val w = raw.width; val h = raw.height
            val px = IntArray(w * h)
            raw.getPixels(px, 0, w, 0, 0, w, h)
            var minX = w; var minY = h; var maxX = -1; var maxY = -1
            for (i in px.indices) {
                // Alpha above 20 out of 255 counts as part of the logo, so near-transparent fringe
                // pixels do not widen the box.
                if ((px[i] ushr 24) > 20) {
                    // Pixels are row-major, so the index splits into column and row by width.
                    val x = i % w; val y = i / w
                    if (x < minX) minX = x; if (x > maxX) maxX = x
                    if (y < minY) minY = y; if (y > maxY) maxY = y
                }
            }
            // maxX is still -1 when no pixel passed, and then the uncropped bitmap is returned;
            // otherwise the box is inclusive, hence the +1 on each size.
            if (maxX < 0) raw else Bitmap.createBitmap(raw, minX, minY, maxX - minX + 1, maxY - minY + 1)
        } catch (_: Throwable) { null }
    }

    /**
     * Selected tab: 0 is Home, 1 is Apps.
     */
    private var cur = 0
    /**
     * Prevents overlapping scans; cleared on the main thread when the results are posted.
     */
    private var loading = false
    private val tabs = ArrayList<TextView>()
    private val tools = ArrayList<FrameLayout>()
    /**
     * Top-bar focus order, the two tabs then the two tool buttons; barKeys moves by index in this
     * list.
     */
    private val bar = ArrayList<View>()
    private val clock: TextView
    private val day: TextView
    private val marks = ArrayList<View>()
    /**
     * Last focused view inside the overlay, used to pull focus back when it escapes.
     */
    private var last: View? = null

    // Rangées « Accueil » + grille « Applications »
    private val adFav: Adapter = Adapter(rowFav, 156f, 88f, 0)
    /**
     * which selects behaviour: 0 favourites row, 1 other row, 2 grid; w is the tile width (the
     * grid ignores it and fills its column) and h the card height.
     */
    private val adOther: Adapter = Adapter(rowOther, 128f, 72f, 1)
    private val adGrid: Adapter = Adapter(gridAll, 0f, 76f, 2)
    /**
     * Both rows use the same single-row setup with 56-unit side padding.
     */
    private val rowFavView = hgrid(adFav, 56f)
    private val rowOtherView = hgrid(adOther, 56f)
    private val labOther: TextView
    private val gridView: VerticalGridView = VerticalGridView(act).apply {
        setNumColumns(COLS)
        setItemSpacing(home.u(14f))
        clipChildren = false
        clipToPadding = false
        setPadding(home.u(10f), home.u(10f), home.u(10f), home.u(30f))
        itemAnimator = null
        // Both-edge alignment keeps the selected row about 40 % down while letting the first and
        // last rows rest against the edges.
        windowAlignment = BaseGridView.WINDOW_ALIGN_BOTH_EDGE
        setWindowAlignmentOffsetPercent(40f)
        adapter = adGrid
    }
    private val homeBox = FrameLayout(act).apply { clipChildren = false }
    /**
     * Starts hidden; selectTab switches the two tab bodies.
     */
    private val appsBox = FrameLayout(act).apply { clipChildren = false; visibility = View.GONE }

    private val pills = ArrayList<TextView>()
    /**
     * The third pill, whose text keepShow rewrites.
     */
    private var keepPill: TextView? = null

    // Menu contextuel (OK maintenu)
    private val menuBox: FrameLayout
    private val menuCard: LinearLayout
    private val menuBtns = ArrayList<TextView>()
    /**
     * Package the open menu belongs to, so closeMenu(true) can return focus to its tile.
     */
    private var menuFor = ""

    val view: FrameLayout = object : FrameLayout(act) {
        // Searches only among this view's descendants and keeps the current view when nothing lies
        // in that direction, so default D-pad movement never lands on the WebView behind.
        override fun focusSearch(focused: View?, direction: Int): View? {
            return try { FocusFinder.getInstance().findNextFocus(this, focused, direction) ?: focused } catch (_: Throwable) { focused }
        }
    }
    private val logo = ImageView(act).apply {
        adjustViewBounds = true; scaleType = ImageView.ScaleType.FIT_START
    }
    /**
     * True between show and hide; the ticker, focus listeners and posted callbacks check it so
     * late callbacks do nothing once hidden.
     */
    var on = false
        private set

    private fun dp(v: Float) = home.u(v)

    /**
     * Children are added back to front: halos, logo, tabs, tools, the two tab bodies, then the
     * menu scrim last so it covers everything when shown.
     */
    init {
        clock = home.text(17f, Color.WHITE, home.bold).apply { maxLines = 1 }
        day = home.text(10f, GREY, home.medium).apply { maxLines = 1 }
        labOther = home.text(12f, GREY, home.bold).apply { text = "Mes applications" }
        menuBox = FrameLayout(act).apply {
            setBackgroundColor(Color.parseColor("#D9000000"))
            visibility = View.GONE
            // Clickable so presses on the scrim are consumed instead of reaching the tiles
            // beneath.
            isClickable = true
        }
        menuCard = home.col().apply {
            background = home.pill(Color.parseColor("#15171F"), home.uf(16f), Color.parseColor("#22FFFFFF"), 2)
            setPadding(dp(20f), dp(20f), dp(20f), dp(18f))
        }

        // Fond noir + deux halos colorés.
        view.setBackgroundColor(Color.BLACK)
        view.visibility = View.GONE
        // Clickable for the same reason: touches stop at the overlay instead of reaching the
        // WebView.
        view.isClickable = true
        view.clipChildren = false
        val acc = home.accent
        val halo1 = View(act)
        // Radial gradient from the accent colour to transparent, centred on the top edge.
        halo1.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.argb(60, Color.red(acc), Color.green(acc), Color.blue(acc)), Color.TRANSPARENT)).apply {
            gradientType = GradientDrawable.RADIAL_GRADIENT
            gradientRadius = home.uf(420f); setGradientCenter(0.5f, 0.0f)
        }
        view.addView(halo1, home.lp(MATCH, dp(420f), Gravity.TOP))
        val halo2 = View(act)
        halo2.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.argb(46, 31, 91, 255), Color.TRANSPARENT)).apply {
            gradientType = GradientDrawable.RADIAL_GRADIENT
            gradientRadius = home.uf(380f); setGradientCenter(0.92f, 1.0f)
        }
        view.addView(halo2, home.lp(MATCH, MATCH))

        // — Logo en haut à gauche —
        val bmp = logoBitmap()
        // Without a bitmap the ImageView still keeps its place in the layout.
        if (bmp != null) logo.setImageBitmap(bmp)
        view.addView(logo, home.lp(WRAP, dp(26f), Gravity.TOP or Gravity.START).apply {
            topMargin = dp(36f); marginStart = dp(56f)
        })

        // — Onglets —
        val tabRow = home.row()
        val labels = arrayOf("Accueil", "Applications")
        labels.forEachIndexed { i, name ->
            val cell = FrameLayout(act)
            val t = home.text(14f, GREY, home.bold).apply {
                text = name; isFocusable = true; isClickable = true
                gravity = Gravity.CENTER; setPadding(dp(16f), 0, dp(16f), 0)
            }
            val mark = View(act).apply {
                background = home.pill(Color.WHITE, home.uf(1.5f)); visibility = View.INVISIBLE
            }
            cell.addView(t, home.lp(WRAP, dp(34f)))
            // The underline is never thinner than 3 px, whatever home.u returns.
            cell.addView(mark, home.lp(dp(22f), dp(2.5f).coerceAtLeast(3), Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM))
            // Each tab goes into tabs, marks and bar in the same order, so bar indices 0 and 1 are
            // the tabs.
            tabs.add(t); marks.add(mark); bar.add(t); barKeys(t)
            // Focusing a tab selects it at once; losing focus only repaints, so the underline
            // moves onto the still-current tab.
            t.setOnFocusChangeListener { _, f -> if (f) selectTab(i) else paintTab(i) }
            // A click also moves focus into the selected tab's content.
            t.setOnClickListener { selectTab(i); focusContent() }
            tabRow.addView(cell, LinearLayout.LayoutParams(WRAP, dp(40f)).apply { marginEnd = dp(6f) })
        }
        view.addView(tabRow, home.lp(WRAP, WRAP, Gravity.TOP or Gravity.START).apply {
            topMargin = dp(30f); marginStart = dp(250f)
        })

        // — Outils alignés à droite : Wi-Fi · Réglages · Horloge —
        val tool = home.row()
        // Each pair is the icon kind drawn by Ico and its action; the message appears when
        // starting the settings screen throws.
        listOf("wifi" to { start(Intent(Settings.ACTION_WIFI_SETTINGS), "Ouvre les réglages de la clé, puis Réseau.") },
                 "gear" to { start(Intent(Settings.ACTION_SETTINGS), "Les réglages ne s'ouvrent pas sur cette clé.") })
            .forEach { (kind, action) ->
                val ico = Ico(kind)
                val c = FrameLayout(act).apply { isFocusable = true; isClickable = true
                    background = home.pill(SOFT, home.uf(18f)) }
                c.addView(ico, home.lp(home.u(36f), home.u(36f)))
                // Swaps background and icon ink on focus; invalidate is needed because onDraw
                // reads lit.
                c.setOnFocusChangeListener { _, f ->
                    c.background = home.pill(if (f) Color.WHITE else SOFT, home.uf(18f))
                    ico.lit = f; ico.invalidate()
                }
                c.setOnClickListener { action() }
                // Tools follow the tabs in bar, so right from the last tab reaches Wi-Fi.
                tools.add(c); bar.add(c); barKeys(c)
                tool.addView(c, LinearLayout.LayoutParams(home.u(36f), home.u(36f)).apply { marginEnd = dp(10f) })
            }
        val clockBox = home.col().apply { gravity = Gravity.END }
        clockBox.addView(clock, LinearLayout.LayoutParams(WRAP, WRAP).apply { gravity = Gravity.END })
        clockBox.addView(day, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = dp(2f); gravity = Gravity.END })
        tool.addView(clockBox, LinearLayout.LayoutParams(WRAP, WRAP).apply { marginStart = dp(10f) })
        view.addView(tool, home.lp(WRAP, WRAP, Gravity.TOP or Gravity.END).apply {
            topMargin = dp(32f); marginEnd = dp(56f)
        })

        // — Onglet « Accueil » : Favoris + autres applications —
        homeBox.addView(home.text(12f, GREY, home.bold).apply { text = "Favoris" },
            home.lp(WRAP, WRAP, Gravity.TOP or Gravity.START).apply { topMargin = dp(176f); marginStart = dp(58f) })
        homeBox.addView(rowFavView, home.lp(MATCH, dp(140f), Gravity.TOP).apply { topMargin = dp(190f) })
        homeBox.addView(labOther,
            home.lp(WRAP, WRAP, Gravity.TOP or Gravity.START).apply { topMargin = dp(338f); marginStart = dp(58f) })
        homeBox.addView(rowOtherView, home.lp(MATCH, dp(124f), Gravity.TOP).apply { topMargin = dp(352f) })
        homeBox.addView(home.text(10.5f, DIM, home.medium).apply {
            text = "OK : ouvrir   ·   OK maintenu : favoris, déplacer, désinstaller"
        }, home.lp(WRAP, WRAP, Gravity.BOTTOM or Gravity.START).apply { bottomMargin = dp(22f); marginStart = dp(58f) })
        view.addView(homeBox, home.lp(MATCH, MATCH))

        // — Onglet « Applications » : pastilles + grille —
        val pillRow = home.row()
        // Apps-tab pills; the third one toggles the keep-home option and is kept in keepPill.
        listOf("Réglages de la clé" to { start(Intent(Settings.ACTION_SETTINGS), "Les réglages ne s'ouvrent pas sur cette clé.") },
               "Wi-Fi" to { start(Intent(Settings.ACTION_WIFI_SETTINGS), "Ouvre les réglages de la clé, puis Réseau.") },
               "Garder cet accueil" to { keepTap() }).forEachIndexed { i, (label, action) ->
            val b = home.text(12.5f, Color.WHITE, home.bold).apply {
                text = label; gravity = Gravity.CENTER; isFocusable = true; isClickable = true
                maxLines = 1; setPadding(dp(18f), 0, dp(18f), 0)
                setOnFocusChangeListener { _, _ -> paintPill(this) }
                setOnClickListener { action() }
                // All four directions are handled and consumed here: up goes to the Apps tab, down
                // enters the grid only when it has tiles, and left and right stop at the end
                // pills.
                setOnKeyListener { _, k, e ->
                    val dn = e.action == KeyEvent.ACTION_DOWN
                    when (k) {
                        KeyEvent.KEYCODE_DPAD_UP -> if (dn) tabs[1].requestFocus()
                        KeyEvent.KEYCODE_DPAD_DOWN -> if (dn && gridAll.isNotEmpty()) gridView.requestFocus()
                        KeyEvent.KEYCODE_DPAD_LEFT -> if (dn && i > 0) pills[i - 1].requestFocus()
                        KeyEvent.KEYCODE_DPAD_RIGHT -> if (dn && i < pills.size - 1) pills[i + 1].requestFocus()
                        else -> return@setOnKeyListener false
                    }; true
                }
            }
            // keepPill is the pill at index 2.
            paintPill(b); pills.add(b); if (i == 2) keepPill = b
            pillRow.addView(b, LinearLayout.LayoutParams(WRAP, dp(36f)).apply { marginEnd = dp(10f) })
        }
        appsBox.addView(pillRow, home.lp(WRAP, WRAP, Gravity.TOP or Gravity.START).apply { topMargin = dp(106f); marginStart = dp(56f) })
        appsBox.addView(gridView, home.lp(MATCH, MATCH).apply { topMargin = dp(156f); marginStart = dp(46f); marginEnd = dp(46f) })
        view.addView(appsBox, home.lp(MATCH, MATCH))

        // — Menu contextuel —
        menuBox.addView(menuCard, home.lp(dp(300f), WRAP, Gravity.CENTER))
        // Added last so the scrim and card draw over both tab bodies.
        view.addView(menuBox, home.lp(MATCH, MATCH))

        root.addView(view, FrameLayout.LayoutParams(MATCH, MATCH))
        // When focus lands outside the overlay while shown, a posted check restores it: first to
        // last if still shown, then to the current tab's content, then to the current tab; posting
        // lets the focus change settle before currentFocus is read.
        view.viewTreeObserver.addOnGlobalFocusChangeListener { _, nf ->
            if (!on || nf == null) return@addOnGlobalFocusChangeListener
            if (inside(nf)) { last = nf } else view.post {
                try {
                    if (!on) return@post
                    val c = act.currentFocus
                    if (c == null || !inside(c)) { if (!(last?.let { f -> f.isShown && f.requestFocus() } ?: false)) if (!focusContent()) tabs[cur].requestFocus() }
                } catch (_: Throwable) {}
            }
        }
        // Regaining window focus while shown refreshes the keep label and the app list, so
        // installs, removals and the keep setting changed elsewhere appear.
        view.viewTreeObserver.addOnWindowFocusChangeListener { f -> if (f && on) { try { keepShow(); load() } catch (_: Throwable) {} } }
        try {
            // A corrupt value leaves favs empty; an absent key parses as an empty list, and load
            // later seeds defaults because the key is still missing.
            sp().getString("deskFav", "[]")?.let { s -> val a = JSONArray(s); for (i in 0 until a.length()) favs.add(a.getString(i)) }
        } catch (_: Throwable) {}
        // Starts on Home with the clock filled in, before anything is shown.
        tick(); selectTab(0)
    }

    /**
     * Three looks: a focused tab gets a white pill with dark text, the selected unfocused tab gets
     * white text and the underline, and any other tab gets grey text.
     */
    private fun paintTab(i: Int) {
        val t = tabs[i]; val f = t.isFocused
        t.background = if (f) home.pill(Color.WHITE, home.uf(17f)) else null
        t.setTextColor(if (f) INK else if (i == cur) Color.WHITE else GREY)
        marks[i].visibility = if (!f && i == cur) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Showing one body and hiding the other is what switches the tabs; every tab is repainted so
     * the underline moves.
     */
    private fun selectTab(i: Int) {
        cur = i
        homeBox.visibility = if (i == 0) View.VISIBLE else View.GONE
        appsBox.visibility = if (i == 1) View.VISIBLE else View.GONE
        tabs.indices.forEach { paintTab(it) }
    }

    /** Donne le focus au contenu de l'onglet courant. */
    private fun focusContent(): Boolean {
        // Home focuses the favourites row; Apps focuses the grid when it has tiles, else the first
        // pill. The Boolean tells the focus-recovery path whether to fall back to the tab.
        return if (cur == 0) rowFavView.requestFocus()
        else gridAll.isNotEmpty() && gridView.requestFocus() || pills.firstOrNull()?.requestFocus() == true
    }

    private fun barKeys(v: View) {
        // The index is looked up at key time, so bar order alone defines left and right; up is
        // consumed and does nothing, down enters the content, and other keys pass through.
        v.setOnKeyListener { _, code, e ->
            val idx = bar.indexOf(v); val dn = e.action == KeyEvent.ACTION_DOWN
            when (code) {
                KeyEvent.KEYCODE_DPAD_LEFT -> if (dn && idx > 0) bar[idx - 1].requestFocus()
                KeyEvent.KEYCODE_DPAD_RIGHT -> if (dn && idx < bar.size - 1) bar[idx + 1].requestFocus()
                KeyEvent.KEYCODE_DPAD_DOWN -> if (dn) focusContent()
                KeyEvent.KEYCODE_DPAD_UP -> {} // premier niveau : rien au-dessus
                else -> return@setOnKeyListener false
            }; true
        }
    }

    /**
     * Draws the two toolbar icons scaled from the view width; lit switches to dark ink for the
     * white focused background.
     */
    private inner class Ico(val kind: String) : View(act) {
        var lit = false
        private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
        override fun onDraw(c: Canvas) {
            val s = width.toFloat(); val cx = s / 2f; val cy = height / 2f
            p.color = if (lit) INK else Color.WHITE
            if (kind == "wifi") {
                val bx = cx; val by = cy + s * 0.17f
                p.style = Paint.Style.STROKE; p.strokeWidth = s * 0.062f
                for (i in 1..3) {
                    // Three arcs of radius 0.125, 0.23 and 0.335 of the size, each a 90° sweep
                    // starting at 225°, which is the upper quarter above the dot.
                    val r = s * (0.105f * i + 0.02f)
                    c.drawArc(bx - r, by - r, bx + r, by + r, 225f, 90f, false, p)
                }
                p.style = Paint.Style.FILL
                c.drawCircle(bx, by, s * 0.042f, p)
            } else { // réglages
                p.style = Paint.Style.STROKE; p.strokeWidth = s * 0.075f
                c.drawCircle(cx, cy, s * 0.175f, p)
                p.strokeWidth = s * 0.085f
                // Eight teeth as radial strokes from 0.215 to 0.265 of the size every 45°, around
                // a ring of radius 0.175 and a filled centre dot.
                for (i in 0 until 8) {
                    val a = i * Math.PI / 4
                    val ca = Math.cos(a).toFloat(); val sa = Math.sin(a).toFloat()
                    c.drawLine(cx + ca * s * 0.215f, cy + sa * s * 0.215f, cx + ca * s * 0.265f, cy + sa * s * 0.265f, p)
                }
                p.style = Paint.Style.FILL
                c.drawCircle(cx, cy, s * 0.055f, p)
            }
        }
    }

    // ——— Données ———
    private fun self(): App? {
        // A missing label falls back to "TV", and a missing banner leaves the tile without a
        // picture.
        val name = try { act.getString(R.string.app_name) } catch (_: Throwable) { "TV" }
        val pic = try { act.getDrawable(R.drawable.tv_banner) } catch (_: Throwable) { null }
        return App(SELF, name, pic, true)
    }

    /**
     * Adds NEW_TASK and launches; any exception, such as no activity handling the intent, shows
     * the fail text instead.
     */
    private fun start(intent: Intent, fail: String) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            act.startActivity(intent)
        } catch (e: Exception) {
            try { Toast.makeText(act, fail, Toast.LENGTH_LONG).show() } catch (_: Exception) {}
        }
    }

    private fun open(a: App) {
        // Sentinel tiles never launch: the self tile hides the overlay and the plus tile opens the
        // Apps tab.
        when (a.pkg) {
            SELF -> { hide(); return }
            PLUS -> { selectTab(1); focusContent(); return }
        }
        val pm = act.packageManager
        val intent = try {
            // Prefers the TV launch intent and falls back to the regular launcher intent.
            pm.getLeanbackLaunchIntentForPackage(a.pkg) ?: pm.getLaunchIntentForPackage(a.pkg)
        } catch (_: Exception) { null }
        if (intent == null) {
            try { Toast.makeText(act, "Impossible d'ouvrir " + a.name, Toast.LENGTH_LONG).show() } catch (_: Exception) {}
            return
        }
        start(intent, "Impossible d'ouvrir " + a.name)
    }

    /**
     * keep is true only for grid tiles, whose labels stay visible and only change colour, while
     * row labels appear on focus.
     */
    private inner class TileHolder(
        val box: LinearLayout, val card: FrameLayout, val pic: ImageView,
        val plus: TextView, val ring: View, val label: TextView, val keep: Boolean,
    ) : RecyclerView.ViewHolder(box) { var app: App? = null }

    private fun style(r: TileHolder, f: Boolean) {
        // Focus shows the ring, reveals or brightens the label and scales the tile to 109 % over
        // 110 ms; the unclipped containers let the enlarged tile spill over its neighbours.
        r.ring.visibility = if (f) View.VISIBLE else View.INVISIBLE
        if (r.keep) r.label.setTextColor(if (f) Color.WHITE else GREY) else r.label.alpha = if (f) 1f else 0f
        r.box.animate().scaleX(if (f) 1.09f else 1f).scaleY(if (f) 1.09f else 1f).setDuration(110).start()
    }

    private inner class Adapter(
        val items: ArrayList<App>, val w: Float, val h: Float, val which: Int,
    ) : RecyclerView.Adapter<TileHolder>() {
        override fun getItemCount() = items.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileHolder {
            // Grid tiles fill their column, and row tiles take the fixed width w.
            val grid = which == 2
            val box = home.col()
            box.layoutParams = ViewGroup.LayoutParams(if (grid) MATCH else home.u(w), WRAP)
            box.isFocusable = true; box.isClickable = true; box.isLongClickable = true; box.clipChildren = false
            val card = FrameLayout(act).apply { background = home.pill(home.CARD, home.uf(8f)); home.round(this, home.uf(8f)) }
            val pic = ImageView(act)
            card.addView(pic, home.lp(MATCH, MATCH, Gravity.CENTER))
            val plus = home.text(30f, GREY, home.medium).apply { text = "+"; gravity = Gravity.CENTER; visibility = View.GONE }
            card.addView(plus, home.lp(MATCH, MATCH))
            val ring = View(act).apply {
                // The focus ring is at least 3 px wide.
                background = home.pill(Color.TRANSPARENT, home.uf(8f), Color.WHITE, home.u(2.6f).coerceAtLeast(3))
                visibility = View.INVISIBLE
            }
            card.addView(ring, home.lp(MATCH, MATCH))
            box.addView(card, LinearLayout.LayoutParams(MATCH, home.u(h)))
            val label: TextView = home.text(11f, if (grid) GREY else Color.WHITE, home.bold).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END; gravity = Gravity.CENTER
                // Row labels start invisible and only fade in through style on focus.
                if (!grid) alpha = 0f
            }
            box.addView(label, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(8f); bottomMargin = dp(4f) })
            val r = TileHolder(box, card, pic, plus, ring, label, grid)
            box.setOnFocusChangeListener { _, f -> style(r, f) }
            box.setOnClickListener { r.app?.let { open(it) } }
            box.setOnLongClickListener { r.app?.let { menu(it) }; true }
            box.setOnKeyListener { _, k, e ->
                val idx = r.bindingAdapterPosition; val dn = e.action == KeyEvent.ACTION_DOWN
                // The Menu key opens the same context menu as a long press.
                if (k == KeyEvent.KEYCODE_MENU) { if (dn) r.app?.let { menu(it) } }
                else when (k) {
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // Favourites move down to the other row when it has tiles, the other row
                        // consumes down, and the grid passes down except on its last row; e.g.
                        // with 14 tiles the last row is 13 / 6 = 2, so index 8 passes and index 12
                        // is consumed.
                        if (which == 0) { if (dn && rowOther.isNotEmpty()) rowOtherView.requestFocus() }
                        else if (which != 1 && idx / COLS != (items.size - 1) / COLS) return@setOnKeyListener false
                    }
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // Favourites go up to the current tab and the other row to favourites; in
                        // the grid only indices 0–5 leave for the first pill, and other rows let
                        // the grid move up.
                        if (which == 0) { if (dn) tabs[cur].requestFocus() }
                        else if (which == 1) { if (dn) rowFavView.requestFocus() }
                        else if (idx !in 0 until COLS) return@setOnKeyListener false
                        else if (dn) pills.firstOrNull()?.requestFocus()
                    }
                    // Left is consumed at the start of a line: grid column 0, or index 0 in a row.
                    KeyEvent.KEYCODE_DPAD_LEFT -> if (!(if (which == 2) idx % COLS == 0 else idx == 0)) return@setOnKeyListener false
                    // Right is consumed at the last column or last tile of the grid, e.g. index 5
                    // since 5 % 6 == 5, and at the last tile of a row.
                    KeyEvent.KEYCODE_DPAD_RIGHT -> if (!(if (which == 2) (idx % COLS == COLS - 1 || idx == items.size - 1) else idx == items.size - 1)) return@setOnKeyListener false
                    else -> return@setOnKeyListener false
                }
                true
            }
            return r
        }
        override fun onBindViewHolder(r: TileHolder, position: Int) {
            val a = items[position]
            r.app = a
            r.label.text = a.name
            r.plus.visibility = if (a.pkg == PLUS) View.VISIBLE else View.GONE
            // The plus tile gets a transparent card with a thin outline of at least 2 px instead
            // of the filled card.
            r.card.background = if (a.pkg == PLUS)
                home.pill(Color.TRANSPARENT, home.uf(8f), DIM, home.u(1.2f).coerceAtLeast(2)) else home.pill(home.CARD, home.uf(8f))
            r.pic.setImageDrawable(a.pic)
            // Banners fill the card by cropping; icons are fitted with padding of 20 % of the card
            // height, e.g. 17.6 units for the 88-unit favourites card.
            if (a.banner) { r.pic.scaleType = ImageView.ScaleType.CENTER_CROP; r.pic.setPadding(0, 0, 0, 0) }
            else { r.pic.scaleType = ImageView.ScaleType.FIT_CENTER
                val p = home.u(h * 0.20f); r.pic.setPadding(p, p, p, p) }
            // Restyles after binding, because a recycled holder may still carry another tile's
            // focus look.
            style(r, r.box.isFocused)
        }
    }

    private fun hgrid(ad: Adapter, pad: Float) = HorizontalGridView(act).apply {
        // Single-row horizontal list with both-edge alignment that holds the selection about 35 %
        // across.
        setNumRows(1); setRowHeight(WRAP); setItemSpacing(home.u(12f))
        clipChildren = false; clipToPadding = false
        setPadding(home.u(pad), home.u(10f), home.u(pad), home.u(4f))
        itemAnimator = null; windowAlignment = BaseGridView.WINDOW_ALIGN_BOTH_EDGE
        setWindowAlignmentOffsetPercent(35f)
        adapter = ad
    }

    /**
     * Shared by the pills and the menu buttons, which use the same focused and unfocused look.
     */
    private fun paintPill(b: TextView) {
        val f = b.isFocused
        b.background = home.pill(if (f) Color.WHITE else SOFT, home.uf(18f))
        b.setTextColor(if (f) INK else Color.WHITE)
    }

    /**
     * Reads "oui" only when HomeWatch.enabled and the stored keepHome flag, which defaults to
     * true, are both true.
     */
    private fun keepShow() { keepPill?.text = if (HomeWatch.enabled(act) && sp().getBoolean("keepHome", true)) "Garder cet accueil : oui" else "Garder cet accueil : non" }

    private fun keepTap() {
        // When not enabled, the flag is set to true and accessibility settings open with a hint;
        // otherwise the flag is flipped.
        if (!HomeWatch.enabled(act)) {
            sp().edit().putBoolean("keepHome", true).apply()
            try { Toast.makeText(act, "Choisis cette application dans la liste, puis « Activer ».", Toast.LENGTH_LONG).show() } catch (_: Exception) {}
            start(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), "Ouvre « Réglages de la clé », puis Accessibilité, et active cette application.")
        } else sp().edit().putBoolean("keepHome", !sp().getBoolean("keepHome", true)).apply()
        // The label is refreshed either way, and the window-focus listener refreshes it again on
        // return.
        keepShow()
    }

    private fun menuOn() = menuBox.visibility == View.VISIBLE
    private fun closeMenu(refocus: Boolean = false) {
        // A closed menu is left alone; the buttons are cleared so the next menu starts empty.
        if (!menuOn()) return
        menuBox.visibility = View.GONE
        menuCard.removeAllViews()
        menuBtns.clear()
        // The buttons that held focus are gone, so focus returns to the tile of menuFor.
        if (refocus) focusApp(menuFor)
    }

    private fun focusApp(pkg: String) {
        // Apps selects the package in the grid; Home tries favourites, then the other row, and
        // falls back to the favourites row when the package is in neither.
        if (cur == 1) {
            val i = gridAll.indexOfFirst { it.pkg == pkg }
            if (i >= 0) gridView.setSelectedPosition(i)
            gridView.requestFocus()
        } else {
            val f = rowFav.indexOfFirst { it.pkg == pkg }
            if (f >= 0) { rowFavView.setSelectedPosition(f); rowFavView.requestFocus() }
            else {
                val o = rowOther.indexOfFirst { it.pkg == pkg }
                if (o >= 0) { rowOtherView.setSelectedPosition(o); rowOtherView.requestFocus() } else rowFavView.requestFocus()
            }
        }
    }

    private fun menu(a: App) {
        // Sentinel tiles have no menu, and a second menu cannot open over the first.
        if (a.pkg == SELF || a.pkg == PLUS || menuOn()) return
        menuFor = a.pkg
        menuCard.removeAllViews()
        menuBtns.clear()
        menuCard.addView(
            home.text(17f, Color.WHITE, home.bold).apply { text = a.name; maxLines = 1; ellipsize = TextUtils.TruncateAt.END },
            LinearLayout.LayoutParams(MATCH, WRAP).apply { bottomMargin = dp(8f); marginStart = dp(6f) },
        )
        val acts = ArrayList<Pair<String, () -> Unit>>()
        // The menu is built from the package's current favourite position; e.g. favs [a, b, c]
        // with b at index 1 gives Ouvrir, left, right, remove, then info.
        val i = favs.indexOf(a.pkg)
        acts.add("Ouvrir" to { closeMenu(true); open(a) })
        // Favourite actions save, rebuild the rows, then close with refocus so focus follows the
        // tile to its new place.
        if (i < 0) acts.add("Ajouter aux favoris" to { favs.add(a.pkg); saveFavs(); split(); closeMenu(true) })
        else {
            // i was captured when the menu opened, and since the menu closes after any action it
            // cannot go stale.
            if (i > 0) acts.add("Déplacer vers la gauche" to { favs.removeAt(i); favs.add(i - 1, a.pkg); saveFavs(); split(); closeMenu(true) })
            if (i < favs.size - 1) acts.add("Déplacer vers la droite" to { favs.removeAt(i); favs.add(i + 1, a.pkg); saveFavs(); split(); closeMenu(true) })
            acts.add("Retirer des favoris" to { favs.remove(a.pkg); saveFavs(); split(); closeMenu(true) })
        }
        acts.add("Infos et désinstallation" to {
            closeMenu(true)
            start(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + a.pkg)),
                "Ouvre « Réglages de la clé », puis Applications.")
        })
        acts.forEachIndexed { j, (label, action) ->
            val b = home.text(13f, Color.WHITE, home.bold).apply {
                text = label; gravity = Gravity.CENTER_VERTICAL; isFocusable = true; isClickable = true
                maxLines = 1; setPadding(dp(16f), 0, dp(16f), 0)
                setOnFocusChangeListener { _, _ -> paintPill(this) }
                // If an action throws, the menu still closes and focus returns to the tile.
                setOnClickListener { try { action() } catch (t: Throwable) { closeMenu(true) } }
                // Up and down step through the buttons and stop at the ends; left and right are
                // consumed so focus stays in the card.
                setOnKeyListener { _, k, e ->
                    val dn = e.action == KeyEvent.ACTION_DOWN
                    when (k) {
                        KeyEvent.KEYCODE_DPAD_UP -> if (dn && j > 0) menuBtns[j - 1].requestFocus()
                        KeyEvent.KEYCODE_DPAD_DOWN -> if (dn && j < menuBtns.size - 1) menuBtns[j + 1].requestFocus()
                        KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {}
                        else -> return@setOnKeyListener false
                    }; true
                }
            }
            paintPill(b)
            menuBtns.add(b)
            menuCard.addView(b, LinearLayout.LayoutParams(MATCH, dp(38f)).apply { topMargin = dp(8f) })
        }
        menuBox.visibility = View.VISIBLE
        // Focus starts on "Ouvrir", which is always the first action.
        menuBtns.first().requestFocus()
    }

    /**
     * Saving is best effort; a failure keeps favs in memory only.
     */
    private fun saveFavs() { try { sp().edit().putString("deskFav", JSONArray(favs).toString()).apply() } catch (_: Throwable) {} }

    private fun split() {
        // Ne retire que si on connaît déjà la liste d'apps (sig non vide).
        if (sig.isNotEmpty()) favs.retainAll { p -> all.any { it.pkg == p } }
        // The self tile always leads the favourites row, followed by installed favourites in favs
        // order.
        rowFav.clear(); self()?.let { rowFav.add(it) }
        for (p in favs) all.firstOrNull { it.pkg == p }?.let { rowFav.add(it) }
        // The other row holds every non-favourite app followed by the plus tile; the grid holds
        // the self tile and all apps.
        rowOther.clear(); for (x in all) if (!favs.contains(x.pkg)) rowOther.add(x)
        rowOther.add(App(PLUS, "Toutes les applications", null, false))
        gridAll.clear(); self()?.let { gridAll.add(it) }; gridAll.addAll(all)
        adFav.notifyDataSetChanged(); adOther.notifyDataSetChanged(); adGrid.notifyDataSetChanged()
        // The label shows only when the other row holds a real app besides the plus tile.
        labOther.visibility = if (rowOther.size > 1) View.VISIBLE else View.INVISIBLE
    }

    private fun load() {
        // A scan already running makes this call a no-op; the window-focus listener triggers a
        // later scan.
        if (loading) return
        loading = true
        // Package queries run off the main thread, and the results are applied only inside the
        // post to home.main.
        Thread {
            val res = ArrayList<App>()
            try {
                val pm = act.packageManager
                val seen = HashSet<String>()
                // TV launcher activities are read first, so an app in both categories keeps its TV
                // entry; seen keeps one entry per package and this app is skipped.
                for (cat in arrayOf("android.intent.category.LEANBACK_LAUNCHER", "android.intent.category.LAUNCHER")) {
                    for (ri in pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(cat), 0)) {
                        val ai = ri.activityInfo ?: continue
                        val pkg = ai.packageName ?: continue
                        if (pkg == act.packageName || !seen.add(pkg)) continue
                        val name = try { ri.loadLabel(pm).toString() } catch (_: Exception) { pkg }
                        var pic: Drawable? = null
                        var banner = false
                        // The activity banner comes first, then the application banner; without
                        // either the icon is used and banner stays false.
                        try { pic = ai.loadBanner(pm) ?: ai.applicationInfo.loadBanner(pm); banner = pic != null } catch (_: Exception) {}
                        if (pic == null) try { pic = ri.loadIcon(pm) } catch (_: Exception) {}
                        res.add(App(pkg, name, pic, banner))
                    }
                }
            } catch (_: Exception) {}
            // Sorted case-insensitively by label, so the signature and the rows follow label
            // order.
            if (res.size > 1) res.sortBy { it.name.lowercase() }
            val s = res.joinToString("|") { it.pkg }
            home.main.post {
                loading = false
                // An unchanged package list skips the rebuild, except the first time, when rowFav
                // is still empty.
                if (s == sig && rowFav.isNotEmpty()) return@post
                sig = s; all = res
                // Only when nothing was ever saved: seed up to five favourites, banner apps first,
                // then icon apps, each in label order, and save so this runs once.
                if (!sp().contains("deskFav")) {
                    val firstFav = res.filter { it.banner && it.pkg != "tv.brironex.app" } + res.filter { !it.banner && it.pkg != "tv.brironex.app" }
                    favs = ArrayList(firstFav.take(5).map { it.pkg }); saveFavs()
                }
                // Records whether the overlay held focus before the adapters reset their views.
                val had = act.currentFocus?.let { inside(it) } == true
                split()
                // After the rebuild, focus moves to the content if it was inside and its view is
                // gone or hidden, or if nothing has focus; this is skipped while the menu is open.
                if (on && !menuOn()) view.post {
                    if (!on) return@post
                    if (had || act.currentFocus == null) {
                        val c = act.currentFocus
                        if (c == null || !inside(c) || !c.isShown) focusContent()
                    }
                }
            }
        }.start()
    }

    private fun inside(v: View): Boolean {
        // Walks the parent chain until it reaches view or a non-View parent.
        var p: Any? = v
        while (p is View) { if (p === view) return true; p = p.parent }
        return false
    }

    /**
     * Fading in and starting the ticker happen once per showing; every call resets to the Home
     * tab, closes the menu, refreshes the label and list, then focuses the first favourite after
     * layout.
     */
    fun show() {
        try {
            if (!on) {
                on = true
                view.visibility = View.VISIBLE; view.alpha = 0f
                view.animate().alpha(1f).setDuration(160).start()
                home.main.removeCallbacks(ticker); ticker.run()
            }
            closeMenu()
            selectTab(0)
            keepShow()
            load()
            view.post {
                try {
                    if (rowFav.isNotEmpty()) rowFavView.setSelectedPosition(0)
                    // Falls back to the first tab when the favourites row cannot take focus.
                    if (!rowFavView.requestFocus()) tabs[0].requestFocus()
                } catch (_: Throwable) {}
            }
        } catch (_: Throwable) {}
    }

    fun hide() {
        // Stops the ticker; focus left inside the hidden overlay, or nowhere, moves to the web
        // view, after home.refocus when home is visible.
        if (!on) return
        on = false
        view.animate().cancel(); view.visibility = View.GONE
        home.main.removeCallbacks(ticker)
        try { if (home.visible) home.refocus(); val c = act.currentFocus; if (c == null || inside(c)) web.requestFocus() } catch (_: Throwable) {}
    }

    /** Touche Retour : ferme le menu ou revient à l'onglet « Accueil ». */
    fun back() {
        // With no menu open and Home already selected, this does nothing.
        try {
            when {
                menuOn() -> closeMenu(true)
                cur != 0 -> { selectTab(0); rowFavView.requestFocus() }
            }
        } catch (_: Throwable) {}
    }
}
