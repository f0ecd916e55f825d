/*
 * Turns a JSON command into an on-screen sheet. sheet() either closes the open sheet, hands PIN
 * requests to pinPaint or pinBuild, or fills a card with a kicker, a title, a scrolling column of
 * typed blocks and wrapped rows of buttons. The open sheet's box, card and id persist between
 * calls. A later command with the same sid, while that box is still dlg, therefore rebuilds only
 * the card's children and keeps focus on the same index. Option rows and buttons share one index
 * map, shViews, which drives both the "id|index" click reports sent through home.js and the choice
 * of initial focus.
 */
package tv.brironex.app

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.TreeMap
import org.json.JSONArray
import org.json.JSONObject

// Builds and updates the native message sheet: a card with blocks, buttons and D-pad focus handling.
internal class NativeHomeFront(private val home: NativeHome) {
    private val act: Activity = home.a
    private val WRAP = home.WRAP
    private val MATCH = home.MATCH
    private val WHITE = home.WHITE
    private val DIM = home.DIM
    private val GREY = home.GREY
    private val SOFT = home.SOFT
    private val INK = home.INK
    private val RED = home.RED
    private val GREEN = home.GREEN

    /**
     * The container currently shown. sheet() compares it by identity with shBox to tell whether
     * its own sheet is still the one on screen.
     */
    internal var dlg: ViewGroup? = null

    // The open sheet: its box, card and id, and its focusable views by index, so an update
    // with the same id repaints in place.
    private var shId: String? = null
    private var shBox: FrameLayout? = null
    private var shCard: LinearLayout? = null
    /**
     * Keyed by each block's or button's "i" value, and ordered so firstOrNull yields the lowest
     * index. Option rows and buttons share the keys, so a button with the same i as an option row
     * replaces that row in the map.
     */
    private val shViews = TreeMap<Int, View>()

    // ScrollView whose height is capped at `cap`.
    private inner class CapScroll(val cap: Int) : ScrollView(act) {
        override fun onMeasure(w: Int, hh: Int) {
            // The parent's height spec is discarded while the width spec passes through unchanged.
            // Short content wraps, and taller content stops at cap and scrolls.
            super.onMeasure(w, View.MeasureSpec.makeMeasureSpec(cap, View.MeasureSpec.AT_MOST))
        }
    }

    /**
     * The checks run in a fixed order. "off" == 1 closes the sheet and returns. Accent colours are
     * then applied. A "pin" kind is handed off. Only after that is the generic card either rebuilt
     * in place or built fresh.
     */
    fun sheet(j: JSONObject) {
        if (j.optInt("off") == 1) { // closes the open sheet
            val oldBox = shBox
            shBox = null; shCard = null; shId = ""   // force a fresh build if the same id reopens
            shViews.clear()
            // Closes only when this sheet is still the shown container. If another dialog has
            // replaced it, that dialog stays open, though the sheet's state is still dropped.
            if (oldBox != null && dlg === oldBox) closeDlg(true)
            return
        }
        // Optional accent colours for the sheet's highlights.
        try {
            val ha = j.optString("accent")
            // Accent is assigned before accentInk is parsed. If accentInk fails to parse, the new
            // accent stays and the old accentInk remains. A bad accent leaves both unchanged.
            if (ha.isNotEmpty()) { home.accent = Color.parseColor(ha); home.accentInk = Color.parseColor(j.optString("accentInk").ifEmpty { "#000000" }) }
        } catch (e: Exception) {}
        val id = j.optString("sid")
        // All three conditions must hold: the same sid, a built box, and that box still being dlg.
        // A sheet closed by other means is therefore rebuilt from scratch.
        val sameSheet = id == shId && shBox != null && dlg === shBox
        // PIN dialog: repainted in place when already open, else built fresh.
        if (j.optString("kind") == "pin") { if (sameSheet) pinPaint(j) else pinBuild(j, id); return }

        // Same sheet id already open: repaint its content in place and keep the focused row's index.
        val reuse = sameSheet
        // Read before the children are removed, because the key of the focused view is lost once
        // shViews is cleared. It is null when nothing in the sheet has focus.
        val keepIdx: Int? = if (reuse) shViews.entries.firstOrNull { it.value.isFocused }?.key else null
        val box: FrameLayout; val wide = j.optInt("wide") == 1
        if (reuse) box = shBox!! else box = scrim(j.optInt("dark") == 1)
        val cap = (if (wide) 520f else 470f)
        // Subtracts the two 26-unit side paddings applied to the card below. Button rows therefore
        // wrap against the inner width: 418 for a normal sheet and 468 for a wide one.
        val capPx = home.u(cap - 52f)
        val pad = home.u(26f)
        val card: LinearLayout
        if (reuse) { card = shCard!! } else {
        card = home.col()
        card.background = cardBg()
        card.setPadding(pad, home.u(24f), pad, home.u(22f))
        card.clipChildren = false; card.clipToPadding = false
        }
        // Runs on both paths, so a reused card is rebuilt completely and indices from the previous
        // content no longer resolve.
        card.removeAllViews(); shViews.clear()

        val kicker = j.optString("kicker")
        if (kicker.isNotEmpty()) {
            card.addView(home.text(9.5f, home.accent, home.bold).apply { text = kicker.uppercase(); letterSpacing = 0.10f; maxLines = 2 },
                LinearLayout.LayoutParams(MATCH, WRAP))
        }
        val title = j.optString("title")
        if (title.isNotEmpty()) {
            card.addView(home.text(19f, WHITE, home.bold).apply { text = title; maxLines = 3; ellipsize = TextUtils.TruncateAt.END; setLineSpacing(0f, 1.12f) },
                LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = home.u(if (kicker.isEmpty()) 0f else 7f) })
        }

