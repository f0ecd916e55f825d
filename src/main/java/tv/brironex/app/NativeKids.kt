/*
 * Builds and drives a full-screen children's mode over the home screen, redrawn from JSON
 * snapshots passed to set, grid and show. set fills the greeting, avatar, tab bar and a vertical
 * list of horizontal card rows (RowsAd binding RowHolders, each with its own Cards adapter), and
 * skips work when a snapshot's text has not changed. grid and show push overlay layers (GridOver,
 * ShowOver) onto the over stack; lockHome leaves only the top layer visible and focusable, and pop
 * sends focus back to the view saved when that layer was pushed. Every focus listener records the
 * focused view in keep so focus() and back() can restore it, and user actions are passed to h.js
 * as a short command name plus an argument string.
 */
package tv.brironex.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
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
import android.widget.TextView
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class NativeKids(private val h: NativeHome) {
    companion object {
        @Volatile var live = false
    }

    /**
     * True from a set call without "off" until a set call with off=1; grid and show return at once
     * while it is false.
     */
    var on = false
        private set
    private val act = h.act
    private val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    private val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    private val WHITE = Color.WHITE

    private val INK = Color.parseColor("#4A1FC9")
    private val DARK = Color.parseColor("#2A1270")
    private val SUN = Color.parseColor("#FFD84D")
    private val SOFT = Color.parseColor("#33FFFFFF")
    private val GLASS = Color.parseColor("#66140050")

    /**
     * Id of the active tab, taken from the snapshot's "tab" field (default "home"); it is the
     * first half of every row key.
     */
    private var tab = ""
    /**
     * Text of the last applied snapshot; cleared when the mode is switched off so the next entry
     * always rebuilds.
     */
    private var sig = ""
    /**
     * Last view that gained focus through any listener in this class; focus() tries it first, but
     * only if it is still attached, shown and inside the current layer.
     */
    private var keep: View? = null

    val view: FrameLayout = FrameLayout(act)
    private val home = FrameLayout(act)
    private val overBox = FrameLayout(act)
    /**
     * Overlay stack whose last element is the top layer; the views of its layers are children of
     * overBox.
     */
    private val over = ArrayList<Over>()
    private val heroBadge = h.text(10f, Color.parseColor("#3A1790"), h.bold); private val heroTitle = shadow(h.text(31f, WHITE, h.bold)); private val heroSub = shadow(h.text(13.5f, Color.parseColor("#F2FFFFFF"), h.medium)); private val heroArt = ImageView(act); private val heroFrame = FrameLayout(act); private val heroBox = FrameLayout(act)
    /**
     * Key "id|label|sub" of the item shown in the hero, or empty while the hero is hidden.
     */
    private var heroId = ""
    /**
     * Horizontal selection remembered per row key "tab|rowId"; written when a holder is rebound to
     * another row or recycled, read back when that row is bound again.
     */
    private val rowSel = HashMap<String, Int>()
    private val rowsAd = RowsAd()
    private val rows = VerticalGridView(act); private val rowsBox = FrameLayout(act)
    private val emptyBox = h.col(); private val emptyT = shadow(h.text(22f, WHITE, h.bold)); private val emptyS = h.text(13f, Color.parseColor("#F2FFFFFF"), h.medium)
    private val tabsRow = h.row(); private val tabViews = HashMap<String, TextView>()
    private val hello = shadow(h.text(14f, WHITE, h.bold)); private val face = FrameLayout(act); private val parents = h.text(12f, WHITE, h.bold)
    /**
     * Text signatures of the last tab list and of the last face inputs, used to skip rebuilding
     * those views.
     */
    private var tabSig = ""; private var faceSig = ""
    // Switches to the tab that still holds focus once focus has settled on it
    private val tabAsk = Runnable {
        // cur is null once focus has left the tab bar, for example into the rows, and the active
        // tab is skipped, so a ktab is sent only for a different tab that still holds focus.
        val cur = tabViews.entries.firstOrNull { it.value.isFocused }?.key
        if (cur != null && cur != tab) h.js("ktab", cur)
    }

    /**
     * Child order fixes the layering: background Bubbles first, then home, then overBox, so any
     * overlay covers the home layer.
     */
    init {
        heroBadge.background = h.pill(SUN, h.uf(11f)); heroBadge.setPadding(h.u(11f), h.u(3.5f), h.u(11f), h.u(3.5f)); heroBadge.letterSpacing = 0.04f
        heroTitle.maxLines = 2; heroTitle.ellipsize = TextUtils.TruncateAt.END; heroTitle.setLineSpacing(0f, 0.98f)
        heroSub.maxLines = 1; heroSub.ellipsize = TextUtils.TruncateAt.END
        heroArt.scaleType = ImageView.ScaleType.CENTER_CROP
        emptyT.gravity = Gravity.CENTER
        hello.gravity = Gravity.END; hello.maxLines = 1
        parents.text = "🔒  Parents"; parents.setPadding(h.u(14f), 0, h.u(16f), 0)
        heroBox.addView(h.col().apply {
            addView(heroBadge, h.llp(WRAP, WRAP))
            addView(heroTitle, h.llp(h.u(560f), WRAP, 8f))
            addView(heroSub, h.llp(h.u(560f), WRAP, 6f))
        }, h.lp(WRAP, WRAP, Gravity.BOTTOM or Gravity.START).apply { marginStart = h.u(40f); bottomMargin = h.u(8f) })
        heroFrame.background = h.pill(Color.WHITE, h.uf(13f)); heroFrame.setPadding(h.u(3f), h.u(3f), h.u(3f), h.u(3f)); h.round(heroArt, h.uf(11f))
        heroFrame.addView(heroArt, h.lp(MATCH, MATCH)); heroFrame.rotation = 7f; heroFrame.elevation = h.uf(12f)
        heroBox.addView(heroFrame, h.lp(h.u(104f), h.u(156f), Gravity.TOP or Gravity.END).apply { marginEnd = h.u(150f); topMargin = h.u(4f) })
        heroBox.addView(h.text(22f, SUN, h.bold).apply { text = "✦" }, h.lp(WRAP, WRAP, Gravity.TOP or Gravity.END).apply { marginEnd = h.u(122f); topMargin = h.u(2f) })
        heroBox.addView(h.text(14f, Color.WHITE, h.bold).apply { text = "✦" }, h.lp(WRAP, WRAP, Gravity.TOP or Gravity.END).apply { marginEnd = h.u(272f); topMargin = h.u(118f) })
        heroBox.clipChildren = false; home.clipChildren = false
        // The hero band starts 72 units down and is 170 tall, ending at 242; the rows box below
        // starts at 246, just under it.
        home.addView(heroBox, h.lp(MATCH, h.u(170f), Gravity.TOP).apply { topMargin = h.u(72f) })
        rows.setNumColumns(1); rows.windowAlignment = androidx.leanback.widget.BaseGridView.WINDOW_ALIGN_NO_EDGE
        rows.windowAlignmentOffset = h.u(10f); rows.windowAlignmentOffsetPercent = androidx.leanback.widget.BaseGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED
        rows.itemAlignmentOffset = 0; rows.itemAlignmentOffsetPercent = androidx.leanback.widget.BaseGridView.ITEM_ALIGN_OFFSET_PERCENT_DISABLED
        rows.setItemSpacing(h.u(2f)); rows.clipChildren = false; rows.clipToPadding = false
        rows.setPadding(0, h.u(10f), 0, h.u(70f)); rows.itemAnimator = null
        rows.setAdapter(rowsAd)
        // Up on the first row moves focus to the active tab's button (or Parents if that button is
        // missing); Down on the last row is consumed so focus cannot leave the list.
        rows.setOnUnhandledKeyListener { e ->
            if (e.action == KeyEvent.ACTION_DOWN && e.keyCode == KeyEvent.KEYCODE_DPAD_UP && rows.selectedPosition <= 0) { (tabViews[tab] ?: parents).requestFocus(); true }
            else if (e.action == KeyEvent.ACTION_DOWN && e.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && rows.selectedPosition >= rowsAd.itemCount - 1) true
            else false
        }
        rowsBox.addView(rows, h.lp(MATCH, MATCH))
        home.addView(rowsBox, h.lp(MATCH, MATCH).apply { topMargin = h.u(246f) })
        emptyBox.gravity = Gravity.CENTER_HORIZONTAL; emptyBox.visibility = View.GONE
        emptyBox.addView(h.text(44f, Color.WHITE).apply { text = "🎈"; gravity = Gravity.CENTER }); emptyBox.addView(emptyT, h.llp(h.u(560f), WRAP, 10f))
        emptyBox.addView(emptyS.apply { gravity = Gravity.CENTER; setLineSpacing(0f, 1.3f) }, h.llp(h.u(520f), WRAP, 10f))
        home.addView(emptyBox, h.lp(WRAP, WRAP, Gravity.CENTER))
        val bar = FrameLayout(act); bar.clipChildren = false
        bar.addView(icon(), h.lp(h.u(36f), h.u(44f), Gravity.START or Gravity.CENTER_VERTICAL).apply { marginStart = h.u(38f) })
        bar.addView(tabsRow, h.lp(WRAP, h.u(38f), Gravity.START or Gravity.CENTER_VERTICAL).apply { marginStart = h.u(92f) }); tabsRow.clipChildren = false
        val set = h.row()
        set.clipChildren = false
        set.addView(h.col().apply { gravity = Gravity.END; addView(hello, LinearLayout.LayoutParams(WRAP, WRAP)); addView(h.text(10.5f, Color.parseColor("#E6FFFFFF"), h.medium).apply { text = "Qu'est-ce qu'on regarde ?"; gravity = Gravity.END }, LinearLayout.LayoutParams(WRAP, WRAP)) })
        face.background = h.pill(SUN, h.uf(21f), Color.WHITE, h.u(2.5f))
        set.addView(face, LinearLayout.LayoutParams(h.u(42f), h.u(42f)).apply { marginStart = h.u(10f) })
        big(parents, h.uf(17f), GLASS)
        parents.setOnClickListener { h.js("kparents", "") }
        // Down enters the rows only when there are rows, and consumes the event either way; Up and
        // Right are consumed so focus stays on this top-right button.
        parents.setOnKeyListener { _, k, e -> when (k) { KeyEvent.KEYCODE_DPAD_DOWN -> { if (e.action == KeyEvent.ACTION_DOWN && rowsAd.rows.length() > 0) rows.requestFocus(); true }; KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT -> true; else -> false } }
        set.addView(parents, LinearLayout.LayoutParams(WRAP, h.u(34f)).apply { marginStart = h.u(12f) }); bar.addView(set, h.lp(WRAP, WRAP, Gravity.END or Gravity.CENTER_VERTICAL).apply { marginEnd = h.u(36f) })
        home.addView(bar, h.lp(MATCH, h.u(50f), Gravity.TOP).apply { topMargin = h.u(14f) })
        // Hidden until the first set call that does not carry off=1.
        view.visibility = View.GONE
        // Being clickable, the root takes touch events so they do not reach the views behind it.
        view.isClickable = true
        view.background = bg()
        view.addView(Bubbles(), h.lp(MATCH, MATCH))
        view.addView(home, h.lp(MATCH, MATCH))
        view.addView(overBox, h.lp(MATCH, MATCH))
    }

    private fun bg() = GradientDrawable(GradientDrawable.Orientation.TL_BR,
        intArrayOf(Color.parseColor("#2A1A8A"), Color.parseColor("#5B2BE0"),
                   Color.parseColor("#B43BD6"), Color.parseColor("#FF5FA2"),
                   Color.parseColor("#FFB56B")))

    /**
     * Any error while loading the image is caught, so the bar always gets an ImageView, empty if
     * loading failed.
     */
    private fun icon(): ImageView {
        val v = ImageView(act); v.scaleType = ImageView.ScaleType.FIT_CENTER
        try {
            val custom = ""
            if (custom.isEmpty()) {
                v.setImageResource(R.drawable.nx_kids)
            } else {
                val (bmp, filled) = h.appIcon() ?: return v
                v.setImageBitmap(bmp)
                if (filled) h.round(v, h.uf(9f))
            }
        } catch (_: Throwable) {}
        return v
    }

    /**
     * Five faint white circles whose centres are fractions of the view's size and whose radii are
     * fractions of its width; on a 1920×1080 view the first one is centred at (1612.8, 172.8) with
     * radius 326.4.
     */
    private inner class Bubbles : View(act) {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        override fun onDraw(c: Canvas) {
            val w = width.toFloat(); val hh = height.toFloat()
            p.alpha = 16
            c.drawCircle(w * 0.84f, hh * 0.16f, w * 0.17f, p)
            c.drawCircle(w * 0.08f, hh * 0.88f, w * 0.13f, p)
            p.alpha = 11
            c.drawCircle(w * 0.56f, hh * 0.52f, w * 0.09f, p)
            c.drawCircle(w * 0.97f, hh * 0.78f, w * 0.11f, p)
            c.drawCircle(w * 0.30f, hh * 0.06f, w * 0.06f, p)
        }
    }

    /**
     * Adds a soft drop shadow and returns the same TextView, so it can wrap a constructor call.
     */
    private fun shadow(t: TextView) = t.apply {
        setShadowLayer(h.uf(6f), 0f, h.uf(1.5f), Color.parseColor("#66140050"))
    }

    /**
     * Makes a view focusable and gives it a white outline foreground, a scale-up and raised
     * elevation while focused; the focused view is stored in keep and h.lastFocus, then onFocus
     * receives the new state, which cards use to update the hero.
     */
    private fun ring(v: View, r: Float, scale: Float = 1.08f, onFocus: ((Boolean) -> Unit)? = null) {
        v.isFocusable = true; v.isClickable = true
        val ringDr = h.pill(Color.TRANSPARENT, r, WHITE, h.u(3f))
        v.setOnFocusChangeListener { focused, f ->
            focused.foreground = if (f) ringDr else null
            focused.animate().scaleX(if (f) scale else 1f).scaleY(if (f) scale else 1f).setDuration(130).start()
            focused.elevation = if (f) h.uf(14f) else 0f
            if (f) { keep = focused; h.lastFocus = focused }
            onFocus?.invoke(f)
        }
    }

    /**
     * Button look: when focused, a white pill with a SUN outline and INK text; otherwise the idle
     * fill (white for main) with idleInk text, except that main buttons always use INK text.
     * paint(false) runs first so the starting look matches the unfocused state.
     */
    private fun big(t: TextView, r: Float, idle: Int = SOFT, idleInk: Int = WHITE, main: Boolean = false) {
        t.isFocusable = true; t.isClickable = true; t.gravity = Gravity.CENTER
        fun paint(focused: Boolean) {
            t.background = if (focused) h.pill(WHITE, r, SUN, h.u(3f)) else h.pill(if (main) WHITE else idle, r)
            t.setTextColor(if (focused || main) INK else idleInk)
        }
        paint(false)
        t.setOnFocusChangeListener { focused, f ->
            paint(f)
            focused.animate().scaleX(if (f) 1.07f else 1f).scaleY(if (f) 1.07f else 1f).setDuration(130).start()
            focused.elevation = if (f) h.uf(10f) else 0f
            if (f) { keep = focused; h.lastFocus = focused }
        }
    }

    /**
     * The returned listener consumes every event whose key code is listed, for both press and
     * release.
     */
    private fun eat(vararg codes: Int) = View.OnKeyListener { _, k, _ -> k in codes }

    /**
     * A null item or one without an id hides the hero (INVISIBLE keeps its space, so the rows do
     * not move) and clears heroId, so the next item is always drawn.
     */
    private fun hero(item: JSONObject?, lab: String) {
        if (item == null || item.optString("id").isEmpty()) { heroBox.visibility = View.INVISIBLE; heroId = ""; return }
        heroBox.visibility = View.VISIBLE
        // For id "42", label "Top" and sub "2019" the key is "42|Top|2019"; a repeat of the same
        // key returns before the poster is loaded again.
        val raw = item.optString("id") + "|" + lab + "|" + item.optString("sub")
        if (raw == heroId) return
        heroId = raw
        heroBadge.text = lab; heroBadge.visibility = if (lab.isEmpty()) View.GONE else View.VISIBLE
        heroTitle.text = item.optString("t"); heroSub.text = item.optString("sub")
        val poster = item.optString("p")
        heroFrame.visibility = if (poster.isEmpty()) View.INVISIBLE else View.VISIBLE
        h.load(heroArt, poster, h.u(260f))
    }

    /**
     * Three looks: the focused tab gets a white pill with a SUN outline, the active unfocused tab
     * a plain white pill, and the rest SOFT; the first two use INK text.
     */
    private fun paintTab(t: TextView, id: String) {
        val f = t.isFocused; val active = id == tab
        t.background = if (f) h.pill(Color.WHITE, h.uf(19f), SUN, h.u(3f)) else h.pill(if (active) Color.WHITE else SOFT, h.uf(19f))
        t.setTextColor(if (f || active) INK else Color.WHITE)
    }

    /**
     * When the tab list text is unchanged, the existing buttons are only repainted, since the
     * active tab may have changed; otherwise every button is rebuilt and tabViews is refilled.
     */
    private fun buildTabs(a: JSONArray) {
        val sig = a.toString()
        if (sig == tabSig) { tabViews.forEach { (id, t) -> paintTab(t, id) }; return }
        tabSig = sig; tabsRow.removeAllViews(); tabViews.clear()
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i); val id = o.optString("id")
            val t = h.text(13.5f, Color.WHITE, h.bold).apply {
                text = o.optString("e") + "  " + o.optString("t"); gravity = Gravity.CENTER
                setPadding(h.u(15f), 0, h.u(17f), 0); isFocusable = true; isClickable = true
                setOnFocusChangeListener { v, f ->
                    paintTab(this, id)
                    v.animate().scaleX(if (f) 1.06f else 1f).scaleY(if (f) 1.06f else 1f).setDuration(130).start()
                    // Each newly focused tab cancels any pending tabAsk and schedules a new one
                    // 240 ms later, so moving quickly across several tabs sends a single ktab.
                    if (f) { keep = v; h.lastFocus = v; h.main.removeCallbacks(tabAsk); h.main.postDelayed(tabAsk, 240) }
                }
                // Clicking cancels the pending tabAsk; a click on another tab sends ktab at once,
                // and a click on the active tab moves into the rows when there are any.
                setOnClickListener { h.main.removeCallbacks(tabAsk); if (id != tab) h.js("ktab", id) else if (rowsAd.rows.length() > 0) rows.requestFocus() }
                // Up is consumed; Down enters the rows only if there are rows and is consumed
                // either way; Left and Right fall through to the normal focus search.
                setOnKeyListener { _, k, e -> when (k) { KeyEvent.KEYCODE_DPAD_UP -> true; KeyEvent.KEYCODE_DPAD_DOWN -> { if (e.action == KeyEvent.ACTION_DOWN && rowsAd.rows.length() > 0) rows.requestFocus(); true }; else -> false } }
            }
            tabViews[id] = t
            tabsRow.addView(t, LinearLayout.LayoutParams(WRAP, h.u(38f)).apply { if (i > 0) marginStart = h.u(8f) })
            paintTab(t, id)
        }
    }

    /**
     * The image counts in the signature by its length only, so the face is redrawn only when that
     * length, the emoji or the name changes.
     */
    private fun setFace(img: String, emo: String, name: String) {
        val sig = "${img.length}|$emo|$name"; if (sig == faceSig) return; faceSig = sig
        face.removeAllViews()
        val bmp = if (img.isNotEmpty()) dataBitmap(img) else null
        if (bmp != null) {
            face.addView(ImageView(act).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setImageBitmap(bmp); h.round(this, h.uf(18f)) }, h.lp(h.u(36f), h.u(36f), Gravity.CENTER))
        } else {
            // Without a bitmap, the face shows the emoji, or else the name's first letter in upper
            // case; "léa" with no emoji gives "L", and an empty name gives empty text.
            val t = h.text(19f, DARK, h.bold)
            t.text = emo.ifEmpty { name.take(1).uppercase() }; t.gravity = Gravity.CENTER
            face.addView(t, h.lp(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
    }

    /**
     * Everything up to and including the first comma (a data URI header) is dropped before Base64
     * decoding; with no comma indexOf gives -1, so the whole string is decoded. Bad input returns
     * null and setFace falls back to text.
     */
    private fun dataBitmap(s: String): Bitmap? = try {
        val b = Base64.decode(s.substring(s.indexOf(',') + 1), Base64.DEFAULT)
        BitmapFactory.decodeByteArray(b, 0, b.size)
    } catch (_: Throwable) { null }

    /**
     * Base class of an overlay layer: its clickable view takes touches, back holds the view to
     * refocus after pop, focus() picks the layer's first focus, and closed() runs when the layer
     * is popped with tell set.
     */
    private abstract inner class Over {
        abstract val key: String
        val view = FrameLayout(act)
        var back: View? = null
        init { view.isClickable = true }
        abstract fun focus()
        open fun closed() {}
    }

    /**
     * Must run after every change to over: only the top layer is visible and accepts focus, lower
     * layers become GONE and blocked, and home becomes INVISIBLE and blocked while any layer is
     * open.
     */
    private fun lockHome() {
        val top = over.lastOrNull()
        home.visibility = if (top == null) View.VISIBLE else View.INVISIBLE
        home.descendantFocusability = if (top == null) ViewGroup.FOCUS_AFTER_DESCENDANTS else ViewGroup.FOCUS_BLOCK_DESCENDANTS
        for (o in over) {
            o.view.visibility = if (o === top) View.VISIBLE else View.GONE
            o.view.descendantFocusability = if (o === top) ViewGroup.FOCUS_AFTER_DESCENDANTS else ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
    }

    /**
     * The current focus is kept as back only when it lies inside this mode's view, so closing the
     * layer never moves focus to a view outside it.
     */
    private fun push(o: Over) {
        val cur = act.currentFocus
        o.back = if (cur != null && mine(cur)) cur else null
        overBox.addView(o.view, h.lp(MATCH, MATCH))
        over.add(o)
        o.view.alpha = 0f; o.view.animate().alpha(1f).setDuration(150).start()
        // lockHome runs before o.focus(), because until then the new layer's descendants may still
        // be blocked from taking focus.
        lockHome(); o.focus()
    }

    /**
     * With tell false, closed() is skipped; show and the off path use this when they trim layers
     * themselves.
     */
    private fun pop(tell: Boolean = true) {
        if (over.isEmpty()) return
        val o = over.removeAt(over.size - 1)
        overBox.removeView(o.view)
        if (tell) o.closed()
        lockHome()
        val c = o.back
        // Falls back to focus() when the saved view is missing, detached, hidden or refuses focus.
        if (c == null || !c.isAttachedToWindow || !c.isShown || !c.requestFocus()) focus()
    }

    /**
     * Walks up the parent chain until it reaches this mode's root view; it gives the same answer
     * as isIn(v, view).
     */
    private fun mine(v: View?): Boolean {
        var p: View? = v
        while (p != null) { if (p === view) return true; p = p.parent as? View }
        return false
    }

    fun set(j: JSONObject) {
        // Switching off only acts when the mode is on; layers are removed without closed(), and
        // sig is cleared so the next entry rebuilds everything.
        if (j.optInt("off") == 1) {
            if (!on) return; on = false; live = false; sig = ""
            while (over.isNotEmpty()) { val o = over.removeAt(over.size - 1); overBox.removeView(o.view) }
            lockHome(); view.visibility = View.GONE; h.kidsChanged(); return
        }
        val firstOfMode = !on
        on = true; live = true; view.visibility = View.VISIBLE
        // The view is already visible before this check, so an identical snapshot still shows the
        // mode; it is rebuilt only when its text differs or on the first entry.
        val s = j.toString(); if (s == sig && !firstOfMode) return; sig = s
        val name = j.optString("name")
        hello.text = if (name.isEmpty()) "Coucou !" else "Coucou $name !"
        setFace(j.optString("av"), j.optString("emo"), name)
        // tabMoved tells fill to reset the rows list rather than rebind it in place.
        val newTab = j.optString("tab", "home"); val tabMoved = newTab != tab; tab = newTab
        buildTabs(j.optJSONArray("tabs") ?: JSONArray())
        val rows = j.optJSONArray("rows") ?: JSONArray()
        j.optJSONArray("moods")?.let { moods ->
            if (moods.length() > 0 && rows.length() > 0) {
                // The mood picker row goes right after the last "best" row, or after the first row
                val withMoods = JSONArray()
                var bestIx = 0
                // With row ids [a, best, c] the mood row lands after index 1, giving a, best,
                // moods, c; with no "best" row bestIx stays 0.
                for (r in 0 until rows.length()) if (rows.getJSONObject(r).optString("id") == "best") bestIx = r
                for (r in 0 until rows.length()) {
                    withMoods.put(rows.getJSONObject(r))
                    if (r == bestIx) withMoods.put(JSONObject().put("id", "moods").put("type", "mood").put("t", "Tu as envie de quoi ?").put("items", moods))
                }
                fill(withMoods, tabMoved)
            } else fill(rows, tabMoved)
        } ?: fill(rows, tabMoved)
        val empty = j.optJSONObject("empty")
        // The empty message depends on the snapshot's own rows, so it shows only when that list is
        // empty and an "empty" object is present.
        if (empty != null && rows.length() == 0) {
            emptyT.text = empty.optString("t"); emptyS.text = empty.optString("s"); emptyBox.visibility = View.VISIBLE
        } else emptyBox.visibility = View.GONE
        // On later updates, focus is pulled back only when h.visible is true, no layer is open,
        // h.loaderOn is false and the focused view lies outside this mode.
        if (firstOfMode) h.kidsChanged()
        else if (h.visible && over.isEmpty() && !h.loaderOn) {
            val cur = act.currentFocus ?: home
            if (!mine(cur)) focus()
        }
    }

    /**
     * Row ids are compared position by position; the list counts as the same only when the tab is
     * unchanged, the lengths match and every id matches.
     */
    private fun fill(nr: JSONArray, moved: Boolean) {
        val old = rowsAd.rows
        // Same tab with the same row ids: rebind the visible rows in place instead of resetting the list
        var same = !moved && old.length() == nr.length()
        if (same) for (r in 0 until nr.length())
            if (old.getJSONObject(r).optString("id") != nr.getJSONObject(r).optString("id")) { same = false; break }
        // Read before rows changes, because an empty result hides the list and focus must then be
        // moved to the tab bar.
        val hadFocus = rows.hasFocus()
        rowsAd.rows = nr
        // Rebinding attached holders directly keeps scroll and focus; onBindViewHolder itself
        // returns early for rows whose JSON text is unchanged.
        if (same) {
            for (i in 0 until rows.childCount) {
                val rh = rows.getChildViewHolder(rows.getChildAt(i)) as? RowHolder ?: continue
                val p = rh.adapterPosition
                if (p in 0 until nr.length()) rowsAd.onBindViewHolder(rh, p)
            }
        } else { rowsAd.notifyDataSetChanged(); rows.selectedPosition = 0 }
        rows.visibility = if (nr.length() > 0) View.VISIBLE else View.INVISIBLE
        // No rows: the hero is hidden, and if the list held focus it moves to the active tab (or
        // Parents), since the list is now invisible.
        if (nr.length() == 0) { hero(null, ""); if (hadFocus) (tabViews[tab] ?: parents).requestFocus() }
        else if (same && heroId.isNotEmpty()) heroRefresh()
        else { val first = nr.getJSONObject(0); hero(first.optJSONArray("items")?.optJSONObject(0), first.optString("lab")) }
    }

    /**
     * Works back from the focused view: its parent must be a RecyclerView holding a CardHolder,
     * and that list's parent, the row box, must be a RowHolder in rows; rowOf then supplies the
     * label. Any mismatch leaves the hero unchanged.
     */
    private fun heroRefresh() {
        val v = act.currentFocus ?: return
        val rv = v.parent as? RecyclerView ?: return
        val cardH = rv.getChildViewHolder(v) as? CardHolder ?: return
        val item = cardH.item ?: return
        val row = (v.parent as? View)?.parent as? View ?: return
        // getChildViewHolder throws when the view is not a direct child of rows, for example a
        // card inside a grid layer, so that case is caught and returns.
        val rh = try { rows.getChildViewHolder(row) as? RowHolder } catch (_: Exception) { null } ?: return
        if (item.optString("id").isNotEmpty()) { val rowj = rowsAd.rowOf(rh.key); hero(item, rowj?.optString("lab") ?: "") }
    }

    /**
     * Ignored while off or when a grid with the same key is already on top; in every other case a
     * new GridOver is pushed, even if one with that key lies lower in the stack.
     */
    fun grid(j: JSONObject) {
        if (!on) return
        val top = over.lastOrNull()
        if (top is GridOver && top.gkey == j.optString("key")) return
        push(GridOver(j))
    }

    /**
     * Pages go to the most recently pushed grid with that key; with no such grid the call does
     * nothing.
     */
    fun gridAdd(key: String, from: Int, a: JSONArray) { (over.findLast { it is GridOver && it.gkey == key } as? GridOver)?.add(from, a) }

    /**
     * For one show id: off=1 closes it only when it is on top; on top it is updated in place;
     * lower in the stack, every layer above it is dropped silently and it is updated; over another
     * show, it replaces that show and inherits its back; otherwise it is pushed.
     */
    fun show(j: JSONObject) {
        if (!on) return
        val sid = j.optString("id"); val top = over.lastOrNull()
        if (j.optInt("off") == 1) { if (top is ShowOver && top.sid == sid) pop(false); return }
        if (top is ShowOver && top.sid == sid) { top.set(j); return }
        val ex = over.firstOrNull { it is ShowOver && it.sid == sid } as? ShowOver
        if (ex != null) { while (over.isNotEmpty() && over.last() !== ex) pop(false); ex.set(j); return }
        if (top is ShowOver) { val back = top.back; pop(false); push(ShowOver(j)); over.last().back = back }
        else push(ShowOver(j))
    }

    fun focus() {
        val top = over.lastOrNull()
        // Inside a layer, keep is used only when it lies in the top layer; otherwise the layer
        // chooses its own first focus.
        if (top != null) { val k = keep; if (k != null && k.isAttachedToWindow && k.isShown && isIn(k, top.view) && k.requestFocus()) return; top.focus(); return }
        val k = keep
        if (k != null && k.isAttachedToWindow && k.isShown && isIn(k, home) && k.requestFocus()) return
        // On the home layer with no usable keep, the rows take focus when there are any, otherwise
        // the active tab or Parents.
        if (rowsAd.rows.length() > 0) rows.requestFocus() else (tabViews[tab] ?: parents).requestFocus()
    }

    private fun isIn(v: View, box: View): Boolean {
        var p: View? = v
        while (p != null) { if (p === box) return true; p = p.parent as? View }
        return false
    }

    /**
     * Returns true when the key was used, trying in order: close the top layer, jump the rows back
     * to the first row, switch to the home tab, move focus into the rows; false leaves the key to
     * the caller.
     */
    fun back(): Boolean {
        if (over.isNotEmpty()) { pop(); return true }
        if (rows.hasFocus() && rows.selectedPosition > 0) {
            rows.selectedPosition = 0; rows.requestFocus()
            // A second request 120 ms later runs only if the mode is still on, no layer is open
            // and the rows still lack focus.
            rows.postDelayed({ if (on && over.isEmpty() && !rows.hasFocus()) rows.requestFocus() }, 120)
            return true
        }
        if (tab != "home") { h.js("ktab", "home"); (tabViews["home"] ?: parents).requestFocus(); return true }
        if (!rows.hasFocus() && rowsAd.rows.length() > 0) { rows.requestFocus(); return true }
        return false
    }

    /**
     * Every field is nullable because each card type fills only some of them; item is the JSON
     * bound at the holder's position and is read by the click and focus listeners.
     */
    private inner class CardHolder(v: View) : RecyclerView.ViewHolder(v) {
        var img: ImageView? = null; var ph: TextView? = null; var note: TextView? = null; var fav: TextView? = null
        var bar: View? = null; var barBox: View? = null; var name: TextView? = null; var subtitle: TextView? = null
        var emo: TextView? = null; var item: JSONObject? = null
    }

    /**
     * key is "tab|rowId" of the bound row and sig that row's JSON text; both are cleared on
     * recycle so the next bind treats the row as new.
     */
    private inner class RowHolder(val box: LinearLayout, val title: TextView, val list: HorizontalGridView) : RecyclerView.ViewHolder(box) {
        var ad: Cards? = null
        var key = ""
        var sig = ""
    }

    private inner class RowsAd : RecyclerView.Adapter<RowHolder>() {
        var rows = JSONArray()
        override fun getItemCount() = rows.length()
        /**
         * Mood rows use type 2 so they get shorter chip lists; every other row uses type 1.
         */
        override fun getItemViewType(position: Int) = if (rows.getJSONObject(position).optString("type") == "mood") 2 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
            val box = h.col().apply { layoutParams = ViewGroup.LayoutParams(MATCH, WRAP); clipChildren = false; clipToPadding = false }
            val title = shadow(h.text(15f, WHITE, h.bold))
            box.addView(title, h.llp(WRAP, WRAP, 0f, 40f))
            val mood = viewType == 2
            val list = HorizontalGridView(act).apply { setNumRows(1); setRowHeight(ViewGroup.LayoutParams.WRAP_CONTENT); windowAlignment = androidx.leanback.widget.BaseGridView.WINDOW_ALIGN_NO_EDGE; windowAlignmentOffset = h.u(40f); windowAlignmentOffsetPercent = androidx.leanback.widget.BaseGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED; itemAlignmentOffset = 0; itemAlignmentOffsetPercent = androidx.leanback.widget.BaseGridView.ITEM_ALIGN_OFFSET_PERCENT_DISABLED; setItemSpacing(h.u(if (mood) 12f else 14f)); clipChildren = false; clipToPadding = false; setPadding(h.u(40f), h.u(10f), h.u(40f), h.u(14f)); itemAnimator = null }
            // Keep focus inside the row at both ends
            list.setOnUnhandledKeyListener { e ->
                e.action == KeyEvent.ACTION_DOWN && (
                    (e.keyCode == KeyEvent.KEYCODE_DPAD_LEFT && list.selectedPosition <= 0) ||
                    (e.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && list.selectedPosition >= (list.adapter?.itemCount ?: 1) - 1))
            }
            // Mood rows are 74 units tall with 12-unit spacing; poster rows are 192 tall with 14.
            box.addView(list, LinearLayout.LayoutParams(MATCH, h.u(if (mood) 74f else 192f)))
            val hd = RowHolder(box, title, list)
            // Mood chips ignore focus and send kmood with the mood id on click. Poster cards look
            // up their row's "lab" through hd.key when focused, because the holder may since have
            // been rebound to another row.
            val cards = if (mood) Cards("mood", { _ -> }, { m -> h.js("kmood", m.optString("id")) })
            else Cards("poster", { c -> hero(c, rowOf(hd.key)?.optString("lab") ?: "") }, { c ->
                if (c.optInt("more") == 1) h.js("kmore", tab + "|" + hd.key.substringAfter('|'))
                else h.js("kopen", c.optString("id"))
            })
            hd.ad = cards
            list.adapter = cards
            return hd
        }

        /**
         * substringAfter returns the whole key when it has no '|'; the first row with a matching
         * id wins.
         */
        fun rowOf(key: String): JSONObject? {
            val id = key.substringAfter('|')
            for (i in 0 until rows.length()) if (rows.getJSONObject(i).optString("id") == id) return rows.getJSONObject(i)
            return null
        }

        override fun onBindViewHolder(hd: RowHolder, position: Int) {
            val o = rows.getJSONObject(position)
            val key = tab + "|" + o.optString("id")
            val sig = o.toString()
            // Before a holder moves to another row, the old row's selection is saved under its
            // key.
            if (hd.key.isNotEmpty() && hd.key != key) rowSel[hd.key] = hd.list.selectedPosition
            val same = hd.key == key
            if (same && hd.sig == sig) return
            hd.key = key; hd.sig = sig
            hd.title.text = o.optString("t")
            val items = o.optJSONArray("items") ?: JSONArray()
            // The row's "n" is compared with its item count: "n" 30 with 12 items gives more=1 and
            // 13 cards, the last one "Tout voir".
            hd.ad?.set(items, if (o.optInt("n") > items.length()) 1 else 0)
            // Selection is restored only when the row changes, clamped to the cards present: a
            // saved 15 with 13 cards gives 12.
            if (!same) hd.list.selectedPosition = (rowSel[key] ?: 0).coerceIn(0, maxOf(0, (hd.ad?.itemCount ?: 1) - 1))
        }

        /**
         * Saving and clearing here means a holder reused for the same row still gets a full bind
         * with its selection restored.
         */
        override fun onViewRecycled(hd: RowHolder) {
            if (hd.key.isNotEmpty()) { rowSel[hd.key] = hd.list.selectedPosition; hd.key = ""; hd.sig = "" }
        }
    }

    /**
     * type picks the card layout: "named", "ep", "mood" or a default poster; when more is above
     * zero one extra type-9 "Tout voir" card follows the items.
     */
    private inner class Cards(val type: String, val focus: (JSONObject) -> Unit, val click: (JSONObject) -> Unit) : RecyclerView.Adapter<CardHolder>() {
        var items = JSONArray()
        var more = 0
        /**
         * Replaces the whole list and redraws every card.
         */
        fun set(a: JSONArray, m: Int = 0) { items = a; more = m; notifyDataSetChanged() }
        override fun getItemCount() = items.length() + if (more > 0) 1 else 0
        override fun getItemViewType(position: Int) = if (position >= items.length()) 9 else when (type) { "named" -> 2; "ep" -> 3; "mood" -> 4; else -> 1 }
        /**
         * Positions past the items give a synthetic {"more":1}, which the click handler uses to
         * spot the "Tout voir" card.
         */
        private fun at(p: Int) = if (p < items.length()) items.getJSONObject(p) else JSONObject().put("more", 1)

        /**
         * Layered frame: the placeholder text sits under the image, so it shows wherever no image
         * is drawn; above them are a rating badge at the top end, a star at the top start and a
         * progress track near the bottom, all stored in the holder.
         */
        private fun poster(hd: CardHolder, w: Float, hh: Float): FrameLayout {
            val box = FrameLayout(act)
            box.setBackgroundColor(Color.parseColor("#402A1270"))
            h.round(box, h.uf(12f))
            val ph = h.text(11f, Color.WHITE, h.bold).apply { gravity = Gravity.CENTER; maxLines = 4; setPadding(h.u(8f), 0, h.u(8f), 0) }
            val img = ImageView(act).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            box.addView(ph, h.lp(MATCH, MATCH)); box.addView(img, h.lp(MATCH, MATCH))
            val note = h.text(9f, WHITE, h.bold).apply { background = h.pill(Color.parseColor("#B3140050"), h.uf(9f)); setPadding(h.u(6f), h.u(2f), h.u(7f), h.u(2f)) }
            box.addView(note, h.lp(WRAP, WRAP, Gravity.TOP or Gravity.END).apply { topMargin = h.u(6f); marginEnd = h.u(6f) })
            val fav = h.text(13f, WHITE).apply { text = "⭐" }
            box.addView(fav, h.lp(WRAP, WRAP, Gravity.TOP or Gravity.START).apply { topMargin = h.u(4f); marginStart = h.u(5f) })
            val barBox = FrameLayout(act).apply { background = h.pill(Color.parseColor("#73000000"), h.uf(3f)) }
            val bar = View(act).apply { background = h.pill(SUN, h.uf(3f)) }
            // The filled bar starts at zero width; onBindViewHolder sets its width from the item's
            // progress.
            barBox.addView(bar, h.lp(0, MATCH))
            box.addView(barBox, h.lp(MATCH, h.u(6f), Gravity.BOTTOM).apply { marginStart = h.u(8f); marginEnd = h.u(8f); bottomMargin = h.u(8f) })
            hd.img = img; hd.ph = ph; hd.note = note; hd.fav = fav; hd.bar = bar; hd.barBox = barBox
            box.layoutParams = ViewGroup.LayoutParams(h.u(w), h.u(hh))
            return box
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder = when (viewType) {
            9 -> {
                // Same 112×168 size as a default poster, so the trailing card lines up with the
                // row.
                val s = FrameLayout(act).apply { background = h.pill(SOFT, h.uf(12f)); layoutParams = ViewGroup.LayoutParams(h.u(112f), h.u(168f)) }
                val inner = h.col().apply { gravity = Gravity.CENTER }
                inner.addView(h.text(26f, WHITE, h.bold).apply { text = "➜"; gravity = Gravity.CENTER })
                inner.addView(h.text(12f, WHITE, h.bold).apply { text = "Tout voir"; gravity = Gravity.CENTER }, h.llp(WRAP, WRAP, 6f))
                s.addView(inner, h.lp(WRAP, WRAP, Gravity.CENTER))
                val hd = CardHolder(s); ring(s, h.uf(12f)); s.setOnClickListener { hd.item?.let { o -> click(o) } }; hd
            }
            4 -> {
                val v = h.row().apply { gravity = Gravity.CENTER_VERTICAL; setPadding(h.u(14f), 0, h.u(20f), 0); layoutParams = ViewGroup.LayoutParams(WRAP, h.u(50f)) }
                val emo = h.text(22f, WHITE); val name = h.text(15f, DARK, h.bold)
                v.addView(emo); v.addView(name, h.llp(WRAP, WRAP, 0f, 8f))
                val hd = CardHolder(v).apply { this.emo = emo; this.name = name }
                // Mood chips pass focus to the focus callback, which mood rows leave empty.
                ring(v, h.uf(25f)) { f -> if (f) hd.item?.let { focus(it) } }
                v.setOnClickListener { hd.item?.let { click(it) } }
                hd
            }
            3 -> {
                val v = h.col().apply { layoutParams = ViewGroup.LayoutParams(h.u(176f), WRAP); clipChildren = false; clipToPadding = false }
                val hd = CardHolder(v)
                val box = poster(hd, 176f, 99f)
                hd.note?.visibility = View.GONE; hd.fav?.visibility = View.GONE
                v.addView(box, LinearLayout.LayoutParams(h.u(176f), h.u(99f)))
                val t = h.text(12.5f, WHITE, h.bold).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
                val s = h.text(10.5f, Color.parseColor("#D9FFFFFF")).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
                v.addView(t, h.llp(MATCH, WRAP, 7f)); v.addView(s, h.llp(MATCH, WRAP, 1f))
                hd.name = t; hd.subtitle = s
                val ringDr = h.pill(Color.TRANSPARENT, h.uf(12f), WHITE, h.u(3f))
                v.isFocusable = true; v.isClickable = true
                // Episode cards put the outline on the thumbnail but scale the whole column, and
                // they do not call the focus callback.
                v.setOnFocusChangeListener { focused, f -> box.foreground = if (f) ringDr else null; focused.animate().scaleX(if (f) 1.06f else 1f).scaleY(if (f) 1.06f else 1f).setDuration(130).start(); if (f) { keep = focused; h.lastFocus = focused } }
                v.setOnClickListener { hd.item?.let { click(it) } }
                hd
            }
            2 -> {
                val v = h.col().apply { layoutParams = ViewGroup.LayoutParams(h.u(124f), WRAP); clipChildren = false; clipToPadding = false }
                val hd = CardHolder(v)
                val box = poster(hd, 124f, 186f)
                v.addView(box, LinearLayout.LayoutParams(h.u(124f), h.u(186f)))
                val t = h.text(11.5f, WHITE, h.bold).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END; gravity = Gravity.CENTER }
                v.addView(t, h.llp(MATCH, WRAP, 7f))
                hd.name = t
                val ringDr = h.pill(Color.TRANSPARENT, h.uf(12f), WHITE, h.u(3f))
                v.isFocusable = true; v.isClickable = true
                v.setOnFocusChangeListener { focused, f -> box.foreground = if (f) ringDr else null; focused.animate().scaleX(if (f) 1.07f else 1f).scaleY(if (f) 1.07f else 1f).setDuration(130).start(); focused.elevation = if (f) h.uf(12f) else 0f; if (f) { keep = focused; h.lastFocus = focused } }
                v.setOnClickListener { hd.item?.let { click(it) } }
                hd
            }
            else -> {
                // The poster parts are built on a throwaway holder, then copied onto the holder of the poster itself
                val parts = CardHolder(View(act))
                val box = poster(parts, 112f, 168f)
                // The holder's itemView is the poster box itself, while the part references come
                // from the holder used to build it.
                val hd = CardHolder(box).apply { img = parts.img; ph = parts.ph; note = parts.note; fav = parts.fav; bar = parts.bar; barBox = parts.barBox }
                ring(box, h.uf(12f)) { f -> if (f) hd.item?.let { focus(it) } }
                box.setOnClickListener { hd.item?.let { click(it) } }
                hd
            }
        }

        override fun onBindViewHolder(hd: CardHolder, position: Int) {
            val o = at(position); hd.item = o
            when (getItemViewType(position)) {
                4 -> {
                    hd.emo?.text = o.optString("e"); hd.name?.text = o.optString("t")
                    // Chip colour comes from "c"; a string parseColor cannot read throws and falls
                    // back to SUN.
                    hd.itemView.background = h.pill(try { Color.parseColor(o.optString("c", "#FFD84D")) } catch (_: Exception) { SUN }, h.uf(25f))
                }
                9 -> Unit
                else -> {
                    val p = o.optString("p")
                    // The title is shown as placeholder text only when the item has no poster URL.
                    hd.ph?.text = if (p.isEmpty()) o.optString("t") else ""
                    hd.img?.let { h.load(it, p, h.u(260f)) }
                    val n = o.optDouble("n", 0.0)
                    // Non-episode cards with "n" above 0 show a rating in French format with one
                    // decimal: 7 gives "★ 7,0".
                    hd.note?.let { if (type != "ep" && n > 0) { it.text = "★ " + String.format(Locale.FRANCE, "%.1f", n); it.visibility = View.VISIBLE } else it.visibility = View.GONE }
                    hd.fav?.visibility = if (type != "ep" && o.optInt("fav") == 1) View.VISIBLE else View.GONE
                    val pc = o.optInt("pc"); hd.barBox?.visibility = if (pc > 0) View.VISIBLE else View.GONE
                    // The full track width is the card width minus 8-unit margins on each side
                    // (176→160, 124→108, 112→96); "pc" 50 on an episode card gives a bar of
                    // h.u(80).
                    hd.bar?.let { val bw = if (type == "ep") 160f else if (type == "named") 108f else 96f; it.layoutParams = (it.layoutParams as FrameLayout.LayoutParams).also { lp -> lp.width = h.u(bw * pc / 100f) } }
                    if (type == "ep") {
                        hd.name?.text = o.optString("lab")
                        // The subtitle joins title and duration, dropping empty parts and any
                        // equal to "lab": lab "Épisode 3", t "La fête", dur "11 min" gives "La
                        // fête  ·  11 min".
                        hd.subtitle?.text = listOf(o.optString("t"), o.optString("dur")).filter { it.isNotEmpty() && it != o.optString("lab") }.joinToString("  ·  ")
                    } else hd.name?.text = o.optString("t")
                }
            }
        }
    }

    /**
     * Full-screen six-column grid of named cards for one key; "n" feeds the count badge and each
     * click sends kopen with the item id.
     */
    private inner class GridOver(j: JSONObject) : Over() {
        override val key = "grid:" + j.optString("key")
        val gkey = j.optString("key"); val total = j.optInt("n")
        /**
         * -1 until a kgridmore request goes out, then the position that triggered it; a page that
         * lands sets it back to -1 while fewer than n items are shown.
         */
        var asked = -1
        val ad = Cards("named", { _ -> }, { item -> h.js("kopen", item.optString("id")) })
        private val grid = VerticalGridView(act)
        init {
            view.background = bg(); view.addView(Bubbles(), h.lp(MATCH, MATCH))
            view.addView(View(act).apply { setBackgroundColor(Color.parseColor("#2E140050")) }, h.lp(MATCH, MATCH))
            grid.setNumColumns(6)
            grid.setHorizontalSpacing(h.u(18f)); grid.setVerticalSpacing(h.u(14f))
            grid.setPadding(h.u(63f), h.u(14f), h.u(63f), h.u(40f)); grid.clipToPadding = false
            grid.clipChildren = false
            grid.itemAnimator = null
            grid.windowAlignment = androidx.leanback.widget.BaseGridView.WINDOW_ALIGN_BOTH_EDGE
            grid.windowAlignmentOffsetPercent = 38f
            ad.set(j.optJSONArray("items") ?: JSONArray(), 0)
            grid.adapter = ad
            grid.setOnChildViewHolderSelectedListener(object : androidx.leanback.widget.OnChildViewHolderSelectedListener() {
                override fun onChildViewHolderSelected(parent: RecyclerView, child: RecyclerView.ViewHolder?, position: Int, sub: Int) {
                    // A request is sent when the selection comes within the last four cards and
                    // none is pending: with 24 cards, selecting position 20 or later triggers it.
                    if (position >= ad.itemCount - 4 && asked < 0) { asked = position; h.js("kgridmore", gkey) }
                }
            })
            val gridBox = FrameLayout(act)
            gridBox.addView(grid, h.lp(MATCH, MATCH))
            view.addView(gridBox, h.lp(MATCH, MATCH).apply { topMargin = h.u(78f) })
            val header = h.row()
            header.addView(shadow(h.text(25f, WHITE, h.bold)).apply { text = j.optString("t"); maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
            // The badge uses the singular for any total of 1 or less: 1 gives "1 titre", 30 gives
            // "30 titres".
            header.addView(h.text(11f, DARK, h.bold).apply { text = "$total" + if (total > 1) " titres" else " titre"; background = h.pill(SUN, h.uf(11f)); setPadding(h.u(10f), h.u(3f), h.u(10f), h.u(3f)) }, h.llp(WRAP, WRAP, 0f, 14f))
            view.addView(header, h.lp(WRAP, WRAP, Gravity.TOP or Gravity.START).apply { topMargin = h.u(26f); marginStart = h.u(63f) })
            // Shown only when the grid opened with no items.
            if (ad.items.length() == 0) view.addView(shadow(h.text(17f, WHITE, h.bold)).apply { text = "Rien ici pour l'instant"; gravity = Gravity.CENTER; isFocusable = true }, h.lp(MATCH, WRAP, Gravity.CENTER))
        }
        /**
         * Accepts a page only if it is non-empty and starts exactly at the current end: with 24
         * items, from=24 is appended and from=12 is ignored. Inserting a range keeps the cards
         * already shown in place.
         */
        fun add(from: Int, a: JSONArray) {
            if (from != ad.items.length() || a.length() == 0) return
            for (i in 0 until a.length()) ad.items.put(a.getJSONObject(i))
            ad.notifyItemRangeInserted(from, a.length())
            if (ad.items.length() < total) asked = -1
        }
        override fun focus() { grid.requestFocus() }
        override fun closed() { h.js("kgridclosed", gkey) }
    }

    /**
     * Detail page for one show id; d holds the latest snapshot, and the click handlers read its
     * art and title from it when they run.
     */
    private inner class ShowOver(first: JSONObject) : Over() {
        val sid: String = first.optString("id")
        override val key = "show:$sid"
        private var d = first
        private val art = ImageView(act).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        private val kind = h.text(10f, Color.parseColor("#3A1790"), h.bold).apply { background = h.pill(SUN, h.uf(11f)); setPadding(h.u(11f), h.u(3.5f), h.u(11f), h.u(3.5f)); letterSpacing = 0.04f }
        private val title = shadow(h.text(32f, WHITE, h.bold)).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setLineSpacing(0f, 0.98f) }
        private val sub = shadow(h.text(13.5f, Color.parseColor("#F2FFFFFF"), h.medium)).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        private val plot = shadow(h.text(12.5f, Color.parseColor("#EBFFFFFF"))).apply { maxLines = 3; ellipsize = TextUtils.TruncateAt.END; setLineSpacing(0f, 1.28f) }
        private val play = h.text(18f, INK, h.bold).apply { setPadding(h.u(26f), 0, h.u(30f), 0) }
        private val star = h.text(21f, WHITE, h.bold)
        private val seasons = h.row()
        private var curSeason: View? = null
        /**
         * Picking an episode shows the loader with the backdrop "b" (or the poster "p" if "b" is
         * empty) and sends kep as "sid|episodeId".
         */
        private val epsAd = Cards("ep", { _ -> }, { ep -> h.showLoader(d.optString("b").ifEmpty { d.optString("p") }, "", d.optString("t")); h.js("kep", "$sid|${ep.optString("id")}") })
        private val eps = HorizontalGridView(act).apply {
            setNumRows(1); setRowHeight(ViewGroup.LayoutParams.WRAP_CONTENT); windowAlignment = androidx.leanback.widget.BaseGridView.WINDOW_ALIGN_NO_EDGE; windowAlignmentOffset = h.u(48f); windowAlignmentOffsetPercent = androidx.leanback.widget.BaseGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED; itemAlignmentOffset = 0; itemAlignmentOffsetPercent = androidx.leanback.widget.BaseGridView.ITEM_ALIGN_OFFSET_PERCENT_DISABLED; setItemSpacing(h.u(14f)); clipChildren = false; clipToPadding = false; setPadding(h.u(48f), h.u(8f), h.u(48f), h.u(8f)); itemAnimator = null
            // Keep focus inside the episode strip at both ends and below it
            setOnUnhandledKeyListener { e ->
                e.action == KeyEvent.ACTION_DOWN && (
                    (e.keyCode == KeyEvent.KEYCODE_DPAD_LEFT && selectedPosition <= 0) ||
                    (e.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && selectedPosition >= (adapter?.itemCount ?: 1) - 1) ||
                    e.keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
            }
        }
        private val wait = shadow(h.text(13f, WHITE, h.bold))
        private var seasonSig = ""
        private var epsSig = ""
        init {
            view.background = bg(); view.addView(art, h.lp(MATCH, MATCH))
            view.addView(View(act).apply { background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(Color.parseColor("#F52A1A8A"), Color.parseColor("#D95B2BE0"), Color.parseColor("#735B2BE0"), Color.parseColor("#00B43BD6"))) }, h.lp(h.u(760f), MATCH))
            // Bottom gradient under the season and episode strip, sized through the local u
            // helper.
            view.addView(View(act).apply { background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(Color.parseColor("#F22A1270"), Color.parseColor("#B32A1270"), Color.parseColor("#002A1270"))) }, h.lp(MATCH, u(300f), Gravity.BOTTOM))
            val info = h.col()
            info.addView(kind, h.llp(WRAP, WRAP))
            info.addView(title, h.llp(h.u(540f), WRAP, 9f)); info.addView(sub, h.llp(h.u(540f), WRAP, 6f))
            info.addView(plot, h.llp(h.u(500f), WRAP, 9f))
            val actions = h.row(); actions.clipChildren = false; actions.clipToPadding = false
            big(play, h.uf(26f), main = true); big(star, h.uf(26f), GLASS)
            play.setOnClickListener { h.showLoader(d.optString("b").ifEmpty { d.optString("p") }, "", d.optString("t")); h.js("kplay", sid) }
            star.setOnClickListener { h.js("kfav", sid) }
            // Down from the action buttons goes to the current season button, but only while the
            // season row is visible; otherwise it is not consumed and the normal focus search
            // applies.
            fun down(e: KeyEvent) = if (curSeason != null && seasons.visibility == View.VISIBLE) { if (e.action == KeyEvent.ACTION_DOWN) curSeason!!.requestFocus(); true } else false
            // Play consumes Left and Up and the star consumes Right and Up, so focus stays on the
            // two buttons at the edges.
            play.setOnKeyListener { _, k, e -> if (k == KeyEvent.KEYCODE_DPAD_DOWN) down(e) else k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_UP }
            star.setOnKeyListener { _, k, e -> if (k == KeyEvent.KEYCODE_DPAD_DOWN) down(e) else k == KeyEvent.KEYCODE_DPAD_RIGHT || k == KeyEvent.KEYCODE_DPAD_UP }
            actions.addView(play, LinearLayout.LayoutParams(WRAP, h.u(52f)))
            actions.addView(star, LinearLayout.LayoutParams(h.u(52f), h.u(52f)).apply { marginStart = h.u(12f) })
            info.addView(actions, h.llp(WRAP, WRAP, 18f))
            info.clipChildren = false; info.clipToPadding = false
            view.addView(info, h.lp(WRAP, WRAP, Gravity.TOP or Gravity.START).apply { topMargin = h.u(52f); marginStart = h.u(48f) })
            val strip = h.col(); strip.clipChildren = false; strip.clipToPadding = false
            strip.addView(seasons, LinearLayout.LayoutParams(WRAP, WRAP).apply { marginStart = h.u(48f); bottomMargin = h.u(6f) })
            strip.addView(wait, LinearLayout.LayoutParams(WRAP, WRAP).apply { marginStart = h.u(48f); bottomMargin = h.u(40f) })
            eps.adapter = epsAd; strip.addView(eps, LinearLayout.LayoutParams(MATCH, h.u(160f)))
            view.addView(strip, h.lp(MATCH, WRAP, Gravity.BOTTOM).apply { bottomMargin = h.u(14f) })
            view.clipChildren = false
            set(first)
        }
        private fun u(v: Float) = h.u(v)
        override fun focus() { play.requestFocus() }
        override fun closed() { h.js("kshowclosed", sid) }
        fun set(j: JSONObject) {
            // Anything other than "serie" in "k", including a missing value, counts as a film.
            d = j; val film = j.optString("k") != "serie"
            val shown = j.optString("b").ifEmpty { j.optString("p") }
            // Art is loaded only when art.tag differs from the chosen URL.
            if (art.tag != shown) h.load(art, shown, h.w)
            kind.text = if (film) "FILM" else "DESSIN ANIMÉ"
            title.text = j.optString("t"); sub.text = j.optString("sub"); sub.visibility = if (sub.text.isEmpty()) View.GONE else View.VISIBLE
            plot.text = j.optString("plot"); plot.visibility = if (plot.text.isEmpty()) View.GONE else View.VISIBLE
            play.text = "▶   " + j.optString("play", "Regarder")
            star.text = if (j.optInt("fav") == 1) "⭐" else "☆"
            val seas = j.optJSONArray("seasons") ?: JSONArray(); val season = j.optString("season")
            val sig = seas.toString() + season
            // Season buttons are rebuilt only when the season list or the selected season changes.
            if (sig != seasonSig) {
                seasonSig = sig
                // If a season button held focus, focus moves after the rebuild to the new current
                // season, or to Play when there is none.
                val keepFoc = seasons.focusedChild != null
                seasons.removeAllViews(); curSeason = null
                // Buttons appear only for two or more seasons; with one season the row stays empty
                // and hidden.
                if (seas.length() > 1) for (sx in 0 until seas.length()) {
                    val o = seas.getJSONObject(sx); val id = o.optString("id"); val active = id == season
                    val t = h.text(12f, WHITE, h.bold).apply { text = o.optString("t"); setPadding(h.u(13f), 0, h.u(13f), 0) }
                    big(t, h.uf(15f), if (active) Color.parseColor("#8C140050") else SOFT)
                    // A click sends kseason only when that season is not already the current one
                    // in the latest snapshot.
                    t.setOnClickListener { if (id != d.optString("season")) h.js("kseason", "$sid|$id") }
                    if (active) curSeason = t
                    seasons.addView(t, LinearLayout.LayoutParams(WRAP, h.u(30f)).apply { if (sx > 0) marginStart = h.u(7f) })
                }
                seasons.visibility = if (seas.length() > 1) View.VISIBLE else View.GONE
                if (keepFoc) (curSeason ?: play).requestFocus()
            }
            val epList = j.optJSONArray("eps") ?: JSONArray(); val epsStr = epList.toString()
            if (epsStr != epsSig) {
                // The strip jumps back to its start only when an earlier list existed and the
                // first episode id changed, such as after a season switch, not when the same list
                // gains entries or fields.
                val reset = epsSig.isNotEmpty() && epsAd.items.length() > 0
                    && epList.length() > 0 && epsAd.items.getJSONObject(0).optString("id") != epList.getJSONObject(0).optString("id")
                epsSig = epsStr; epsAd.set(epList)
                if (reset) eps.selectedPosition = 0
            }
            eps.visibility = if (epList.length() > 0) View.VISIBLE else View.GONE
            // "load" 1 shows "Ça arrive…", otherwise the snapshot's "empty" text; either one is
            // shown only for a series with no episodes.
            val w = if (j.optInt("load") == 1) "Ça arrive…" else j.optString("empty")
            wait.text = w; wait.visibility = if (!film && epList.length() == 0 && w.isNotEmpty()) View.VISIBLE else View.GONE
        }
    }
}
