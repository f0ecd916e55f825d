/*
 * Builds and drives the native Settings page from JSON states. set() either fills the rows list or
 * switches to the theme tiles page. When the row structure is unchanged it rebinds the visible
 * rows in place; otherwise it reloads the list and restores a selection. choice() opens or
 * refreshes a modal option popup that blocks focus in the body, and closePop() later returns focus
 * to the view recorded in h.lastFocus. Rows are built per view type by RowAdapter and restyled on
 * every focus change, while Toggle and ThemeTile paint themselves on a Canvas. User actions leave
 * through h.js with "sset", "sback", "stheme", "schoice" or "scancel".
 */
package tv.brironex.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.Base64
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.OnChildViewHolderSelectedListener
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

/**
 * The **Settings** page of the native home screen: a backdrop tinted with the accent
 * colour, a **two-pane** layout (left: title + big app icon + the selected row's
 * description; right: a VerticalGridView list of rows with group captions, values,
 * native toggles and `›` chevrons), a Theme page with a row of theme tiles, and a
 * modal popup for every choice.
 */
class NativeHomeSettings(h: NativeHome) : NativeHomePage(h) {

    private val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    private val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    private val WHITE = Color.WHITE
    /**
     * Secondary text colour on unfocused rows; the leading byte of the ARGB string is a partial
     * alpha over white.
     */
    private val GREY = Color.parseColor("#B3FFFFFF")
    /**
     * INK and INK2 are the dark primary and secondary text colours used on a focused row's white
     * pill and on focused popup options.
     */
    private val INK = Color.parseColor("#14161F")
    private val INK2 = Color.parseColor("#99000000")

    /**
     * True while the page is shown (set by shown()); every automatic focus move in set(),
     * applyTheme() and closePop() is gated on it.
     */
    private var on = false
    /**
     * Starts empty, so the first set() always counts as a page change, even for "root".
     */
    private var page = ""
    /**
     * Decides caption case and view type, whether row icons show, and whether DPAD_LEFT and back()
     * go up a level.
     */
    private var root = true
    /**
     * The adapter reads this list directly, so it is swapped for a new list and then either
     * rebound in place or reloaded with notifyDataSetChanged.
     */
    private var rows = ArrayList<JSONObject>()
    /**
     * Fallback text for the description pane when the selected row has no "d" or the list lacks
     * focus.
     */
    private var pageDesc = ""
    /**
     * Entries are only added or overwritten, never removed, so icons decoded by an earlier set()
     * stay available to later rows.
     */
    private val icons = HashMap<String, Bitmap>()

    override val view: FrameLayout = FrameLayout(h.act)
    private val tint: View = View(h.act)
    private val body: FrameLayout = FrameLayout(h.act)
    private val title: TextView
    private val big: ImageView
    private val desc: TextView
    private val ad: RowAdapter
    private val list: VerticalGridView
    private val themeBox: FrameLayout
    private val thIcon: ImageView = ImageView(h.act).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val thRow: LinearLayout
    private val thName: TextView
    private val thDesc: TextView
    private val thNote: TextView
    /**
     * themes and thSig keep the last theme array and its string form; the tile row is rebuilt only
     * when that string changes.
     */
    private var themes = JSONArray()
    private var thSig = ""
    private val pop: FrameLayout
    private val popCard: LinearLayout
    private val popTitle: TextView
    private val popSub: TextView
    private val popList: LinearLayout
    private val popScroll: ScrollView
    /**
     * popOn marks the popup as open; popBack is the view to refocus when it closes.
     */
    private var popOn = false
    private var popBack: View? = null

