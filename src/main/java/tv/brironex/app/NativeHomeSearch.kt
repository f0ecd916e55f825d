/*
 * Builds a search screen with a grid of key views on the left and a results grid on the right,
 * keeping the typed query in q. On-screen keys (through their click listeners) and a physical
 * keyboard (caught in the root view's dispatchKeyEvent) both go through type, which computes the
 * next query and passes it to setQuery. setQuery redraws the field, drops "search:" entries from
 * h.rowSel.keys and schedules a delayed h.js("squery", q). Replies arrive in set, which ignores
 * any JSON whose "q" differs from the current query or that repeats the last one applied. shown
 * must be called on entering and leaving the screen, because it starts and stops the caret blink
 * and the pending send.
 */
package tv.brironex.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.VerticalGridView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Search page. Every letter/digit is a focusable button (the 36-key layout)
 * plus the Espace / Effacer / Tout effacer keys; OK on a key goes through
 * onClick. Physical keyboards type into the same query, captured PRE-DISPATCH
 * (dispatchKeyEvent overridden) so it works whatever holds focus.
 * The keyboard panel is padded and does not clip its children so focused,
 * scaled keys fit inside. Plain typing never moves focus to the results;
 * only a chip jump does.
 */
class NativeHomeSearch(h: NativeHome) : NativeHomePage(h), NhHost {
    override val view: FrameLayout
    private val field: TextView
    private val hint: TextView
    private val glow: View
    private val msg: LinearLayout
    private val msgT: TextView
    private val msgS: TextView
    private val ad: NativeHome.Rows
    private val grid: VerticalGridView
    private var q = ""
    /**
     * Serialized form of the last JSON accepted by set; shown clears it so the next reply is
     * always applied.
     */
    private var sig = ""
    /**
     * Query whose results are on screen; set compares against it to tell a new query from a
     * refresh of the same one.
     */
    private var shownQ: String? = null
    /**
     * Accent colour the glow was last built for; starts at 0, so the first set builds it.
     */
    private var glowOf = 0
    /**
     * Row 0 holds the three function keys and rows 1 to 6 hold six letter or digit keys each;
     * wireKeys moves focus by these indices.
     */
    private val keys = mutableListOf<MutableList<View>>()

    /**
     * Last key that gained focus, so focusFirst returns there rather than to the default key.
     */
    private var lastKey: View? = null
    /**
     * Set by a chip click and cleared by typing, or by set once rows arrive, which then moves
     * focus onto the results.
     */
    private var jump = false
    private var onScreen = false
    /**
     * setQuery removes this before each repost, so only the latest query is sent after a pause.
     */
    private val send = Runnable { h.js("squery", q) }

