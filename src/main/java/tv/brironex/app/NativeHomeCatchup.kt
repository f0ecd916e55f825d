/*
 * Builds a two-pane catch-up screen in code, with a focusable channel list on the left and, on the
 * right, the chosen channel's name, a row of day chips, a detail band and the program list. Data
 * arrives as JSON through set(), which carries the channels, the current channel and an
 * empty-state message, and through progs(), which carries the days and programs of one channel.
 * Each update is skipped when its JSON text equals the last one accepted. Choosing a channel or a
 * day empties the programs and passes a key ("cchan" or "cday") and a value to h.js, and progs()
 * only accepts replies whose id equals cur. DPAD focus moves between the list, the chips and the
 * programs through explicit key listeners.
 */
package tv.brironex.app

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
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
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Catch-up page: left list of channels with logos (cached palette colour),
 *  day chips and the chosen channel's programs on the right. */
class NativeHomeCatchup(h: NativeHome) : NativeHomePage(h) {
    /**
     * Root container that holds the glow, the channel column, the right column and the message
     * block as stacked siblings, so each column is placed only by its margins.
     */
    override val view = FrameLayout(h.act)
    private val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    private val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    private val WHITE = Color.WHITE
    private val GREY = Color.parseColor("#B3FFFFFF")
    private val DIM = Color.parseColor("#80FFFFFF")
    private val DEF = Color.parseColor("#232738")
    /**
     * Caches one background colour per logo path string, so nhTint runs once per path; entries are
     * only ever added through getOrPut.
     */
    private val tints = HashMap<String, Int>()

