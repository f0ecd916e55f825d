/*
 * Builds the TV screen for one sports club. The background is layered in this order: a colour
 * tint, a backdrop image and dark scrims. Over it sit the badge and title block, two pill buttons
 * (follow and standings) and a vertical grid of match rows. The constructor builds the view tree
 * once and then calls set(first). Later data also goes through set: it stores the object in info,
 * refreshes texts, button visibility and rows, then calls paint to restyle the buttons. Key
 * listeners link the button row and the grid, and clicks are forwarded through h.js with an action
 * name and an id.
 */
package tv.brironex.app

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.leanback.widget.BaseGridView

import org.json.JSONArray
import org.json.JSONObject

// ══════════════════════════════════════════════════════════════════
//  ÉCRAN CLUB SPORT (hero backdrop + suivre + carrousel de matchs)
// ══════════════════════════════════════════════════════════════════
class NativeHomeSportTeam(h: NativeHome, first: JSONObject) : NhScreen(h), NhHost {
    /**
     * tid is read only from the first object, so later set calls never change it or the derived
     * id.
     */
    val tid: String = first.optString("id")
    override val id: String get() = "spt:" + tid
    private val GREY = Color.parseColor("#C9FFFFFF")
    private val INK = Color.parseColor("#0B0C11")
    /**
     * Holds the object from the latest set call; paint and the table click read fav and lg from
     * it.
     */
    private var info: JSONObject = first
    private val back = h.Backdrop()
    private val tint = View(h.act); private val badge = ImageView(h.act).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val name = h.text(31f, Color.WHITE, h.bold).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END; shadow(this) }
    private val sub = h.text(13.5f, Color.WHITE, h.bold).apply { maxLines = 1; shadow(this) }; private val sub2 = h.text(11.5f, GREY, h.medium).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END; shadow(this) }
    private val follow = btn(); private val table = btn(); private val btns = h.row().apply { clipChildren = false; clipToPadding = false }
    private val empty = h.text(13f, Color.parseColor("#B3FFFFFF"), h.bold).apply { visibility = View.GONE; text = "Aucun match connu pour ce club pour l'instant." }
    private val rowAdapter = h.Rows(this, { id }); private val grid = h.rowsGrid(rowAdapter, 4f)
    private fun shadow(t: TextView) { t.setShadowLayer(h.uf(6f), 0f, h.uf(1f), Color.parseColor("#CC000000")) }
    private fun btn() = h.text(12.5f, Color.WHITE, h.bold).apply { gravity = Gravity.CENTER; isFocusable = true; isClickable = true; maxLines = 1; setPadding(h.u(18f), 0, h.u(18f), 0) }
    init {
        view.isFocusable = false; view.clipChildren = false
        val c = first.optString("c")
        // The tint is added first, so every later addView draws above it; it runs from two
        // strengths of sportTint for "c" down to black.
        tint.background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(h.sportTint(c, .46f), h.sportTint(c, .20f), Color.BLACK))
        view.addView(tint, h.lp(h.MATCH, h.MATCH)); view.addView(back.box, h.lp(h.MATCH, h.MATCH)); back.set(first.optString("bg"))
        view.addView(View(h.act).apply { setBackgroundColor(Color.parseColor("#4D000000")) }, h.lp(h.MATCH, h.MATCH))
        view.addView(View(h.act).apply { background = h.grad(GradientDrawable.Orientation.LEFT_RIGHT, "#E6000000", "#99000000", "#00000000") }, h.lp(h.u(640f), h.MATCH, Gravity.START))
        view.addView(View(h.act).apply { background = h.grad(GradientDrawable.Orientation.TOP_BOTTOM, "#00000000", "#D9000000", "#FF000000") }, h.lp(h.MATCH, h.u(340f), Gravity.BOTTOM))
        h.row().apply {
            addView(badge, LinearLayout.LayoutParams(h.u(78f), h.u(78f)))
            h.load(badge, first.optString("b"), h.u(156f), false)
            addView(h.col().apply { addView(name, h.llp(h.WRAP, h.WRAP)); addView(sub, h.llp(h.WRAP, h.WRAP, 7f)); addView(sub2, h.llp(h.WRAP, h.WRAP, 6f)) }, h.llp(h.WRAP, h.WRAP, 0f, 20f))
        }.let { view.addView(it, h.lp(h.WRAP, h.WRAP, Gravity.START or Gravity.TOP).apply { topMargin = h.u(52f); marginStart = h.u(36f) }) }
        name.maxWidth = h.u(620f); sub2.maxWidth = h.u(640f)
        btns.addView(follow, LinearLayout.LayoutParams(h.WRAP, h.u(38f))); btns.addView(table, h.llp(h.WRAP, h.u(38f), 0f, 12f))
        view.addView(btns, h.lp(h.WRAP, h.u(42f), Gravity.START or Gravity.TOP).apply { topMargin = h.u(158f); marginStart = h.u(36f) })
        // With both-edge alignment the selected row is centred, but the first and last rows stay
        // against the grid edges instead of scrolling past them.
        grid.windowAlignment = BaseGridView.WINDOW_ALIGN_BOTH_EDGE; grid.windowAlignmentOffset = 0; grid.windowAlignmentOffsetPercent = 50f
        grid.setPadding(0, 0, 0, h.u(18f))
        // A top margin of 222 places the grid just under the button row, which ends at 158 + 42 =
        // 200.
        view.addView(grid, h.lp(h.MATCH, h.MATCH).apply { topMargin = h.u(222f) })
        view.addView(empty, h.lp(h.WRAP, h.WRAP, Gravity.START or Gravity.TOP).apply { topMargin = h.u(250f); marginStart = h.u(36f) })
        for (b in arrayOf(follow, table)) {
            // Only focus changes the button styles, so each focus change saves the focused view in
            // h.lastFocus and repaints both buttons.
            b.setOnFocusChangeListener { v, f -> if (f) h.lastFocus = v; paint() }
            b.setOnKeyListener { _, k, e ->
                val d = e.action == KeyEvent.ACTION_DOWN
                when (k) {
                    // Down enters the grid only when rows exist, but it is consumed either way, so
                    // focus never escapes downward.
                    KeyEvent.KEYCODE_DPAD_DOWN -> { if (d && rowAdapter.rows.length() > 0) grid.requestFocus(); true }
                    KeyEvent.KEYCODE_DPAD_UP -> true
                    // Left and right step through heads(). With table hidden, heads() is [follow],
                    // so right from follow gives index 1, which is out of range, and nothing
                    // moves.
                    KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> { if (d) { val hs = heads(); val i = hs.indexOf(b) + (if (k == KeyEvent.KEYCODE_DPAD_LEFT) -1 else 1); if (i in hs.indices) hs[i].requestFocus() }; true }
                    else -> false
                }
            }
        }
        follow.setOnClickListener { h.js("spfollow", tid) }
        // Does nothing when info has no lg object; otherwise sends "tb:" followed by the league
        // id.
        table.setOnClickListener { info.optJSONObject("lg")?.let { h.js("spgo", "tb:" + it.optString("id")) } }
        grid.setOnUnhandledKeyListener { e ->
            if (e.action == KeyEvent.ACTION_DOWN) {
                // Up from the first row, or when the selected position is -1, returns focus to
                // follow. Down on the last row is consumed so focus stays in the grid, and every
                // other key is left unhandled.
                if (e.keyCode == KeyEvent.KEYCODE_DPAD_UP && grid.selectedPosition <= 0) { follow.requestFocus(); true }
                else e.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && grid.selectedPosition >= rowAdapter.itemCount - 1
            } else false
        }
        set(first)
    }
    private fun paint() {
        val fav = info.optInt("fav") == 1
        for (b in arrayOf(follow, table)) {
            val f = b.isFocused
            // A focused button is a white pill with INK text, and an unfocused follow button on a
            // followed club uses the accent colours. Every other case is a translucent dark pill
            // with a white border at least 1px wide.
            b.background = if (f) h.pill(Color.WHITE, h.uf(19f)) else if (b === follow && fav) h.pill(h.accent, h.uf(19f)) else h.pill(Color.parseColor("#33000000"), h.uf(19f), Color.parseColor("#80FFFFFF"), h.u(0.8f).coerceAtLeast(1))
            b.setTextColor(if (f) INK else if (b === follow && fav) h.accentInk else Color.WHITE)
            b.animate().scaleX(if (f) 1.05f else 1f).scaleY(if (f) 1.05f else 1f).setDuration(120).start()
        }
    }
    /**
     * Only visible buttons are counted, so left and right skip a hidden table button.
     */
    private fun heads(): List<View> = listOf<View>(follow, table).filter { it.visibility == View.VISIBLE }
    override fun leftEdge() = true
    override fun focusFirst() {
        if (rowAdapter.rows.length() > 0) grid.requestFocus() else follow.requestFocus()
    }
    fun set(j: JSONObject) {
        info = j
        name.text = j.optString("n")
        // An empty subtitle is set to GONE, so the column collapses and leaves no gap.
        sub.text = j.optString("sub"); sub.visibility = if (j.optString("sub").isEmpty()) View.GONE else View.VISIBLE
        sub2.text = j.optString("sub2"); sub2.visibility = if (j.optString("sub2").isEmpty()) View.GONE else View.VISIBLE
        follow.text = if (j.optInt("fav") == 1) "★   Club suivi" else "☆   Suivre ce club"
        val lg = j.optJSONObject("lg")
        // The standings button shows only when lg exists and has a non-empty id.
        table.visibility = if (lg != null && lg.optString("id").isNotEmpty()) View.VISIBLE else View.GONE
        table.text = "Classement  ·  " + (lg?.optString("n") ?: "")
        val r = j.optJSONArray("rows") ?: JSONArray()
        if (rowAdapter.rows.length() == 0) {
            // On the first non-empty load the array is taken as is, and each row lacking _sig gets
            // its own JSON text as _sig. Once rows exist, every later array, even an empty one,
            // goes through rowAdapter.update.
            rowAdapter.rows = r; for (idx in 0 until r.length()) { val o = r.getJSONObject(idx); if (!o.has("_sig")) o.put("_sig", o.toString()) }; rowAdapter.notifyDataSetChanged()
        } else rowAdapter.update(grid, r)
        // The grid is made INVISIBLE rather than GONE, so it keeps its layout, and the empty
        // message shows at margin 250 inside that area.
        empty.visibility = if (r.length() == 0) View.VISIBLE else View.GONE; grid.visibility = if (r.length() == 0) View.INVISIBLE else View.VISIBLE
        paint()
    }
    override fun click(it: JSONObject, type: String) {
        // Only items of type "match" act on click; every other type is ignored.
        if (type == "match") h.js("sptmplay", it.optString("id"))
    }
}
