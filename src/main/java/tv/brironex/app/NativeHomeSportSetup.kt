/*
 * Shows a multi-step setup screen driven entirely by JSON passed to set(), which carries a step
 * number, a bar count "n", title and subtitle, back and next labels, and either a "lines" array
 * for the list layout or a "checks" array for the welcome layout. The list rebuilds completely
 * when the step or the ordered line ids change, and otherwise rebinds only the lines whose JSON
 * text differs. Ad reads the shared lines array, bind() and style() paint the VH rows, and
 * focusing a row records its id in lastId so later set() calls and focusList() can restore the
 * selection. Key listeners on the grid and both buttons keep D-pad focus moving between the list
 * and the buttons. Clicks and Back are passed to h.js as "spzline", "spznext", "spzback" and
 * "spzclosed".
 */
package tv.brironex.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject

/** Sport setup wizard: a step progress bar, a list of setting lines and back/next
 *  buttons. A step that carries "checks" is shown as a centred welcome page instead. */
class NativeHomeSportSetup(h: NativeHome, first: JSONObject) : NhScreen(h) {
    override val id = "sportsetup"

    private val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    private val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    private val GREY = Color.parseColor("#A6FFFFFF")
    private val INK = Color.parseColor("#0B0C11")
    private val LINE = Color.parseColor("#14FFFFFF")

    /**
     * Starts at -99, so the set() call at the end of init counts as a step change unless that JSON
     * step is also -99.
     */
    private var step = -99
    /**
     * The adapter reads lines directly, ids holds each line's "id" in the same order to detect
     * structural changes, and lastId is the id of the most recently focused row ("" when there is
     * none).
     */
    private var lines = JSONArray()
    private var ids = ArrayList<String>()
    private var lastId = ""

    private val bars = h.row()
    private val title = h.text(25f, Color.WHITE, h.bold).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
    private val sub = h.text(12f, GREY, h.medium).apply { maxLines = 2 }
    private val head = h.col()

    // Welcome step: big title, blurb and a column of checked rows.
    private val welcomeTitle = h.text(31f, Color.WHITE, h.bold).apply { gravity = Gravity.CENTER; maxLines = 2 }
    private val welcomeSub = h.text(13f, GREY, h.medium).apply { gravity = Gravity.CENTER; maxLines = 2; setLineSpacing(0f, 1.25f) }
    private val wChecks = h.col()
    private val welcome = h.col().apply { gravity = Gravity.CENTER_HORIZONTAL; visibility = View.GONE }
    private var welcomeOn = false

    private val backBtn = h.text(13f, Color.WHITE, h.bold).apply { gravity = Gravity.CENTER; isFocusable = true; isClickable = true; maxLines = 1; setPadding(h.u(22f), 0, h.u(22f), 0) }
    private val nextBtn = h.text(13f, Color.WHITE, h.bold).apply { gravity = Gravity.CENTER; isFocusable = true; isClickable = true; maxLines = 1; setPadding(h.u(26f), 0, h.u(26f), 0) }
    private val btns = h.row().apply { clipChildren = false; clipToPadding = false; setPadding(h.u(8f), h.u(6f), h.u(8f), h.u(6f)) }

    private val hint = h.text(10.5f, Color.parseColor("#73FFFFFF"), h.medium).apply { maxLines = 1; text = "OK pour choisir   ·   flèche droite pour continuer" }
    private val adapter = Ad()
    private val list = VerticalGridView(h.act).apply {
        setNumColumns(1)
        setItemSpacing(h.u(5f))
        clipChildren = false
        clipToPadding = false
        setPadding(h.u(6f), h.u(6f), h.u(6f), h.u(12f))
        itemAnimator = null
        windowAlignment = androidx.leanback.widget.BaseGridView.WINDOW_ALIGN_BOTH_EDGE
        windowAlignmentOffsetPercent = 42f
        setAdapter(this@NativeHomeSportSetup.adapter)
        // On key-up only left and right are consumed. On key-down, up at or above the first
        // focusable row is swallowed, down at or below the last focusable row and right both send
        // focus to nextBtn, and left is always swallowed. When no row is focusable
        // firstFocusable() is -1, so up is not swallowed.
        setOnUnhandledKeyListener { ev ->
            if (ev.action != KeyEvent.ACTION_DOWN) ev.keyCode == KeyEvent.KEYCODE_DPAD_LEFT || ev.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
            else when (ev.keyCode) {
                // Up off the first focusable line is swallowed.
                KeyEvent.KEYCODE_DPAD_UP -> selectedPosition <= firstFocusable()
                // Down off the last focusable line moves to the next button.
                KeyEvent.KEYCODE_DPAD_DOWN -> if (selectedPosition >= lastFocusable()) { nextBtn.requestFocus(); true } else false
                KeyEvent.KEYCODE_DPAD_RIGHT -> { nextBtn.requestFocus(); true }
                KeyEvent.KEYCODE_DPAD_LEFT -> true
                else -> false
            }
        }
    }