        val icap = home.col().apply { clipChildren = false; clipToPadding = false }
        val blocks = j.optJSONArray("blocks") ?: JSONArray()
        // Only kv rows react to this, shrinking from 30 to 24 in height and from 4 to 3 in top
        // margin.
        val compact = blocks.length() > 9 // tighter rows for long lists
        for (k in 0 until blocks.length()) {
            val b = blocks.getJSONObject(k)
            when (b.optString("t")) {
                "opt" -> { // selectable option row
                    // Defaults to 0 when "i" is missing, so several index-less rows would
                    // overwrite each other in shViews.
                    val idx = b.optInt("i")
                    val r = home.row().apply { setPadding(home.u(12f), 0, home.u(12f), 0); isFocusable = true; isClickable = true; gravity = Gravity.CENTER_VERTICAL; background = home.pill(SOFT, home.uf(9f)) }
                    val chk = home.text(12.5f, home.accent, home.bold).apply { text = if (b.optInt("cur") == 1) "✓" else "" }
                    r.addView(chk, LinearLayout.LayoutParams(home.u(18f), WRAP))
                    val lbl = home.text(12.6f, WHITE, home.bold).apply { text = b.optString("s"); maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
                    r.addView(lbl, LinearLayout.LayoutParams(0, WRAP, 1f))
                    // Focus inverts the row: the pill turns white, and both the label and the
                    // check mark switch to INK. Losing focus restores SOFT, WHITE and the accent.
                    r.setOnFocusChangeListener { fv, hf -> fv.background = home.pill(if (hf) WHITE else SOFT, home.uf(9f)); lbl.setTextColor(if (hf) INK else WHITE); chk.setTextColor(if (hf) INK else home.accent) }
                    r.setOnClickListener { home.js("mbtn", "$id|$idx") }
                    shViews[idx] = r
                    icap.addView(r, LinearLayout.LayoutParams(MATCH, home.u(36f)).apply { topMargin = home.u(4f) })
                }
                "bar" -> { // progress bar, v in percent
                    val track = FrameLayout(act).apply { background = home.pill(Color.parseColor("#24FFFFFF"), home.uf(2f)) }
                    val tv = View(act).apply { background = home.pill(home.accent, home.uf(2f)) }
                    val barW = home.u(230f)
                    // The fill is a fraction of barW: v = 50 gives half of barW. Values below 0 or
                    // above 100 clamp to an empty or full fill, and a missing v gives 0.
                    track.addView(tv, home.lp((barW * b.optDouble("v", 0.0) / 100.0).toInt().coerceIn(0, barW), MATCH))
                    icap.addView(track, LinearLayout.LayoutParams(barW, home.u(3.5f)).apply { topMargin = home.u(13f); bottomMargin = home.u(3f) })
                }
                "kv" -> { // key · value row
                    val ok = b.optInt("ok")
                    val r = home.row().apply {
                        background = home.pill(SOFT, home.uf(8f)); setPadding(home.u(12f), 0, home.u(12f), 0)
                        gravity = Gravity.CENTER_VERTICAL
                    }
                    r.addView(home.text(11.5f, GREY, home.medium).apply {
                        text = b.optString("k"); maxLines = 1; ellipsize = TextUtils.TruncateAt.END },
                        LinearLayout.LayoutParams(0, WRAP, 1f))
                    // ok of -1 colours the value red and 1 colours it green. Any other value,
                    // including a missing one, leaves it white.
                    r.addView(home.text(11.5f, when (ok) { -1 -> RED; 1 -> GREEN; else -> WHITE }, home.bold).apply {
                        text = b.optString("v"); maxLines = 1 },
                        LinearLayout.LayoutParams(WRAP, WRAP).apply { marginStart = home.u(12f) })
                    icap.addView(r, LinearLayout.LayoutParams(MATCH, home.u(if (compact) 24f else 30f)).apply { topMargin = home.u(if (compact) 3f else 4f) })
                }
                "msg" -> icap.addView(msgCard(b), // message preview card
                    LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = home.u(8f) })
                "empty" -> { // empty-state panel
                    val p = home.col().apply { gravity = Gravity.CENTER_HORIZONTAL }
                    p.addView(home.text(14f, WHITE, home.bold).apply { text = b.optString("s"); gravity = Gravity.CENTER },
                        LinearLayout.LayoutParams(MATCH, WRAP))
                    val sub = b.optString("sub")
                    if (sub.isNotEmpty()) p.addView(home.text(11.5f, GREY, home.medium).apply {
                        text = sub; gravity = Gravity.CENTER; setLineSpacing(0f, 1.3f) },
                        LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = home.u(6f) })
                    icap.addView(p, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = home.u(30f); bottomMargin = home.u(22f) })
                }
                else -> icap.addView(home.text(if (b.optInt("h") == 1) 13f else 12f,
                        if (b.optInt("h") == 1) WHITE else if (b.optInt("dim") == 1) DIM else GREY,
                        if (b.optInt("h") == 1) home.bold else home.medium).apply {
                        text = b.optString("s"); setLineSpacing(0f, 1.32f); maxLines = 9; ellipsize = TextUtils.TruncateAt.END },
                    LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = home.u(9f) })
            }
        }
        // Blocks scroll within a capped height; the scroll bar is hidden.
        if (icap.childCount > 0) {
            val bodyScroll = CapScroll(home.u(352f))
            bodyScroll.isVerticalScrollBarEnabled = false
            bodyScroll.isFocusable = false // focus goes to the rows inside, not the scroller
            bodyScroll.addView(icap, ViewGroup.LayoutParams(MATCH, WRAP))
            card.addView(bodyScroll, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = home.u(4f) })
        }

        val btns = j.optJSONArray("btns") ?: JSONArray()
        if (btns.length() > 0) {
            fun newRow() = home.row().apply { clipChildren = false; clipToPadding = false }
            val rows = ArrayList<LinearLayout>(); var cur = newRow(); rows.add(cur)
            var used = 0
            for (k in 0 until btns.length()) {
                val b = btns.getJSONObject(k); val bi = b.optInt("i"); val pri = b.optInt("pri") == 1
                val btn = pillBtn(b.optString("s"), pri, 12.5f)
                btn.maxLines = 1
                // The width is the measured label text plus 50 units of horizontal room. The same
                // value is used both for the layout width and for the wrap test.
                val btnW = (btn.paint.measureText(b.optString("s")) + home.u(50f)).toInt()
                // wraps to a new row when the button would overflow the card width
                if (used > 0 && used + btnW > capPx) { cur = newRow(); rows.add(cur); used = 0 }
                // The used > 0 test means a button wider than capPx still lands alone on a row,
                // and an empty row is never started.
                cur.addView(btn, LinearLayout.LayoutParams(btnW, home.u(38f)).apply { if (used > 0) marginStart = home.u(8f) })
                // used includes the trailing 8-unit gap. For example, with capPx 418 and 200-wide
                // buttons: after the first button used is 208. The second fits, since 408 ≤ 418,
                // and used becomes 416. The third starts a new row.
                used += btnW + home.u(8f)
                btn.setOnClickListener { home.js("mbtn", "$id|$bi") }
                // Buttons go into the same map as option rows, so a focus request or a kept index
                // can land on either kind.
                shViews[bi] = btn
            }
            var fi = 0
            // The first button row gets a 20-unit top margin to set it apart from the body, and
            // later rows get 8.
            rows.forEach { card.addView(it, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = home.u(if (fi++ == 0) 20f else 8f) }) }
        }
        // Only a fresh build attaches the card and records box, card and id. The callback passed
        // to open reports "mcancel" with this sheet's id.
        if (!reuse) { box.addView(card, home.lp(home.u(cap), WRAP, Gravity.CENTER))
            shBox = box; shCard = card; shId = id
            open(box, { home.js("mcancel", id) })
        }
        // Focus the kept row, else the requested index, else the first registered view.
        val target = shViews[keepIdx ?: j.optInt("focus", -1)] ?: shViews.values.firstOrNull()
        // Without "focus", the key -1 is looked up, which falls through to the lowest-index view.
        // An empty map leaves focus untouched.
        target?.requestFocus()
        // Captured so the posted check uses this call's box, target and card. The retry is skipped
        // if another container has since become dlg.
        val bx = box; val ft = target; val card2 = card
        // Retry after layout if focus did not land inside the sheet.
        box.post { if (dlg === bx && !bx.hasFocus()) (ft ?: card2).requestFocus() }
    }

}
