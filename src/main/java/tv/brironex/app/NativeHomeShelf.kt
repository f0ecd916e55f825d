/*
 * Builds a shelf page from JSON, made of a header, a row grid fed by rowsAdapter, a radial accent
 * glow and an empty-state panel with one button. set() is the only way data comes in. It skips
 * repeated payloads, rebuilds the glow only when the accent changes, swaps the rows while keeping
 * the selection, and chooses between the grid and the empty panel. shown() records whether the
 * page is on screen and calls h.js with "shelf" and the key. Focus moves into the page only while
 * onScreen and the h checks pass. Key listeners on the grid and the button send D-pad up to the
 * bar and stop other directions from leaving the page.
 */
package tv.brironex.app

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

/** A shelf page: a title/sub header over a grid of rows. Empty state carries its own
 *  explanation + action button. */
internal class NativeHomeShelf(home: NativeHome, private val key: String) : NativeHomePage(home), NhHost {

    private val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    private val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

    private val grey = Color.parseColor("#99FFFFFF")

    /**
     * Holds the accent the current glow drawable was built for, so the glow is rebuilt only when
     * the accent changes; its start value of 0 makes the first set() build it.
     */
    private var glowOf = 0

    /** Text colour of the empty-state button while it is focused (painted white). */
    private val INK = Color.parseColor("#0B0C11")

    private val glow = View(home.act)

    private val title = home.text(27f, Color.WHITE, home.bold).apply { maxLines = 1 }

    private val sub = home.text(11.5f, grey, home.medium).apply {
        maxLines = 1; ellipsize = TextUtils.TruncateAt.END }

    private val rowsAdapter = home.Rows(this, { key })

    private val grid = home.rowsGrid(rowsAdapter, 6f)

    private val emptyTitle = home.text(19f, Color.WHITE, home.bold).apply {
        gravity = Gravity.CENTER; maxLines = 2 }

    private val emptySub = home.text(12f, grey, home.medium).apply {
        gravity = Gravity.CENTER; maxLines = 4; setLineSpacing(0f, 1.3f) }

    private val eBtn = home.text(13f, Color.WHITE, home.bold).apply {
        gravity = Gravity.CENTER; isFocusable = true; isClickable = true
        setPadding(home.u(24f), 0, home.u(24f), 0)
    }

    private val empty = home.col().apply {
        gravity = Gravity.CENTER_HORIZONTAL; visibility = View.GONE
        clipChildren = false; clipToPadding = false
    }

    private var emptyAction = ""

    /**
     * Holds the payload text joined with the accent, so a new accent with the same JSON still
     * counts as a change.
     */
    private var lastSignature = ""

    private var onScreen = false

    override val view: FrameLayout = FrameLayout(home.act)

    override fun leftEdge(): Boolean = true

    /**
     * Rows take priority over the button, and the button counts only when both it and its panel
     * are visible. Returns false when there are no rows and no "empty" object.
     */
    override fun focusFirst(): Boolean = when {
        rowsAdapter.rows.length() > 0 -> grid.requestFocus()
        eBtn.visibility == View.VISIBLE && empty.visibility == View.VISIBLE -> eBtn.requestFocus()
        else -> false
    }

    override fun shown(on: Boolean) {
        onScreen = on
        if (!on) return
        h.js("shelf", key)
        // Posted so focus is requested after layout, and the conditions are checked again because
        // the page may have been hidden before the post runs.
        view.post { if (onScreen && h.visible && h.stack.isEmpty() && h.orphan()) focusFirst() }
    }

    init {
        glow.layoutParams = home.lp(MATCH, home.u(300f), Gravity.TOP)
        view.addView(glow)

        val head = home.col()
        head.addView(title, LinearLayout.LayoutParams(WRAP, WRAP))
        head.addView(sub, LinearLayout.LayoutParams(WRAP, WRAP).apply {
            topMargin = home.u(5f) })
        view.addView(head, home.lp(MATCH, WRAP, Gravity.TOP or Gravity.START).apply {
            topMargin = home.u(84f); marginStart = home.u(36f); marginEnd = home.u(36f) })

        view.addView(grid, home.lp(MATCH, MATCH).apply { topMargin = home.u(136f) })

        empty.addView(emptyTitle, LinearLayout.LayoutParams(MATCH, WRAP))
        empty.addView(emptySub, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = home.u(9f) })
        empty.addView(eBtn, LinearLayout.LayoutParams(WRAP, home.u(42f)).apply { topMargin = home.u(24f) })
        // On focus the button turns white with INK text, grows by 5% and is stored as
        // home.lastFocus; losing focus reverses the paint and the scale.
        eBtn.setOnFocusChangeListener { v, has -> paintBtn(has)
            v.animate().scaleX(if (has) 1.05f else 1f).scaleY(if (has) 1.05f else 1f)
                .setDuration(120).start()
            if (has) home.lastFocus = v }
        eBtn.setOnClickListener { if (emptyAction.isNotEmpty()) home.js("go", emptyAction) }
        // Up moves to the bar only on ACTION_DOWN but consumes both the down and the up event;
        // down, left and right are consumed so focus cannot leave the lone button.
        eBtn.setOnKeyListener { _, kc, ev ->
            when {
                kc == KeyEvent.KEYCODE_DPAD_UP -> { if (ev.action == KeyEvent.ACTION_DOWN) home.focusBar(); true }
                kc == KeyEvent.KEYCODE_DPAD_DOWN || kc == KeyEvent.KEYCODE_DPAD_LEFT ||
                    kc == KeyEvent.KEYCODE_DPAD_RIGHT -> true
                else -> false } }
        // Fixed-width panel centred in the page, so long texts wrap inside it.
        view.addView(empty, home.lp(home.u(470f), WRAP, Gravity.CENTER).apply {
            topMargin = home.u(20f) })

