/*
 * Shows one platform's catalogue as an eight-column grid of cards under a header holding a logo or
 * name, Films/Séries tabs with counts and a genre button. The constructor JSON and each later
 * update() replace info, and bind() then reconciles the grid with the items it holds. add()
 * appends pages that the grid asked for through h.js("pmore"). A tab change is debounced by
 * switchTab and marked by pending, and while pending is set bind leaves the grid alone until the
 * host reports the chosen tab. Key listeners on the header views and on the grid move focus
 * between them by hand and open the genre drawer.
 */
package tv.brironex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.leanback.widget.OnChildViewHolderSelectedListener
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.coerceAtLeast

class NativeHomePlatform(h: NativeHome, j: JSONObject) : NhScreen(h), NhHost {
    val pid = j.optString("id")
    override val id get() = "plat:$pid"
    /**
     * Column count for the grid, and the basis of the row and column arithmetic in the grid's
     * edge-key handling.
     */
    private val cols = 8

    /**
     * Latest JSON from the host, replaced by update() and read by bind(), openGenres() and
     * switchTab.
     */
    private var info = j
    private val logo = ImageView(h.act).apply {
        scaleType = ImageView.ScaleType.FIT_START; visibility = View.GONE
    }
    private val name = h.text(20f, Color.WHITE, h.bold).apply { maxLines = 1 }

    /**
     * k is the value compared with cur and sent with "ptab", and c shows the count taken from nf
     * or ns.
     */
    private inner class Tab(val k: String, label: String) {
        val box = h.row().apply {
            isFocusable = true
            setPadding(h.u(15f), 0, h.u(15f), 0)
        }
        val t = h.text(12.5f, Color.WHITE, h.bold).apply { text = label; maxLines = 1 }
        val c = h.text(9.6f, Color.WHITE, h.bold).apply { maxLines = 1 }
        init {
            box.addView(t, h.llp(h.WRAP, h.WRAP))
            box.addView(c, h.llp(h.WRAP, h.WRAP, 0f, 6f))
        }
    }
    private val tabF = Tab("films", "Films")
    private val tabS = Tab("series", "Séries")
    private val tabs = h.row().apply {
        background = h.pill(Color.parseColor("#1AFFFFFF"), h.uf(21f), Color.parseColor("#2EFFFFFF"), h.u(.7f).coerceAtLeast(1))
        setPadding(h.u(3f), h.u(3f), h.u(3f), h.u(3f)); clipChildren = false; clipToPadding = false
    }
    /**
     * Tab the user has chosen, which may run ahead of info's "tab" while a switch is pending; a
     * missing or empty value means "films".
     */
    private var cur = j.optString("tab").ifEmpty { "films" }
    /**
     * Set when focus lands on the other tab and cleared once bind() sees info's tab equal to cur
     * or switchTab finds nothing to change; while set, bind() skips the grid and tab clicks and the
     * genre drawer do nothing.
     */
    private var pending = false

    // Three horizontal rounded bars drawn as the genre menu icon
    private inner class Bars : View(h.act) {
        var ink = Color.WHITE
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun onDraw(cv: Canvas) {
            p.color = ink
            val width = width.toFloat()
            val bar = h.uf(1.5f)
            // The height left after three bars is split into two gaps so the bars span the full
            // height: with height 9 and bar 1.5, gap is 2.25 and the bars start at 0, 3.75 and
            // 7.5.
            val gap = (height - bar * 3) / 2f
            for (i in 0..2) {
                val y = i * (bar + gap)
                cv.drawRoundRect(0f, y, width, y + bar, bar / 2, bar / 2, p)
            }
        }
    }
    private val bars = Bars()
    private val genreT = h.text(12f, Color.WHITE, h.bold).apply { maxLines = 1 }
    private val genre = h.row().apply { isFocusable = true; setPadding(h.u(15f), 0, h.u(16f), 0) }
    private val hint = h.text(9.6f, Color.parseColor("#8CFFFFFF"), h.bold).apply { maxLines = 1 }
    private val empty = h.text(13f, Color.parseColor("#B3FFFFFF"), h.bold).apply { gravity = Gravity.CENTER; visibility = View.GONE }
    private val ad = h.CardsAdapter(this)
    private val grid = VerticalGridView(h.act)
    /**
     * Identifies the list now in the adapter; add() and bind() compare against it so pages for
     * another list are ignored.
     */
    private var key = ""
    private var total = 0
    /**
     * Item count at which the last page request was sent, so each list size asks only once; -1
     * after a reset.
     */
    private var asked = -1
    /**
     * Set when a genre is picked so the next bind() with a new key moves focus into the grid.
     */
    private var toGrid = false

