/*
 * Drives the live-TV overlay: a control layer (ctl) with group and channel strips at the top, then
 * channel identity, option buttons, a progress bar, tabs and a bottom panel, plus a centred status
 * pill and a right-hand settings sheet. The host calls set() with a channel object to open, update
 * or close it, state() to push messages, strip contents and replay lists, and key(), move(),
 * back() and focus() to route remote keys. User choices go back to the host as named commands
 * through h.js, while track choices go straight to the player from h.np. Two runnables on h.main
 * drive timing: ticker redraws every 500 ms while on, and hider hides the overlay 5 s after the
 * last wake(). When the overlay is hidden, focus rests on the invisible idle view.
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
import android.widget.ScrollView
import android.widget.TextView

import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.HorizontalGridView
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Le lecteur en direct de l'accueil : bandeau de contrôles (groupes,
 * chaînes, infos du programme, boutons), onglets Info / Favoris /
 * Récents / Replay et feuille latérale pour les réglages.
 */
class NativeHomeLivePlayer(val h: NativeHome) {

    private val WHITE = Color.WHITE
    private val GREY = Color.parseColor("#CCFFFFFF")
    private val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    private val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    /**
     * Shared by the adapters, bind() and draw() for 24-hour start and end times, formatted in the
     * device's default time zone.
     */
    private val hm = SimpleDateFormat("HH:mm", Locale.FRANCE)
    private val hms = SimpleDateFormat("HH:mm:ss", Locale.FRANCE)

    /**
     * True from the opening set() until close(); ticker and state() do nothing while it is false.
     */
    var on = false
        private set
    /**
     * Latest channel object from set(). press() writes "fit" and "engine" back into it, so
     * reopening the sheet shows the new choice before the next set() arrives.
     */
    private var data = JSONObject()
    /**
     * Id of the tuned channel: mStyle outlines the matching channel card in red, and the quality
     * sheet marks it as the current choice.
     */
    private var chId = ""
    /**
     * Host focus saved when the player opens and handed back to h.lastFocus by close().
     */
    private var backFocus: View? = null
    private var tab = ""           // onglet ouvert : "" fermé | info | favs | recents | replay
    /**
     * Null means not fetched yet: openTab("replay") then asks for it, state() fills it, and a
     * channel change resets it to null.
     */
    private var replay: JSONArray? = null
    /**
     * Whether ctl is shown or fading in; separate from on, because the player stays on while the
     * overlay is hidden.
     */
    private var shown = false
    private var errMsg = ""        // erreur persistante (sticky)
    private var pageMsg = ""       // message passager
    /**
     * Zero means not buffering; otherwise the time of the first tick that saw buffering.
     */
    private var bufSince = 0L      // depuis quand le moteur bufferise
    private var sideOn = false
    /**
     * View that held h.lastFocus when the sheet opened; closeSide() tries to give focus back to
     * it.
     */
    private var sideBack: View? = null
    private var chipsSig = ""      // re-peindre les pastilles seulement quand ça change
    /**
     * Group names for gStrip. stripGrp is the group whose channels cStrip holds, and wantGrp is
     * the group last focused and still to be requested.
     */
    private var groups = JSONArray()
    private var stripGrp = ""
    private var wantGrp = ""
    /**
     * Root of everything built here; it stays GONE until set() opens the player.
     */
    val view: FrameLayout
    private val idle: View
    private val ctl: FrameLayout
    private val clock: TextView
    private val logo: ImageView
    private val name: TextView
    private val title: TextView
    private val chips: LinearLayout
    private val head: FrameLayout
    private val seekBox: LinearLayout
    private val bar: NativeHomeBar
    private val tLeft: TextView
    private val tRight: TextView
    private val tabsRow: LinearLayout
    /**
     * Insertion order is display order; buildTabs() clears and refills it.
     */
    private val tabViews = LinkedHashMap<String, TextView>()
    private val panel: FrameLayout
    private val infoBox: LinearLayout
    private val iLogo: ImageView
    private val iTitle: TextView
    private val iTime: TextView
    private val iBar: NativeHomeBar
    private val iPlot: TextView
    private val iNext: TextView
    private val bStart: TextView
    private val status: TextView
    private val list: HorizontalGridView
    private val side: FrameLayout
    private val sideTitle: TextView
    private val sideList: LinearLayout
    /**
     * Keyed by button kind. Insertion order is left-to-right order, so "first visible" means the
     * leftmost shown button.
     */
    private val btns = LinkedHashMap<String, Glyph>()
    /**
     * Posted 260 ms after a group pill gains focus, so scrolling quickly through groups only asks
     * for the last one. It does nothing if that group is already in cStrip. The reply comes back
     * through state().
     */
    private val stripAsk = Runnable {
        if (wantGrp.isNotEmpty() && wantGrp != stripGrp) h.js("lstrip", wantGrp)
    }
    /**
     * Auto-hide only fires when no tab is open, no sheet is open and no sticky error is shown, so
     * those states keep the overlay up.
     */
    private val hider = Runnable {
        if (on && shown && tab.isEmpty() && !sideOn && errMsg.isEmpty()) hide()
    }
    /**
     * Reschedules itself every 500 ms. runCatching keeps one failing draw() from ending the loop,
     * and the on check stops it on the first run after close().
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (!on) return
            runCatching { draw() }
            h.main.postDelayed(this, 500)
        }
    }
    /**
     * gAd lists group names, cAd lists the channels of stripGrp (read lazily at click time), and
     * tAd feeds the bottom row with no group, so a tune from it sends an empty group.
     */
    private val gAd: GroupsAd
    private val cAd: MiniAd
    private val tAd: MiniAd
    private val gStrip: HorizontalGridView
    private val cStrip: HorizontalGridView

    /**
     * Builds the whole view tree once. The grids are created before the buttons because the
     * buttons' nextFocusUpId needs cStrip's generated id.
     */
    init {
        // clipChildren is off down the tree so items scaled up on focus can draw past their
        // parents.
        view = NativeHomeLivePlayerView(this, h.act).apply { visibility = View.GONE; clipChildren = false }

        // idle : la cible du focus quand le bandeau est masqué
        idle = View(h.act).apply { isFocusable = true }

        // Holds every overlay control. show() and hide() fade it, and it stays INVISIBLE while
        // hidden.
        ctl = FrameLayout(h.act)

        clock = h.text(12.5f, WHITE, h.bold).apply {
            setShadowLayer(h.uf(5f), 0f, h.uf(1f), Color.parseColor("#B3000000"))
        }

        logo = ImageView(h.act).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        name = h.text(12f, GREY, h.bold).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        title = h.text(21f, WHITE, h.bold).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            setShadowLayer(h.uf(6f), 0f, h.uf(1f), Color.parseColor("#99000000"))
        }
        chips = h.row()
        head = FrameLayout(h.act)
        seekBox = h.col()
        bar = NativeHomeBar(h.act)
        tLeft = h.text(10.5f, WHITE, h.bold)
        tRight = h.text(10.5f, WHITE, h.bold)
        tabsRow = h.row()
        panel = FrameLayout(h.act)
        infoBox = h.row()
        iLogo = ImageView(h.act).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        iTitle = h.text(14f, WHITE, h.bold).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        iTime = h.text(10.5f, GREY, h.bold).apply { maxLines = 1 }
        iBar = NativeHomeBar(h.act)
        iPlot = h.text(10.5f, Color.parseColor("#E6FFFFFF")).apply {
            maxLines = 3; ellipsize = TextUtils.TruncateAt.END
            setLineSpacing(h.uf(2f), 1f)
        }
        iNext = h.text(10.5f, GREY, h.bold).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        bStart = h.text(11.5f, WHITE, h.bold).apply { text = "Depuis le début" }
        // Sits outside ctl, so loading and error text still shows while the overlay is hidden;
        // draw() updates it before returning early.
        status = h.text(13f, WHITE, h.bold).apply {
            background = h.pill(Color.parseColor("#D9101420"), h.uf(18f))
            setPadding(h.u(18f), h.u(10f), h.u(18f), h.u(10f))
            gravity = Gravity.CENTER
            visibility = View.GONE
        }