    init {
        // Added first so it lies beneath the body and the popup, since a FrameLayout draws
        // children in the order they were added.
        view.addView(tint, FrameLayout.LayoutParams(MATCH, MATCH))
        paint(h.accent)

        // the left pane: title + big app icon + the selected row's description
        val left = FrameLayout(h.act)
        // The tag lets set() find this pane with findViewWithTag and hide it on the theme page.
        left.tag = "left"
        title = h.text(19f, WHITE, h.bold).apply {
            gravity = Gravity.CENTER; maxLines = 2
        }
        left.addView(title, h.lp(MATCH, WRAP, Gravity.TOP).apply { topMargin = h.u(118f) })
        big = ImageView(h.act).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        // Any failure while loading the icon leaves big and thIcon empty instead of aborting
        // construction.
        try {
            val ic = h.appIcon()
            if (ic != null) {
                big.setImageBitmap(ic.first)
                thIcon.setImageBitmap(ic.first) // the Theme page shows the app icon too
                if (ic.second) { // round the icon's corners
                    h.round(big, h.uf(30f))
                    h.round(thIcon, h.uf(18f))
                }
            }
        } catch (ignored: Exception) {}
        left.addView(
            big,
            h.lp(h.u(150f), h.u(150f), Gravity.CENTER_HORIZONTAL or Gravity.TOP)
                .apply { topMargin = h.u(176f) })
        desc = h.text(11.6f, Color.parseColor("#E6FFFFFF")).apply {
            gravity = Gravity.CENTER; maxLines = 6; setLineSpacing(0f, 1.22f)
        }
        left.addView(
            desc,
            h.lp(h.u(272f), WRAP, Gravity.CENTER_HORIZONTAL or Gravity.TOP)
                .apply { topMargin = h.u(356f) })
        body.addView(left, h.lp(h.u(330f), MATCH, Gravity.START)
            .apply { marginStart = h.u(30f) })

        // the rows list
        ad = RowAdapter()
        list = VerticalGridView(h.act).apply {
            setNumColumns(1)
            setItemSpacing(h.u(5f))
            itemAnimator = null
            adapter = ad
            setClipToPadding(false)
            setPadding(h.u(8f), h.u(10f), h.u(8f), h.u(40f))
            // Keeps the selected row near 42% of the grid height, except close to either end,
            // where the list edges align instead.
            windowAlignment = BaseGridView.WINDOW_ALIGN_BOTH_EDGE
            windowAlignmentOffsetPercent = 42f
            // the description follows the selected row
            setOnChildViewHolderSelectedListener(object : OnChildViewHolderSelectedListener() {
                override fun onChildViewHolderSelected(
                    parent: RecyclerView,
                    child: RecyclerView.ViewHolder?,
                    position: Int,
                    subposition: Int
                ) {
                    // only while the rows list has focus
                    if (!hasFocus()) return
                    // After a reload the position can fall outside rows; getOrNull then yields
                    // null and showDesc falls back to pageDesc.
                    showDesc(rows.getOrNull(position))
                }
            })
            // Receives keys the grid did not consume; returning true swallows them. UP past the
            // first real row goes to h.focusBar(), DOWN at the last real row is swallowed so focus
            // stays in the list, RIGHT is always swallowed, and LEFT on a sub-page calls h.js with
            // "sback".
            setOnUnhandledKeyListener { e ->
                if (e.action == KeyEvent.ACTION_DOWN) {
                    when (e.keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            // Compares against firstRow() rather than 0 because captions are not
                            // focusable. With rows [caption, A, B], firstRow() is 1, so UP on A
                            // hands off to h.focusBar().
                            if (selectedPosition > firstRow()) return@setOnUnhandledKeyListener false
                            h.focusBar()
                        }
                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            if (selectedPosition < lastRow()) return@setOnUnhandledKeyListener false
                        }
                        KeyEvent.KEYCODE_DPAD_RIGHT -> { /* keep focus on the list */ }
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            if (!root) h.js("sback", "")
                        }
                        else -> return@setOnUnhandledKeyListener false
                    }
                    return@setOnUnhandledKeyListener true
                }
                // Key-up and other non-down events are never consumed here.
                return@setOnUnhandledKeyListener false
            }
        }
        body.addView(
            list,
            h.lp(h.u(566f), MATCH, Gravity.END)
                .apply { topMargin = h.u(72f); marginEnd = h.u(26f) })

        // the Theme page: the app icon, a row of theme tiles, and the focused theme's
        // name, description and a note
        themeBox = FrameLayout(h.act).apply { visibility = View.GONE }
        themeBox.addView(
            thIcon,
            h.lp(h.u(84f), h.u(84f), Gravity.CENTER_HORIZONTAL or Gravity.TOP).apply { topMargin = h.u(104f) })
        thRow = h.row()
        themeBox.addView(
            thRow,
            h.lp(WRAP, WRAP, Gravity.CENTER_HORIZONTAL or Gravity.TOP).apply { topMargin = h.u(232f) })
        thName = h.text(17f, WHITE, h.bold).apply { gravity = Gravity.CENTER }
        themeBox.addView(
            thName,
            h.lp(MATCH, WRAP, Gravity.TOP).apply { topMargin = h.u(330f) })
        thDesc = h.text(11f, GREY).apply { gravity = Gravity.CENTER; maxLines = 2 }
        themeBox.addView(
            thDesc,
            h.lp(h.u(520f), WRAP, Gravity.CENTER_HORIZONTAL or Gravity.TOP).apply { topMargin = h.u(358f) })
        thNote = h.text(10.5f, GREY).apply { gravity = Gravity.CENTER; maxLines = 2 }
        themeBox.addView(
            thNote,
            h.lp(h.u(620f), WRAP, Gravity.CENTER_HORIZONTAL or Gravity.TOP).apply { topMargin = h.u(430f) })
        thRow.clipChildren = false // let the focused tile's scale-up overhang the row
        themeBox.clipChildren = false
        body.addView(themeBox, h.lp(MATCH, MATCH))
        view.addView(body, FrameLayout.LayoutParams(MATCH, MATCH))

        // the focus-grab modal popup
        pop = FrameLayout(h.act).apply {
            // A translucent black layer that dims the whole page behind the card.
            setBackgroundColor(Color.parseColor("#B8000000"))
            // Being clickable, the overlay consumes taps, so they do not reach the rows
            // underneath.
            isClickable = true
            visibility = View.GONE
        }
        popCard = h.col().apply { setPadding(h.u(16f), h.u(15f), h.u(16f), h.u(14f)) }
        popTitle = h.text(14f, WHITE, h.bold)
        popCard.addView(popTitle, LinearLayout.LayoutParams(MATCH, WRAP))
        popSub = h.text(10.6f, WHITE).apply { maxLines = 4; setLineSpacing(0f, 1.2f) }
        popCard.addView(popSub, h.llp(MATCH, WRAP, 6f))
        popList = h.col()
        popScroll = ScrollView(h.act).apply {
            isVerticalScrollBarEnabled = false
            addView(popList, FrameLayout.LayoutParams(MATCH, WRAP))
        }
        popCard.addView(popScroll, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = h.u(8f) })
        pop.addView(
            popCard,
            h.lp(h.u(340f), WRAP, Gravity.CENTER))
        // Added last so it draws above both the tint and the body.
        view.addView(pop, FrameLayout.LayoutParams(MATCH, MATCH))
    }

    // ---- backdrop tinted with the accent colour ------------------------------------

    private fun dark(c: Int, k: Float): Int = Color.rgb(
        (Color.red(c) * k).toInt(), (Color.green(c) * k).toInt(), (Color.blue(c) * k).toInt())

    /**
     * Paints a top-left to bottom-right gradient from near-black to the colour darkened to 10% and
     * then to 24%. dark() scales each channel and returns an opaque colour, so a channel of 200
     * becomes 20 and then 48. It is called with h.accent from set() and with a focused tile's "ac"
     * on the theme page.
     */
    private fun paint(c: Int) {
        tint.background = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(Color.parseColor("#FF06070B"), dark(c, 0.10f), dark(c, 0.24f)))
    }

    // ---- row model ↔ UI ------------------------------------------------------------

    /** One entry of the list: either a clickable row (label, optional subtitle, avatar
     * or icon, value, native toggle and `›` chevron) or a group caption (`h`). */
    private inner class RowHolder(
        val box: LinearLayout,
        val av: TextView?,
        val ic: ImageView?,
        val t: TextView,
        val s: TextView?,
        val v: TextView?,
        val tog: Toggle?,
        val chev: TextView?
    ) : RecyclerView.ViewHolder(box) {
        /**
         * The row object last bound to this holder; style() and the click listener read it, and it
         * is null until the first bind.
         */
        var item: JSONObject? = null
    }

    /** The native on/off toggle, drawn in the accent colours when on. */
    private inner class Toggle : View(h.act) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        var isOn = false
        /**
         * Set by style() while the row is focused, switching the off-state colours to dark
         * translucent ones that show on the white pill.
         */
        var dark = false
        override fun onDraw(c: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            // Half the height gives fully round ends. The knob centre sits at r when off and at w
            // - r when on, with radius 0.33 of the height; a 17-pixel-high view gives r = 8.5 and
            // a knob radius of about 5.6.
            val r = h / 2f
            paint.style = Paint.Style.FILL
            // The local h shadows the outer property, so the accent is read through
            // this@NativeHomeSettings.
            paint.color = if (isOn) this@NativeHomeSettings.h.accent else Color.parseColor(if (dark) "#26000000" else "#2EFFFFFF")
            c.drawRoundRect(0f, 0f, w, h, r, r, paint)
            if (!isOn) { // a faint border so the OFF track stays legible
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = h * 0.07f
                paint.color = Color.parseColor(if (dark) "#73000000" else "#8CFFFFFF")
                // The border is inset by half the stroke width so the stroke stays inside the view
                // bounds.
                val d = paint.strokeWidth / 2f
                c.drawRoundRect(d, d, w - d, h - d, r, r, paint)
            }
            paint.style = Paint.Style.FILL
            paint.color = if (isOn) this@NativeHomeSettings.h.accentInk
                else Color.parseColor(if (dark) "#8C000000" else "#D9FFFFFF")
            val cx = if (isOn) w - r else r
            c.drawCircle(cx, r, h * 0.33f, paint)
        }
    }

    /** Native theme tile — a small preview of a palette (its bg gradient, a few
     * bars, four stripes, a check when it is the active theme). */
    private inner class ThemeTile(val t: JSONObject) : View(h.act) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * A missing or unparsable colour in the tile's object falls back to def, which is itself
         * parsed.
         */
        private fun col(k: String, def: String): Int = try {
            Color.parseColor(t.optString(k).ifEmpty { def })
        } catch (e: Exception) {
            Color.parseColor(def)
        }

        override fun onDraw(c: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            val bg = col("bg", "#05081C")
            val bg3 = col("bg3", "#101D5C")
            val ac = col("ac", "#F2CF63")
            val ink = col("ink", "#FFFFFF")
            // The background runs from bg3 at the top-left to bg at the bottom-right.
            paint.shader = LinearGradient(0f, 0f, w, h, bg3, bg, Shader.TileMode.CLAMP)
            c.drawRect(0f, 0f, w, h, paint)
            // The shader must be cleared, or the later solid-colour shapes would be filled with
            // the gradient too.
            paint.shader = null
            val pad = w * 0.09f
            // the top bar with an accent block
            paint.color = (ink and 0x00FFFFFF) or 0x33000000
            c.drawRoundRect(w * 0.24f, pad, w * 0.76f, pad + h * 0.11f, h * 0.06f, h * 0.06f, paint)
            paint.color = ac
            c.drawRoundRect(w * 0.27f, pad + h * 0.02f, w * 0.42f, pad + h * 0.09f, h * 0.04f, h * 0.04f, paint)
            paint.color = ink
            c.drawRoundRect(pad, h * 0.34f, w * 0.52f, h * 0.43f, h * 0.03f, h * 0.03f, paint)
            paint.color = (ink and 0x00FFFFFF) or 0x73000000
            c.drawRoundRect(pad, h * 0.49f, w * 0.40f, h * 0.54f, h * 0.02f, h * 0.02f, paint)
            // four stripes, the first in the accent colour
            val rowW = w - 2f * pad
            val gap = w * 0.035f
            // Four stripes and three gaps fill the padded width. For w = 100: pad = 9, rowW = 82,
            // gap = 3.5, and each stripe is (82 − 10.5) / 4 ≈ 17.9 wide.
            val sw = (rowW - 3f * gap) / 4f
            for (i in 0 until 4) {
                val left = pad + i * (sw + gap)
                paint.color = if (i == 0) ac else ((ink and 0x00FFFFFF) or 0x38000000)
                c.drawRoundRect(left, h * 0.64f, left + sw, h * 0.92f, h * 0.04f, h * 0.04f, paint)
            }
            // the active-theme check, top-right
            if (t.optBoolean("on")) {
                val r = h * 0.12f
                val cx = w - pad - r * 0.4f
                val cy = pad + r * 0.7f
                paint.color = ac
                c.drawCircle(cx, cy, r, paint)
                paint.color = col("acInk", "#000000")
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = r * 0.26f
                paint.strokeCap = Paint.Cap.ROUND
                val p = Path()
                p.moveTo(cx - r * 0.45f, cy + r * 0.02f)
                p.lineTo(cx - r * 0.10f, cy + r * 0.38f)
                p.lineTo(cx + r * 0.48f, cy - r * 0.34f)
                c.drawPath(p, paint)
                // The paint is reused on the next draw and the start of onDraw does not reset its
                // style, so FILL is restored here.
                paint.style = Paint.Style.FILL
            }
        }
    }

    private fun bind(r: RowHolder, o: JSONObject) {
        // Stored first because style() reads the item to tell captions from rows.
        r.item = o
        if (o.has("h")) {
            // a group caption (uppercased at the root page)
            val s = o.optString("h")
            // Only the caption text is set; captions have no other views.
            r.t.text = if (root) s.uppercase() else s
            return
        }
        r.t.text = o.optString("t")
        r.s?.let {
            val s = o.optString("s")
            it.text = s; it.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
        }
        r.av?.let {
            val s = o.optString("av")
            it.text = s; it.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
        }
        r.ic?.let {
            // Any "av" key suppresses the icon, even an empty one. Otherwise the icon is looked up
            // by "ic" in icons, and it is shown only on the root page.
            val bmp = if (o.has("av")) null else icons[o.optString("ic")]
            if (bmp != null && root) { it.setImageBitmap(bmp); it.visibility = View.VISIBLE }
            else it.visibility = View.GONE
        }
        val hasTog = o.has("tog")
        r.tog?.let {
            it.visibility = if (hasTog) View.VISIBLE else View.GONE
            // The toggle is on only when "tog" equals 1; a missing key reads as 0.
            it.isOn = o.optInt("tog") == 1
        }
        r.v?.let {
            // When a toggle is present the value text is blanked and hidden, so the two never show
            // together.
            val v = if (hasTog) "" else o.optString("v")
            it.text = v; it.visibility = if (v.isEmpty()) View.GONE else View.VISIBLE
        }
        // The chevron appears only for "chev" equal to 1.
        r.chev?.visibility = if (o.optInt("chev") == 1) View.VISIBLE else View.GONE
        // Recycled holders keep their previous styling, so the style is reapplied for the view's
        // current focus state.
        style(r, r.box.isFocused)
    }

    /** A row is a white pill with dark text when focused and a translucent pill with
     * white text otherwise. Group captions are left unstyled. */
    private fun style(r: RowHolder, f: Boolean) {
        // Holders that have never been bound are skipped.
        val o = r.item ?: return
        if (o.has("h")) return
        r.box.background = h.pill(if (f) WHITE else Color.parseColor("#17FFFFFF"), h.uf(10f))
        r.t.setTextColor(if (f) INK else WHITE)
        r.s?.setTextColor(if (f) INK2 else GREY)
        r.v?.setTextColor(if (f) INK2 else GREY)
        r.chev?.setTextColor(if (f) INK2 else Color.parseColor("#8CFFFFFF"))
        // The icon is tinted dark on the white pill and in the accent colour otherwise.
        r.ic?.setColorFilter(if (f) INK else h.accent)
        // repaint the toggle for the new background
        r.tog?.let { it.dark = f; it.invalidate() }
    }

    /** Shows the row's description, or the page's one when the row has none. */
    private fun showDesc(o: JSONObject?) {
        // A null row or a missing or empty "d" both end up showing pageDesc.
        val d = o?.optString("d") ?: ""
        desc.text = if (d.isEmpty()) pageDesc else d
    }

    /**
     * Indices of the first and last rows without "h", or 0 when there are none. For [caption, A,
     * caption, B], firstRow() is 1 and lastRow() is 3.
     */
    private fun firstRow(): Int = rows.indexOfFirst { !it.has("h") }.let { if (it < 0) 0 else it }
    private fun lastRow(): Int = rows.indexOfLast { !it.has("h") }.let { if (it < 0) 0 else it }

    // ---- the rows list adapter -------------------------------------------------------

    private inner class RowAdapter : RecyclerView.Adapter<RowHolder>() {
        override fun getItemCount() = rows.size

        /**
         * Types: 0 is a root caption, 3 is a sub-page caption, 2 is a row with "s" (taller), and 1
         * is any other row. Because "s" changes the type, set() treats a change in subtitle
         * presence as a structural change.
         */
        override fun getItemViewType(position: Int): Int {
            val o = rows[position]
            return when {
                o.has("h") -> if (root) 0 else 3 // non-root captions render larger, in white
                o.has("s") -> 2
                else -> 1
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, type: Int): RowHolder {
            // Caption holders carry only the caption text; their other fields are null, so bind()
            // and style() skip them through the safe calls.
            if (type == 0 || type == 3) {
                val box = h.row().apply {
                    layoutParams = ViewGroup.LayoutParams(MATCH, h.u(if (type == 0) 26f else 32f))
                    setPadding(h.u(if (type == 0) 14f else 4f), h.u(6f), 0, 0)
                }
                val cap = if (type == 0) {
                    h.text(9.6f, Color.parseColor("#A6FFFFFF"), h.bold)
                        .apply { letterSpacing = 0.08f }
                } else h.text(13.6f, WHITE, h.bold)
                box.addView(cap, LinearLayout.LayoutParams(WRAP, WRAP))
                return RowHolder(box, null, null, cap, null, null, null, null)
            }
            val tall = type == 2
            val box = h.row().apply {
                layoutParams = ViewGroup.LayoutParams(MATCH, h.u(if (tall) 52f else 41f))
                setPadding(h.u(16f), 0, h.u(14f), 0)
                // Only clickable rows are focusable, which is why the grid's focus skips captions.
                isFocusable = true
            }
            val av = h.text(14f, WHITE, h.bold).apply {
                gravity = Gravity.CENTER
                background = h.pill(Color.parseColor("#3B9BEA"), h.uf(17f))
                visibility = View.GONE
            }
            box.addView(av, LinearLayout.LayoutParams(h.u(34f), h.u(34f)).apply {
                marginEnd = h.u(13f)
            })
            val ic = ImageView(h.act).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                visibility = View.GONE
            }
            box.addView(ic, LinearLayout.LayoutParams(h.u(18f), h.u(18f)).apply {
                marginEnd = h.u(13f)
            })
            val texts = h.col()
            val label = h.text(13f, WHITE, h.bold).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
            texts.addView(label, LinearLayout.LayoutParams(MATCH, WRAP))
            val subtitle = h.text(10f, GREY).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END; visibility = View.GONE
            }
            texts.addView(subtitle, h.llp(MATCH, WRAP, 3f))
            // A weight of 1 lets the label column take whatever width is left between the leading
            // badge or icon and the trailing value, toggle and chevron.
            box.addView(texts, LinearLayout.LayoutParams(0, WRAP, 1f))
            val value = h.text(11.6f, GREY).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.END
                // Long values are ellipsized at this width instead of squeezing the label.
                maxWidth = h.u(270f)
            }
            box.addView(value, h.llp(WRAP, WRAP, 0f, 12f))
            val tog = Toggle()
            box.addView(tog, LinearLayout.LayoutParams(h.u(31f), h.u(17f)).apply {
                marginStart = h.u(12f)
            })
            val chev = h.text(15f, Color.parseColor("#8CFFFFFF"), h.bold).apply {
                text = "›"
            }
            box.addView(chev, h.llp(WRAP, WRAP, 0f, 10f))
            val r = RowHolder(box, av, ic, label, subtitle, value, tog, chev)
            // On focus change: restyle, scale slightly up or back down, and on gaining focus
            // record the view in h.lastFocus and show its description. closePop() later restores
            // focus to that recorded view.
            box.setOnFocusChangeListener { v, f ->
                style(r, f)
                v.animate().scaleX(if (f) 1.015f else 1f).scaleY(if (f) 1.015f else 1f)
                    .setDuration(110).start()
                if (f) {
                    h.lastFocus = v
                    showDesc(r.item)
                }
            }
            box.setOnClickListener {
                // Calls h.js with "sset" and the row's "id"; rows with no id or an empty one do
                // nothing on click.
                r.item?.optString("id")?.takeIf { id -> id.isNotEmpty() }?.let { id -> h.js("sset", id) }
            }
            return r
        }

        override fun onBindViewHolder(r: RowHolder, pos: Int) = bind(r, rows[pos])
    }

    // ---- applying a Settings state ---------------------------------------------------

    fun set(j: JSONObject) {
        // adopt the palette accent
        try {
            // The accent is adopted only when "accent" is non-empty; "accentInk" defaults to
            // black. A bad colour string is caught, and anything already assigned stays assigned.
            val a = j.optString("accent")
            if (a.isNotEmpty()) {
                h.accent = Color.parseColor(a)
                h.accentInk = Color.parseColor(j.optString("accentInk").ifEmpty { "#000000" })
            }
        } catch (ignored: Exception) {}
        // decode the row icons (base64 after the first comma)
        j.optJSONObject("icons")?.let { im ->
            for (k in im.keys()) {
                try {
                    val u = im.getString(k)
                    // Everything after the first comma is decoded. With no comma, indexOf gives
                    // −1, so the whole string is decoded.
                    val b = Base64.decode(u.substring(u.indexOf(',') + 1), Base64.DEFAULT)
                    // Bytes that do not decode give null and leave any earlier bitmap for that key
                    // in place.
                    BitmapFactory.decodeByteArray(b, 0, b.size)?.let { icons[k] = it }
                } catch (ignored: Exception) {}
            }
        }
        // A state without "page" is treated as the root page.
        val pg = j.optString("page", "root")
        val pageChanged = pg != page
        // Captured before any view is hidden, because hiding a focused view drops its focus.
        val hadFocus = list.hasFocus() || themeBox.hasFocus()
        val wasTheme = page == "theme"
        page = pg
        root = pg == "root"
        title.text = j.optString("title")
        pageDesc = j.optString("desc")
        paint(h.accent)
        if (pg == "theme") {
            list.visibility = View.GONE
            themeBox.visibility = View.VISIBLE
            // The theme page hides the left pane, since themeBox fills the body.
            body.findViewWithTag<View>("left")?.visibility = View.GONE
            applyTheme(j, pageChanged, hadFocus)
            return
        }
        themeBox.visibility = View.GONE
        list.visibility = View.VISIBLE
        body.findViewWithTag<View>("left")?.visibility = View.VISIBLE
        val arr = j.optJSONArray("rows") ?: JSONArray()
        val nrows = ArrayList<JSONObject>()
        for (i in 0 until arr.length()) nrows.add(arr.getJSONObject(i))
        // same structure (ids, captions and subtitles unchanged): rebind the visible
        // rows in place; otherwise reload the list and restore the selection
        val sameStruct = !pageChanged && nrows.size == rows.size &&
            nrows.indices.all { i ->
                nrows[i].optString("id") == rows[i].optString("id") &&
                    nrows[i].has("h") == rows[i].has("h") &&
                    nrows[i].has("s") == rows[i].has("s")
            }
        // Same page, same length, and at every index the same id, caption-ness and subtitle
        // presence means the view types are unchanged. Rebinding the visible children then keeps
        // selection and focus without a reload, and rows bound later by scrolling read the new
        // list; rows kept off screen in the view cache come back unbound, so all are marked
        // changed.
        if (sameStruct) {
            rows = nrows
            for (i in 0 until list.childCount) {
                (list.getChildViewHolder(list.getChildAt(i)) as? RowHolder)?.let { r ->
                    val p = r.adapterPosition
                    // A child still being laid out can report −1 as its position; the range check
                    // skips it.
                    if (p in rows.indices) bind(r, rows[p])
                }
            }
            ad.notifyItemRangeChanged(0, rows.size)
        } else {
            // A previous selection is carried over only within the same page.
            val prevSel = if (pageChanged) -1 else list.selectedPosition
            rows = nrows
            ad.notifyDataSetChanged()
            var sp = -1
            val sel = j.optString("sel")
            // The row with id "sel" wins. Otherwise the previous position is kept if it is still a
            // real row, else firstRow() is used. For example, prevSel 4 after the list shrinks to
            // three rows falls back to firstRow().
            if (sel.isNotEmpty()) rows.indexOfFirst { it.optString("id") == sel }
                .let { if (it >= 0) sp = it }
            if (sp < 0) {
                val p = if (prevSel in rows.indices && !rows[prevSel].has("h")) prevSel else -1
                sp = if (p >= 0) p else firstRow()
            }
            list.setSelectedPosition(sp)
        }
        // keep focus on the list after an update, a back or a return from the Theme page
        if (on && !popOn) {
            // Focus is taken only while the page is shown and no popup is open: when the list or
            // theme box had it, on return from the theme page, or when h.orphan() is true.
            // Afterwards the description follows the selection if the list has focus, else
            // pageDesc.
            if (hadFocus || (wasTheme && pageChanged) || h.orphan()) list.requestFocus()
        }
        // the description follows the current selection
        if (list.hasFocus()) showDesc(rows.getOrNull(list.selectedPosition))
        else desc.text = pageDesc
    }

    private fun applyTheme(j: JSONObject, pageChanged: Boolean, hadFocus: Boolean) {
        val th = j.optJSONArray("themes") ?: JSONArray()
        // Comparing the array's string form means an identical themes array leaves the tiles, and
        // the focus on them, untouched.
        val sig = th.toString()
        thNote.text = j.optString("note")
        if (sig != thSig) {
            thSig = sig
            themes = th
            // remember which tile had focus so it can be refocused after the rebuild
            val fi = (0 until thRow.childCount).firstOrNull { thRow.getChildAt(it).isFocused } ?: -1
            // fi is found before the old tiles are removed, and the tile at the same index is
            // refocused after the rebuild.
            thRow.removeAllViews()
            for (i in 0 until th.length()) {
                val o = th.getJSONObject(i)
                val tile = ThemeTile(o)
                h.round(tile, h.uf(10f))
                // When a tile gains focus, the footer shows its "t" and "d" and the backdrop takes
                // its "ac"; an invalid "ac" keeps the current tint.
                h.focusable(tile, h.uf(10f), 1.10f, true) { f -> if (f) {
                    thName.text = o.optString("t")
                    thDesc.text = o.optString("d")
                    // tint the backdrop with the focused tile's accent
                    try { paint(Color.parseColor(o.optString("ac"))) } catch (ignored: Exception) {}
                } }
                // Calls h.js with "stheme" and the tile's "id".
                tile.setOnClickListener { h.js("stheme", o.optString("id")) }
                // Non-down events are consumed only for UP and DOWN. LEFT on the first tile and
                // RIGHT on the last are swallowed so focus cannot leave the row, UP goes to
                // h.focusBar(), and DOWN is swallowed.
                tile.setOnKeyListener { _, k, e ->
                    if (e.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN
                    when (k) {
                        KeyEvent.KEYCODE_DPAD_LEFT -> if (i != 0) return@setOnKeyListener false
                        KeyEvent.KEYCODE_DPAD_RIGHT -> if (i != th.length() - 1) return@setOnKeyListener false
                        KeyEvent.KEYCODE_DPAD_UP -> h.focusBar()
                        KeyEvent.KEYCODE_DPAD_DOWN -> { /* stay */ }
                        else -> return@setOnKeyListener false
                    }
                    true
                }
                thRow.addView(tile, LinearLayout.LayoutParams(h.u(104f), h.u(66f)).apply {
                    if (i > 0) marginStart = h.u(13f)
                })
            }
            // If the new row is shorter than fi, getChildAt returns null and nothing is focused.
            if (fi >= 0) thRow.getChildAt(fi)?.requestFocus()
        }
        // the footer name/desc follows the current theme
        val cur = (0 until th.length()).firstOrNull { th.getJSONObject(it).optBoolean("on") } ?: 0
        // cur is the first theme with "on", or 0. The footer is reset only on entering the page or
        // when no tile has focus, so a focused tile's text is not overwritten; an empty array
        // yields empty text.
        if (pageChanged || !themeBox.hasFocus()) {
            val o = th.optJSONObject(cur)
            thName.text = o?.optString("t") ?: ""
            thDesc.text = o?.optString("d") ?: ""
        }
        // move focus to the current theme's tile
        if (on && !popOn && pageChanged && (hadFocus || h.orphan()))
            thRow.getChildAt(cur)?.requestFocus()
    }

    // ---- the focus-grab popup (native D-pad modal) ----------------------------------

    /** Build + open the modal popup for a choice descriptor (title + sub + options),
     * or close it when `off` is 1. */
    fun choice(j: JSONObject) {
        // Closing through "off" does not call h.js with "scancel"; only back() and shown(false)
        // do.
        if (j.optInt("off") == 1) { closePop(); return }
        val ink = h.accentInk
        val opts = j.optJSONArray("opts") ?: JSONArray()
        val cur = j.optString("cur")
        // Without "focus", the option matching "cur" is the one to focus.
        val focusV = j.optString("focus").ifEmpty { cur }
        popCard.background = h.pill(h.accent, h.uf(15f))
        popTitle.text = j.optString("title"); popTitle.setTextColor(ink)
        val sub = j.optString("sub")
        popSub.text = sub; popSub.setTextColor(ink); popSub.alpha = 0.82f
        popSub.visibility = if (sub.isEmpty()) View.GONE else View.VISIBLE
        popList.removeAllViews()
        var target: View? = null
        val n = opts.length()
        for (i in 0 until n) {
            val o = opts.getJSONObject(i)
            val v = o.optString("v")
            val box = h.row().apply { setPadding(h.u(12f), 0, h.u(12f), 0); isFocusable = true }
            val check = h.text(12.5f, ink, h.bold).apply {
                // Only the option whose "v" equals cur is checked, and none is checked when cur is
                // empty, so an option with an empty "v" is not marked by default.
                text = if (v == cur) { if (cur.isNotEmpty()) "✓" else "" } else ""
            }
            box.addView(check, LinearLayout.LayoutParams(h.u(20f), WRAP))
            val label = h.text(12.6f, ink, h.bold).apply {
                text = o.optString("t"); maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            }
            box.addView(label, LinearLayout.LayoutParams(0, WRAP, 1f))
            // Ink colours come from h.accentInk because the card itself is painted in the accent
            // colour.
            box.setOnFocusChangeListener { v2, f ->
                // the focused option flips to a white pill with dark ink
                v2.background = if (f) h.pill(Color.WHITE, h.uf(9f)) else null
                label.setTextColor(if (f) INK else ink)
                check.setTextColor(if (f) INK else ink)
            }
            // The popup is closed, and focus restored, before h.js receives "schoice" with the
            // option's value.
            box.setOnClickListener { closePop(); h.js("schoice", v) }
            // Applies to every key action. UP on the first option and DOWN on the last are
            // consumed, as are LEFT and RIGHT, which keeps focus trapped in the card; all other
            // keys pass through.
            box.setOnKeyListener { _, k, _ ->
                when (k) {
                    KeyEvent.KEYCODE_DPAD_UP -> if (i != 0) return@setOnKeyListener false
                    KeyEvent.KEYCODE_DPAD_DOWN -> if (i != n - 1) return@setOnKeyListener false
                    KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> { /* trap */ }
                    else -> return@setOnKeyListener false
                }
                true
            }
            popList.addView(
                box,
                LinearLayout.LayoutParams(MATCH, h.u(34f)).apply { topMargin = h.u(3f) })
            // The first option is the default target; a later option whose value equals focusV
            // replaces it, and the last such match wins.
            if (target == null || v == focusV) target = box
        }
        // size the inner scroller for up to 8 options
        popScroll.layoutParams.height =
            min(n, 8) * h.u(37f) + h.u(3f)
        // Each option takes 34 units plus a 3-unit margin, so 37 per option plus 3. Three options
        // give 3 × 37 + 3, and twelve are capped at eight visible with the rest scrolling.
        // Reassigning the layout params triggers a relayout.
        popScroll.layoutParams = popScroll.layoutParams
        // Only the first open records popBack and blocks body focus; calling choice() again while
        // the popup is open just rebuilds the options.
        if (!popOn) {
            popBack = h.lastFocus
            popOn = true
            body.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            pop.visibility = View.VISIBLE
            pop.alpha = 0f
            pop.animate().alpha(1f).setDuration(130).start()
        }
        popScroll.scrollTo(0, 0)
        target?.let { t ->
            t.requestFocus()
            // Retried after the next layout pass in case the first request ran before the new
            // options were laid out.
            popScroll.post { if (popOn && !pop.hasFocus()) t.requestFocus() }
        }
    }

    private fun closePop() {
        if (!popOn) return
        popOn = false
        // Stops a fade-in still running so it cannot reshow the hidden overlay's alpha.
        pop.animate().cancel()
        pop.visibility = View.GONE
        // Restored before refocusing, since requestFocus fails on a view whose parent blocks
        // descendants.
        body.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        val back = popBack
        popBack = null
        // Falls back to focusFirst() when there is no saved view, or it is detached or not shown,
        // or it refuses focus; nothing is focused while the page is hidden.
        if (on && (back == null || !back.isAttachedToWindow || !back.isShown || !back.requestFocus()))
            focusFirst()
    }

    override fun shown(on: Boolean) {
        this.on = on
        // Hiding the page with the popup open closes it and calls h.js with "scancel".
        if (!on && popOn) { closePop(); h.js("scancel", "") }
    }

    override fun focusFirst(): Boolean {
        // Order matters: an open popup takes priority, then the theme page's current tile (first
        // with "on", else 0), then the list if it has rows.
        if (popOn) return popList.getChildAt(0)?.requestFocus() ?: false
        if (page == "theme") {
            val i = (0 until themes.length()).firstOrNull { themes.getJSONObject(it).optBoolean("on") } ?: 0
            return thRow.getChildAt(i)?.requestFocus() ?: false
        }
        return if (rows.isNotEmpty()) list.requestFocus() else false
    }

    /**
     * Returns false only on the root page with no popup, leaving the back key to the caller.
     */
    override fun back(): Boolean {
        if (popOn) { closePop(); h.js("scancel", ""); return true }
        if (!root) { h.js("sback", ""); return true }
        return false
    }
}