    init {
        view.isFocusable = true
        view.clipChildren = false
        grid.setNumColumns(cols)
        grid.setHorizontalSpacing(h.u(12.5f)); grid.setVerticalSpacing(h.u(14f))
        grid.setPadding(h.u(36f), h.u(30f), h.u(36f), h.u(44f))
        grid.clipToPadding = false; grid.clipChildren = false; grid.setItemAnimator(null)
        grid.setHasFixedSize(true); grid.setWindowAlignment(androidx.leanback.widget.BaseGridView.WINDOW_ALIGN_BOTH_EDGE)
        grid.setWindowAlignmentOffsetPercent(40f)
        grid.adapter = ad

        // Ask for the next page when the selection nears the end of the loaded items
        grid.setOnChildViewHolderSelectedListener(object : OnChildViewHolderSelectedListener() {
            override fun onChildViewHolderSelected(parent: RecyclerView, vh: RecyclerView.ViewHolder?, pos: Int, sub: Int) {
                val n = ad.items.length()
                // With 100 items loaded and total 250, selecting any position above 68 sends
                // "key|100" once; asked stays 100 until the list grows.
                if (pos > n - 32 && n < total && asked != n) {
                    asked = n; h.js("pmore", "$key|$n")
                }
            }
        })
        // Handles keys the grid did not use at its edges: up from the first row goes to the
        // header, left from the first column opens genres, and right or down at the last column,
        // item or row is swallowed so focus stays in the grid.
        grid.setOnUnhandledKeyListener { event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnUnhandledKeyListener false
            val pos = grid.selectedPosition; val n = ad.items.length()
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (pos >= cols) return@setOnUnhandledKeyListener false
                    focusHead(); true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (pos % cols != 0) return@setOnUnhandledKeyListener false
                    openGenres(); true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // With 10 items, position 9 is in column 1 but is the last item, so right is
                    // swallowed there.
                    if (pos % cols != cols - 1 && pos < n - 1) return@setOnUnhandledKeyListener false
                    true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // With 20 items lastRow is 2, so down is swallowed at positions 16 to 19.
                    val lastRow = (n - 1) / cols
                    val curRow = pos / cols
                    if (curRow < lastRow) return@setOnUnhandledKeyListener false
                    true
                }
                else -> false
            }
        }
        view.addView(grid, h.lp(h.MATCH, h.MATCH).apply { topMargin = h.u(72f) })

        // Opaque black fading to transparent behind the header, covering cards as they scroll
        // under it.
        view.addView(View(h.act).apply {
            background = h.grad(GradientDrawable.Orientation.TOP_BOTTOM, "#FF000000", "#FF000000", "#FF000000", "#00000000")
        }, h.lp(h.MATCH, h.u(106f), Gravity.TOP))

        // Keeps the RGB of c and sets its alpha to a scaled by s
        fun tint(c: Int, s: Float, a: Int) = (c and 0xFFFFFF) or ((a * s).toInt() shl 24)

        var pc = Color.WHITE
        // A missing or unparsable "c" keeps white, since parseColor throws on such input.
        try { pc = Color.parseColor(j.optString("c")) } catch (_: Exception) {}
        val hsv = FloatArray(3); Color.colorToHSV(pc, hsv)
        // Weakly saturated colours get a dimmer glow: with sat 0.45 the stops have alpha 54, 19
        // and 0 instead of 120, 43 and 0.
        val sat = if (hsv[1] < 0.25f) 0.45f else 1f
        view.addView(View(h.act).apply {
            background = GradientDrawable().apply {
                gradientType = GradientDrawable.RADIAL_GRADIENT; gradientRadius = h.uf(330f)
                setGradientCenter(0f, 0f)
                colors = intArrayOf(tint(pc, sat, 120), tint(pc, sat, 43), tint(pc, sat, 0))
            }
        }, h.lp(h.u(340f), h.u(340f), Gravity.TOP or Gravity.START))

        genre.addView(bars, LinearLayout.LayoutParams(h.u(11f), h.u(9f)))
        genre.addView(genreT, h.llp(h.WRAP, h.WRAP, 0f, 8f))

        tabs.addView(tabF.box, LinearLayout.LayoutParams(h.WRAP, h.u(36f)))
        tabs.addView(tabS.box, LinearLayout.LayoutParams(h.WRAP, h.u(36f)))
        val head = h.row().apply { clipChildren = false; clipToPadding = false }
        head.addView(logo, h.llp(h.WRAP, h.WRAP))
        head.addView(name, h.llp(h.WRAP, h.WRAP))
        head.addView(tabs, h.llp(h.WRAP, h.u(42f), 0f, 24f))
        head.addView(genre, h.llp(h.WRAP, h.u(38f), 0f, 14f))
        view.addView(head, h.lp(h.WRAP, h.u(48f), Gravity.TOP or Gravity.START).apply { topMargin = h.u(20f); marginStart = h.u(36f) })
        view.addView(hint, h.lp(h.WRAP, h.WRAP, Gravity.TOP or Gravity.END).apply { topMargin = h.u(38f); marginEnd = h.u(36f) })
        view.addView(empty, h.lp(h.MATCH, h.WRAP, Gravity.CENTER))

        for (tb in arrayOf(tabF, tabS)) {
            headKeys(tb.box)
            tb.box.setOnFocusChangeListener { v, f ->
                if (f) { h.lastFocus = v; if (tb.k != cur) { cur = tb.k; pending = true; h.main.removeCallbacks(switchTab); h.main.postDelayed(switchTab, 170) } }
                paint()
            }
            // A tab click enters the grid only when it has items and no switch is waiting.
            tb.box.setOnClickListener { if (ad.items.length() > 0 && !pending) grid.requestFocus() }
        }
        headKeys(genre)
        genre.setOnFocusChangeListener { v, f -> if (f) h.lastFocus = v; paint() }
        genre.setOnClickListener { openGenres() }

        name.text = j.optString("name")
        val purl = j.optString("p")
        // The alternate bitmap is used unless box is 1 or the alternate is dark, in which case the
        // native one is shown.
        if (purl.isNotEmpty()) h.logoPair(purl, j.optInt("box") == 1) { bmNative, bmAlt ->
            val bm = if (j.optInt("box") != 1 && !dark(bmAlt)) bmAlt else bmNative
            // Fit the logo within 124 x 32 keeping its aspect ratio
            val ratio = bm.width.toFloat() / bm.height
            var lw = 124f
            var lh = 124f / ratio
            // A 200 x 100 logo has ratio 2, giving 124 x 62, which is too tall, so it becomes 64 x
            // 32.
            if (lh > 32f) { lw = ratio * 32f; lh = 32f }
            logo.layoutParams = h.llp(h.u(lw), h.u(lh))
            logo.setImageBitmap(bm); logo.visibility = View.VISIBLE; name.visibility = View.GONE
        }
        bind()
    }

    /**
     * After the delay, the tab is requested only if cur still differs from the host's tab;
     * returning to the shown tab just clears pending.
     */
    private val switchTab = Runnable {
        if (cur != info.optString("tab")) h.js("ptab", cur)
        else pending = false
    }

    private fun paint() {
        for (tb in arrayOf(tabF, tabS)) {
            // A tab is drawn highlighted when focused or when it is the chosen tab; only focus
            // adds scale and elevation.
            val f = tb.box.isFocused; val a = f || tb.k == cur
            tb.box.background = h.pill(if (a) Color.WHITE else Color.TRANSPARENT, h.uf(18f))
            tb.t.setTextColor(if (a) Color.BLACK else Color.parseColor("#B3FFFFFF"))
            tb.c.setTextColor(if (a) Color.parseColor("#8C000000") else Color.parseColor("#80FFFFFF"))
            tb.box.animate().scaleX(if (f) 1.07f else 1f).scaleY(if (f) 1.07f else 1f).setDuration(120).start()
            tb.box.elevation = if (f) h.uf(10f) else 0f
        }
        val f = genre.isFocused
        genre.background = if (f) h.pill(Color.WHITE, h.uf(19f))
            else h.pill(Color.parseColor("#1FFFFFFF"), h.uf(19f), Color.parseColor("#2EFFFFFF"), h.u(.7f).coerceAtLeast(1))
        genreT.setTextColor(if (f) Color.BLACK else Color.WHITE)
        bars.ink = if (f) Color.BLACK else Color.WHITE; bars.invalidate()
        genre.animate().scaleX(if (f) 1.06f else 1f).scaleY(if (f) 1.06f else 1f).setDuration(120).start()
        genre.elevation = if (f) h.uf(10f) else 0f
    }

    /**
     * Header views that can take focus, checking the parent as well because the tabs container is
     * hidden when both counts are zero.
     */
    private fun heads() = listOf<View>(tabF.box, tabS.box, genre).filter { it.visibility == View.VISIBLE && (it.parent as? View)?.visibility == View.VISIBLE }
    private fun focusHead(): Boolean {
        val hs = heads(); if (hs.isEmpty()) return false
        val want = if (cur == "series") tabS.box else tabF.box
        // Prefers the tab matching cur, else the first visible head, and reports whether focus was
        // taken.
        return (if (hs.contains(want)) want else hs[0]).requestFocus()
    }
    private fun headKeys(v: View) {
        // Every direction except other keys is consumed on both actions, so default focus search
        // never runs from the header; left and right step through heads() in order and stop at
        // either end.
        v.setOnKeyListener { _, code, event ->
            val down = event.action == KeyEvent.ACTION_DOWN
            when (code) {
                KeyEvent.KEYCODE_DPAD_UP -> true
                KeyEvent.KEYCODE_DPAD_DOWN -> { if (down && ad.items.length() > 0) grid.requestFocus(); true }
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (down) { val hs = heads(); val i = hs.indexOf(v) + if (code == KeyEvent.KEYCODE_DPAD_LEFT) -1 else 1
                        if (i in hs.indices) hs[i].requestFocus() }
                    true
                }
                else -> false
            }
        }
    }

    private fun openGenres() {
        val g = info.optJSONArray("genres") ?: return
        // No drawer without genres or while a tab switch is pending.
        if (g.length() == 0 || pending) return
        val serie = info.optString("tab") == "series"
        val rows = JSONArray()
        // Drawer rows are a heading, an "all" row carrying the count for the shown tab, then the
        // genres as given.
        rows.put(JSONObject().put("h", (if (serie) "SÉRIES" else "FILMS") + "  ·  PAR GENRE"))
        rows.put(JSONObject().put("id", "all").put("t", "Tous les genres")
            .put("ct", info.optInt(if (serie) "ns" else "nf")))
        for (i in 0 until g.length()) rows.put(g.getJSONObject(i))
        // The selected genre id, "all" when none.
        val curGenre = info.optString("g").ifEmpty { "all" }
        h.openDrawer(rows, curGenre, grid) { it ->
            val v = it.optString("id")
            // Only a non-empty id different from the current genre sends a request.
            if (v.isNotEmpty() && v != curGenre) { toGrid = true; h.js("pgenre", v) }
        }
    }

    override fun click(it: JSONObject, type: String) { val sid = it.optString("id"); if (sid.isNotEmpty()) h.js("open", sid) }
    /**
     * Cancels a queued tab switch so it cannot fire after the screen has closed.
     */
    override fun closed() { h.main.removeCallbacks(switchTab); h.js("closed", id) }
    /**
     * Goes to the grid when it has items, else to a header view, else to the root view.
     */
    override fun focusFirst() { when { ad.items.length() > 0 -> grid.requestFocus(); !focusHead() -> view.requestFocus() } }

    // True when the opaque pixels of the bitmap have a low average luminance
    private fun dark(b: Bitmap): Boolean {
        // Samples roughly a 24 x 12 lattice: a 240 x 60 bitmap is read every 10 pixels across and
        // every 5 down.
        val stepX = (b.width / 24).coerceAtLeast(1); val stepY = (b.height / 12).coerceAtLeast(1)
        var sum = 0L; var n = 0
        for (y in 0 until b.height step stepY) for (x in 0 until b.width step stepX) {
            // Only pixels with alpha above 100 count, each adding its weighted luma on a 0 to 255
            // scale.
            val c = b.getPixel(x, y); if (c.ushr(24) > 100) { sum += (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000; n++ }
        }
        // A bitmap with no counted pixels is treated as dark.
        return n == 0 || sum / n < 70
    }

    private fun same(a: JSONArray, n: Int): Boolean {
        // Compares ids of the first n items; callers pass n no larger than either list.
        for (i in 0 until n) if (ad.items.getJSONObject(i).optString("id") != a.getJSONObject(i).optString("id")) return false
        return true
    }

    fun update(j: JSONObject) { info = j; bind() }

    fun add(k: String, from: Int, a: JSONArray) {
        // A page is taken only when its key matches and it starts exactly at the current size, so
        // late or repeated pages are dropped.
        if (k != key || from != ad.items.length() || a.length() == 0) return
        for (i in 0 until a.length()) ad.items.put(a.getJSONObject(i))
        ad.notifyItemRangeInserted(from, a.length())
    }

    private fun bind() {
        val items = info.optJSONArray("items") ?: JSONArray()
        val k = info.optString("key"); val done = info.optBoolean("done")
        val nf = info.optInt("nf"); val ns = info.optInt("ns")

        // The host reporting the chosen tab ends a switch; otherwise, unless a switch is waiting,
        // cur follows the host's tab.
        if (info.optString("tab") == cur) pending = false
        else if (!pending) cur = info.optString("tab").ifEmpty { "films" }
        tabF.c.text = nf.toString(); tabS.c.text = ns.toString()
        tabF.box.visibility = if (nf > 0) View.VISIBLE else View.GONE
        tabS.box.visibility = if (ns > 0) View.VISIBLE else View.GONE
        tabs.visibility = if (nf + ns > 0) View.VISIBLE else View.GONE

        val gs = info.optJSONArray("genres") ?: JSONArray()
        genre.visibility = if (gs.length() > 0) View.VISIBLE else View.GONE
        val gt = info.optString("gt"); genreT.text = if (gt.isEmpty()) "Tous les genres" else gt
        hint.text =
            if (nf + ns == 0) "" else (if (gs.length() > 0) "◄  genres     ·     " else "") +
                "▲  " + (if (nf > 0 && ns > 0) "Films / Séries" else "onglets")

        // total is refreshed and the grid reconciled only when no tab switch is waiting.
        if (!pending) {
            total = info.optInt("n")
            // A new list key replaces all items and resets paging and selection.
            if (k != key) {
                key = k; asked = -1
                ad.set(items, "pgrid", "", 0)
                grid.selectedPosition = 0
                if (toGrid && items.length() > 0) grid.requestFocus()
                toGrid = false
            } else {
                val held = ad.items.length()
                // If the loaded prefix no longer matches or more items are loaded than total, the
                // list is replaced; if the prefix matches and the host sent more, only the tail is
                // appended.
                if (!same(items, min(held, items.length())) || held > total) {
                    val keepPos = grid.selectedPosition
                    val sel = if (keepPos in 0 until held) ad.items.getJSONObject(keepPos).optString("id") else ""
                    ad.set(items, "pgrid", "", 0); asked = -1
                    var idx = -1
                    for (i in 0 until items.length()) if (items.getJSONObject(i).optString("id") == sel) { idx = i; break }
                    // Selection follows the same id if present, else the old position clamped:
                    // position 30 in a new list of 12 becomes 11.
                    grid.selectedPosition = if (idx >= 0) idx else keepPos.coerceAtLeast(0).coerceAtMost(max(0, items.length() - 1))
                } else if (items.length() > held) {
                    for (i in held until items.length()) ad.items.put(items.getJSONObject(i))
                    ad.notifyItemRangeInserted(held, items.length() - held)
                }
            }
        }
        val emptyNow = ad.items.length() == 0
        empty.visibility = if (emptyNow) View.VISIBLE else View.GONE
        // done picks between the nothing-found message and the still-searching one.
        empty.text = if (done) "Rien de ${info.optString("name")} dans ta liste pour l'instant."
            else "Recherche dans ta liste…"
        // Items arriving while the root view holds focus pull focus into the grid; a list that
        // empties while the grid has focus sends it to the header or the root.
        if (!emptyNow && view.isFocused) grid.requestFocus()
        if (emptyNow && grid.hasFocus() && !focusHead()) view.requestFocus()
        paint()
    }
}