    /**
     * An empty query shows a grey placeholder. Otherwise the caret glyph is always present and
     * only its span colour alternates between the accent and transparent, so blinking never
     * changes the text width.
     */
    private fun drawField() {
        if (q.isEmpty()) {
            field.setTextColor(GREY)
            field.text = "Film, série, chaîne…"
            return
        }
        field.setTextColor(Color.WHITE)
        val txt = q.replaceFirstChar { it.uppercase() }   // q en minuscule → 1re lettre en capitale
        field.text = SpannableString(txt + "▏").apply {
            setSpan(
                ForegroundColorSpan(if (caretOn) h.accent else Color.TRANSPARENT),
                length - 1, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }
    private var caretOn = true
    /**
     * Reposts itself every 530 ms only while onScreen; shown removes it before posting it again,
     * so at most one loop runs.
     */
    private val blink = object : Runnable {
        override fun run() {
            caretOn = !caretOn
            drawField()
            if (onScreen) h.main.postDelayed(this, 530)
        }
    }

    /**
     * Shapes scale with width alone: at 100 px wide the circle sits at (42, 42) with radius 28 and
     * a stroke of 11, and the handle runs from (64, 64) to (90, 90).
     */
    private inner class Glass : View(h.act) {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
            color = 0xCCFFFFFF.toInt()
        }
        override fun onDraw(c: Canvas) {
            val w = width.toFloat()
            p.strokeWidth = w * 0.11f
            c.drawCircle(w * 0.42f, w * 0.42f, w * 0.28f, p)
            c.drawLine(w * 0.64f, w * 0.64f, w * 0.90f, w * 0.90f, p)
        }
    }

    private val GREY = 0x99FFFFFF.toInt()
    private val IDLE = 0x14FFFFFF.toInt()
    private val MATCH = FrameLayout.LayoutParams.MATCH_PARENT
    private val WRAP = FrameLayout.LayoutParams.WRAP_CONTENT

    init {
        field = h.text(15f, Color.WHITE, h.bold).apply {
            maxLines = 1; isSingleLine = true
            ellipsize = TextUtils.TruncateAt.START     // la fin de la saisie reste visible
        }
        hint = h.text(9.8f, GREY).apply { maxLines = 3; setLineSpacing(0f, 1.25f) }
        msgT = h.text(17f, Color.WHITE, h.bold).apply {
            gravity = Gravity.CENTER; maxLines = 2
        }
        msgS = h.text(11.5f, GREY).apply { gravity = Gravity.CENTER; maxLines = 2 }
        msg = h.col().apply { gravity = Gravity.CENTER_HORIZONTAL; visibility = View.GONE }

        glow = View(h.act)
        // The lambda yields "search:" plus the current query, the same prefix setQuery clears from
        // h.rowSel.keys on every change.
        ad = h.Rows(this, { "search:$q" })
        grid = h.rowsGrid(ad, 6f)
        view = object : FrameLayout(h.act) {
            // typed runs before normal dispatch, so typing reaches the query even while the
            // results grid holds focus; keys it rejects go on to the children.
            override fun dispatchKeyEvent(e: KeyEvent) = typed(e) || super.dispatchKeyEvent(e)
        }

        view.addView(glow, h.lp(h.u(330f), MATCH, Gravity.TOP or Gravity.START))

        // ── keyboard panel (left) ── padded and unclipped so focused keys are never cut
        val K = 6; val GAP = h.u(5f)
        val PAD = h.u(5f)
        // The panel is widened by 2·PAD and its margins are shifted back by PAD, so the keys sit
        // where an unpadded panel would put them while scaled keys still have room.
        val panel = h.col().apply { clipChildren = false; clipToPadding = false; setPadding(PAD, PAD, PAD, PAD) }
        val box = h.row().apply {
            background = h.pill(0x1FFFFFFF, h.uf(21f), 0x3DFFFFFF, h.u(0.7f).coerceAtLeast(1))
            setPadding(h.u(14f), 0, h.u(16f), 0)
            addView(Glass(), LinearLayout.LayoutParams(h.u(17f), h.u(17f)))
            addView(field, LinearLayout.LayoutParams(0, WRAP, 1f).apply { marginStart = h.u(10f) })
        }
        panel.addView(box, LinearLayout.LayoutParams(MATCH, h.u(42f)))
        // Each cell gets equal weight, and every cell after the first gets a GAP start margin. The
        // views are also appended to keys, so the order of line calls fixes the row indices.
        fun line(top: Float, rowHeight: Float, cells: MutableList<TextView>) {
            val rowV = h.row().apply { clipChildren = false; clipToPadding = false }
            val v = cells.map {
                rowV.addView(it, LinearLayout.LayoutParams(0, h.u(rowHeight), 1f)
                    .apply { if (rowV.childCount > 0) marginStart = GAP })
                it as View
            }.toMutableList()
            keys.add(v)
            panel.addView(rowV, LinearLayout.LayoutParams(MATCH, h.u(rowHeight)).apply { topMargin = h.u(top) })
        }
        // function keys first (Espace · Effacer · Tout effacer), then six rows of six letters/digits
        line(12f, 32f, mutableListOf(
            key("Espace", " ", 10.5f), key("Effacer", "\b", 10.5f), key("Tout effacer", "", 10.5f)))
        val LET = "abcdefghijklmnopqrstuvwxyz1234567890"
        for (r in 0 until K) {
            // Row r, column c takes LET[r*6+c], so row 0 is a–f, row 4 is y, z, 1–4 and row 5 is
            // 5–0. Labels are uppercase but the typed value stays lowercase.
            line(if (r == 0) 9f else 5f, 36f, (0 until K).map { c ->
                val ch = LET[r * K + c].toString(); key(ch.uppercase(), ch, 15f)
            }.toMutableList())
        }
        panel.addView(hint, LinearLayout.LayoutParams(MATCH, WRAP).apply {
            topMargin = h.u(14f); marginStart = h.u(3f) })
        view.addView(panel, h.lp(h.u(277f) + PAD * 2, WRAP, Gravity.TOP or Gravity.START)
            .also { it.topMargin = h.u(84f) - PAD; it.marginStart = h.u(36f) - PAD })

        // ── results stage (right) with baked side-fade ──
        val stage = FrameLayout(h.act)
        stage.addView(grid, h.lp(MATCH, MATCH))
        stage.addView(View(h.act).apply {
            background = h.grad(GradientDrawable.Orientation.LEFT_RIGHT, "#FF000000", "#00000000") },
            h.lp(h.u(30f), MATCH, Gravity.START))
        msg.addView(msgT, LinearLayout.LayoutParams(WRAP, WRAP))
        msg.addView(msgS, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = h.u(8f) })
        stage.addView(msg, h.lp(h.u(460f), WRAP, Gravity.CENTER).apply { bottomMargin = h.u(40f) })
        view.addView(stage, h.lp(MATCH, MATCH).apply {
            topMargin = h.u(74f); marginStart = h.u(322f) })

        // Only ACTION_DOWN is handled. Up from position 0 or less goes to h.focusBar. Down on the
        // last row is consumed, so focus cannot leave the grid downward.
        grid.setOnUnhandledKeyListener { e ->
            e.action == KeyEvent.ACTION_DOWN &&
            if (e.keyCode == KeyEvent.KEYCODE_DPAD_UP && grid.selectedPosition <= 0) { h.focusBar(); true }
            else if (e.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && grid.selectedPosition >= ad.itemCount - 1) true
            else false
        }
        wireKeys()
        drawField()
    }