    init {
        // Soft radial accent glow at the top of the screen.
        view.addView(View(h.act).apply {
            // The glow fades from the accent colour at alpha 44 to transparent, and its centre
            // (0.5, 0) sits on the top edge, so only the lower half of the circle shows.
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.argb(44, Color.red(h.accent), Color.green(h.accent), Color.blue(h.accent)), Color.TRANSPARENT)).apply {
                setGradientType(GradientDrawable.RADIAL_GRADIENT)
                setGradientRadius(h.uf(340f))
                setGradientCenter(0.5f, 0f)
            }
        }, h.lp(MATCH, h.u(340f), Gravity.TOP))
        head.addView(bars, LinearLayout.LayoutParams(MATCH, h.u(3.4f)))
        head.addView(title, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = h.u(20f) })
        head.addView(sub, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = h.u(7f) })
        view.addView(head, h.lp(h.u(628f), WRAP, Gravity.START or Gravity.TOP).apply { topMargin = h.u(38f); marginStart = h.u(166f) })
        // The 86 bottom margin keeps the list clear of the button strip, and the shade below uses
        // the same margin so its fade covers the list's last visible rows.
        view.addView(list, h.lp(h.u(640f), MATCH, Gravity.START or Gravity.TOP).apply { topMargin = h.u(116f); bottomMargin = h.u(86f); marginStart = h.u(160f) })

        welcome.addView(welcomeTitle, LinearLayout.LayoutParams(MATCH, WRAP))
        welcome.addView(welcomeSub, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = h.u(10f) })
        welcome.addView(wChecks, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = h.u(30f) })
        view.addView(welcome, h.lp(h.u(620f), WRAP, Gravity.CENTER).apply { bottomMargin = h.u(56f) })

        btns.addView(backBtn, LinearLayout.LayoutParams(WRAP, h.u(40f)))
        btns.addView(nextBtn, LinearLayout.LayoutParams(WRAP, h.u(40f)).apply { marginStart = h.u(10f) })
        // Fades the list's lower edge into black above the buttons.
        val shade = android.view.View(h.act).apply {
            background = android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.TRANSPARENT, Color.BLACK))
        }
        view.addView(shade, h.lp(h.u(660f), h.u(30f), Gravity.START or Gravity.BOTTOM).apply { marginStart = h.u(150f); bottomMargin = h.u(86f) })
        view.addView(btns, h.lp(WRAP, WRAP, Gravity.START or Gravity.BOTTOM).apply { marginStart = h.u(158f); bottomMargin = h.u(28f) })
        view.addView(hint, h.lp(WRAP, WRAP, Gravity.END or Gravity.BOTTOM).apply { marginEnd = h.u(166f); bottomMargin = h.u(48f) })

        // Both buttons share these listeners, and paintBtn runs on every focus change so the
        // focused one turns white with dark text.
        for (b in listOf(backBtn, nextBtn)) {
            b.setOnFocusChangeListener { v, f ->
                paintBtn(b, b == nextBtn)
                v.animate().scaleX(if (f) 1.04f else 1f).scaleY(if (f) 1.04f else 1f).setDuration(110).start()
                if (f) h.lastFocus = v
            }
            // All four arrows are consumed on both down and up events, but they act only on
            // ACTION_DOWN. If focusList() returns false (welcome page, or no focusable row), up
            // leaves focus where it is.
            b.setOnKeyListener { _, code, ev ->
                when (code) {
                    KeyEvent.KEYCODE_DPAD_RIGHT -> { if (ev.action == KeyEvent.ACTION_DOWN && b == backBtn) nextBtn.requestFocus(); true }
                    KeyEvent.KEYCODE_DPAD_LEFT -> { if (ev.action == KeyEvent.ACTION_DOWN && b == nextBtn) backBtn.requestFocus(); true }
                    // Up returns to the list; down is swallowed.
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        if (ev.action == KeyEvent.ACTION_DOWN) focusList(); true }
                    KeyEvent.KEYCODE_DPAD_DOWN -> true
                    else -> false
                }
            }
        }
        backBtn.setOnClickListener { h.js("spzback", "") }
        nextBtn.setOnClickListener { h.js("spznext", "") }
        set(first)
    }

    /**
     * kind() gives "" for a missing index, a non-object entry or a missing "k". canFocus() treats
     * "" like head and note, so only rows with a real non-header kind take focus, and both scans
     * return -1 when none do.
     */
    private fun kind(i: Int) = lines.optJSONObject(i)?.optString("k") ?: ""
    private fun canFocus(i: Int) = kind(i).let { it != "head" && it != "note" && it.isNotEmpty() }
    private fun firstFocusable(): Int { for (i in 0 until lines.length()) if (canFocus(i)) return i; return -1 }
    private fun lastFocusable(): Int { for (i in lines.length() - 1 downTo 0) if (canFocus(i)) return i; return -1 }

    // Colours a line for its focus state.
    private fun style(x: VH, f: Boolean) {
        // An unfocused "act" row gets a thin #40FFFFFF outline whose width is raised to at least 1
        // by coerceAtLeast, and every other state has no stroke. The null-safe calls cover head
        // and note holders, which have no sub, value, mark or img.
        val k = x.item?.optString("k") ?: ""
        x.box.background = h.pill(if (f) Color.WHITE else LINE, h.uf(10f),
            if (!f && k == "act") Color.parseColor("#40FFFFFF") else 0,
            if (!f && k == "act") h.u(0.8f).coerceAtLeast(1) else 0)
        x.title.setTextColor(if (f) INK else Color.WHITE)
        x.sub?.setTextColor(if (f) Color.parseColor("#99000000") else GREY)
        x.value?.setTextColor(if (f) Color.parseColor("#B3000000") else GREY)
        x.mark?.dark = f; x.mark?.invalidate()
        x.img?.background = if (f) h.pill(Color.parseColor("#14161D"), h.uf(6f)) else null
    }

    /**
     * bind() stores the object in x.item so the focus and click listeners can read its id, and
     * head and note rows stop after the title.
     */
    private fun bind(x: VH, i: Int) {
        val o = lines.getJSONObject(i)
        x.item = o
        val k = o.optString("k")
        x.title.text = o.optString("t")
        if (k == "head" || k == "note") return
        val s = o.optString("s"); x.sub?.text = s; x.sub?.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
        val p = o.optString("p")
        x.img?.let { iv -> iv.visibility = if (p.isEmpty()) View.GONE else View.VISIBLE
            if (p.isNotEmpty()) h.load(iv, p, h.u(48f), false) else iv.setImageDrawable(null) }
        // For example {"k":"val","v":"HD"} shows "HD   ›", an "act" row shows only "›", and any
        // other kind hides the value.
        x.value?.let { v -> val t = when (k) { "val" -> "${o.optString("v")}   ›"; "act" -> "›"; else -> "" }
            v.text = t; v.visibility = if (t.isEmpty()) View.GONE else View.VISIBLE }
        // The mark shows only for "tog" and "sw", with "sw" drawn as a switch, and it is on only
        // when "on" is 1.
        x.mark?.let { mk -> mk.visibility = if (k == "tog" || k == "sw") View.VISIBLE else View.GONE
            mk.switchStyle = k == "sw"; mk.isOn = o.optInt("on") == 1; mk.invalidate() }
        // Styling from the current focus keeps colours right when the focused row is rebound in
        // place.
        style(x, x.box.isFocused)
    }

    private fun paintBtn(b: TextView, main: Boolean) {
        val f = b.isFocused
        // When unfocused, next is red and back is translucent white.
        b.background = h.pill(if (f) Color.WHITE else if (main) h.RED else Color.parseColor("#1FFFFFFF"), h.uf(20f))
        b.setTextColor(if (f) INK else Color.WHITE)
    }

    /**
     * Draws n equal-weight segments and colours every index up to step red, so n=4 with step=1
     * gives two red segments and two grey ones.
     */
    private fun paintBars(n: Int) {
        bars.removeAllViews()
        for (i in 0 until n) bars.addView(View(h.act).apply {
            background = h.pill(if (i <= step) h.RED else Color.parseColor("#2EFFFFFF"), h.uf(2f))
        }, LinearLayout.LayoutParams(0, h.u(3.4f), 1f).apply { if (i > 0) marginStart = h.u(6f) })
    }

    /**
     * Prefers the row whose id is lastId and falls back to the first focusable row. It returns
     * false on the welcome page or when nothing is focusable, which makes focusFirst() fall back
     * to nextBtn.
     */
    private fun focusList(): Boolean {
        if (welcomeOn) return false
        var i = if (lastId.isNotEmpty()) ids.indexOf(lastId) else -1
        if (i < 0 || !canFocus(i)) i = firstFocusable()
        if (i < 0) return false
        list.setSelectedPosition(i)
        return list.requestFocus()
    }
    override fun focusFirst() { if (!focusList()) nextBtn.requestFocus() }
    /**
     * Back is always consumed and reported the same way as the back button.
     */
    override fun back(): Boolean { h.js("spzback", ""); return true }
    override fun closed() { h.js("spzclosed", "") }

    fun set(j: JSONObject) {
        val nStep = j.optInt("step")
        val stepChanged = nStep != step
        step = nStep
        val arr = j.optJSONArray("lines") ?: JSONArray()
        // A line without "id" contributes "". getJSONObject throws JSONException if an entry is
        // not an object.
        val newIds = ArrayList<String>().also { for (i in 0 until arr.length()) it.add(arr.getJSONObject(i).optString("id")) }

        // These three values describe the old step's state, so they must be read before lines and
        // ids are replaced.
        val listHadFocus = list.hasFocus()
        val hadFocusable = firstFocusable() >= 0
        val last = lastId
        // A step with "checks" is the welcome page: it replaces the header, list and hint.
        welcomeOn = j.has("checks")
        welcome.visibility = if (welcomeOn) View.VISIBLE else View.GONE
        head.visibility = if (welcomeOn) View.GONE else View.VISIBLE
        list.visibility = if (welcomeOn) View.GONE else View.VISIBLE
        // Buttons are centred under the welcome page, else aligned with the list.
        (btns.layoutParams as FrameLayout.LayoutParams).let { lp ->
            lp.gravity = Gravity.BOTTOM or (if (welcomeOn) Gravity.CENTER_HORIZONTAL else Gravity.START)
            lp.marginStart = if (welcomeOn) 0 else h.u(158f)
            lp.bottomMargin = if (welcomeOn) h.u(90f) else h.u(28f)
            // Assigning the params back makes the view apply the new gravity and margins.
            btns.layoutParams = lp }
        hint.visibility = if (welcomeOn) View.GONE else View.VISIBLE
        backBtn.text = j.optString("back"); nextBtn.text = j.optString("next")
        paintBtn(backBtn, false); paintBtn(nextBtn, true)
        if (welcomeOn) {
            welcomeTitle.text = j.optString("title"); welcomeSub.text = j.optString("sub")
            wChecks.removeAllViews()
            val cs = j.optJSONArray("checks") ?: JSONArray()
            for (i in 0 until cs.length()) wChecks.addView(h.row().apply {
                // Every check row gets a Mark forced on with the default style, so each one
                // renders as a red tick circle.
                addView(Mark().apply { isOn = true }, LinearLayout.LayoutParams(h.u(18f), h.u(18f)).apply { marginEnd = h.u(12f) })
                addView(h.text(14f, Color.WHITE, h.medium).apply { text = cs.optString(i); maxLines = 1 }, LinearLayout.LayoutParams(WRAP, WRAP))
            }, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = h.u(if (i == 0) 0f else 13f) })
            // Emptying ids means the next list-layout call rebuilds even on the same step, unless
            // it also has no lines.
            ids = ArrayList(); lines = JSONArray(); adapter.notifyDataSetChanged(); lastId = ""
            // Focus the next button when the step changes or focus has been lost.
            if (stepChanged || h.orphan()) nextBtn.requestFocus()
            return
        }

        title.text = j.optString("title")
        sub.text = j.optString("sub")
        // Bars are redrawn only when the step changes or the segment count differs from the one
        // drawn.
        if (stepChanged || bars.childCount != j.optInt("n")) paintBars(j.optInt("n"))

        // This is the structural path. It runs when the step changed or the ids differ in content
        // or order, and ArrayList equality compares element by element.
        if (stepChanged || newIds != ids) {
            lines = arr; ids = newIds
            if (stepChanged) lastId = ""
            adapter.notifyDataSetChanged()
            var i = -1
            // On the same step, the previously focused id is looked up in the new order so the
            // same line keeps the selection after moving. After a step change lastId was cleared,
            // and the first focusable row is used.
            if (!stepChanged && last.isNotEmpty()) i = ids.indexOf(last)
            if (i < 0 || !canFocus(i)) i = firstFocusable()
            if (i >= 0) list.setSelectedPosition(i)
            // Focus is moved only on a step change, when the list held focus, when the old list
            // had nothing focusable, or when h.orphan() is true; otherwise only the selection
            // moves. With no focusable row, nextBtn takes focus.
            if (stepChanged || listHadFocus || !hadFocusable || h.orphan()) { if (i >= 0) { lastId = ids[i]; list.requestFocus() } else nextBtn.requestFocus() }
        } else {
            // Equal ids mean equal length, so indexing old is in range. Each entry is compared as
            // JSON text, so toggling "on" from 0 to 1 rebinds just that row. Visible holders are
            // rebound in place to keep their focus, and off-screen rows get notifyItemChanged.
            val old = lines; lines = arr
            for (i in 0 until arr.length())
                if (old.getJSONObject(i).toString() != arr.getJSONObject(i).toString())
                    (list.findViewHolderForAdapterPosition(i) as? VH)?.let { bind(it, i) } ?: adapter.notifyItemChanged(i)
        }
    }

    /**
     * box is the row root, and img, sub, value and mark are null for head and note holders. item
     * is the JSON object bound last.
     */
    private inner class VH(val box: LinearLayout, val img: ImageView?, val title: TextView,
                   val sub: TextView?, val value: TextView?, val mark: Mark?) : RecyclerView.ViewHolder(box) { var item: JSONObject? = null }

    private inner class Ad : RecyclerView.Adapter<VH>() {
        override fun getItemCount() = lines.length()
        /**
         * Unknown kinds fall into type 1 and get a full setting row.
         */
        override fun getItemViewType(pos: Int) = when (kind(pos)) { "head" -> 0; "note" -> 2; else -> 1 }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            if (viewType == 0) {
                // Section header.
                val b = h.row().apply { layoutParams = ViewGroup.LayoutParams(MATCH, h.u(30f)); setPadding(h.u(6f), h.u(10f), 0, 0) }
                val t = h.text(9.8f, GREY, h.bold).apply { letterSpacing = 0.08f; isAllCaps = true; maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
                b.addView(t, LinearLayout.LayoutParams(MATCH, WRAP))
                return VH(b, null, t, null, null, null)
            }
            if (viewType == 2) {
                // Note text between blocks.
                val b = h.row().apply { layoutParams = ViewGroup.LayoutParams(MATCH, WRAP); setPadding(h.u(6f), h.u(10f), h.u(6f), h.u(4f)) }
                val t = h.text(11.5f, GREY, h.medium).apply { maxLines = 3; setLineSpacing(0f, 1.3f) }
                b.addView(t, LinearLayout.LayoutParams(MATCH, WRAP))
                return VH(b, null, t, null, null, null)
            }
            // Setting line: optional logo, title with subtitle, value text and a toggle mark.
            val b = h.row().apply { layoutParams = ViewGroup.LayoutParams(MATCH, h.u(46f)); setPadding(h.u(16f), 0, h.u(16f), 0); isFocusable = true }
            val img = ImageView(h.act).apply { scaleType = ImageView.ScaleType.FIT_CENTER; visibility = View.GONE; setPadding(h.u(3f), h.u(3f), h.u(3f), h.u(3f)) }
            b.addView(img, LinearLayout.LayoutParams(h.u(30f), h.u(30f)).apply { marginEnd = h.u(11f) })

            val col = h.col()
            val t = h.text(13.5f, Color.WHITE, h.bold).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
            col.addView(t, LinearLayout.LayoutParams(MATCH, WRAP))
            val s = h.text(10.2f, GREY, h.medium).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END; visibility = View.GONE }
            col.addView(s, h.llp(MATCH, WRAP, 3f))
            b.addView(col, LinearLayout.LayoutParams(0, WRAP, 1f))
            val value = h.text(12f, GREY, h.bold).apply { maxLines = 1 }
            b.addView(value, h.llp(WRAP, WRAP, 0f, 12f))
            val mark = Mark()
            b.addView(mark, LinearLayout.LayoutParams(h.u(36f), h.u(20f)).apply { marginStart = h.u(12f) })
            val vh = VH(b, img, t, s, value, mark)
            // Recording lastId here is what set() and focusList() use to return focus to the same
            // line.
            b.setOnFocusChangeListener { v, f -> style(vh, f)
                v.animate().scaleX(if (f) 1.012f else 1f).scaleY(if (f) 1.012f else 1f).setDuration(110).start()
                if (f) { h.lastFocus = v; lastId = vh.item?.optString("id") ?: "" } }
            // Clicking a row without an id does nothing.
            b.setOnClickListener { val id = vh.item?.optString("id") ?: ""; if (id.isNotEmpty()) h.js("spzline", id) }
            return vh
        }
        override fun onBindViewHolder(x: VH, pos: Int) = bind(x, pos)
    }

    /** On/off marker, drawn either as a round check mark or as a pill switch. */
    private inner class Mark : View(h.act) {
        var isOn = false
        var dark = false // dark on a focused (white) row
        // Draws a pill switch instead of the round check mark.
        var switchStyle = false
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        private val path = Path()
        /**
         * rr is half the height. In switch mode the track fills the view, and the knob (radius
         * 0.34 of the height) sits at the right end when on and the left end when off. In a 36 by
         * 20 view, the knob centre is at x=26 on or x=10 off, with radius 6.8.
         */
        override fun onDraw(c: Canvas) {
            val w = width.toFloat(); val hh = height.toFloat(); val rr = hh / 2
            if (switchStyle) {
                p.style = Paint.Style.FILL
                p.color = if (isOn) h.RED else Color.parseColor(if (dark) "#26000000" else "#2EFFFFFF")
                c.drawRoundRect(0f, 0f, w, hh, rr, rr, p)
                p.color = if (isOn) Color.WHITE else Color.parseColor(if (dark) "#8C000000" else "#D9FFFFFF")
                c.drawCircle(if (isOn) w - rr else rr, rr, hh * 0.34f, p)
                return
            }
            // The check circle has radius rr and touches the right edge, so in a wide slot it sits
            // at the right.
            val cx = w - rr; val cy = rr; val R = rr
            if (isOn) {
                p.style = Paint.Style.FILL; p.color = h.RED; c.drawCircle(cx, cy, R, p)
                p.style = Paint.Style.STROKE; p.strokeWidth = R * 0.24f; p.strokeCap = Paint.Cap.ROUND; p.strokeJoin = Paint.Join.ROUND
                p.color = Color.WHITE
                path.reset()
                // The tick's points are offsets scaled by R, so the tick grows with the view.
                path.moveTo(cx - R * 0.42f, cy + R * 0.04f); path.lineTo(cx - R * 0.10f, cy + R * 0.36f); path.lineTo(cx + R * 0.46f, cy - R * 0.30f)
                c.drawPath(path, p)
            } else {
                p.style = Paint.Style.STROKE; p.strokeWidth = hh * 0.09f
                p.color = Color.parseColor(if (dark) "#59000000" else "#66FFFFFF")
                // The ring's radius is reduced by half the stroke width so the stroke stays inside
                // the view.
                c.drawCircle(cx, cy, R - p.strokeWidth / 2, p)
            }
        }
    }
}