        // Up from the first row goes to the bar; down on the last row is swallowed.
        grid.setOnUnhandledKeyListener { ev ->
            if (ev.action != KeyEvent.ACTION_DOWN) false
            else when {
                // A check of <= 0 also covers -1, when nothing is selected.
                ev.keyCode == KeyEvent.KEYCODE_DPAD_UP && grid.selectedPosition <= 0 -> { home.focusBar(); true }
                // With itemCount 5, down on position 4 is consumed, so focus never falls out of
                // the grid.
                ev.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && grid.selectedPosition >= rowsAdapter.itemCount - 1 -> true
                else -> false
            }
        }
    }

    private fun paintBtn(focused: Boolean) {
        eBtn.background = h.pill(if (focused) Color.WHITE else h.accent, h.uf(21f))
        eBtn.setTextColor(if (focused) INK else h.accentInk)
    }

    override fun click(it: JSONObject, type: String) {
        val id = it.optString("id")
        // "chan" sends the id even when it is empty; other types open only a non-empty id.
        when (type) {
            "chan" -> h.js("xchan", id)
            "more" -> return
            "skel" -> return
            else -> if (id.isNotEmpty()) h.js("open", id)
        }
    }

    fun set(j: JSONObject) {
        val sig = j.toString() + h.accent
        if (sig == lastSignature) return
        lastSignature = sig

        if (glowOf != h.accent) {
            glowOf = h.accent
            glow.background = GradientDrawable().apply {
                setGradientType(GradientDrawable.RADIAL_GRADIENT)
                setGradientRadius(h.uf(300f))
                setGradientCenter(0.2f, 0f)
                // The mask keeps the accent's RGB and replaces its alpha, so the glow fades from
                // the stronger alpha 0x2E to 0x10 and then to fully transparent.
                setColors(intArrayOf((h.accent and 0x00FFFFFF) or 0x2E000000,
                    (h.accent and 0x00FFFFFF) or 0x10000000, Color.TRANSPARENT))
            }
        }

        title.text = j.optString("title")
        sub.text = j.optString("sub")

        val rows = j.optJSONArray("rows") ?: JSONArray()
        val had = grid.hasFocus()
        // Read before the swap and then clamped to the new size. For example, position 7 with 3
        // new rows becomes 2.
        val keepPos = grid.selectedPosition
        rowsAdapter.rows = rows
        rowsAdapter.notifyDataSetChanged()
        if (rows.length() > 0) grid.selectedPosition = keepPos.coerceIn(0, rows.length() - 1)

        val ej = j.optJSONObject("empty")
        // The panel shows only when there are no rows and an "empty" object is present; no rows
        // and no object leaves a blank page under the header.
        val isEmpty = rows.length() == 0 && ej != null
        empty.visibility = if (isEmpty) View.VISIBLE else View.GONE
        // INVISIBLE, not GONE, so the grid keeps its layout while it is hidden.
        grid.visibility = if (rows.length() > 0) View.VISIBLE else View.INVISIBLE

        // Empty-state texts and the action are applied even when rows exist, so they are ready
        // when the rows later empty out.
        if (ej != null) {
            emptyTitle.text = ej.optString("t")
            emptySub.text = ej.optString("s")
            emptyAction = ej.optString("go")
            val btn = ej.optString("btn")
            eBtn.text = btn
            eBtn.visibility = if (btn.isEmpty()) View.GONE else View.VISIBLE
            // Repaints using the current focus, so a button that already has focus stays white
            // after its text changes.
            paintBtn(eBtn.isFocused)
        }

        // Refocuses when nothing holds focus, or when the grid had focus and just lost all its
        // rows, because focus would otherwise stay on a hidden grid.
        if (onScreen && h.visible && h.stack.isEmpty() &&
            (h.orphan() || (had && rows.length() == 0))) focusFirst()
    }
}