    /** Physical keyboard → the query (pre-dispatch, works whatever holds focus). */
    internal fun typed(e: KeyEvent): Boolean {
        // With Ctrl, Alt or Meta held, the event is left to normal dispatch, so shortcuts are not
        // typed.
        if (e.action != KeyEvent.ACTION_DOWN || e.isCtrlPressed || e.isAltPressed || e.isMetaPressed) return false
        // Like the "\b" payload, this deletes one character.
        if (e.keyCode == KeyEvent.KEYCODE_DEL) { type("\b"); return true }
        val code = e.unicodeChar
        // A space counts only when both the character and the key code are space.
        if (code == ' '.code && e.keyCode == KeyEvent.KEYCODE_SPACE) { type(" "); return true }
        // Accepts letters, digits, apostrophe and hyphen. Character.toChars also covers code
        // points beyond 16 bits, and the result is lowercased, so Shift+A types "a".
        if (code > 32 && (Character.isLetterOrDigit(code) || code == '\''.code || code == '-'.code)) {
            type(String(Character.toChars(code)).lowercase()); return true
        }
        return false
    }

    private fun type(c: String) {
        // dropLast on an empty query gives "". A space is never leading or doubled. The
        // 40-character cap applies only to the else branch, so a 41st letter is ignored.
        val nq = when (c) {
            "\b" -> q.dropLast(1)
            " " -> if (q.isEmpty() || q.endsWith(" ")) q else "$q "
            "" -> ""
            else -> if (q.length >= 40) q else q + c
        }
        // An unchanged query skips the redraw, the row-selection reset and the send.
        if (nq == q) return
        jump = false
        setQuery(nq)
    }

    private fun setQuery(nq: String) {
        q = nq
        caretOn = true; drawField()
        h.rowSel.keys.removeAll { it.startsWith("search:") }
        h.main.removeCallbacks(send)
        // A trimmed query shorter than 2 characters is sent at once; longer ones wait 170 ms.
        // Typing "ma" quickly sends "m" immediately, and "ma" is dropped if another key follows
        // within 170 ms.
        h.main.postDelayed(send, if (q.trim().length < 2) 0L else 170L)
    }

    private fun key(label: String, c: String, sp: Float): TextView {
        val cr = h.uf(8f)
        return h.text(sp, Color.WHITE, h.bold).apply {
            text = label; gravity = Gravity.CENTER; isFocusable = true
            background = h.pill(IDLE, cr)
            // Focus gives a white pill with black text, scaled to 1.10 and raised; the unclipped
            // rows and panel keep the scaled key whole. It also records lastKey and h.lastFocus.
            setOnFocusChangeListener { v, f ->
                v.background = h.pill(if (f) Color.WHITE else IDLE, cr)
                (v as TextView).setTextColor(if (f) Color.BLACK else Color.WHITE)
                v.animate().scaleX(if (f) 1.10f else 1f).scaleY(if (f) 1.10f else 1f)
                    .setDuration(110).start()
                v.elevation = if (f) h.uf(8f) else 0f
                if (f) { lastKey = v; h.lastFocus = v }
            }
            setOnClickListener { type(c) }
        }
    }

    private fun wireKeys() {
        // Picks the key in the target row whose horizontal centre is closest to x. If the row is
        // empty, row[0] is the fallback.
        fun near(row: MutableList<View>, x: Int) =
            row.minByOrNull { kotlin.math.abs(it.left + it.width / 2 - x) } ?: row[0]
        keys.forEachIndexed { r, row -> row.forEachIndexed { c, v ->
            v.setOnKeyListener { from, code, e ->
                if (code != KeyEvent.KEYCODE_DPAD_DOWN && code != KeyEvent.KEYCODE_DPAD_UP
                    && code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT) false
                else {
                    // All four D-pad keys are consumed for both down and up events, but only
                    // ACTION_DOWN moves focus, so default focus search never runs on the keys.
                    if (e.action == KeyEvent.ACTION_DOWN) when (code) {
                        KeyEvent.KEYCODE_DPAD_UP ->
                            if (r == 0) h.focusBar() else near(keys[r - 1], from.left + from.width / 2).requestFocus()
                        KeyEvent.KEYCODE_DPAD_LEFT -> { if (c > 0) row[c - 1].requestFocus() }
                        // From the last column, Right enters the grid only when it has rows;
                        // otherwise nothing happens.
                        KeyEvent.KEYCODE_DPAD_RIGHT ->
                            if (c < row.size - 1) row[c + 1].requestFocus()
                            else if (ad.rows.length() > 0) grid.requestFocus()
                        else -> if (r < keys.size - 1) near(keys[r + 1], from.left + from.width / 2).requestFocus()
                    }
                    true
                }
            }
        } }
    }