        // feuille latérale des réglages, à droite
        side = FrameLayout(h.act).apply {
            // Clickable so touches on the sheet are consumed by it rather than reaching ctl
            // underneath. The gradient fades to transparent towards its left edge.
            background = h.grad(GradientDrawable.Orientation.RIGHT_LEFT,
                "#F5101626", "#F0101626", "#E0101626", "#00101626")
            visibility = View.GONE
            isClickable = true
        }
        sideTitle = h.text(14f, WHITE, h.bold)
        sideList = h.col()

        gAd = GroupsAd()
        // The lambda is read at click time, so a tune from a channel card always carries the group
        // that cStrip holds at that moment.
        cAd = MiniAd { stripGrp }
        tAd = MiniAd { "" }   // panneau bas : pas de groupe
        gStrip = hgrid()
        cStrip = hgrid()
        list = hgrid()

        // A 1x1 view: focusable yet barely visible, so key handling can tell "overlay hidden" from
        // real control focus.
        view.addView(idle, h.lp(1, 1))
        // voiles en dégradé, en bas puis en haut
        ctl.addView(View(h.act).apply {
            background = h.grad(GradientDrawable.Orientation.BOTTOM_TOP,
                "#F2000000", "#CC000000", "#73000000", "#00000000")
        }, h.lp(MATCH, h.u(300f), Gravity.BOTTOM))
        ctl.addView(View(h.act).apply {
            background = h.grad(GradientDrawable.Orientation.TOP_BOTTOM,
                "#E6000000", "#99000000", "#00000000")
        }, h.lp(MATCH, h.u(170f), Gravity.TOP))
        ctl.addView(clock, h.lp(WRAP, WRAP,
            Gravity.TOP or Gravity.END).apply { topMargin = h.u(24f); marginEnd = h.u(30f) })

        // bandes du haut : groupes au-dessus, chaînes dessous
        gStrip.setAdapter(gAd)
        gStrip.setPadding(h.u(30f), h.u(4f), h.u(30f), h.u(4f))
        cStrip.setAdapter(cAd)
        cStrip.setPadding(h.u(30f), h.u(6f), h.u(30f), h.u(8f))
        // The end margin leaves the top-right corner free, where the clock sits; cStrip starts at
        // 54 units, just below the 16 + 36 of the group row.
        ctl.addView(gStrip, h.lp(MATCH, h.u(36f), Gravity.TOP)
            .apply { topMargin = h.u(16f); marginEnd = h.u(80f) })
        ctl.addView(cStrip, h.lp(MATCH, h.u(64f), Gravity.TOP)
            .apply { topMargin = h.u(54f) })
        // Returning true consumes the key. DOWN cancels any pending strip request, so cStrip is
        // not swapped while the user moves into it. LEFT and RIGHT are consumed only at the ends:
        // with 5 groups, RIGHT at position 4 stays put instead of leaving the row.
        gStrip.setOnUnhandledKeyListener { e ->
            if (e.action != KeyEvent.ACTION_DOWN) false else when (e.keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    h.main.removeCallbacks(stripAsk)
                    if (cAd.items.length() > 0) cStrip.requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_LEFT ->
                    (gStrip.selectedPosition <= 0) // au bout : reste en place
                KeyEvent.KEYCODE_DPAD_RIGHT ->
                    (gStrip.selectedPosition >= groups.length() - 1)
                KeyEvent.KEYCODE_DPAD_UP -> true
                else -> false
            }
        }
        // DOWN goes to the leftmost visible button, which may not be "q" because that button is
        // hidden when there is at most one variant. The key is consumed even if no button is
        // visible.
        cStrip.setOnUnhandledKeyListener { e ->
            if (e.action != KeyEvent.ACTION_DOWN) false else when (e.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> { gStrip.requestFocus(); true }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    val b = btns.values.firstOrNull { it.visibility == View.VISIBLE }
                    b?.requestFocus(); true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> (cStrip.selectedPosition <= 0)
                KeyEvent.KEYCODE_DPAD_RIGHT -> (cStrip.selectedPosition >= cAd.itemCount - 1)
                else -> false
            }
        }

        // bloc du bas : identité + boutons, barre de lecture, onglets, panneau
        val bottom = h.col().apply {
            setPadding(h.u(30f), 0, h.u(30f), h.u(22f))
            clipChildren = false; clipToPadding = false
        }
        val identity = h.row()
        identity.addView(logo, LinearLayout.LayoutParams(h.u(70f), h.u(46f)))
        val txt = h.col()
        txt.addView(name, h.llp(h.u(520f), WRAP))
        txt.addView(title, h.llp(h.u(520f), WRAP, 2f))
        identity.addView(txt, LinearLayout.LayoutParams(WRAP, WRAP)
            .apply { marginStart = h.u(12f) })
        val header = h.col()
        header.addView(identity, LinearLayout.LayoutParams(WRAP, WRAP))
        header.addView(chips, h.llp(WRAP, WRAP, 8f))
        head.addView(header, h.lp(WRAP, WRAP,
            Gravity.BOTTOM or Gravity.START))
        head.clipChildren = false
        val btnRow = h.row()
        btnRow.clipChildren = false // le bouton agrandi au focus dépasse de la rangée
        // This array fixes the left-to-right order of the buttons, and with it which button is
        // "first visible".
        for (k in arrayOf("q", "audio", "sub", "fit", "fav", "engine")) {
            val g = Glyph(k)
            g.setOnClickListener { press(k) }
            // Pressing UP from any button goes to the channel strip; cStrip already has its id
            // from hgrid().
            g.nextFocusUpId = cStrip.id
            btns[k] = g
            btnRow.addView(g, LinearLayout.LayoutParams(h.u(34f), h.u(34f))
                .apply { marginStart = h.u(9f) })
        }
        // RIGHT from fav and from engine stays put, since they are the last two. bind() later
        // points fav's RIGHT at engine whenever engine is shown.
        btns["fav"]!!.nextFocusRightId = btns["fav"]!!.id
        btns["engine"]!!.nextFocusRightId = btns["engine"]!!.id
        btns["engine"]!!.visibility = View.GONE     // affiché seulement si dispo
        head.addView(btnRow, h.lp(WRAP, WRAP,
            Gravity.BOTTOM or Gravity.END))
        bottom.addView(head, LinearLayout.LayoutParams(MATCH, WRAP))
        // barre de progression du programme
        bar.color = h.RED
        // coerceAtLeast(2) keeps the bar at least 2 px tall, whatever h.u(3f) returns on a
        // low-density screen.
        seekBox.addView(bar, LinearLayout.LayoutParams(MATCH, h.u(3f).coerceAtLeast(2))
            .apply { topMargin = h.u(12f) })
        // tLeft shows the programme's start and end times, and tRight shows the live clock that
        // draw() writes.
        val bt = FrameLayout(h.act)
        bt.addView(tLeft, h.lp(WRAP, WRAP, Gravity.START or Gravity.CENTER_VERTICAL))
        bt.addView(tRight, h.lp(WRAP, WRAP, Gravity.END or Gravity.CENTER_VERTICAL))
        seekBox.addView(bt, LinearLayout.LayoutParams(MATCH, WRAP)
            .apply { topMargin = h.u(6f) })
        bottom.addView(seekBox, LinearLayout.LayoutParams(MATCH, WRAP))

        tabsRow.clipChildren = false
        bottom.addView(tabsRow, LinearLayout.LayoutParams(MATCH, WRAP)
            .apply { topMargin = h.u(10f) })