    /**
     * Mirrors the last shown() call. Automatic focusing checks it, so replies that arrive while
     * the page is hidden do not move focus.
     */
    private var onScreen = false
    private val glow = View(h.act)
    /**
     * Accent that the glow and kicker were last tinted with; set() rebuilds the gradient only when
     * h.accent differs from it.
     */
    private var glowOf = 0
    private val kicker = h.text(9.5f, Color.WHITE, h.bold).apply { text = "RATTRAPAGE"; letterSpacing = 0.14f }
    private val count = h.text(9.5f, DIM, h.bold)
    private val cList = vgrid(2f)
    private val name = h.text(22f, Color.WHITE, h.bold).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
    private val daysRow = h.row().apply { clipChildren = false; clipToPadding = false }
    private val dWhen = h.text(9.5f, Color.WHITE, h.bold).apply { letterSpacing = 0.08f; maxLines = 1 }
    private val dTitle = h.text(16f, Color.WHITE, h.bold).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
    private val dDesc = h.text(11f, GREY, h.medium).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setLineSpacing(0f, 1.28f) }
    /**
     * Detail band for the focused program. The description has a fixed height, and the band starts
     * INVISIBLE rather than GONE, so its space stays reserved and the list below does not jump.
     */
    private val detail = h.col().apply { addView(dWhen, LinearLayout.LayoutParams(MATCH, WRAP)); addView(dTitle, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = h.u(5f) }); addView(dDesc, LinearLayout.LayoutParams(MATCH, h.u(30f)).apply { topMargin = h.u(4f) }); visibility = View.INVISIBLE }
    private val pList = vgrid(3f)
    /**
     * Horizontally centred column; its two texts are centred.
     */
    private val msg = h.col().apply { gravity = Gravity.CENTER_HORIZONTAL; visibility = View.GONE }
    private val msgT = h.text(17f, Color.WHITE, h.bold).apply { gravity = Gravity.CENTER; maxLines = 2 }
    private val msgS = h.text(11.5f, GREY, h.medium).apply { gravity = Gravity.CENTER; maxLines = 3; setLineSpacing(0f, 1.3f) }

    /**
     * Current data, always replaced whole and never edited in place. The adapters read chans and
     * progs directly, so each replacement is followed by notifyDataSetChanged.
     */
    private var chans = JSONArray(); private var progs = JSONArray(); private var days = JSONArray()
    /**
     * cur is the channel whose programs are shown or awaited, and pending is the last channel
     * asked for. day holds the 'd' value of the selected chip and is compared with each chip's
     * tag.
     */
    private var cur = ""; private var day = 0; private var pending = ""
    /**
     * JSON text of the last accepted channel array and program reply, used to drop identical
     * repeated pushes.
     */
    private var chanSignature = ""; private var progSignature = ""
    private val dayViews = ArrayList<TextView>()
    /**
     * Formats epoch-millisecond start and end times as hours and minutes in the default time zone,
     * e.g. 20:05.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.FRANCE)
    private val cAd = ChanAd()
    private val pAd = ProgAd()

    init {
        // soft accent-tinted glow across the top
        view.addView(glow, h.lp(MATCH, h.u(300f), Gravity.TOP))
        val cCol = h.col().apply { clipChildren = false; clipToPadding = false }
        val head = h.row(); head.addView(kicker, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); head.addView(count, LinearLayout.LayoutParams(WRAP, WRAP))
        cCol.addView(head, LinearLayout.LayoutParams(MATCH, WRAP).apply { marginStart = h.u(8f); marginEnd = h.u(10f) })
        cList.adapter = cAd; cCol.addView(cList, LinearLayout.LayoutParams(MATCH, 0, 1f).apply { topMargin = h.u(10f) })
        view.addView(cCol, h.lp(h.u(250f), MATCH, Gravity.START).apply { topMargin = h.u(86f); marginStart = h.u(28f) })

        val rCol = h.col().apply { clipChildren = false; clipToPadding = false }
        rCol.addView(name, LinearLayout.LayoutParams(MATCH, WRAP))
        rCol.addView(daysRow, LinearLayout.LayoutParams(WRAP, h.u(30f)).apply { topMargin = h.u(12f) })
        // detail band above the program list
        rCol.addView(detail, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = h.u(18f) })
        pList.adapter = pAd; rCol.addView(pList, LinearLayout.LayoutParams(MATCH, 0, 1f).apply { topMargin = h.u(12f) })
        view.addView(rCol, h.lp(MATCH, MATCH).apply { topMargin = h.u(82f); marginStart = h.u(306f); marginEnd = h.u(36f) })

        msg.addView(msgT, LinearLayout.LayoutParams(MATCH, WRAP)); msg.addView(msgS, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = h.u(8f) })
        view.addView(msg, h.lp(h.u(420f), WRAP, Gravity.CENTER).apply { marginStart = h.u(140f); topMargin = h.u(60f) })
        // Channel list edges: UP on the first row, or with no selection (position -1), goes to
        // h.focusBar. DOWN on the last row is consumed so focus cannot leave the grid, and other
        // keys are left to the grid.
        cList.setOnUnhandledKeyListener { e -> if (e.action == KeyEvent.ACTION_DOWN) when (e.keyCode) { KeyEvent.KEYCODE_DPAD_UP -> if (cList.selectedPosition <= 0) { h.focusBar(); true } else false; KeyEvent.KEYCODE_DPAD_DOWN -> if (cList.selectedPosition >= cAd.itemCount - 1) true else false; else -> false } else false }
        // Program list edges: UP on the first row returns to the chip whose tag equals day, or
        // else the first chip, and DOWN on the last row is swallowed.
        pList.setOnUnhandledKeyListener { e -> if (e.action == KeyEvent.ACTION_DOWN) when (e.keyCode) { KeyEvent.KEYCODE_DPAD_UP -> if (pList.selectedPosition <= 0) { val t = dayViews.firstOrNull { it.tag == day } ?: dayViews.firstOrNull(); t?.requestFocus(); true } else false; KeyEvent.KEYCODE_DPAD_DOWN -> if (pList.selectedPosition >= pAd.itemCount - 1) true else false; else -> false } else false }
    }

    /**
     * One-column leanback grid. WINDOW_ALIGN_BOTH_EDGE with a 42% offset keeps the selected row
     * near 42% of the height except at the ends, and the null item animator stops change
     * animations on each notifyDataSetChanged.
     */
    private fun vgrid(sp: Float) = VerticalGridView(h.act).apply { id = View.generateViewId(); setNumColumns(1); setItemSpacing(h.u(sp)); itemAnimator = null; clipChildren = false; clipToPadding = false; windowAlignment = BaseGridView.WINDOW_ALIGN_BOTH_EDGE; windowAlignmentOffsetPercent = 42f }

    /** Channel row style: focused solid white with dark text, current channel
     *  a subtle grey pill, otherwise clear. */
    private fun cStyle(x: ChanHolder) {
        // Focus wins over being the current channel, so a focused current row is drawn white, not
        // grey.
        val f = x.box.isFocused; val sel = x.id == cur
        x.box.background = when {
            f -> h.pill(Color.WHITE, h.uf(10f))
            sel -> h.pill(Color.parseColor("#2EFFFFFF"), h.uf(10f))
            else -> null
        }
        x.name.setTextColor(if (f) Color.BLACK else Color.WHITE)
        x.subtitle.setTextColor(if (f) Color.parseColor("#99000000") else Color.parseColor("#8CFFFFFF"))
    }

    /**
     * Restyles only the rows attached to the grid; detached rows are restyled by onBindViewHolder
     * when they come back.
     */
    private fun cRestyle() { for (i in 0 until cList.childCount) (cList.getChildViewHolder(cList.getChildAt(i)) as? ChanHolder)?.let { cStyle(it) } }
    // applies the pending channel choice (run directly or after a short delay)
    private val ask = Runnable { if (pending.isNotEmpty() && pending != cur) { cur = pending; cRestyle(); clearProgs(); h.js("cchan", cur) } }

    /**
     * Focus-driven picks wait 220 ms, and each call cancels the previous wait, so moving quickly
     * through channels A, B and C commits only C. Clicks and DPAD RIGHT pass immediate to commit
     * at once. Re-focusing the current channel only cancels any queued pick.
     */
    private fun pick(id: String, immediate: Boolean = false) { pending = id; h.main.removeCallbacks(ask); if (id != cur) { if (immediate) ask.run() else h.main.postDelayed(ask, 220) } }

    private fun dayStyle(v: TextView) {
        val f = v.isFocused; val sel = v.tag == day
        // The selected chip gets the accent with its alpha byte replaced by 0x33, e.g. 0xFF3D8BFF
        // becomes 0x333D8BFF. It is passed to h.pill with h.accent and a width of h.u(1f) raised
        // to at least 1.
        v.background = when { f -> h.pill(Color.WHITE, h.uf(15f)); sel -> h.pill((h.accent and 0xffffff) or 0x33000000, h.uf(15f), h.accent, h.u(1f).coerceAtLeast(1)); else -> h.pill(Color.parseColor("#14FFFFFF"), h.uf(15f)) }
        v.setTextColor(if (f) Color.BLACK else Color.WHITE)
    }

    /** Day chips in a horizontal row. DPAD: up to the top bar, down into the
     *  program list, left from the first chip back to the channels; right
     *  stops at the last chip. */
    private fun buildDays() {
        // Rebuilds every chip from days. Each chip's tag holds its 'd' integer, which the click
        // handler and focus restoring compare with day.
        daysRow.removeAllViews(); dayViews.clear()
        for (i in 0 until days.length()) {
            val dd = days.getJSONObject(i)
            val v = h.text(10.5f, Color.WHITE, h.bold).apply { text = dd.optString("t"); gravity = Gravity.CENTER; isFocusable = true; isClickable = true; tag = dd.optInt("d"); setPadding(h.u(13f), 0, h.u(13f), 0) }
            // Restyles the chip on both gain and loss of focus, and records it in h.lastFocus only
            // on gain.
            v.onFocusChangeListener = View.OnFocusChangeListener { vv, hf -> dayStyle(vv as TextView); if (hf) h.lastFocus = vv }
            // Clicking the already selected day does nothing. Otherwise all chips are restyled,
            // the programs are emptied and the new day is sent as "cday".
            v.setOnClickListener { if (v.tag as Int != day) { day = v.tag as Int; dayViews.forEach { dayStyle(it) }; clearProgs(); h.js("cday", day.toString()) } }
            // UP and DOWN are consumed for both down and up events, but only ACTION_DOWN moves
            // focus. DOWN leaves focus on the chip while there are no programs.
            v.setOnKeyListener { _, k, e -> when (k) {
                KeyEvent.KEYCODE_DPAD_UP -> { if (e.action == KeyEvent.ACTION_DOWN) h.focusBar(); true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { if (e.action == KeyEvent.ACTION_DOWN && progs.length() > 0) pList.requestFocus(); true }
                KeyEvent.KEYCODE_DPAD_LEFT -> if (i == 0) { if (e.action == KeyEvent.ACTION_DOWN) cList.requestFocus(); true } else false
                // RIGHT on the last chip is swallowed so focus stays in the row; on other chips it
                // falls through to normal focus search.
                KeyEvent.KEYCODE_DPAD_RIGHT -> if (i == days.length() - 1) true else false
                else -> false } }
            dayViews.add(v)
            daysRow.addView(v, LinearLayout.LayoutParams(WRAP, h.u(30f)).apply { if (i > 0) marginStart = h.u(6f) })
            dayStyle(v)
        }
    }

    /**
     * Enters the program list when it has rows, otherwise the selected chip, then the first chip;
     * with no chips, nothing gets focus.
     */
    private fun focusProgs() { if (progs.length() > 0) pList.requestFocus() else { val t = dayViews.firstOrNull { it.tag == day } ?: dayViews.firstOrNull(); t?.requestFocus() } }

    /**
     * Resetting progSignature matters: without it, a reply identical to the one before the switch
     * would be dropped by progs() and the list would stay empty.
     */
    private fun clearProgs() { progs = JSONArray(); progSignature = ""; pAd.notifyDataSetChanged(); detail.visibility = View.INVISIBLE; msg.visibility = View.GONE }

    /**
     * Whole minutes, truncated: 45 gives "45 min", 60 gives "1 h", 65 gives "1 h 05" and 95 gives
     * "1 h 35". Negative spans fall into the minutes branch.
     */
    private fun dur(s: Long, e: Long): String { val m = ((e - s) / 60000).toInt(); return if (m >= 60) "${m / 60} h${if (m % 60 > 0) " " + (m % 60).toString().padStart(2, '0') else ""}" else "$m min" }

    private fun showProg(p: JSONObject?) {
        if (p == null) { detail.visibility = View.INVISIBLE; return }
        // Missing 's' or 'e' read as 0. A 'live' value of 1 adds the EN COURS suffix and switches
        // the fallback description.
        val s = p.optLong("s"); val e = p.optLong("e"); val live = p.optInt("live") == 1
        detail.visibility = View.VISIBLE
        // The whole line is uppercased, including the day label taken from 'day'.
        dWhen.text = ("${p.optString("day")}  ·  ${timeFormat.format(Date(s))} – ${timeFormat.format(Date(e))}  ·  ${dur(s, e)}${if (live) "  ·  EN COURS" else ""}").uppercase()
        dWhen.setTextColor(h.accent)
        dTitle.text = p.optString("t")
        val desc = p.optString("d")
        dDesc.text = desc.ifEmpty { if (live) "En cours : OK pour le revoir depuis le début." else "OK pour le revoir." }
    }

    /**
     * id is the channel bound last; the logo callback compares it to detect that the holder was
     * rebound before the image arrived.
     */
    private inner class ChanHolder(val box: LinearLayout) : RecyclerView.ViewHolder(box) {
        var id = ""
        val tile = FrameLayout(h.act); val logo = ImageView(h.act).apply { scaleType = ImageView.ScaleType.FIT_CENTER }; val ini = h.text(10.5f, Color.WHITE, h.bold).apply { gravity = Gravity.CENTER; maxLines = 1 }
        val name = h.text(12.5f, Color.WHITE, h.bold).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        val subtitle = h.text(9.5f, GREY, h.bold)
    }

    private inner class ChanAd : RecyclerView.Adapter<ChanHolder>() {
        override fun onCreateViewHolder(p: ViewGroup, t: Int): ChanHolder {
            val row = h.row().apply { setPadding(h.u(7f), 0, h.u(11f), 0); isFocusable = true; layoutParams = ViewGroup.LayoutParams(MATCH, h.u(42f)) }
            val x = ChanHolder(row)
            x.tile.background = h.pill(DEF, h.uf(7f)); x.tile.addView(x.logo, h.lp(MATCH, MATCH).apply { setMargins(h.u(6f), h.u(4f), h.u(6f), h.u(4f)) }); x.tile.addView(x.ini, h.lp(MATCH, MATCH))
            row.addView(x.tile, LinearLayout.LayoutParams(h.u(50f), h.u(30f)))
            row.addView(x.name, LinearLayout.LayoutParams(0, WRAP, 1f).apply { marginStart = h.u(10f) })
            row.addView(x.subtitle, LinearLayout.LayoutParams(WRAP, WRAP).apply { marginStart = h.u(6f) })
            // Gaining focus schedules a delayed pick, so moving through the list loads the focused
            // channel's programs once the movement settles.
            row.onFocusChangeListener = View.OnFocusChangeListener { v, hf -> cStyle(x); if (hf) { h.lastFocus = v; pick(x.id) } }
            row.setOnClickListener { pick(x.id, true); focusProgs() }
            // RIGHT commits the channel at once and moves to its programs. LEFT is consumed so
            // focus cannot leave the list sideways, and other keys are left to the grid.
            row.setOnKeyListener { _, k, e -> if (k == KeyEvent.KEYCODE_DPAD_RIGHT) { if (e.action == KeyEvent.ACTION_DOWN) { pick(x.id, true); focusProgs() }; true } else k == KeyEvent.KEYCODE_DPAD_LEFT }
            return x
        }
        override fun getItemCount() = chans.length()
        override fun onBindViewHolder(x: ChanHolder, pos: Int) {
            val c = chans.getJSONObject(pos); x.id = c.optString("id")
            x.name.text = c.optString("t"); x.subtitle.text = c.optString("n")
            val p = c.optString("p"); x.ini.text = c.optString("ini"); x.ini.visibility = View.VISIBLE
            // Resets the tile before loading: the cached tint or DEF, no image and initials
            // visible. This way a recycled row never shows the previous channel's logo.
            x.tile.background = h.pill(tints[p] ?: DEF, h.uf(7f)); x.logo.setImageDrawable(null); x.logo.tag = null
            // The completion acts only if the holder still shows the same id. It hides the
            // initials and takes the tint from the loaded bitmap, computed once per path and
            // cached; an empty path keeps the initials.
            if (p.isNotEmpty()) h.load(x.logo, p, h.u(90f), false) { if (x.id == c.optString("id")) {
                x.ini.visibility = View.GONE; val tt = tints.getOrPut(p) { nhTint((x.logo.drawable as? BitmapDrawable)?.bitmap) }
                x.tile.background = h.pill(tt, h.uf(7f)) } }
            cStyle(x)
        }
    }

    private inner class ProgHolder(val box: LinearLayout) : RecyclerView.ViewHolder(box) {
        val time = h.text(12.5f, Color.WHITE, h.bold); val title = h.text(13f, Color.WHITE, h.bold).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        val live = h.text(7.4f, Color.WHITE, h.bold).apply { text = "EN COURS"; background = h.pill(h.RED, h.uf(3.5f)); setPadding(h.u(4.5f), h.u(1.4f), h.u(4.5f), h.u(1.4f)) }
        /**
         * The program bound last. Focus uses it to fill the detail band, and clicks and the INFO
         * keys use it to send its start time.
         */
        val len = h.text(10.5f, GREY, h.bold); var item: JSONObject? = null
    }

    private inner class ProgAd : RecyclerView.Adapter<ProgHolder>() {
        override fun onCreateViewHolder(p: ViewGroup, t: Int): ProgHolder {
            val row = h.row().apply { setPadding(h.u(14f), 0, h.u(14f), 0); isFocusable = true; layoutParams = ViewGroup.LayoutParams(MATCH, h.u(40f)) }
            val x = ProgHolder(row)
            row.addView(x.time, LinearLayout.LayoutParams(h.u(50f), WRAP)); row.addView(x.title, LinearLayout.LayoutParams(0, WRAP, 1f)); row.addView(x.live, LinearLayout.LayoutParams(WRAP, WRAP).apply { marginStart = h.u(8f) }); row.addView(x.len, LinearLayout.LayoutParams(WRAP, WRAP).apply { marginStart = h.u(10f) })
            // Restyles the row and, on gain, fills the detail band with this row's program.
            row.onFocusChangeListener = View.OnFocusChangeListener { v, hf -> pStyle(x); if (hf) { h.lastFocus = v; showProg(x.item) } }
            // Passes the program's start in milliseconds, as text, to h.js under "cplay"; nothing
            // happens before a program is bound.
            row.setOnClickListener { x.item?.let { h.js("cplay", it.optLong("s").toString()) } }
            row.setOnKeyListener { _, k, e -> when (k) {
                KeyEvent.KEYCODE_DPAD_LEFT -> { if (e.action == KeyEvent.ACTION_DOWN) cList.requestFocus(); true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> true
                KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_INFO -> { if (e.action == KeyEvent.ACTION_DOWN) x.item?.let { h.js("cinfo", it.optLong("s").toString()) }; true }
                else -> false } }
            return x
        }
        override fun getItemCount() = progs.length()
        /**
         * Reads the program by position in progs, so progs must not change without
         * notifyDataSetChanged.
         */
        override fun onBindViewHolder(x: ProgHolder, pos: Int) { val p = progs.getJSONObject(pos); x.item = p; x.time.text = timeFormat.format(Date(p.optLong("s"))); x.title.text = p.optString("t"); x.len.text = dur(p.optLong("s"), p.optLong("e")); x.live.visibility = if (p.optInt("live") == 1) View.VISIBLE else View.GONE; pStyle(x) }
    }

    /** Program row style: focused solid white with dark text. */
    private fun pStyle(x: ProgHolder) {
        val f = x.box.isFocused
        // Unfocused rows keep a faint background pill instead of none, and their time is drawn in
        // the accent.
        x.box.background = h.pill(if (f) Color.WHITE else Color.parseColor("#0FFFFFFF"), h.uf(10f))
        x.time.setTextColor(if (f) Color.BLACK else h.accent)
        x.title.setTextColor(if (f) Color.BLACK else Color.WHITE)
        x.len.setTextColor(if (f) Color.parseColor("#99000000") else GREY)
    }

    override fun focusFirst(): Boolean {
        if (chans.length() == 0) return false
        // Selects the row of cur, or row 0 when cur is not in the list, then focuses the grid; it
        // returns false when there are no channels.
        val i = (0 until chans.length()).firstOrNull { chans.getJSONObject(it).optString("id") == cur } ?: 0
        cList.setSelectedPosition(i); return cList.requestFocus()
    }

    /**
     * Back from the program list or the chips returns to the channels and is consumed; from the
     * channel list it returns false.
     */
    override fun back(): Boolean { if (pList.hasFocus() || daysRow.hasFocus()) { cList.requestFocus(); return true }; return false }

    override fun shown(on: Boolean) {
        onScreen = on
        // On show, sends "copen" and, after layout, focuses the channels only if the page is still
        // shown and h's checks still pass. On hide, any queued pick is cancelled so it cannot fire
        // while hidden.
        if (on) { h.js("copen", ""); view.post { if (onScreen && h.visible && h.stack.isEmpty() && h.orphan()) focusFirst() } }
        else h.main.removeCallbacks(ask)
    }

    /** Channel list, current channel and the empty-state message. */
    fun set(j: JSONObject) {
        // The glow is a radial gradient centred 20% across the top edge, fading from the accent at
        // alpha 0x2E, through alpha 0x10, to transparent.
        if (glowOf != h.accent) { glowOf = h.accent; kicker.setTextColor(h.accent); glow.background = GradientDrawable().apply { gradientType = GradientDrawable.RADIAL_GRADIENT; gradientRadius = h.uf(300f); setGradientCenter(0.2f, 0f); colors = intArrayOf(h.accent and 0xffffff or 0x2E000000, (h.accent and 0xffffff) or 0x10000000, Color.TRANSPARENT) } }
        val c = j.optJSONArray("chans") ?: JSONArray(); val sig = c.toString()
        // Count text: 1 gives "1 chaîne", 3 gives "3 chaînes", and 0 leaves it empty.
        if (sig != chanSignature) { chanSignature = sig; chans = c; cAd.notifyDataSetChanged(); count.text = if (c.length() > 0) "${c.length()} ${if (c.length() > 1) "chaînes" else "chaîne"}" else "" }
        // A non-empty cur from the data overrides the local choice and also sets pending, so a
        // queued ask() finds nothing new and sends no "cchan".
        val ch = j.optString("cur"); if (ch.isNotEmpty() && ch != cur) { cur = ch; pending = ch; cRestyle() }
        val m = j.optJSONObject("msg")
        // With no channels and a message, the right pane is emptied and the message is shown in
        // its place.
        if (chans.length() == 0 && m != null) { msgT.text = m.optString("t"); msgS.text = m.optString("s"); msg.visibility = View.VISIBLE; name.text = ""; daysRow.removeAllViews(); dayViews.clear(); detail.visibility = View.INVISIBLE }
        if (onScreen && h.visible && h.stack.isEmpty() && h.orphan()) focusFirst()
    }

    /** Program list of the current channel for the chosen day. */
    fun progs(j: JSONObject) {
        // Replies for any channel other than cur are dropped, e.g. a late answer for a channel
        // that was scrolled past.
        if (j.optString("id") != cur) return // stale
        val sig = j.toString(); if (sig == progSignature) return
        progSignature = sig
        name.text = j.optString("name"); day = j.optInt("day")
        val dd = j.optJSONArray("days") ?: JSONArray()
        // Focus is sampled before rebuilding, since buildDays removes the focused chip and
        // notifyDataSetChanged can take focus from the program list.
        val hadDays = daysRow.hasFocus()
        // Chips are rebuilt only when the days array's text changes; otherwise they are just
        // restyled for the new day.
        if (dd.toString() != days.toString()) { days = dd; buildDays() } else dayViews.forEach { dayStyle(it) }
        val hadProgs = pList.hasFocus()
        // The list restarts at the first program, whose details fill the band through showProg
        // below.
        progs = j.optJSONArray("progs") ?: JSONArray(); pAd.notifyDataSetChanged(); if (progs.length() > 0) pList.setSelectedPosition(0)
        // The message shows only for an empty list, but its texts are updated whenever one is
        // sent.
        val m = j.optJSONObject("msg"); msg.visibility = if (progs.length() == 0 && m != null) View.VISIBLE else View.GONE
        if (m != null) { msgT.text = m.optString("t"); msgS.text = m.optString("s") }
        showProg(if (progs.length() > 0) progs.getJSONObject(0) else null)
        // Focus returns to the selected chip if a chip had it, or if the program list had it and
        // is now empty; otherwise the usual focusFirst conditions apply.
        if (hadDays || (hadProgs && progs.length() == 0)) { val t = dayViews.firstOrNull { it.tag == day } ?: dayViews.firstOrNull(); t?.requestFocus() }
        else if (onScreen && h.visible && h.stack.isEmpty() && h.orphan()) focusFirst()
    }
}