    override fun leftEdge(): Boolean { focusFirst(); return true }
    /**
     * Without a remembered key, focus goes to keys[1][0], the "A" key.
     */
    override fun focusFirst() = (lastKey ?: keys[1][0]).requestFocus()
    /**
     * Back from the results returns to the keyboard and is consumed; otherwise it is left to the
     * caller.
     */
    override fun back(): Boolean { if (grid.hasFocus()) { focusFirst(); return true }; return false }
    override fun shown(on: Boolean) {
        onScreen = on; h.main.removeCallbacks(blink)
        // Leaving the screen cancels any debounced send, along with the blink removed above.
        if (!on) { h.main.removeCallbacks(send); return }
        caretOn = true; drawField(); h.main.postDelayed(blink, 530)
        // Clearing sig and resending q makes every appearance refresh the results, even if the
        // reply repeats the last one.
        sig = ""; h.js("squery", q)
        // Posted so it runs after the current layout pass, and it focuses only if the page is
        // still on screen, h.visible holds, h.stack is empty and nothing inside view has focus.
        view.post { if (onScreen && h.visible && h.stack.isEmpty() && !view.hasFocus()) focusFirst() }
    }

    override fun click(it: JSONObject, type: String) {
        when (type) {
            "chan" -> { val id = it.optString("id")
                h.js(if (it.optString("k") == "prog") "sprog" else "schan", id) }
            "chip" -> { focusFirst()
                if (it.optString("id") == "clear") h.js("sclear", "")
                else { jump = true; setQuery(it.optString("t")) } }
            "skel", "more" -> Unit
            else -> { val id = it.optString("id")
                // An item with a non-empty id calls "skeep" before "open"; items without an id do
                // nothing.
                if (id.isNotEmpty()) { h.js("skeep", ""); h.js("open", id) } }
        }
    }

    fun set(j: JSONObject) {
        // Rejects replies for a query the user has already changed.
        if (j.optString("q") != q) return
        val s = j.toString(); if (s == sig) return; sig = s
        if (glowOf != h.accent) {   // radial accent glow behind the keyboard
            glowOf = h.accent
            glow.background = GradientDrawable().apply {
                gradientType = GradientDrawable.RADIAL_GRADIENT
                gradientRadius = h.uf(178f); setGradientCenter(0.45f, 0.30f)
                // Keeps the accent's RGB with alpha 0x30 at the centre, 0x12 in the middle and 0
                // at the edge; accent 0xFF3366FF gives 0x303366FF, then 0x123366FF.
                colors = intArrayOf((h.accent and 0xFFFFFF) or 0x30000000,
                    (h.accent and 0xFFFFFF) or 0x12000000, Color.TRANSPARENT)
            }
        }
        val rows = j.optJSONArray("rows") ?: JSONArray()
        val fresh = shownQ != q; shownQ = q
        // had is read before the adapter data changes, so the focus decision below uses the grid's
        // focus from before this update.
        val had = grid.hasFocus(); ad.rows = rows; ad.notifyDataSetChanged()
        if (fresh && rows.length() > 0) grid.setSelectedPosition(0)   // new filter → first result
        hint.text = j.optString("hint")
        val m = j.optJSONObject("msg")
        // The message is shown only when there are no rows, but its texts are updated whenever msg
        // is present.
        msg.visibility = if (m != null && rows.length() == 0) View.VISIBLE else View.GONE
        if (m != null) { msgT.text = m.optString("t"); msgS.text = m.optString("s") }
        when {
            // chip jumps refocus the grid; plain typing NEVER steals focus
            jump && rows.length() > 0 && onScreen && h.visible && h.stack.isEmpty() -> {
                // Only a chip jump reaches this branch; jump stays set until a reply with rows
                // arrives while the page is visible.
                jump = false; grid.requestFocus() }
            (had && (rows.length() == 0 || fresh)) -> focusFirst()
            // Otherwise, while on screen, focus goes back to the keyboard whenever h.orphan()
            // returns true.
            onScreen && h.orphan() -> focusFirst()
        }
    }
}