        // panneau bas (info / rangées) sous les onglets
        infoBox.background = h.pill(
            Color.parseColor("#E6141B33"), h.uf(12f),
            Color.parseColor("#33FFFFFF"), h.u(0.7f).coerceAtLeast(1))
        infoBox.setPadding(h.u(14f), h.u(12f), h.u(14f), h.u(12f))
        infoBox.gravity = Gravity.TOP
        infoBox.addView(iLogo, LinearLayout.LayoutParams(h.u(72f), h.u(48f)))
        val iTextCol = h.col()
        val iRow = h.row()
        // Red label placed before the current programme title.
        iRow.addView(tag("MAINTENANT"))
        iRow.addView(iTitle, LinearLayout.LayoutParams(WRAP, WRAP)
            .apply { marginStart = h.u(7f) })
        iTextCol.addView(iRow)
        iTextCol.addView(iTime, h.llp(WRAP, WRAP, 4f))
        iBar.color = h.RED
        iTextCol.addView(iBar, LinearLayout.LayoutParams(MATCH, h.u(2.6f).coerceAtLeast(2))
            .apply { topMargin = h.u(7f) })
        iTextCol.addView(iPlot, h.llp(MATCH, WRAP, 7f))
        iTextCol.addView(iNext, h.llp(MATCH, WRAP, 7f))
        infoBox.addView(iTextCol, LinearLayout.LayoutParams(0, WRAP, 1f)
            .apply { marginStart = h.u(14f); marginEnd = h.u(18f) })
        // Styled as a red rounded button. It gets its own id so it can take part in focus
        // navigation.
        h.button(bStart, h.uf(15f), h.RED)
        bStart.id = View.generateViewId()
        bStart.setPadding(h.u(14f), 0, h.u(14f), 0)
        infoBox.addView(bStart, LinearLayout.LayoutParams(h.u(160f), h.u(30f)))
        // Asks the host with "lstart" to play the current programme from its start. The button is
        // shown only when bind() finds cu == 1 and a current programme.
        bStart.setOnClickListener { h.js("lstart", "") }
        // UP returns to the view of the open tab, so the panel and its tab stay linked.
        bStart.setOnKeyListener { _, keyCode, e ->
            if (e.action != KeyEvent.ACTION_DOWN) false else when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    tabViews[tab]?.requestFocus(); true
                }
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT -> true   // cales
                else -> false
            }
        }
        panel.addView(infoBox, h.lp(MATCH, WRAP))
        panel.clipChildren = false
        panel.visibility = View.GONE

        // One grid serves the Favoris, Récents and Replay tabs; openTab() swaps its data through
        // tAd.set().
        list.adapter = tAd
        list.setPadding(h.u(30f), h.u(9f), h.u(30f), h.u(13f))
        list.setItemSpacing(h.u(12f))
        // Same edge rules as the strips, except that UP returns to the open tab rather than to
        // another row.
        list.setOnUnhandledKeyListener { e ->
            if (e.action != KeyEvent.ACTION_DOWN) false else when (e.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> (list.selectedPosition <= 0) // au bout : reste en place
                KeyEvent.KEYCODE_DPAD_RIGHT -> (list.selectedPosition >= tAd.itemCount - 1)
                KeyEvent.KEYCODE_DPAD_UP -> {
                    tabViews[tab]?.requestFocus(); true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> true    // cale
                else -> false
            }
        }
        // la rangée déborde des marges du bloc
        panel.addView(list, h.lp(MATCH, h.u(112f)).apply {
            // The negative margins cancel the block's 30-unit side padding, so the row spans the
            // full width and scrolls to the screen edges.
            marginStart = -h.u(30f); marginEnd = -h.u(30f)
        })

        bottom.addView(panel, LinearLayout.LayoutParams(MATCH, h.u(134f))
            .apply { topMargin = h.u(8f) })
        ctl.addView(bottom, h.lp(MATCH, WRAP, Gravity.BOTTOM))
        ctl.clipChildren = false
        // Hidden until the first show(); view itself becomes VISIBLE as soon as the player opens.
        ctl.visibility = View.INVISIBLE

        view.addView(ctl, h.lp(MATCH, MATCH))
        view.addView(status, h.lp(WRAP, WRAP, Gravity.CENTER)
            .apply { marginStart = h.u(120f); marginEnd = h.u(120f) })

        // feuille latérale : titre + liste défilante
        val sheet = h.col()
        sheet.addView(sideTitle, h.llp(WRAP, WRAP, 0f, 12f))
        val scroll = ScrollView(h.act).apply {
            isVerticalScrollBarEnabled = false; clipToPadding = false
            addView(sideList, FrameLayout.LayoutParams(MATCH, WRAP))
        }
        sheet.addView(scroll, LinearLayout.LayoutParams(MATCH, MATCH)
            .apply { topMargin = h.u(10f) })
        // The 290-wide sheet sits at the end of the 380-wide gradient panel, leaving the panel's
        // faded left part empty.
        side.addView(sheet, h.lp(h.u(290f), MATCH, Gravity.END)
            .apply { topMargin = h.u(34f); marginEnd = h.u(22f); bottomMargin = h.u(26f) })
        view.addView(side, h.lp(h.u(380f), MATCH, Gravity.END))
    }

    // ── API appelée par NativeHome ──
    fun nav(k: Int) = k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT ||
        k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN || ok(k)

    /**
     * Moves focus one step in a D-pad direction, starting from whatever is focused inside view. It
     * returns silently if nothing inside view is focused or the search finds nothing.
     */
    fun move(k: Int) {
        val dir = when (k) {
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
            KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            else -> return
        }
        val cur = view.findFocus() ?: return
        val nxt = cur.focusSearch(dir) ?: return
        // ne déplace le focus que vers une vue du lecteur (hors idle)
        var p: View? = nxt
        // Walks up the parents of the candidate: p only reaches view when the candidate lies
        // inside the player, so focus never jumps to host views this way.
        while (p != null && p !== view) p = p.parent as? View
        if (p === view && nxt !== idle) nxt.requestFocus(dir)
    }

    /**
     * The player can be null (no stream yet), so every caller uses ?. or a null check.
     */
    private fun np(): NativePlayer? = h.np

    // ── petits fabricants ──
    private fun hgrid(): HorizontalGridView = HorizontalGridView(h.act).apply {
        // A single row with wrap height. With BOTH_EDGE alignment the selected item is kept 40%
        // from the start, except near either end, where the row is pinned to the edge.
        // itemAnimator is null so a full data refresh swaps items without animation. A generated
        // id is needed because other views target these grids with nextFocus ids.
        id = View.generateViewId(); setNumRows(1)
        setRowHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        windowAlignment = BaseGridView.WINDOW_ALIGN_BOTH_EDGE
        setWindowAlignmentOffsetPercent(40f)
        setItemSpacing(h.u(8f)); clipChildren = false; clipToPadding = false
        itemAnimator = null
    }

    /**
     * Small outlined pill for the format labels that draw() gets from the player.
     */
    private fun chip(t: String) = h.text(9f, WHITE, h.bold).apply {
        text = t
        background = h.pill(Color.parseColor("#33000000"), h.uf(9f),
            Color.parseColor("#B3FFFFFF"), h.u(0.8f).coerceAtLeast(1))
        setPadding(h.u(7f), h.u(2.6f), h.u(7f), h.u(2.6f))
    }
    /**
     * Small solid red label, such as the one placed before the current title.
     */
    private fun tag(t: String) = h.text(7.4f, WHITE, h.bold).apply {
        text = t; background = h.pill(h.RED, h.uf(3.5f))
        setPadding(h.u(4.5f), h.u(1.4f), h.u(4.5f), h.u(1.4f))
    }

    // ── bandes : groupes et chaînes ──
    private class PH(val t: TextView) : RecyclerView.ViewHolder(t) { var name = "" }
    /**
     * With logo null the card is a replay card (header is day and times, title, detail). Otherwise
     * it is a channel card: header is the channel name, title is the programme, and detail is
     * unused.
     */
    private class MH(
        val box: FrameLayout, val logo: ImageView?, val header: TextView,
        val title: TextView, val detail: TextView?
    ) : RecyclerView.ViewHolder(box) { var item: JSONObject? = null }

    /**
     * Feeds gStrip from the groups array; set() calls notifyDataSetChanged when a full update
     * replaces that array.
     */
    private inner class GroupsAd : RecyclerView.Adapter<PH>() {
        override fun getItemCount() = groups.length()
        override fun onCreateViewHolder(p: ViewGroup, vt: Int): PH {
            val t = h.text(11.5f, WHITE, h.bold).apply {
                gravity = Gravity.CENTER; maxLines = 1
                setPadding(h.u(14f), 0, h.u(14f), 0); isFocusable = true
                layoutParams = ViewGroup.LayoutParams(WRAP, h.u(28f))
            }
            val ph = PH(t)
            // Restyles the pill and scales it to 1.06. On gaining focus it records the view as the
            // host focus and restarts the 260 ms strip request for this group.
            t.setOnFocusChangeListener { v, f ->
                pStyle(ph)
                v.animate().scaleX(if (f) 1.06f else 1f).scaleY(if (f) 1.06f else 1f)
                    .setDuration(120).start()
                if (f) {
                    // demande la bande du groupe après une courte pause
                    h.lastFocus = v; wantGrp = ph.name
                    h.main.removeCallbacks(stripAsk)
                    h.main.postDelayed(stripAsk, 260)
                }
            }
            // OK requests the group at once and jumps into cStrip if it has items. At this point
            // cStrip may still hold the previous group, because the new list only arrives later
            // through state().
            t.setOnClickListener {
                h.main.removeCallbacks(stripAsk); stripAsk.run()
                if (cAd.items.length() > 0) cStrip.requestFocus()
            }
            return ph
        }
        override fun onBindViewHolder(x: PH, p: Int) {
            x.name = groups.optString(p); x.t.text = x.name; pStyle(x)
        }
    }

    /**
     * replay switches every item to view type 1 (the larger programme card). grpOf supplies the
     * group sent with tune commands.
     */
    private inner class MiniAd(val grpOf: () -> String) : RecyclerView.Adapter<MH>() {
        var items = JSONArray(); var replay = false
        /**
         * Replaces the whole array and refreshes everything; there are no partial updates.
         */
        fun set(a: JSONArray, rep: Boolean) { items = a; replay = rep; notifyDataSetChanged() }
        override fun getItemCount() = items.length()
        override fun getItemViewType(pos: Int) = if (replay) 1 else 0
        override fun onCreateViewHolder(p: ViewGroup, vt: Int): MH {
            val box = FrameLayout(h.act).apply {
                isFocusable = true
                background = h.pill(Color.parseColor("#8C10131F"), h.uf(10f),
                    Color.parseColor("#33FFFFFF"), h.u(0.7f).coerceAtLeast(1))
            }
            val mh: MH
            // Replay card: 214 x 84, with a red day-and-time line, a title and a two-line
            // description.
            if (vt == 1) {
                box.layoutParams = ViewGroup.LayoutParams(h.u(214f), h.u(84f))
                val day = h.text(10f, Color.parseColor("#FF6B6B"), h.bold).apply { maxLines = 1 }
                val t = h.text(12f, WHITE, h.bold).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
                val d = h.text(9.6f, Color.parseColor("#B3FFFFFF")).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
                val col = h.col()
                col.addView(day); col.addView(t, h.llp(MATCH, WRAP, 4f)); col.addView(d, h.llp(MATCH, WRAP, 3f))
                box.addView(col, h.lp(MATCH, WRAP, Gravity.CENTER_VERTICAL)
                    .apply { marginStart = h.u(11f); marginEnd = h.u(11f) })
                mh = MH(box, null, day, t, d)
            } else {
                box.layoutParams = ViewGroup.LayoutParams(h.u(158f), h.u(50f))
                val lg = ImageView(h.act).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
                val t = h.text(11f, WHITE, h.bold).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
                val d = h.text(9f, Color.parseColor("#B3FFFFFF")).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
                box.addView(lg, h.lp(h.u(44f), h.u(30f), Gravity.START or Gravity.CENTER_VERTICAL)
                    .apply { marginStart = h.u(8f) })
                val col = h.col()
                col.addView(t); col.addView(d, h.llp(MATCH, WRAP, 2f))
                box.addView(col, h.lp(MATCH, WRAP, Gravity.CENTER_VERTICAL)
                    .apply { marginStart = h.u(60f); marginEnd = h.u(8f) })
                mh = MH(box, lg, t, d, null)
            }
            // Scales the card to 1.06, raises its elevation while focused, and redraws the outline
            // through mStyle.
            box.setOnFocusChangeListener { v, f ->
                mStyle(mh)
                v.animate().scaleX(if (f) 1.06f else 1f).scaleY(if (f) 1.06f else 1f)
                    .setDuration(120).start()
                v.elevation = if (f) h.uf(10f) else 0f
                if (f) h.lastFocus = v
            }
            // sans logo = programme à revoir, sinon = chaîne
            box.setOnClickListener {
                // item is null until the holder is first bound, so early clicks are ignored.
                val o = mh.item ?: return@setOnClickListener
                // Replay sends the programme start "s" as a millisecond string. A channel sends
                // "id|group": id "7" in the strip for group "News" gives "7|News", and from the
                // bottom row it gives "7|". wake() then restarts the hide countdown.
                if (mh.logo == null) h.js("lcatch", o.optLong("s").toString())
                else { h.js("ltune", o.optString("id") + "|" + grpOf()); wake() }
            }
            return mh
        }
        override fun onBindViewHolder(x: MH, p: Int) {
            // getJSONObject throws if an entry is not an object; every entry is expected to be
            // one.
            val o = items.getJSONObject(p); x.item = o
            if (x.logo == null) {
                // Replay header reads "day   HH:mm - HH:mm", built from the "day", "s" and "e"
                // fields.
                x.header.text = "${o.optString("day")}   ${hm.format(Date(o.optLong("s")))} - ${hm.format(Date(o.optLong("e")))}"
                x.title.text = o.optString("t"); x.detail?.text = o.optString("d")
            } else {
                x.header.text = o.optString("t")
                val p = o.optString("p")
                // The programme line is removed when "p" is empty, leaving only the channel name.
                x.title.text = p; x.title.visibility = if (p.isEmpty()) View.GONE else View.VISIBLE
                // Loads the channel logo from "l" into the card's image view through h.load.
                h.load(x.logo, o.optString("l"), h.u(70f), false)
            }
            mStyle(x)
        }
    }

    // pastille de groupe : blanche au focus ou pour le groupe affiché
    private fun pStyle(x: PH) {
        // Focused pills are white with black text. The displayed group is also white but at 0.8
        // alpha when unfocused, so it stays told apart from focus. Any other group is dark with a
        // thin border.
        val f = x.t.isFocused; val sel = x.name == stripGrp
        x.t.background = if (f || sel) h.pill(WHITE, h.uf(14f))
            else h.pill(Color.parseColor("#59000000"), h.uf(14f),
                Color.parseColor("#59FFFFFF"), h.u(0.7f).coerceAtLeast(1))
        x.t.setTextColor(if (f || sel) Color.BLACK else WHITE)
        x.t.alpha = if (sel && !f) 0.8f else 1f
    }
    /**
     * Only restyles pills currently attached to gStrip; pills bound later are styled in
     * onBindViewHolder.
     */
    private fun pRestyle() {
        for (i in 0 until gStrip.childCount) {
            (gStrip.getChildViewHolder(gStrip.getChildAt(i)) as? PH)?.let { pStyle(it) }
        }
    }

    // contour blanc au focus, rouge sur la chaîne en cours
    private fun mStyle(x: MH) {
        // Focus wins over live: a focused card on the current channel shows the white outline, not
        // the red one. Replay cards (logo null) are never marked live.
        val f = x.box.isFocused
        val live = x.logo != null && x.item?.optString("id") == chId
        x.box.foreground = when {
            f -> h.pill(Color.TRANSPARENT, h.uf(10f), Color.WHITE, h.u(2.2f))
            live -> h.pill(Color.TRANSPARENT, h.uf(10f), h.RED, h.u(1.6f).coerceAtLeast(2))
            else -> null
        }
    }
    /**
     * Restyles only the attached cards of the given strip, as after bind() when chId changes.
     */
    private fun mRestyle(strip: HorizontalGridView) {
        for (i in 0 until strip.childCount) {
            (strip.getChildViewHolder(strip.getChildAt(i)) as? MH)?.let { mStyle(it) }
        }
    }

    /**
     * Restarts the 5 s hide countdown; each call pushes it back.
     */
    fun wake() {
        h.main.removeCallbacks(hider)
        h.main.postDelayed(hider, 5000)
    }

    // la bande des chaînes si elle a des éléments, sinon le premier bouton visible
    private fun focusStrip() {
        // With an empty channel strip, focus goes to the leftmost visible button instead.
        if (cAd.items.length() <= 0) {
            btns.values.firstOrNull { it.visibility == View.VISIBLE }?.requestFocus()
            return
        }
        cStrip.requestFocus()
    }

    /**
     * The fade-in and the immediate draw() happen only on the transition to shown, so the fields
     * are fresh instead of waiting up to 500 ms for ticker. With focus true, the strip is focused
     * only when focus is on idle or outside ctl, so a shown overlay keeps its current focus.
     */
    private fun show(focus: Boolean) {
        if (!shown) {
            shown = true
            ctl.animate().cancel()
            ctl.visibility = View.VISIBLE; ctl.alpha = 0f
            ctl.animate().alpha(1f).setDuration(140).start()
            draw()
        }
        if (focus && !sideOn && (idle.isFocused || !ctl.hasFocus())) focusStrip()
        wake()
    }

    /**
     * closeTab(false) runs first, so the next show() starts with head and seekBox visible. The end
     * action checks shown again, because a show() during the 160 ms fade must not be undone.
     */
    private fun hide() {
        if (!shown) return
        closeTab(false)
        shown = false
        ctl.animate().cancel()
        ctl.animate().alpha(0f).setDuration(160).withEndAction {
            if (!shown) ctl.visibility = View.INVISIBLE
        }.start()
        // Parks focus on idle, so the next D-pad key is read as "overlay hidden".
        idle.requestFocus()
    }

    /**
     * Returns true when the key is consumed here and false when it should be handled elsewhere,
     * such as ordinary focus movement through move().
     */
    fun key(e: KeyEvent): Boolean {
        val k = e.keyCode
        if (k in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) {
            // One number command per press (repeatCount 0), but repeats are still consumed. For
            // example KEYCODE_5 sends "5".
            if (e.repeatCount == 0) h.js("lnum", (k - KeyEvent.KEYCODE_0).toString())
            return true
        }
        when (k) {
            // Channel and page keys zap on every event, including auto-repeat.
            KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_UP -> {
                h.js("lzap", "1"); return true
            }
            KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                h.js("lzap", "-1"); return true
            }
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_INFO -> {
                // bandeau + onglet Info, sauf sur une erreur persistante
                if (e.repeatCount == 0 && errMsg.isEmpty()) {
                    show(false)
                    tabViews["info"]?.requestFocus()
                }
                return true
            }
            KeyEvent.KEYCODE_PROG_RED -> {
                // The red key toggles the favourite on the first event only, just like the star
                // button.
                if (e.repeatCount == 0) h.js("lfav", ""); return true
            }
        }
        // Only D-pad and OK keys go on from here, and none while the sheet is open, since the
        // sheet handles its own focus.
        if (!nav(k) || sideOn) return false
        // erreur, bandeau masqué ou focus sur idle : haut/bas zappent,
        // OK relance après une erreur, sinon le premier appui affiche le bandeau
        if (errMsg.isNotEmpty() || !shown || idle.isFocused) {
            // UP and DOWN zap on repeats too. For example, with the overlay hidden, DOWN sends
            // "lzap -1" and leaves the overlay hidden. OK during a sticky error sends "lretry".
            // Any other first press on a hidden overlay shows it and focuses the strip.
            if (k == KeyEvent.KEYCODE_DPAD_UP) { h.js("lzap", "1"); return true }
            if (k == KeyEvent.KEYCODE_DPAD_DOWN) { h.js("lzap", "-1"); return true }
            if (e.repeatCount == 0) {
                if (errMsg.isNotEmpty()) { if (ok(k)) h.js("lretry", "") }
                else show(true)
            }
            return true
        }
        return false
    }

    // ── onglets : Info / Favoris / Récents / Replay ──
    private fun tabStyle(t: TextView, id: String) {
        val f = t.isFocused; val open = tab == id
        t.background = h.pill(if (f) WHITE else Color.parseColor(if (open) "#E6FFFFFF" else "#40FFFFFF"), h.uf(15f),
            Color.parseColor("#59FFFFFF"), if (f || open) 0 else h.u(0.7f).coerceAtLeast(1))
        t.setTextColor(if (f || open) Color.BLACK else WHITE)
    }

    /**
     * Called whenever a tab gains focus, so moving across the tabs opens each in turn. It does
     * nothing if the tab is already open.
     */
    private fun openTab(id: String) {
        if (tab == id) return
        tab = id
        head.visibility = View.GONE
        seekBox.visibility = View.GONE
        panel.visibility = View.VISIBLE
        infoBox.visibility = if (id == "info") View.VISIBLE else View.GONE
        list.visibility = if (id != "info") View.VISIBLE else View.GONE
        // Replay shows the cached list, or an empty one while waiting. "lreplay" is sent only
        // while replay is null, so revisiting the tab does not ask again.
        if (id == "replay") {
            tAd.set(replay ?: JSONArray(), true)
            if (replay == null) h.js("lreplay", "")
        } else if (id != "info") {
            // Favoris and Récents read the "favs" and "recents" arrays of data directly.
            tAd.set(data.optJSONArray(id) ?: JSONArray(), false)
        }
        // Each list tab starts at its first item.
        if (id != "info") list.selectedPosition = 0
        for ((i, t) in tabViews) tabStyle(t, i)
    }

    private fun closeTab(refocus: Boolean) {
        if (tab.isEmpty()) return
        tab = ""
        panel.visibility = View.GONE
        head.visibility = View.VISIBLE
        seekBox.visibility = View.VISIBLE
        for ((i, t) in tabViews) tabStyle(t, i)
        // Only moves focus when asked; hide() passes false because it then focuses idle itself.
        if (refocus) btns.values.firstOrNull { it.visibility == View.VISIBLE }?.requestFocus()
    }

    /**
     * Returns whether focus actually moved: false for a hidden start button or an empty list, so
     * DOWN on the tab leaves focus on the tab.
     */
    private fun panelFocus(): Boolean = if (tab == "info") {
        bStart.visibility == View.VISIBLE && bStart.requestFocus()
    } else {
        tAd.itemCount > 0 && list.requestFocus()
    }

    /**
     * Info is always present; Favoris and Récents appear only for non-empty lists, and Replay only
     * when cu == 1.
     */
    private fun buildTabs() {
        tabsRow.removeAllViews(); tabViews.clear()
        val defs = arrayListOf("info" to "Info")
        if ((data.optJSONArray("favs")?.length() ?: 0) > 0) defs.add("favs" to "Favoris")
        if ((data.optJSONArray("recents")?.length() ?: 0) > 0) defs.add("recents" to "Récents")
        if (data.optInt("cu") == 1) defs.add("replay" to "Replay")
        for ((id, text) in defs) {
            val t = h.text(11.5f, WHITE, h.bold).apply {
                this.text = text; gravity = Gravity.CENTER
                setPadding(h.u(15f), 0, h.u(15f), 0); isFocusable = true
                this.id = View.generateViewId()
            }
            // Focusing a tab opens it, so the panel follows focus without a click.
            t.onFocusChangeListener = View.OnFocusChangeListener { v, f ->
                if (f) { h.lastFocus = v; openTab(id) }
                for ((i, x) in tabViews) tabStyle(x, i)
            }
            t.setOnKeyListener { _, keyCode, e ->
                if (e.action != KeyEvent.ACTION_DOWN) false else when (keyCode) {
                    // UP closes the tab and returns to the leftmost visible button; DOWN enters
                    // the panel.
                    KeyEvent.KEYCODE_DPAD_UP -> { closeTab(true); true }
                    KeyEvent.KEYCODE_DPAD_DOWN -> { panelFocus(); true }
                    else -> false
                }
            }
            t.setOnClickListener { panelFocus() }
            tabViews[id] = t
            tabsRow.addView(t, LinearLayout.LayoutParams(WRAP, h.u(30f))
                .apply { marginEnd = h.u(8f) })
            tabStyle(t, id)
        }
        // aux extrémités, gauche / droite restent sur l'onglet
        val tabList = tabViews.values.toList()
        // Clamped neighbours make the ends sticky: with three tabs, LEFT from Info stays on Info
        // and RIGHT from the third tab stays on it.
        tabList.forEachIndexed { i, v ->
            v.nextFocusLeftId = tabList[(i - 1).coerceAtLeast(0)].id
            v.nextFocusRightId = tabList[(i + 1).coerceAtMost(tabList.size - 1)].id
        }
        // descendre depuis les boutons = premier onglet
        for (glyph in btns.values)
            // Info always exists, so tabList is never empty here and every button's DOWN targets
            // the first tab.
            glyph.nextFocusDownId = tabList.firstOrNull()?.id ?: glyph.id
    }

    // ── feuille latérale (liste de choix) ──
    private fun openSide(title: String, items: List<Pair<String, String>>, curId: String,
        pick: (String) -> Unit) {
        // Rebuilds the rows on every opening; items are (id, text) pairs, and pick receives the
        // chosen id.
        sideTitle.text = title
        sideList.removeAllViews()
        // le focus va sur le choix courant, sinon sur le premier
        var focus: View? = null; var first: View? = null
        for ((id, text) in items) {
            // The current choice gets accent text and a check mark, and it keeps the accent colour
            // when it loses focus.
            val sel = id == curId
            val row = h.text(12f, if (sel) h.accent else WHITE, h.bold).apply {
                this.text = text + if (sel) "    ✓" else ""
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.CENTER_VERTICAL
                setPadding(h.u(12f), 0, h.u(10f), 0); isFocusable = true
            }
            // A focused row gets a white pill with black text; when focus leaves it, the row's
            // normal colour comes back.
            row.setOnFocusChangeListener { v, f ->
                v.background = if (f) h.pill(WHITE, h.uf(8f)) else null
                (v as TextView).setTextColor(if (f) Color.BLACK else if (sel) h.accent else WHITE)
            }
            // The sheet closes before pick runs, so focus is restored first and whatever pick
            // sends starts from a settled state.
            row.setOnClickListener { closeSide(); pick(id) }
            sideList.addView(row, LinearLayout.LayoutParams(MATCH, h.u(31f))
                .apply { topMargin = h.u(2f) })
            if (first == null) first = row
            if (sel) focus = row
        }
        // h.lastFocus is updated by the focus listeners of the buttons, strips and tabs, so it
        // holds the control that opened the sheet.
        sideBack = h.lastFocus
        sideOn = true
        // bloque le focus derrière la feuille
        ctl.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        // Idle is made unfocusable too, so focus cannot drop onto it while the sheet is open.
        idle.isFocusable = false
        // The strips and clock vanish through alpha but keep their layout, and setting alpha back
        // to 1 restores them.
        for (v in arrayOf(gStrip, cStrip, clock)) v.alpha = 0f
        // entrée en glissant depuis la droite
        side.visibility = View.VISIBLE
        side.alpha = 0f
        side.translationX = h.uf(40f)
        side.animate().alpha(1f).translationX(0f).setDuration(150).start()
        (focus ?: first)?.requestFocus()
    }

    /**
     * refocus false is used when set(), state() or close() close the sheet and then place focus
     * themselves.
     */
    private fun closeSide(refocus: Boolean = true) {
        if (!sideOn) return
        sideOn = false
        ctl.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        idle.isFocusable = true
        side.animate().cancel()
        side.visibility = View.GONE
        for (v in arrayOf(gStrip, cStrip, clock)) v.alpha = 1f
        if (refocus) {
            val back = sideBack
            // Falls back when the saved view is gone, off-screen or refuses focus: the strip if
            // the overlay is shown, idle otherwise.
            if (back == null || !back.isShown || !back.requestFocus()) {
                if (shown) focusStrip() else idle.requestFocus()
            }
        }
        sideBack = null
        wake()
    }

    // ── pistes : withCodec=true ajoute le codec au nom ──
    private fun trackName(o: JSONObject, withCodec: Boolean): String {
        // Builds a readable track name from "label", "lang" and "i".
        val lang = o.optString("lang")
        // sans libellé, le nom de la langue en français
        var label = o.optString("label")
        // A label equal to the language code counts as missing. "und" is treated as no language,
        // and runCatching turns any locale failure into an empty name. For example "fr" becomes
        // "Français".
        if (label.isEmpty() || label == lang) {
            label = runCatching {
                if (lang.isEmpty() || lang == "und") "" else
                    Locale(lang).getDisplayLanguage(Locale.FRENCH)
                        .replaceFirstChar { c -> c.uppercase() }
            }.getOrDefault("")
        }
        // Last resort, numbered from 1: index 0 gives "Piste 1".
        if (label.isEmpty()) label = "Piste " + (o.optInt("i") + 1)
        // Keeps the MIME subtype in upper case and maps a few names: "audio/mp4a-latm" becomes
        // "MP4A-LATM", then "AAC", so the result reads "Français  ·  AAC".
        val codec = o.optString("codec").substringAfter("/").uppercase()
            .replace("MP4A-LATM", "AAC").replace("MPEG-L2", "MP2")
            .replace("X-SUBRIP", "SRT").replace("X-SSA", "ASS")
        return if (withCodec && codec.isNotEmpty()) "$label  ·  $codec" else label
    }
    /**
     * Parses the player's track JSON. A missing player, missing type or malformed text all give an
     * empty array.
     */
    private fun tracks(type: String): JSONArray = runCatching {
        JSONObject(np()?.tracks() ?: "{}").optJSONArray(type) ?: JSONArray()
    }.getOrDefault(JSONArray())

    // ── les boutons ──
    private fun press(kind: String) {
        when (kind) {
            "q" -> {
                // Each variant shows "n   ·   c". Choosing a different id tunes it with an empty
                // group ("id|"); choosing the current one does nothing.
                val vars = data.optJSONArray("vars") ?: JSONArray()
                val items = (0 until vars.length()).map {
                    val v = vars.getJSONObject(it)
                    v.optString("id") to (v.optString("n") + "   ·   " + v.optString("c"))
                }
                openSide("Choisir la qualité", items, chId) { if (it != chId) h.js("ltune", "$it|") }
            }
            "audio" -> {
                val a = tracks("audio")
                // Fewer than two audio tracks leaves nothing to choose, so only a toast is shown.
                if (a.length() < 2) { h.toast("Une seule piste audio sur cette chaîne"); return }
                var cur = ""
                val items = (0 until a.length()).map {
                    val o = a.getJSONObject(it)
                    ("${o.optInt("g")}:${o.optInt("i")}").also { id -> if (o.optBoolean("on")) cur = id } to
                        trackName(o, true)
                }
                openSide("Piste audio", items, cur) {
                    // Splits the id back into two ints, so "1:0" selects audio group 1, index 0.
                    val p = it.split(":").map(String::toInt)
                    np()?.selectTrack("audio", p[0], p[1])
                }
            }
            "sub" -> {
                val t = tracks("text")
                if (t.length() == 0) { h.toast("Pas de sous-titres sur cette chaîne"); return }
                // "Désactivés" is always listed first and is current unless a text track is
                // flagged "on".
                var cur = "off"
                val items = ArrayList<Pair<String, String>>()
                items.add("off" to "Désactivés")
                for (x in 0 until t.length()) {
                    val o = t.getJSONObject(x)
                    val id = "${o.optInt("g")}:${o.optInt("i")}"
                    if (o.optBoolean("on")) cur = id
                    items.add(id to trackName(o, false))
                }
                openSide("Sous-titres", items, cur) {
                    // Turning subtitles off is sent as group -1, index 0.
                    if (it == "off") np()?.selectTrack("text", -1, 0)
                    else { val p = it.split(":").map(String::toInt)
                        np()?.selectTrack("text", p[0], p[1]) }
                }
            }
            "fit" -> {
                val items = listOf("contain" to "Original", "cover" to "Remplir l'écran",
                    "fill" to "Étirer")
                // Missing "fit" counts as "contain"; the choice is saved in data and sent as "lset
                // fit|value".
                val cur = data.optString("fit", "contain")
                openSide("Format de l'image", items, cur) {
                    data.put("fit", it)
                    h.js("lset", "fit|$it")
                }
            }
            "engine" -> {
                // A positive "engMb" adds the download size to the VLC row, as in "VLC  ·  12 Mo à
                // télécharger".
                val mb = data.optInt("engMb")
                val items = listOf("auto" to "Automatique", "exo" to "Lecteur intégré",
                    "vlc" to if (mb > 0) "VLC  ·  $mb Mo à télécharger" else "VLC")
                val cur = data.optString("engine", "auto")
                openSide("Moteur de lecture", items, cur) {
                    data.put("engine", it); h.js("lset", "engine|$it")
                }
            }
            else -> h.js("lfav", "")   // fav
        }
    }

    // ── le tick : message d'état, horloge, progression, pastilles ──
    private fun draw() {
        // Runs on every tick and on demand. The status pill is updated even when the overlay is
        // hidden; everything after the shown check is updated only while it is visible.
        val np = np()

        // « Chargement… » après 1,5 s de mise en mémoire tampon
        val nowMs = System.currentTimeMillis()
        // Buffering is timed from the first tick that sees it. With 500 ms ticks the message
        // appears on the tick at +2000 ms, because +1500 is not strictly greater than 1500. Any
        // tick without buffering resets the timer.
        if (np != null && errMsg.isEmpty() && np.wantsPlay() && np.buffering()) {
            if (bufSince == 0L) bufSince = nowMs
        } else bufSince = 0L
        // Priority: a sticky error, then a passing message, then loading. The error text adds the
        // retry and zap hints that key() implements.
        val msg = when {
            errMsg.isNotEmpty() -> "$errMsg\nOK pour réessayer  ·  haut / bas pour changer de chaîne"
            pageMsg.isNotEmpty() -> pageMsg
            bufSince > 0L && nowMs - bufSince > 1500L -> "Chargement…"
            else -> ""
        }
        // The text is only reassigned when it changes, so repeated ticks do not reset the view for
        // nothing.
        if (msg.isEmpty()) status.visibility = View.GONE
        else { if (status.text.toString() != msg) status.text = msg
            status.visibility = View.VISIBLE }
        if (!shown) return                         // rien d'autre ne bouge caché

        clock.text = hm.format(Date(nowMs))
        tRight.text = "●  DIRECT   " + hms.format(Date(nowMs))
        // Both progress bars get the same fraction, computed by nhPct from the programme's "s" and
        // "e".
        data.optJSONObject("now")?.let {
            val f = nhPct(it.optLong("s"), it.optLong("e"))
            bar.f = f; bar.invalidate()
            iBar.f = f; iBar.invalidate()
        }
        // The chip row is rebuilt only when the joined labels differ from the last signature, and
        // hidden when there are no labels.
        val chipTexts = np?.formatChips().orEmpty()
        val sig = chipTexts.joinToString("|")
        if (sig != chipsSig) {
            chipsSig = sig
            chips.removeAllViews()
            chipTexts.forEachIndexed { i, s ->
                chips.addView(chip(s), LinearLayout.LayoutParams(WRAP, WRAP)
                    .apply { if (i > 0) marginStart = h.u(5f) })
            }
            chips.visibility = if (chipTexts.isNotEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * A null strip is ignored. Setting wantGrp to the received group makes a pending stripAsk do
     * nothing. "at" picks the selected channel, and a missing value (-1) becomes 0.
     */
    private fun applyStrip(s: JSONObject?) {
        if (s == null) return
        stripGrp = s.optString("g")
        wantGrp = stripGrp
        cAd.set(s.optJSONArray("chans") ?: JSONArray(), false)
        cStrip.selectedPosition = s.optInt("at", -1).coerceAtLeast(0)
        pRestyle()
    }

    /**
     * Refreshes every field from data; it runs on each set().
     */
    private fun bind() {
        // Une autre chaîne ne doit jamais afficher l'ancien logo.
        if (logo.tag != data.optString("l")) {
            logo.visibility = View.GONE
            iLogo.visibility = View.GONE
        }
        h.load(logo, data.optString("l"), h.u(90f), false) { logo.visibility = View.VISIBLE }
        h.load(iLogo, data.optString("l"), h.u(90f), false) { iLogo.visibility = View.VISIBLE }
        name.text = data.optString("n")
        val now = data.optJSONObject("now")
        val next = data.optJSONObject("next")
        // Without a current programme, the title falls back to the channel object's own "t".
        title.text = now?.optString("t") ?: data.optString("t")
        iTitle.text = now?.optString("t") ?: "Programme non communiqué"
        if (now != null) {
            val horaire = "${hm.format(Date(now.optLong("s")))} - ${hm.format(Date(now.optLong("e")))}"
            tLeft.text = horaire
            iTime.text = "${data.optString("t")}   ·   $horaire"
            bar.visibility = View.VISIBLE
            iBar.visibility = View.VISIBLE
        } else {
            tLeft.text = "Programme non communiqué"
            iTime.text = data.optString("t")
            // The top bar stays INVISIBLE so the layout keeps its height, while the panel bar is
            // removed.
            bar.visibility = View.INVISIBLE
            iBar.visibility = View.GONE
        }
        val plot = now?.optString("d").orEmpty()
        iPlot.text = plot; iPlot.visibility = if (plot.isEmpty()) View.GONE else View.VISIBLE
        iNext.text = if (next != null) "Suivant : ${next.optString("t")}   ·   ${hm.format(Date(next.optLong("s")))} - ${hm.format(Date(next.optLong("e")))}" else ""
        iNext.visibility = if (next != null) View.VISIBLE else View.GONE
        // "Depuis le début" needs both cu == 1 and a current programme.
        bStart.visibility = if (data.optInt("cu") == 1 && now != null) View.VISIBLE else View.GONE
        val q = btns["q"]!!.apply {
            label = data.optString("q")
            // The quality button shows only when there are at least two variants; its label is
            // drawn by Glyph from "q".
            visibility = if ((data.optJSONArray("vars")?.length() ?: 0) > 1) View.VISIBLE else View.GONE
        }
        q.invalidate()
        // A filled star means favourite; invalidate() redraws it with the new state.
        btns["fav"]!!.apply { filled = data.optInt("fav") == 1; invalidate() }
        val eng = btns["engine"]!!
        val engineVis = if (data.optInt("engCan") == 1) View.VISIBLE else View.GONE
        btns["engine"]!!.visibility = engineVis
        // RIGHT from fav goes to the engine button only when that button is shown; otherwise it
        // stays on fav.
        btns["fav"]!!.nextFocusRightId =
            if (engineVis == View.VISIBLE) eng.id else btns["fav"]!!.id

        // onglets reconstruits seulement si leur liste a changé ; le focus
        // reste sur le même onglet (ou Info)
        val want = tabViews.entries.firstOrNull { it.value.isFocused }?.key
        // Only presence matters. With 3 favourites, no recents and cu 1 the signature is "1,0,1",
        // so a change from 3 to 4 favourites does not rebuild the tabs.
        val sig = listOf("favs", "recents").joinToString(",") {
            minOf(data.optJSONArray(it)?.length() ?: 0, 1).toString()
        } + "," + data.optInt("cu")
        if (sig != tabsRow.tag) {
            tabsRow.tag = sig
            // An open list tab is closed because its view is about to be replaced. Info may stay
            // open, and the rebuilt Info tab is styled as open.
            if (tab.isNotEmpty() && tab != "info") closeTab(false)
            buildTabs()
            // Focus returns to the tab of the same id, or to Info if that tab no longer exists.
            want?.let { (tabViews[it] ?: tabViews["info"])?.requestFocus() }
        }
        // Moves the red "live" outline to the newly tuned channel among the cards on screen.
        mRestyle(cStrip)
    }

    // ── API appelée par NativeHome ──
    fun set(j: JSONObject) {
        // A payload without on == true closes the player.
        if (!j.optBoolean("on")) { close(); return }
        val opening = !on; val changed = j.optString("id") != chId
        // sans "full", on garde les listes complètes précédentes
        if (!j.has("full")) {
            // Partial updates carry no lists, so the previous lists are copied into the new object
            // before it replaces data.
            listOf("groups", "strip", "favs", "recents").forEach { k ->
                if (data.has(k)) j.put(k, data.opt(k))
            }
        }
        data = j; chId = j.optString("id")
        // First opening: saves host focus, starts ticker, clears messages, resets tabs and the
        // sheet, and parks focus on idle while ctl stays hidden.
        if (opening) {
            backFocus = h.lastFocus; on = true
            view.visibility = View.VISIBLE
            h.playerMode(true)
            h.main.removeCallbacks(ticker)
            h.main.postDelayed(ticker, 500)
            errMsg = ""; pageMsg = ""; bufSince = 0
            chipsSig = "\u0000"                     // force le premier dessin des pastilles
            tab = ""; panel.visibility = View.GONE
            head.visibility = View.VISIBLE
            seekBox.visibility = View.VISIBLE
            closeSide(false)
            shown = false; ctl.animate().cancel(); ctl.visibility = View.INVISIBLE // caché d'abord
            // The tab signature is never empty, so clearing the tag forces bind() to rebuild the
            // tabs.
            tabsRow.tag = ""
            idle.requestFocus()
        }
        // A new channel discards its replay list, error and chips, and leaves a Replay tab that
        // belonged to the old channel.
        if (changed) {
            replay = null; errMsg = ""; chipsSig = "\u0000"
            closeSide(false)
            if (tab == "replay") closeTab(true)
        }
        // Group and strip data are applied only on full updates, and the strip only while neither
        // strip has focus, so the user's browsing is not moved under them. gStrip selects the last
        // group whose name matches stripGrp, or 0 if none does.
        if (j.has("full")) {
            groups = j.optJSONArray("groups") ?: JSONArray()
            gAd.notifyDataSetChanged()
            if (!cStrip.hasFocus() && !gStrip.hasFocus()) {
                applyStrip(j.optJSONObject("strip"))
                var pos = 0
                for (i in 0 until groups.length())
                    if (groups.optString(i) == stripGrp) pos = i
                gStrip.selectedPosition = pos
            }
        }
        bind()
        if (opening || changed) {
            // Opening or zapping shows the overlay without taking focus; hider then hides it 5 s
            // later unless keys keep waking it.
            if (!shown) show(false)
        }
    }

    fun state(j: JSONObject) {
        if (!on) return
        // A sticky message becomes errMsg, clears the passing message, closes the sheet and hides
        // the overlay. A non-sticky message replaces pageMsg and clears the error; an empty one
        // clears both.
        if (j.has("msg")) {
            val sticky = j.optBoolean("sticky")
            errMsg = if (sticky) j.optString("msg") else ""
            if (sticky) {
                pageMsg = ""
                closeSide(false); hide()
            } else pageMsg = j.optString("msg")
            // Drawn at once instead of waiting up to 500 ms for the next tick.
            draw()
        }
        j.optJSONObject("strip")?.let {
            // A strip is accepted if it is the group last asked for, or if the user is not in the
            // group row, so a late reply for a group already scrolled past is dropped.
            if (it.optString("g") == wantGrp || !gStrip.hasFocus()) applyStrip(it)
        }
        if (j.has("replay")) {
            replay = j.optJSONArray("replay") ?: JSONArray()
            // If the Replay tab is open, the list updates in place, and an empty result is
            // reported with a toast.
            if (tab == "replay") {
                tAd.set(replay!!, true)
                if (replay!!.length() == 0) h.toast("Rien à revoir sur cette chaîne pour l'instant")
            }
        }
    }

    /**
     * Stops all three runnables, closes the sheet without refocusing, hides the player and hands
     * the saved focus back to the host.
     */
    fun close() {
        if (!on) return
        on = false
        h.main.removeCallbacks(ticker); h.main.removeCallbacks(hider)
        h.main.removeCallbacks(stripAsk)
        closeSide(false)
        view.visibility = View.GONE; status.visibility = View.GONE
        h.lastFocus = backFocus; backFocus = null
        h.playerMode(false)
    }

    /**
     * Reasserts focus inside the player: the first sheet row if the sheet lacks focus, otherwise
     * idle, unless the shown overlay already holds focus.
     */
    fun focus() {
        val t = if (sideOn) {
            if (side.hasFocus()) return
            sideList.getChildAt(0) ?: return
        } else {
            if (shown && ctl.hasFocus()) return
            idle
        }
        t.requestFocus()
    }

    /**
     * Back unwinds one layer per press: the sheet, then an open tab, then the shown overlay (not
     * during a sticky error). Only after that does it send "lclose" to the host.
     */
    fun back() {
        if (sideOn) { closeSide(); return }
        if (tab.isNotEmpty()) { closeTab(true); wake(); return }
        if (shown && !idle.isFocused && errMsg.isEmpty()) { hide(); return }
        h.js("lclose", "")
    }

    /**
     * Every key treated as OK: D-pad centre, Enter and numpad Enter.
     */
    private fun ok(k: Int) = k == KeyEvent.KEYCODE_DPAD_CENTER ||
        k == KeyEvent.KEYCODE_ENTER || k == KeyEvent.KEYCODE_NUMPAD_ENTER

    // bouton rond dessiné : q = qualité (texte), audio = note, sub = cadre
    // à lignes, fit = cadre + rectangle, engine = cadre + lecture,
    // fav = étoile (remplie si favori)
    private inner class Glyph(val kind: String) : View(h.act) {
        /**
         * filled (favourite state) and label (quality text) are set by bind(), which then calls
         * invalidate().
         */
        var filled = false; var label = ""
        /**
         * A single paint reused across draws; each branch sets its own style before drawing.
         */
        private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }
        init {
            isFocusable = true; id = View.generateViewId()
            background = bg(false)
            // Focus swaps the background, scales the button to 1.12 and redraws so the ink
            // switches between white and black.
            setOnFocusChangeListener { v, f ->
                v.background = bg(f)
                v.animate().scaleX(if (f) 1.12f else 1f).scaleY(if (f) 1.12f else 1f)
                    .setDuration(120).start()
                invalidate()
                if (f) h.lastFocus = v
            }
        }
        private fun bg(f: Boolean) = if (f) h.pill(WHITE, h.uf(17f))
            else h.pill(Color.parseColor("#40FFFFFF"), h.uf(17f),
                Color.parseColor("#59FFFFFF"), h.u(0.7f).coerceAtLeast(1))
        /**
         * All coordinates are fractions of the width s, so each icon scales with the button.
         * Strokes are 6.5% of s, and 5.5% for the star.
         */
        override fun onDraw(c: Canvas) {
            val s = width.toFloat()
            val ink = if (isFocused) Color.BLACK else WHITE
            p.color = ink; p.strokeWidth = s * 0.065f
            when (kind) {
                "engine" -> {
                    p.style = Paint.Style.STROKE
                    c.drawRoundRect(s * 0.26f, s * 0.31f, s * 0.74f, s * 0.69f, s * 0.08f, s * 0.08f, p)
                    p.style = Paint.Style.FILL
                    val path = Path()
                    path.moveTo(s * 0.44f, s * 0.4f)
                    path.lineTo(s * 0.6f, s * 0.5f)
                    path.lineTo(s * 0.44f, s * 0.6f)
                    path.close()
                    c.drawPath(path, p)
                }
                "q" -> {
                    p.style = Paint.Style.FILL
                    p.typeface = h.bold; p.textAlign = Paint.Align.CENTER
                    val t = label.ifEmpty { "HD" }
                    // One or two characters, such as the default "HD", use 36% of the width;
                    // longer labels shrink to 30% to fit.
                    p.textSize = s * (if (t.length > 2) 0.30f else 0.36f)
                    // The baseline is moved down by half of (ascent + descent), which centres the
                    // text vertically on s / 2.
                    c.drawText(t, s / 2, s / 2 - (p.descent() + p.ascent()) / 2, p)
                }
                "sub" -> {
                    p.style = Paint.Style.STROKE
                    c.drawRoundRect(s * 0.27f, s * 0.34f, s * 0.73f, s * 0.66f, s * 0.07f, s * 0.07f, p)
                    c.drawLine(s * 0.36f, s * 0.48f, s * 0.46f, s * 0.48f, p)
                    c.drawLine(s * 0.54f, s * 0.48f, s * 0.64f, s * 0.48f, p)
                    c.drawLine(s * 0.36f, s * 0.57f, s * 0.58f, s * 0.57f, p)
                }
                "audio" -> {
                    p.style = Paint.Style.FILL
                    c.drawCircle(s * 0.42f, s * 0.66f, s * 0.09f, p)
                    p.style = Paint.Style.STROKE
                    c.drawLine(s * 0.5f, s * 0.66f, s * 0.5f, s * 0.32f, p)
                    c.drawLine(s * 0.5f, s * 0.32f, s * 0.64f, s * 0.39f, p)
                }
                "fit" -> {
                    p.style = Paint.Style.STROKE
                    c.drawRoundRect(s * 0.27f, s * 0.34f, s * 0.73f, s * 0.66f, s * 0.06f, s * 0.06f, p)
                    p.style = Paint.Style.FILL
                    c.drawRoundRect(s * 0.38f, s * 0.43f, s * 0.62f, s * 0.57f, s * 0.03f, s * 0.03f, p)
                }
                else -> {
                    val path = Path()
                    // Ten points alternate between an outer radius of 0.25·s and an inner radius
                    // of 0.11·s, starting straight up (-90°) and stepping 36°, which draws a
                    // five-pointed star.
                    for (i in 0 until 10) {
                        val r = if (i % 2 == 0) s * 0.25f else s * 0.11f
                        val ang = -Math.PI / 2 + i * Math.PI / 5
                        val x = s / 2 + (r * Math.cos(ang)).toFloat()
                        val y = s * 0.51f + (r * Math.sin(ang)).toFloat()
                        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                    }
                    path.close()
                    p.style = if (filled) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
                    p.strokeWidth = s * 0.055f
                    // An unfocused favourite is drawn in the accent colour; focused, it stays
                    // black on the white background.
                    if (filled && !isFocused) p.color = h.accent
                    c.drawPath(path, p)
                }
            }
        }
    }
}
