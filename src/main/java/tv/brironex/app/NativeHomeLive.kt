/*
 * Runs the Live tab: a column of groups, a one-column channel list in two VerticalGridViews, and a
 * sheet on the right with now and next guide data, an optional match panel and, in compact mode, a
 * square preview window. Data comes in through set, chans, epg, info and prev. Each replaces or
 * patches the state in memory (groups, items, focus and preview fields) and then refreshes the
 * adapters or the sheet. Focus and clicks go back out as h.js requests: lgroup, lmore, lfocus,
 * lepg and lplay. Delayed Runnables on h.main debounce group switches (220 ms) and detail requests
 * (320 ms), and a 60 s loop asks for guide data for the visible rows. square() rebuilds the whole
 * preview state in one place (the shade hole, the native rect, pill, chips and hints), and
 * shown(false) cancels pending work and forgets the preview.
 */
package tv.brironex.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Region
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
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

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Onglet Live natif : colonne des groupes, liste des chaînes à une
 * colonne, fiche à droite (EPG, match, « autres qualités ») et carré
 * d'aperçu vidéo en mode compact.
 */
class NativeHomeLive(h: NativeHome) : NativeHomePage(h) {

    private val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    private val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    private val WHITE = Color.WHITE
    private val GREY = Color.parseColor("#B3FFFFFF")
    private val DEF = Color.parseColor("#232738")
    /**
     * A 24-hour format used for every programme time range in the sheet. For example, a start and
     * end of 20:45 and 22:30 show as "20:45 - 22:30".
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.FRANCE)

    // ==== Données ====
    private var groups = JSONArray()
    /**
     * grp is the group whose channels are in items. pending is the group under focus in the
     * column, and it becomes grp only when grpAsk runs.
     */
    private var grp = ""
    private var pending = ""
    /**
     * The loaded channels of grp, in list order. total is the count sent with each chans batch, so
     * items.size < total means more batches can still be requested.
     */
    private val items = ArrayList<JSONObject>()
    private var total = 0
    /**
     * Channel id from set or chans. It picks the selected row when a group's first batch is
     * rebuilt.
     */
    private var cur = ""
    /**
     * The preview-square layout. set (key "prev") and prev (key "can") change it, and each change
     * runs layoutRight.
     */
    private var compact = false
    /**
     * The items.size at which lmore was last sent. Several rows bound near the end then send one
     * request per size. It is reset to -1 whenever the list is rebuilt.
     */
    private var askedFrom = -1
    /**
     * Mirrors shown(). The refresh loop, square() and the delayed reselect in prev all check it.
     */
    private var on = false

    // ==== Fiche courante + tonalité par logo ====
    private var focusId = ""
    /**
     * Name and logo URL of the focused channel. square() shows them in the window while no preview
     * is live.
     */
    private var focusName = ""
    private var focusUrl = ""
    /**
     * Colour computed from each loaded logo, keyed by logo URL. A recycled card takes its colour
     * at once on rebind; DEF is used until the logo has loaded once.
     */
    private val tints = HashMap<String, Int>()

    // ==== Colonnes & fiche ====
    /**
     * Root of the tab: shade, then columns, then popup.
     */
    override val view = FrameLayout(h.act)
    private val cols = FrameLayout(h.act)
    /**
     * Message shown over the channel area when a group's first batch is empty; its text depends on
     * the group name.
     */
    private val empty = h.text(12.5f, GREY, h.medium).apply {
        gravity = Gravity.CENTER; setLineSpacing(h.uf(3f), 1f); visibility = View.GONE
    }
    private val rLogo = ImageView(h.act).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
    }
    private val rName = h.text(19f, WHITE, h.bold).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
    /**
     * Holds the MAINTENANT tag, title, time range, progress bar and description of the current
     * programme.
     */
    private val rNowBox = h.col()
    private val rTitle = h.text(14f, WHITE, h.bold).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
    private val rTime = h.text(10.5f, GREY, h.bold)
    private val rBar = NativeHomeBar(h.act).apply { color = h.RED }
    private val rDesc = h.text(10.5f, Color.parseColor("#CCFFFFFF")).apply {
        maxLines = 4; ellipsize = TextUtils.TruncateAt.END; setLineSpacing(h.uf(2f), 1f)
    }
    private val rNextLab = h.text(11.5f, GREY, h.bold).apply { text = "Suivant" }
    private val rNext = h.col()
    private val rNone = h.text(11.5f, GREY).apply { text = "Guide des programmes non disponible" }
    /**
     * The sheet column. It stays INVISIBLE, keeping its space, until a channel is focused or, in
     * compact mode, a preview exists.
     */
    private val right = h.col()

    // ==== Aperçu ====
    private var prevId = ""
    /**
     * Preview channel as reported by prev(): id, name, logo URL, whether video plays, status
     * message and error flag.
     */
    private var prevName = ""
    private var prevUrl = ""
    private var prevPlay = false
    private var prevMsg = ""
    private var prevErr = false
    /**
     * When false, the pill adds "SON COUPÉ" while the focused channel is the one playing.
     */
    private var snd = true
    /**
     * rectOn tells whether a rect was sent to h.np. rectKey is the last position and size sent, so
     * setRect is only called again after a move or resize.
     */
    private var rectOn = false
    private var rectKey = ""
    /**
     * Set by full(). While true, square() neither places nor releases the rect.
     */
    private var fullOn = false
    /**
     * Every real key is "url|name" and so contains "|". This value can never match one, so the
     * first square() always sets up the window logo.
     */
    private var winKey = "\u0000"
    private var popOn = false
    /**
     * The view that had focus when the quality popup opened; closePop tries to return focus to it.
     */
    private var popBack: View? = null
    /**
     * Tab background, added first so it draws under everything, with a hole cut where the preview
     * window sits.
     */
    private val shade = Shade(h.act)
    /**
     * win stacks, bottom to top: winCard (logo, initials, hint), winPill, winChips and winFrame as
     * a border on top.
     */
    private val win = FrameLayout(h.act)
    private val winCard = FrameLayout(h.act)
    private val winFrame = View(h.act)
    private val winLogo = ImageView(h.act).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val winIni = h.text(30f, WHITE, h.bold).apply { gravity = Gravity.CENTER; maxLines = 1 }
    private val winHint = h.text(10.5f, Color.parseColor("#D9FFFFFF"), h.medium).apply {
        gravity = Gravity.CENTER; maxLines = 2; ellipsize = TextUtils.TruncateAt.END
    }
    /**
     * Pill and chips start transparent. square() fades them in only while the preview plays.
     */
    private val winPill = h.row().apply { alpha = 0f }
    private val winPillTxt = h.text(8.2f, WHITE, h.bold).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
    private val winChips = h.row().apply { alpha = 0f }
    /**
     * Line under the sheet telling what OK will do. layoutRight makes it visible only in compact
     * mode.
     */
    private val rHint = h.text(10.5f, Color.parseColor("#D9FFFFFF"), h.medium).apply {
        maxLines = 2; ellipsize = TextUtils.TruncateAt.END; visibility = View.GONE
    }

    // ==== Mode match ====
    private val rMatch = h.col().apply { visibility = View.GONE }
    private val mTop = h.text(8.2f, GREY, h.bold).apply {
        maxLines = 1; ellipsize = TextUtils.TruncateAt.END; letterSpacing = 0.04f
    }
    private val mH = ImageView(h.act).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val mA = ImageView(h.act).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val mHn = h.text(11.5f, WHITE, h.bold).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
    private val mAn = h.text(11.5f, WHITE, h.bold).apply {
        maxLines = 2; ellipsize = TextUtils.TruncateAt.END; gravity = Gravity.END
    }
    private val mScore = h.text(22f, WHITE, h.bold).apply { gravity = Gravity.CENTER; maxLines = 1 }
    private val mLab = h.text(7.6f, WHITE, h.bold).apply { gravity = Gravity.CENTER; maxLines = 1 }
    /**
     * True while the match panel shows. fillRight hides the description in compact mode while it
     * is set.
     */
    private var matchOn = false

    // ==== Pop « autres qualités » ====
    private val pop = FrameLayout(h.act)
    private val popTitle = h.text(17f, WHITE, h.bold).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
    private val popList = h.col()

    /**
     * Debounced group switch. It runs 220 ms after focus rests on a group (pickGroup), or at once
     * on DPAD_RIGHT. It commits pending to grp, restyles the rows, empties the channel list and
     * the sheet, then sends lgroup. It does nothing when pending is empty or is already loaded, so
     * an extra run changes nothing.
     */
    private val grpAsk = Runnable {
        if (pending.isEmpty() || pending == grp) return@Runnable
        grp = pending; gRestyle()
        items.clear(); total = 0; askedFrom = -1; cAd.notifyDataSetChanged()
        empty.visibility = View.GONE
        clearRight()
        h.js("lgroup", grp)
    }
    /**
     * Detail request posted 320 ms after a channel gains focus, so fast scrolling sends only the
     * last one. info() applies the answer only if focusId still matches.
     */
    private val infoAsk = Runnable { if (focusId.isNotEmpty()) h.js("lfocus", focusId) }
    /**
     * Refreshes the format chips; square() reposts it every 2.5 s while the focused channel plays.
     */
    private val chipsRun = Runnable { fillChips() }

    // EPG bouclée toutes les 60 s, arrêt automatique hors de l'onglet
    private val refresh = object : Runnable {
        // While the tab is shown, takes the smallest and largest adapter positions among attached
        // rows and sends lepg for that range. For example, rows 12 to 18 on screen send "12|18".
        // Negative positions (rows being removed) are skipped, and nothing is sent when no row is
        // bound or the view is hidden. It reposts itself every 60 s either way; shown() removes it
        // before posting, so only one loop runs.
        override fun run() {
            if (!on) return
            var mn = Int.MAX_VALUE; var mx = -1
            for (i in 0 until cList.childCount) {
                val p = cList.getChildViewHolder(cList.getChildAt(i)).adapterPosition
                if (p >= 0) { mn = minOf(mn, p); mx = maxOf(mx, p) }
            }
            if (mx >= 0 && view.isShown) h.js("lepg", "$mn|$mx")
            h.main.postDelayed(this, 60000)
        }
    }

    /**
     * Declared before the grids: properties initialise in order, so both adapters and both grids
     * exist when init runs.
     */
    private val gAd = GroupAd()
    private val cAd = ChanAd()
    /**
     * Item spacing of 2 for groups and 7 for channels, passed to vgrid.
     */
    private val gList = vgrid(2f)
    private val cList = vgrid(7f)

    // ==== Adaptateurs ====
    private inner class GroupAd : RecyclerView.Adapter<GroupHolder>() {
        // One row per entry of groups, read on bind as "n" for the name and "ct" for the count.
        override fun getItemCount() = groups.length()
        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): GroupHolder {
            val box = h.row().apply {
                setPadding(h.u(11f), 0, h.u(10f), 0)
                isFocusable = true
                layoutParams = ViewGroup.LayoutParams(MATCH, h.u(33f))
            }
            val t = h.text(12f, WHITE, h.bold).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
            val c = h.text(10f, GREY, h.bold)
            box.addView(t, LinearLayout.LayoutParams(0, WRAP, 1f))
            box.addView(c, LinearLayout.LayoutParams(WRAP, WRAP).apply { marginStart = h.u(8f) })
            val holder = GroupHolder(box, t, c)
            // Focus restyles the row. Gaining focus also stores the row as h.lastFocus and
            // schedules a switch through pickGroup. A click only moves into the channel list when
            // it has items.
            box.setOnFocusChangeListener { v, f ->
                gStyle(holder)
                if (f) { h.lastFocus = v; pickGroup(holder.name) }
            }
            // OK : passe à la liste des chaînes
            box.setOnClickListener { if (items.isNotEmpty()) cList.requestFocus() }
            return holder
        }
        // The name is kept on the holder because gStyle compares it with grp to mark the loaded
        // group.
        override fun onBindViewHolder(x: GroupHolder, pos: Int) {
            val g = groups.getJSONObject(pos)
            x.name = g.optString("n"); x.title.text = x.name
            x.count.text = g.optInt("ct").toString()
            gStyle(x)
        }
    }

    /**
     * Fixed-height cards. Logo and initials share the same slot, so the initials show until the
     * logo load callback hides them.
     */
    private inner class ChanAd : RecyclerView.Adapter<ChanHolder>() {
        override fun getItemCount() = items.size
        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): ChanHolder {
            val card = FrameLayout(h.act).apply {
                layoutParams = ViewGroup.LayoutParams(MATCH, h.u(80f))
                background = h.pill(DEF, h.uf(11f))
            }
            val x = ChanHolder(card)
            card.addView(x.logo, h.lp(h.u(66f), h.u(46f), Gravity.CENTER_VERTICAL or Gravity.START).apply { marginStart = h.u(12f) })
            card.addView(x.ini, h.lp(h.u(66f), h.u(46f), Gravity.CENTER_VERTICAL or Gravity.START).apply { marginStart = h.u(12f) })
            val col = h.col()
            col.addView(h.row().apply {
                addView(x.name, LinearLayout.LayoutParams(WRAP, WRAP))
                addView(x.badges, LinearLayout.LayoutParams(WRAP, WRAP).apply { marginStart = h.u(7f) })
            })
            x.nowRow.addView(tag("MAINTENANT"))
            x.nowRow.addView(x.now, LinearLayout.LayoutParams(WRAP, WRAP).apply { marginStart = h.u(6f) })
            col.addView(x.nowRow, h.llp(WRAP, WRAP, 5f))
            col.addView(x.bar, LinearLayout.LayoutParams(MATCH, maxOf(h.u(2.6f), 2)).apply { topMargin = h.u(6f) })
            col.addView(x.next, h.llp(WRAP, WRAP, 5f))
            col.addView(x.none, h.llp(WRAP, WRAP, 7f))
            card.addView(col, h.lp(MATCH, WRAP, Gravity.CENTER_VERTICAL).apply {
                marginStart = h.u(92f); marginEnd = h.u(14f)
            })
            card.addView(x.play, h.lp(WRAP, WRAP, Gravity.END or Gravity.TOP).apply {
                topMargin = h.u(8f); marginEnd = h.u(9f)
            })
            // Focus updates the sheet through chanFocus. On click, a channel with more than one
            // "v" entry opens the quality popup outside compact mode. Otherwise lplay is sent with
            // the channel's own id.
            h.focusable(card, h.uf(11f), 1.03f) { f -> if (f) chanFocus(x) }
            card.setOnClickListener {
                val c = x.item ?: return@setOnClickListener
                val v = c.optJSONArray("v")
                if (v != null && v.length() > 1 && !compact) openPop(c)
                else h.js("lplay", c.optString("id"))
            }
            return x
        }
        /**
         * epg() notifies with an "epg" payload. Only the guide lines are then rebound, so logo,
         * badges and tint are not redone. Without a payload it does a full bind.
         */
        override fun onBindViewHolder(x: ChanHolder, pos: Int, pay: MutableList<Any>) {
            if (pay.isNotEmpty()) { x.item = items[pos]; bindEpg(x, items[pos]) }
            else onBindViewHolder(x, pos)
        }
        /**
         * Full bind: name from "t", one red tag per "q" entry (3 apart after the first), and a
         * star when "fav" is 1.
         */
        override fun onBindViewHolder(x: ChanHolder, pos: Int) {
            val c = items[pos]
            x.item = c
            x.name.text = c.optString("t")
            x.badges.removeAllViews()
            c.optJSONArray("q")?.let { q ->
                for (k in 0 until q.length())
                    x.badges.addView(tag(q.optString(k)),
                        LinearLayout.LayoutParams(WRAP, WRAP).apply { if (k > 0) marginStart = h.u(3f) })
            }
            if (c.optInt("fav") == 1)
                x.badges.addView(h.text(9.5f, h.accent, h.bold).apply {
                    text = "\u2605"
                }, LinearLayout.LayoutParams(WRAP, WRAP).apply { marginStart = h.u(5f) })
            // The card gets its cached tint or DEF, and initials show first. The load callback
            // checks x.item === c because holders are recycled: a slow load for an earlier channel
            // must not hide initials or recolour a card now bound to another one. The tint is
            // computed once per logo URL, from the loaded bitmap.
            val logo = c.optString("l")
            x.card.background = h.pill(tints[logo] ?: DEF, h.uf(11f))
            x.ini.visibility = View.VISIBLE
            x.ini.text = initials(c.optString("t"))
            // With no logo, tag and image are cleared so a recycled holder does not keep the
            // previous channel's image.
            if (logo.isEmpty()) { x.logo.tag = ""; x.logo.setImageDrawable(null) }
            else h.load(x.logo, logo, h.u(90f), false) {
                if (x.item === c) x.ini.visibility = View.GONE
                if (x.item === c && logo !in tints) {
                    val t = nhTint((x.logo.drawable as? BitmapDrawable)?.bitmap)
                    tints[logo] = t
                    x.card.background = h.pill(t, h.uf(11f))
                }
            }
            bindEpg(x, c)
            // The ▶ badge shows only in compact mode, on rows whose id or one of whose "v" ids
            // equals prevId.
            x.play.visibility = if (compact && prevId.isNotEmpty() && has(c, prevId)) View.VISIBLE else View.GONE
            // Paging: binding any of the last 20 rows while fewer than total are loaded asks for
            // the batch at items.size. With 60 of 150 loaded, binding row 40 sends "grp|60" and
            // sets askedFrom to 60. Rows 41 to 59 send nothing more until chans appends and the
            // size changes.
            if (pos >= items.size - 20 && items.size < total && askedFrom != items.size) {
                askedFrom = items.size
                h.js("lmore", "$grp|${items.size}")
            }
        }
    }

    /**
     * name is the group name from the last bind; gStyle reads it.
     */
    private inner class GroupHolder(val box: LinearLayout, val title: TextView, val count: TextView)
        : RecyclerView.ViewHolder(box) { var name = "" }

    /**
     * item is the bound channel object. It is compared by identity in the logo callback and read
     * on focus and click.
     */
    private inner class ChanHolder(val card: FrameLayout) : RecyclerView.ViewHolder(card) {
        var item: JSONObject? = null
        val logo = ImageView(h.act).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        val ini = h.text(15f, WHITE, h.bold).apply { gravity = Gravity.CENTER }
        val name = h.text(13.5f, WHITE, h.bold).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        val badges = h.row()
        val nowRow = h.row()
        val now = h.text(11f, WHITE, h.bold).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        val bar = NativeHomeBar(h.act).apply { color = h.RED }
        val next = h.text(10f, GREY).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        val none = h.text(10.5f, GREY).apply { text = "Guide des programmes non disponible"; maxLines = 1 }
        val play = h.text(7.2f, WHITE, h.bold).apply {
            text = "\u25b6  EN LECTURE"; background = h.pill(h.RED, h.uf(8f))
            setPadding(h.u(6f), h.u(2f), h.u(7f), h.u(2f))
            visibility = View.GONE
        }
    }

    /**
     * Builds the view tree. The addView order sets drawing order: shade first, then the columns,
     * then the popup on top.
     */
    init {
        view.addView(shade, h.lp(MATCH, MATCH))
        gList.adapter = gAd
        gList.setPadding(0, h.u(4f), 0, h.u(30f))
        cList.adapter = cAd
        cList.setPadding(h.u(8f), h.u(6f), h.u(8f), h.u(40f))
        // Group column keys. UP on the first row calls h.focusBar. DOWN on the last row and LEFT
        // are consumed, so focus stays. RIGHT cancels the delay and commits a pending group, or
        // enters the channel list. Returning false lets the grid move normally.
        gList.setOnUnhandledKeyListener { e ->
            if (e.action != KeyEvent.ACTION_DOWN) return@setOnUnhandledKeyListener false
            when (e.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> if (gList.selectedPosition > 0) return@setOnUnhandledKeyListener false else h.focusBar()
                KeyEvent.KEYCODE_DPAD_DOWN -> if (gList.selectedPosition < groups.length() - 1) return@setOnUnhandledKeyListener false
                KeyEvent.KEYCODE_DPAD_LEFT -> Unit
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    h.main.removeCallbacks(grpAsk)
                    if (pending.isNotEmpty() && pending != grp) grpAsk.run()
                    else if (items.isNotEmpty()) cList.requestFocus()
                }
                else -> return@setOnUnhandledKeyListener false
            }
            true
        }
        // Channel list keys. UP on the first row calls h.focusBar, DOWN on the last row and RIGHT
        // are consumed, and LEFT returns to the group column.
        cList.setOnUnhandledKeyListener { e ->
            if (e.action != KeyEvent.ACTION_DOWN) return@setOnUnhandledKeyListener false
            when (e.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> if (cList.selectedPosition > 0) return@setOnUnhandledKeyListener false else h.focusBar()
                KeyEvent.KEYCODE_DPAD_DOWN -> if (cList.selectedPosition < items.size - 1) return@setOnUnhandledKeyListener false
                KeyEvent.KEYCODE_DPAD_LEFT -> gList.requestFocus()
                KeyEvent.KEYCODE_DPAD_RIGHT -> Unit
                else -> return@setOnUnhandledKeyListener false
            }
            true
        }
        // Groups at 28 (width 200), channels at 232 (width 416). The empty message lies over the
        // channel area, and the sheet is pinned to the end.
        cols.addView(gList, h.lp(h.u(200f), MATCH).apply { marginStart = h.u(28f) })
        cols.addView(cList, h.lp(h.u(416f), MATCH).apply { marginStart = h.u(232f) })
        cols.addView(empty, h.lp(h.u(400f), WRAP, Gravity.TOP).apply {
            marginStart = h.u(240f); topMargin = h.u(120f)
        })
        // Carré d'aperçu : carte, pastille, puces et cadre empilés
        winCard.background = h.grad(GradientDrawable.Orientation.TL_BR, "#FF282C3C", "#FF12141C").apply {
            cornerRadius = h.uf(11f)
        }
        // Logo and initials sit in the same top slot of the card, with the hint at the bottom.
        winCard.addView(winLogo, h.lp(h.u(150f), h.u(72f), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            topMargin = h.u(30f)
        })
        winCard.addView(winIni, h.lp(MATCH, h.u(72f), Gravity.TOP).apply { topMargin = h.u(30f) })
        winCard.addView(winHint, h.lp(MATCH, WRAP, Gravity.BOTTOM).apply {
            bottomMargin = h.u(20f); marginStart = h.u(14f); marginEnd = h.u(14f)
        })
        win.addView(winCard, h.lp(MATCH, MATCH))
        winPill.background = h.pill(Color.parseColor("#99000000"), h.uf(12f),
            Color.parseColor("#38FFFFFF"), maxOf(h.u(0.7f), 1))
        winPill.setPadding(h.u(8f), h.u(4f), h.u(9f), h.u(4f))
        winPill.addView(View(h.act).apply { background = h.pill(Color.parseColor("#FF3B46"), h.uf(3f)) },
            LinearLayout.LayoutParams(h.u(6f), h.u(6f)))
        winPill.addView(winPillTxt, LinearLayout.LayoutParams(WRAP, WRAP).apply { marginStart = h.u(6f) })
        win.addView(winPill, h.lp(WRAP, WRAP, Gravity.TOP or Gravity.START).apply {
            marginStart = h.u(8f); topMargin = h.u(8f); marginEnd = h.u(8f)
        })
        win.addView(winChips, h.lp(WRAP, WRAP, Gravity.BOTTOM or Gravity.END).apply {
            marginEnd = h.u(7f); bottomMargin = h.u(7f)
        })
        // Added last so its border draws over the card, pill and chips.
        win.addView(winFrame, h.lp(MATCH, MATCH))
        win.visibility = View.GONE
        // When win's bounds change, square() is posted, so the hole and native rect follow the
        // window after layout has finished.
        win.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
            if (l != ol || t != ot || r != or || b != ob) win.post { square() }
        }
        // Fixed height of 155 at the top of the sheet. layoutRight shows it only in compact mode.
        right.addView(win, LinearLayout.LayoutParams(MATCH, h.u(155f)))
        right.addView(h.row().apply {
            addView(rLogo, LinearLayout.LayoutParams(h.u(74f), h.u(50f)))
            addView(rName, LinearLayout.LayoutParams(0, WRAP, 1f).apply { marginStart = h.u(12f) })
        })
        rMatch.background = h.pill(Color.parseColor("#1AFFFFFF"), h.uf(12f),
            Color.parseColor("#24FFFFFF"), maxOf(h.u(0.6f), 1))
        rMatch.setPadding(h.u(11f), h.u(9f), h.u(11f), h.u(10f))
        rMatch.addView(mTop, LinearLayout.LayoutParams(MATCH, WRAP))
        // Home crest and name on the left, score column in the middle, away name end-aligned with
        // its crest on the right. The two names split the remaining width equally by weight.
        rMatch.addView(h.row().apply {
            val mid = h.col().apply { gravity = Gravity.CENTER_HORIZONTAL }
            mLab.setPadding(h.u(5f), h.u(1.4f), h.u(5f), h.u(1.4f))
            mid.addView(mScore, LinearLayout.LayoutParams(WRAP, WRAP))
            mid.addView(mLab, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = h.u(3f) })
            addView(mH, LinearLayout.LayoutParams(h.u(30f), h.u(30f)))
            addView(mHn, LinearLayout.LayoutParams(0, WRAP, 1f).apply { marginStart = h.u(6f) })
            addView(mid, LinearLayout.LayoutParams(WRAP, WRAP).apply {
                marginStart = h.u(6f); marginEnd = h.u(6f)
            })
            addView(mAn, LinearLayout.LayoutParams(0, WRAP, 1f).apply { marginEnd = h.u(6f) })
            addView(mA, LinearLayout.LayoutParams(h.u(30f), h.u(30f)))
        }, h.llp(MATCH, WRAP, 8f))
        right.addView(rMatch, h.llp(MATCH, WRAP, 10f))
        rNowBox.background = h.pill(Color.parseColor("#1AFFFFFF"), h.uf(12f))
        rNowBox.setPadding(h.u(13f), h.u(12f), h.u(13f), h.u(13f))
        rNowBox.addView(tag("MAINTENANT"), LinearLayout.LayoutParams(WRAP, WRAP))
        rNowBox.addView(rTitle, h.llp(MATCH, WRAP, 7f))
        rNowBox.addView(rTime, h.llp(MATCH, WRAP, 4f))
        rNowBox.addView(rBar, LinearLayout.LayoutParams(MATCH, maxOf(h.u(3f), 2)).apply { topMargin = h.u(8f) })
        rNowBox.addView(rDesc, h.llp(MATCH, WRAP, 9f))
        right.addView(rNowBox, h.llp(MATCH, WRAP, 16f))
        right.addView(rNone, h.llp(WRAP, WRAP, 18f))
        right.addView(rNextLab, h.llp(WRAP, WRAP, 16f))
        right.addView(rNext, h.llp(MATCH, WRAP, 8f))
        right.addView(rHint, h.llp(MATCH, WRAP, 12f))
        // Hidden until the first focus or preview makes the sheet visible.
        right.visibility = View.INVISIBLE
        cols.addView(right, h.lp(h.u(262f), WRAP, Gravity.END or Gravity.TOP).apply {
            marginEnd = h.u(34f); topMargin = h.u(8f)
        })
        view.addView(cols, h.lp(MATCH, MATCH).apply { topMargin = h.u(76f) })
        // Pop « autres qualités »
        pop.setBackgroundColor(Color.parseColor("#B3000000"))
        pop.isClickable = true
        pop.visibility = View.GONE
        val popBox = h.col().apply {
            background = h.pill(Color.parseColor("#FF1C1F2E"), h.uf(16f),
                Color.parseColor("#26FFFFFF"), maxOf(h.u(0.7f), 1))
            setPadding(h.u(20f), h.u(18f), h.u(20f), h.u(20f))
        }
        popBox.addView(popTitle)
        popBox.addView(h.text(11f, GREY, h.bold).apply { text = "Choisir la qualité" },
            h.llp(WRAP, WRAP, 3f))
        popBox.addView(popList, h.llp(MATCH, WRAP, 6f))
        pop.addView(popBox, h.lp(h.u(440f), WRAP, Gravity.CENTER))
        view.addView(pop, h.lp(MATCH, MATCH))
    }

    // ============================================================
    // Vues de base
    // ============================================================

    private fun vgrid(spac: Float) = VerticalGridView(h.act).apply {
        // One-column grid with no item animator. Children are not clipped, so cards scaled on
        // focus can spill over. The focused row is kept at 42% of the height, except that
        // WINDOW_ALIGN_BOTH_EDGE lets the first and last rows rest at the edges.
        id = View.generateViewId(); setNumColumns(1); setItemSpacing(h.u(spac))
        itemAnimator = null
        clipChildren = false; clipToPadding = false
        windowAlignment = VerticalGridView.WINDOW_ALIGN_BOTH_EDGE
        windowAlignmentOffsetPercent = 42f
    }

    /**
     * Small red label used for "MAINTENANT" and quality badges.
     */
    private fun tag(t: String) = h.text(7.4f, WHITE, h.bold).apply {
        text = t; background = h.pill(h.RED, h.uf(3.5f))
        setPadding(h.u(4.5f), h.u(1.4f), h.u(4.5f), h.u(1.4f))
    }

    /**
     * First letter of the first two words, uppercased: "canal plus sport" gives "CP". A blank name
     * gives "".
     */
    private fun initials(n: String) = n.split(" ").filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.take(1).uppercase() }

    /** Teinte vive et claire tirée d'une couleur ; une couleur terne donne un bleu par défaut. */
    private fun bright(c: Int): Int {
        // Keeps the hue. Saturation under 0.12 (greys, white) returns a fixed blue. Otherwise
        // saturation is clamped to 0.5–0.8 and value set to 0.95, so a dark red with s 0.9 and v
        // 0.3 becomes s 0.8 and v 0.95. square() uses it for the glow colour.
        val hsv = FloatArray(3); Color.colorToHSV(c, hsv)
        if (hsv[1] < 0.12f) return Color.parseColor("#8FA3FF")
        hsv[1] = hsv[1].coerceIn(0.5f, 0.8f); hsv[2] = 0.95f
        return Color.HSVToColor(hsv)
    }

    // ============================================================
    // Groupes
    // ============================================================

    private fun gStyle(x: GroupHolder) {
        // A focused row gets a white pill with black text. The loaded group (grp) gets a faint
        // pill, other rows none. Focus takes priority over selection.
        val foc = x.box.isFocused
        val sel = x.name == grp
        x.box.background = when {
            foc -> h.pill(WHITE, h.uf(9f))
            sel -> h.pill(Color.parseColor("#2EFFFFFF"), h.uf(9f))
            else -> null
        }
        x.title.setTextColor(if (foc) Color.BLACK else WHITE)
        x.count.setTextColor(Color.parseColor(if (foc) "#99000000" else "#8CFFFFFF"))
    }

    private fun gRestyle() {
        // Only attached rows are restyled here; other rows get their style on bind.
        for (i in 0 until gList.childCount)
            (gList.getChildViewHolder(gList.getChildAt(i)) as? GroupHolder)?.let { gStyle(it) }
    }

    /**
     * Each focus move replaces pending and cancels the earlier post. grpAsk runs only if focus
     * rests 220 ms on a different group, and going back to the loaded group cancels a pending
     * switch.
     */
    private fun pickGroup(name: String) {
        pending = name
        h.main.removeCallbacks(grpAsk)
        if (name != grp) h.main.postDelayed(grpAsk, 220)
    }

    // ============================================================
    // Chaînes
    // ============================================================

    private fun bindEpg(x: ChanHolder, c: JSONObject) {
        // "now" is read as [title, start, end], with the bar fraction from start and end. "nx"
        // gives the next title. A missing next line is INVISIBLE, keeping its space. Without "now"
        // only the "not available" line shows.
        val now = c.optJSONArray("now")
        if (now != null) {
            x.nowRow.visibility = View.VISIBLE; x.bar.visibility = View.VISIBLE; x.none.visibility = View.GONE
            x.now.text = now.optString(0)
            x.bar.f = nhPct(now.optLong(1), now.optLong(2)); x.bar.invalidate()
            val nx = c.optJSONArray("nx")
            x.next.text = if (nx != null) "Suivant : " + nx.optString(0) else ""
            x.next.visibility = if (nx != null) View.VISIBLE else View.INVISIBLE
        } else {
            x.nowRow.visibility = View.GONE; x.bar.visibility = View.GONE
            x.next.visibility = View.GONE; x.none.visibility = View.VISIBLE
        }
    }

    /**
     * A focus on the channel already shown returns early, so no new detail request goes out.
     * layoutRight clears focusId to force a replay.
     */
    private fun chanFocus(x: ChanHolder) {
        val c = x.item ?: return
        val id = c.optString("id")
        if (id == focusId) return
        focusId = id
        focusName = c.optString("t")
        focusUrl = c.optString("l")
        rName.text = focusName
        // Le logo de fiche reste caché jusqu'à son chargement ; en compact
        // il n'est pas chargé
        rLogo.visibility = View.GONE
        rMatch.visibility = View.GONE
        matchOn = false
        if (!compact) {
            h.load(rLogo, focusUrl, h.u(120f), false) { rLogo.visibility = View.VISIBLE }
        }
        // Rendu immédiat depuis les données de la chaîne ; le détail suit
        // par la demande différée (lfocus, 320 ms)
        val now = c.optJSONArray("now")
        val nx = c.optJSONArray("nx")
        // Builds from the card's own arrays the same shapes info() supplies: a now object with t,
        // s and e, and a next array. The sheet then fills at once. No "d" is given, so the
        // description stays hidden until the detail arrives.
        fillRight(
            now?.let { JSONObject().put("t", it.optString(0)).put("s", it.optLong(1)).put("e", it.optLong(2)) },
            if (nx != null) JSONArray().put(JSONObject().put("t", nx.optString(0))
                .put("s", nx.optLong(1)).put("e", nx.optLong(2))) else JSONArray()
        )
        h.main.removeCallbacks(infoAsk)
        h.main.postDelayed(infoAsk, 320)
        // The focus change can turn match on or off and changes the hints, so the preview is
        // rebuilt.
        square()
    }

    /**
     * Called on group switch and when a first batch is empty.
     */
    private fun clearRight() {
        focusId = ""; focusName = ""; focusUrl = ""
        // La fiche reste affichée en compact tant que le carré existe
        rMatch.visibility = View.GONE
        matchOn = false
        // In compact mode with a preview, the sheet stays visible but its guide parts and name are
        // hidden, leaving the window and hint.
        right.visibility = if (compact && prevId.isNotEmpty()) View.VISIBLE else View.INVISIBLE
        if (compact) {
            rNowBox.visibility = View.GONE
            rNone.visibility = View.GONE
            rNextLab.visibility = View.GONE
            rNext.visibility = View.GONE
            rName.text = ""
        }
        square()
    }

    /**
     * With no now and an empty next array, only the "not available" line shows and the method
     * returns.
     */
    private fun fillRight(now: JSONObject?, next: JSONArray) {
        right.visibility = View.VISIBLE
        if (now == null && next.length() == 0) {
            rNowBox.visibility = View.GONE; rNextLab.visibility = View.GONE
            rNext.visibility = View.GONE; rNone.visibility = View.VISIBLE
            return
        }
        rNone.visibility = View.GONE
        if (now != null) {
            rNowBox.visibility = View.VISIBLE
            rTitle.text = now.optString("t")
            val s = now.optLong("s"); val e = now.optLong("e")
            // s and e are epoch millis, formatted with timeFormat.
            rTime.text = "${timeFormat.format(Date(s))} - ${timeFormat.format(Date(e))}"
            rBar.f = nhPct(s, e); rBar.invalidate()
            val d = now.optString("d")
            rDesc.text = d
            // En compact, deux lignes au plus ; masqué quand le panneau
            // match est affiché
            rDesc.maxLines = if (compact) 2 else 4
            // Hidden when empty, or in compact mode while the match panel takes the space.
            rDesc.visibility = if (d.isEmpty() || (compact && matchOn)) View.GONE else View.VISIBLE
        } else rNowBox.visibility = View.GONE
        rNext.removeAllViews()
        // rNext follows the label: hidden when there are no next entries.
        rNextLab.visibility = if (next.length() > 0) View.VISIBLE else View.GONE
        rNext.visibility = rNextLab.visibility
        // In compact mode only the first next entry shows, as one line "Ensuite HH:mm · title".
        // The label is hidden and the full list below is skipped.
        if (compact) {
            // Une ligne discrète : heure et titre du programme suivant
            rNextLab.visibility = View.GONE
            if (next.length() > 0) {
                val nx = next.getJSONObject(0)
                rNext.addView(h.text(10.5f, Color.parseColor("#CCFFFFFF"), h.medium).apply {
                    text = "Ensuite ${timeFormat.format(Date(nx.optLong("s")))}  ·  ${nx.optString("t")}"
                    maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                })
            }
            return
        }
        // Outside compact mode, up to four next entries, each with time range, title and optional
        // two-line description. The first has no top margin.
        for (k in 0 until minOf(4, next.length())) {
            val n = next.getJSONObject(k)
            val row = h.col()
            row.addView(h.text(9.5f, GREY, h.bold).apply {
                text = "${timeFormat.format(Date(n.optLong("s")))} - ${timeFormat.format(Date(n.optLong("e")))}"
            })
            row.addView(h.text(12f, WHITE, h.bold).apply {
                text = n.optString("t"); maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            }, h.llp(WRAP, WRAP, 2f))
            val d = n.optString("d")
            if (d.isNotEmpty()) row.addView(h.text(9.8f, Color.parseColor("#99FFFFFF")).apply {
                text = d; maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            }, h.llp(WRAP, WRAP, 2f))
            rNext.addView(row, h.llp(MATCH, WRAP, if (k == 0) 0f else 10f))
        }
    }

    // ============================================================
    // « Autres qualités »
    // ============================================================

    private fun openPop(c: JSONObject) {
        // One row per "v" entry, showing its "n" and "c". A click closes the popup and sends lplay
        // with that entry's id. Initial focus goes to the row whose id equals the channel's own
        // id, else to the first row.
        val v = c.optJSONArray("v") ?: return
        popTitle.text = c.optString("t")
        popList.removeAllViews()
        var focus: View? = null
        for (i in 0 until v.length()) {
            val o = v.getJSONObject(i)
            val vid = o.optString("id")
            val row = FrameLayout(h.act).apply {
                isFocusable = true
                background = h.pill(Color.parseColor("#14FFFFFF"), h.uf(10f))
            }
            row.addView(h.text(12.5f, WHITE, h.bold).apply {
                text = o.optString("n"); maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            }, h.lp(h.u(250f), WRAP, Gravity.CENTER_VERTICAL or Gravity.START).apply {
                marginStart = h.u(14f)
            })
            row.addView(h.text(10f, GREY, h.bold).apply {
                text = o.optString("c"); maxLines = 1
            }, h.lp(WRAP, WRAP, Gravity.CENTER_VERTICAL or Gravity.END).apply { marginEnd = h.u(14f) })
            row.setOnFocusChangeListener { v2, f ->
                v2.background = if (f) h.pill(Color.parseColor("#59D62828"), h.uf(10f),
                    h.RED, maxOf(h.u(1.3f), 2))
                else h.pill(Color.parseColor("#14FFFFFF"), h.uf(10f))
            }
            row.setOnClickListener { closePop(); h.js("lplay", vid) }
            // Le focus reste dans la liste : gauche/droite et les bords sont bloqués
            val last = i == v.length() - 1; val first = i == 0
            // Returning true consumes the key: left and right always, up on the first row, down on
            // the last. Focus cannot leave the list.
            row.setOnKeyListener { _, kc, ev ->
                if (ev.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (kc) {
                    KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> true
                    KeyEvent.KEYCODE_DPAD_UP -> first
                    KeyEvent.KEYCODE_DPAD_DOWN -> last
                    else -> false
                }
            }
            popList.addView(row, LinearLayout.LayoutParams(MATCH, h.u(40f)).apply { topMargin = h.u(6f) })
            if (vid == c.optString("id")) focus = row
        }
        // Saves focus and blocks descendant focus in cols, so the remote cannot reach cards behind
        // the overlay. It then fades in over 130 ms.
        popBack = h.lastFocus
        popOn = true
        cols.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        pop.visibility = View.VISIBLE
        pop.alpha = 0f
        pop.animate().alpha(1f).setDuration(130).start()
        (focus ?: popList.getChildAt(0))?.requestFocus()
    }

    /**
     * Does nothing when closed. Focus goes back to the saved view if it is still attached and
     * accepts focus, otherwise to the channel list.
     */
    private fun closePop() {
        if (!popOn) return
        popOn = false
        pop.animate().cancel(); pop.visibility = View.GONE
        cols.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        val b = popBack; popBack = null
        if (b == null || !b.isAttachedToWindow || !b.requestFocus()) cList.requestFocus()
    }

    /**
     * True when id is the channel's id or one of its "v" ids. An empty id never matches. It finds
     * the row of prevId or cur even when that id is a quality variant.
     */
    private fun has(c: JSONObject, id: String): Boolean {
        if (id.isEmpty()) return false
        if (c.optString("id") == id) return true
        val v = c.optJSONArray("v") ?: return false
        for (i in 0 until v.length()) if (v.getJSONObject(i).optString("id") == id) return true
        return false
    }

    // ============================================================
    // Aperçu mode carré
    // ============================================================

    /** Fond de l'onglet, percé à l'emplacement du carré d'aperçu, avec halo optionnel. */
    private inner class Shade(c: Context) : View(c) {
        /**
         * With hole null the gradient fills the view. Otherwise everything except the rounded hole
         * is painted, with an optional glow.
         */
        private var hole: RectF? = null
        private var rad = 0f
        private var glow = 0
        private val path = Path()
        private val bg = h.grad(GradientDrawable.Orientation.TL_BR,
            "#FF171A2E", "#FF0B0D16", "#FF07080D")
        private val gp = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * Returns early for an equal rect (RectF compares coordinates) and the same glow; radius
         * is not compared. The glow is a radial gradient centred on the hole with radius 1.02 ×
         * its width: alpha 150 at the centre, 84 at 56%, transparent at the edge. g = 0 means no
         * glow.
         */
        fun set(r: RectF?, radius: Float, g: Int) {
            if (r == hole && g == glow) return
            hole = r; rad = radius; glow = g
            gp.shader = if (r != null && g != 0) RadialGradient(r.centerX(), r.centerY(),
                r.width() * 1.02f,
                intArrayOf(Color.argb(150, Color.red(g), Color.green(g), Color.blue(g)),
                    Color.argb(84, Color.red(g), Color.green(g), Color.blue(g)), Color.TRANSPARENT),
                floatArrayOf(0f, 0.56f, 1f), Shader.TileMode.CLAMP) else null
            invalidate()
        }
        override fun onDraw(cv: Canvas) {
            val r = hole
            if (r == null) {
                bg.setBounds(0, 0, width, height); bg.draw(cv); return
            }
            path.reset(); path.addRoundRect(r, rad, rad, Path.Direction.CW)
            cv.save()
            // clipOutPath exists from API 26. Older versions get the same result with a DIFFERENCE
            // clip.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) cv.clipOutPath(path)
            else @Suppress("DEPRECATION") cv.clipPath(path, Region.Op.DIFFERENCE)
            bg.setBounds(0, 0, width, height); bg.draw(cv)
            if (gp.shader != null) cv.drawRect(0f, 0f, width.toFloat(), height.toFloat(), gp)
            cv.restore()
        }
    }

    /**
     * If win has no width yet or is not shown, the hole is removed and rectOn is left unchanged.
     * The hole uses win's offset from view, where shade sits at 0,0. The native rect uses window
     * coordinates divided by density.
     */
    private fun placeRect(glow: Int) {
        if (win.width <= 0 || !win.isShown) { shade.set(null, 0f, 0); return }
        val wl = IntArray(2); win.getLocationInWindow(wl)
        val rl = IntArray(2); view.getLocationInWindow(rl)
        val rad = h.uf(11f)
        val d = h.act.resources.displayMetrics.density
        shade.set(RectF((wl[0] - rl[0]).toFloat(), (wl[1] - rl[1]).toFloat(),
            (wl[0] - rl[0] + win.width).toFloat(), (wl[1] - rl[1] + win.height).toFloat()), rad, glow)
        // Lecteur natif aligné sur le même rectangle, en dp
        val key = "${wl[0]},${wl[1]},${win.width},${win.height}"
        if (key != rectKey) {
            rectKey = key
            // Exceptions from setRect are dropped. rectKey is already updated, so the same key is
            // not sent again.
            runCatching {
                h.np?.setRect(wl[0] / d, wl[1] / d, win.width / d, win.height / d, rad / d)
            }
        }
        rectOn = true
    }

    /**
     * The hole always goes. The zero rect is sent only if a rect was placed, and rectKey is
     * cleared so the next placeRect sends again.
     */
    private fun releaseRect() {
        shade.set(null, 0f, 0)
        if (rectOn) {
            rectOn = false; rectKey = ""
            runCatching { h.np?.setRect(0f, 0f, 0f, 0f, 0f) }
        }
    }

    /**
     * At most three strings from formatChips. An exception or null gives no chips.
     */
    private fun fillChips() {
        winChips.removeAllViews()
        val chips = runCatching { h.np?.formatChips() }.getOrNull() ?: emptyList()
        for ((k, chip) in chips.take(3).withIndex()) {
            val tv = h.text(7.4f, WHITE, h.bold).apply {
                text = chip
                background = h.pill(Color.parseColor("#A6000000"), h.uf(4f),
                    Color.parseColor("#38FFFFFF"), maxOf(h.u(0.6f), 1))
                setPadding(h.u(5f), h.u(2f), h.u(5f), h.u(2f))
            }
            winChips.addView(tv, LinearLayout.LayoutParams(WRAP, WRAP)
                .apply { if (k > 0) marginStart = h.u(4f) })
        }
    }

    /**
     * live means compact, tab shown, not full screen and a preview id set. match means the focused
     * channel is the preview, or one of its "v" ids is. playing means live and video running. Say
     * B is focused while A plays: live true, match false, playing true. That gives a glowing hole,
     * the card fading out, the pill "TU REGARDES · A", chips hidden and the hint "OK · lancer B à
     * la place".
     */
    private fun square() {
        val live = compact && on && !fullOn && prevId.isNotEmpty()
        val match = live && (focusId == prevId || items.any { it.optString("id") == focusId && has(it, prevId) })
        val playing = live && prevPlay
        if (!fullOn) {
            // The glow takes the preview logo's tint made bright, and is 0 (none) until playback
            // starts.
            if (live) placeRect(if (playing) bright(tints[prevUrl] ?: DEF) else 0)
            else releaseRect()
        }
        // h.glass also stays on in full screen while compact.
        h.glass(live || (fullOn && compact))
        // The window shows the preview channel when live, else the focused channel.
        val url = if (live) prevUrl else focusUrl
        val name = if (live) prevName else focusName
        val key = "$url|$name"
        // The logo is reloaded only when url|name changes. The callback checks winKey, so a late
        // load for an older key cannot hide the new initials.
        if (key != winKey) {
            winKey = key; winLogo.setImageDrawable(null); winIni.text = initials(name)
            winIni.visibility = View.VISIBLE
            if (url.isEmpty()) winLogo.tag = ""
            else h.load(winLogo, url, h.u(240f), false) { if (winKey == key) winIni.visibility = View.GONE }
        }
        // Pendant la mise en place, un seul message sous le logo
        winHint.text = if (!live) (if (focusId.isEmpty()) "" else "OK  ·  lancer la chaîne")
            else (if (prevMsg.isNotEmpty()) prevMsg else "Chargement de l'image…")
        // Once playing, the card fades out over 280 ms and no longer covers the hole. Otherwise it
        // is reset to opaque at once.
        winCard.animate().cancel()
        if (playing) winCard.animate().alpha(0f).setDuration(280).start()
        else winCard.alpha = 1f
        // A thicker white border while playing, a faint thin one otherwise.
        winFrame.background = if (playing) h.pill(Color.TRANSPARENT, h.uf(11f), Color.WHITE, maxOf(h.u(1.5f), 2))
        else h.pill(Color.TRANSPARENT, h.uf(11f), Color.parseColor("#29FFFFFF"), maxOf(h.u(0.7f), 1))
        // Pastille : tu regardes / en direct · son coupé
        winPillTxt.text = if (match) (if (snd) "EN DIRECT" else "EN DIRECT  ·  SON COUPÉ")
            else "TU REGARDES  ·  $prevName"
        winPill.animate().cancel()
        winPill.animate().alpha(if (playing) 1f else 0f).setDuration(200).start()
        // While the focused channel plays, chips are filled now and again 2.5 s later. chipsRun
        // runs fillChips, not square, so it does not repost itself.
        h.main.removeCallbacks(chipsRun)
        if (playing && match) { fillChips(); h.main.postDelayed(chipsRun, 2500) }
        winChips.animate().cancel()
        winChips.animate().alpha(if (playing && match) 1f else 0f).setDuration(200).start()
        // Empty outside compact mode or with no focus. The cases are checked in order: focused
        // preview playing, then errored, then idle, then another channel playing, else start in
        // the square.
        rHint.text = if (!compact || focusId.isEmpty()) ""
            else when {
                match && prevPlay -> "OK  ·  plein écran, sans coupure"
                match && prevErr -> "OK  ·  réessayer"
                match -> "OK  ·  plein écran"
                playing -> "OK  ·  lancer $focusName à la place"
                else -> "OK  ·  lancer la chaîne dans le carré"
            }
        // Pastille ▶ sur la chaîne en lecture, en compact
        for (i in 0 until cList.childCount) {
            // Attached rows are updated directly, because no rebind happens when only the preview
            // changes.
            val x = cList.getChildViewHolder(cList.getChildAt(i)) as? ChanHolder ?: continue
            val c = x.item
            x.play.visibility = if (compact && prevId.isNotEmpty() && c != null && has(c, prevId))
                View.VISIBLE else View.GONE
        }
    }

    /**
     * Forgets the preview, leaves full screen, stops the chips and gives back the rect and glass.
     */
    private fun squareOff() {
        prevId = ""; prevName = ""; prevUrl = ""; prevPlay = false; prevMsg = ""; prevErr = false
        fullOn = false
        h.main.removeCallbacks(chipsRun)
        releaseRect()
        h.glass(false)
    }

    /**
     * Repeated calls with the same value are ignored. Entering releases the rect; leaving posts
     * square() so it runs after layout.
     */
    fun full(f: Boolean) {
        if (f == fullOn) return
        fullOn = f
        // Plein écran : le rect est relâché ; au retour, le carré est replacé
        if (f) releaseRect()
        else view.post { square() }
    }

    // ============================================================
    // Mises à jour poussées
    // ============================================================

    fun set(j: JSONObject) {
        // Replaces groups and cur. A new grp empties the list. The "prev" key can switch compact
        // mode.
        groups = j.optJSONArray("groups") ?: JSONArray()
        cur = j.optString("cur")
        val g = j.optString("grp")
        if (g != grp) {
            grp = g; items.clear(); total = 0; askedFrom = -1; cAd.notifyDataSetChanged()
        }
        if (j.has("prev")) {
            val c = j.optInt("prev") == 1
            if (c != compact) { compact = c; layoutRight() }
        }
        // Reset to the loaded group so a debounced pick no longer counts as a change.
        pending = grp
        gAd.notifyDataSetChanged()
        var sel = 0
        for (k in 0 until groups.length())
            // Selects the loaded group's row (the last match, or 0 if none), but not while the
            // column has focus, so it does not jump under the user.
            if (groups.getJSONObject(k).optString("n") == grp) sel = k
        if (!gList.hasFocus()) gList.setSelectedPosition(sel)
    }

    fun chans(j: JSONObject) {
        // Batch of channels for group "g", starting at index "from", with "n" as the full count.
        val g = j.optString("g")
        val from = j.optInt("from")
        val arr = j.optJSONArray("items") ?: JSONArray()
        if (j.has("cur")) cur = j.optString("cur")
        // Un lot tardif d'un groupe déjà quitté est ignoré
        if (g != grp) return
        total = j.optInt("n")
        // For a first batch, if arr is non-empty, items is at least as long and total is not below
        // the current size, rows are replaced in place. With 120 loaded, total 150 and a new batch
        // of 60, rows 0–59 are replaced and 60–119 kept. Otherwise the list is rebuilt and the row
        // matching cur is selected, or 0.
        if (from == 0) {
            // Premier lot : vidage et remplissage
            if (arr.length() > 0 && items.size >= arr.length() && total >= items.size) {
                // Même groupe repoussé : ligne à ligne, la liste garde son
                // contenu et son défilement
                for (k in 0 until arr.length()) items[k] = arr.getJSONObject(k)
                cAd.notifyItemRangeChanged(0, arr.length())
            } else {
                items.clear()
                for (k in 0 until arr.length()) items.add(arr.getJSONObject(k))
                askedFrom = -1; cAd.notifyDataSetChanged()
                var back = 0
                for ((k, c) in items.withIndex()) if (has(c, cur)) { back = k; break }
                cList.setSelectedPosition(maxOf(0, back))
            }
            empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            empty.text = when (grp) {
                "Favoris" -> "Aucun favori pour l'instant.\nPendant une chaîne, le bouton étoile l'ajoute ici."
                "Récents" -> "Les chaînes que tu regardes\napparaîtront ici."
                else -> "Aucune chaîne dans cette catégorie."
            }
            // An empty group also clears the sheet.
            if (items.isEmpty()) clearRight()
            // Si rien ne tient le focus (tombé avec la grille vidée),
            // remonter dans la liste — sinon l'écran reste muet
            if (on && !popOn && h.orphan()) focusFirst()
        } else if (from == items.size) {
            // Lot suivant, raccroché à la liste restée à l'écran
            for (k in 0 until arr.length()) items.add(arr.getJSONObject(k))
            // Only a batch starting at items.size is appended. Any other from is ignored, so a
            // repeated answer for an offset already passed is not added twice.
            cAd.notifyItemRangeInserted(from, arr.length())
        }
    }

    /**
     * "e" maps channel id to [now, next]. Matching objects are patched in place and rebound with
     * the "epg" payload. A null value removes both keys. Ids absent from "e" keep their data.
     */
    fun epg(j: JSONObject) {
        if (j.optString("g") != grp) return
        val e = j.optJSONObject("e") ?: return
        for ((k, c) in items.withIndex()) {
            val id = c.optString("id")
            if (e.has(id)) {
                val ev = e.optJSONArray(id)
                if (ev != null) {
                    c.put("now", ev.optJSONArray(0))
                    val nx = ev.optJSONArray(1)
                    // Suivant absent : effacé, pas conservé
                    if (nx != null) c.put("nx", nx) else c.remove("nx")
                } else {
                    c.remove("now"); c.remove("nx")
                }
                cAd.notifyItemChanged(k, "epg")
            }
        }
    }

    /** Ajuste la fiche droite au mode compact (carré d'aperçu) ou normal. */
    private fun layoutRight() {
        // Compact mode widens the sheet to 276, shows the window, drops the name's start margin
        // and tightens the now box. Logo and description are hidden until the next focus refills
        // them.
        val lp = right.layoutParams as FrameLayout.LayoutParams
        lp.width = h.u(if (compact) 276f else 262f)
        lp.marginEnd = h.u(if (compact) 30f else 34f)
        right.layoutParams = lp
        win.visibility = if (compact) View.VISIBLE else View.GONE
        rName.layoutParams = (rName.layoutParams as LinearLayout.LayoutParams)
            .apply { marginStart = if (compact) 0 else h.u(12f) }
        (rName.parent as View).let { v -> v.layoutParams = (v.layoutParams as LinearLayout.LayoutParams)
            .apply { topMargin = if (compact) h.u(12f) else 0 } }
        rNowBox.layoutParams = (rNowBox.layoutParams as LinearLayout.LayoutParams)
            .apply { topMargin = h.u(if (compact) 10f else 16f) }
        rNowBox.setPadding(h.u(13f), h.u(if (compact) 10f else 12f),
            h.u(13f), h.u(if (compact) 11f else 13f))
        rLogo.visibility = View.GONE
        rHint.visibility = if (compact) View.VISIBLE else View.GONE
        rDesc.visibility = View.GONE
        // Hors compact le panneau match n'a plus lieu d'être
        if (!compact) showMatch(null)
        // Rejoue selon le mode comme un focus frais (même fiche)
        if (focusId.isNotEmpty()) {
            // Clears focusId so chanFocus does not return early and the same sheet is rebuilt for
            // the new mode. If that row is not attached, the sheet is hidden.
            val id = focusId; focusId = ""
            val pos = items.indexOfFirst { it.optString("id") == id }
            val vh = if (pos >= 0) cList.findViewHolderForAdapterPosition(pos) as? ChanHolder else null
            if (vh != null) chanFocus(vh) else right.visibility = View.INVISIBLE
        }
        square()
    }

    /**
     * "can" sets compact mode, "snd" defaults to 1, and "on" other than 1 forgets the preview.
     */
    fun prev(j: JSONObject) {
        val c = j.optInt("can") == 1
        snd = j.optInt("snd", 1) == 1
        if (c != compact) { compact = c; layoutRight() }
        if (j.optInt("on") != 1) {
            prevId = ""; prevName = ""; prevUrl = ""; prevPlay = false
            prevMsg = ""; prevErr = false
        } else {
            val id = j.optString("id")
            // A new id resets playing, message and error. The name and logo are kept until sent
            // again.
            if (id.isNotEmpty() && id != prevId) {
                prevId = id; prevPlay = false; prevMsg = ""; prevErr = false
            }
            if (j.optString("n").isNotEmpty()) prevName = j.optString("n")
            if (j.has("l")) prevUrl = j.optString("l")
            // Applied in order load, play, msg. With play=1 and a msg with err=1 together, the
            // result is prevPlay false and prevErr true.
            if (j.optInt("load") == 1) { prevPlay = false; prevMsg = ""; prevErr = false }
            if (j.optInt("play") == 1) { prevPlay = true; prevMsg = ""; prevErr = false }
            if (j.has("msg")) {
                prevMsg = j.optString("msg")
                if (j.optInt("err") == 1) { prevPlay = false; prevErr = true }
            }
        }
        // En compact, la fiche s'affiche dès qu'un aperçu existe
        if (right.visibility != View.VISIBLE && compact && prevId.isNotEmpty())
            right.visibility = View.VISIBLE
        square()
        // Ramène la sélection de la liste sur la chaîne lancée (elle a pu
        // changer de position)
        if (j.optInt("sel") == 1 && prevId.isNotEmpty()) {
            // After 350 ms, rechecked against the tab, popup, list focus and the same preview id,
            // so the list does not jump after the user has moved on.
            val tid = prevId
            h.main.postDelayed({
                if (on && !popOn && cList.hasFocus() && prevId == tid) {
                    val p = items.indexOfFirst { has(it, tid) }
                    if (p >= 0 && p != cList.selectedPosition) cList.setSelectedPosition(p)
                }
            }, 350)
        }
    }

    // ============================================================
    // Mode match
    // ============================================================

    private fun showMatch(m: JSONObject?) {
        // Le panneau n'existe qu'en compact : la fiche simple garde son résumé
        matchOn = m != null && compact
        // The panel exists only in compact mode, so outside it matchOn stays false and the simple
        // sheet keeps its summary.
        rMatch.visibility = if (matchOn) View.VISIBLE else View.GONE
        if (!matchOn || m == null) return
        // The non-empty values of "lg", "rd" and "v", joined with "·" and uppercased in the French
        // locale.
        mTop.text = listOf(m.optString("lg"), m.optString("rd"), m.optString("v"))
            .filter { it.isNotEmpty() }.joinToString("  ·  ").uppercase(Locale.FRANCE)
        mHn.text = m.optString("h"); mAn.text = m.optString("a")
        // A crest without a URL is hidden and its tag cleared. The load callback does nothing.
        for ((iv, url) in listOf(mH to m.optString("hb"), mA to m.optString("ab"))) {
            iv.setImageDrawable(null)
            if (url.isEmpty()) { iv.tag = ""; iv.visibility = View.GONE; continue }
            iv.visibility = View.VISIBLE
            h.load(iv, url, h.u(80f), false) {}
        }
        val hs = m.optString("hs")
        val live = m.optInt("live") == 1
        val fin = m.optInt("fin") == 1
        val hid = m.optInt("hid") == 1
        // Both scores give "2 – 1". Live or finished without scores gives "–". Otherwise "time" is
        // shown.
        mScore.text = if (hs.isNotEmpty() && m.optString("as").isNotEmpty()) "$hs – ${m.optString("as")}"
            else if (live || fin) "–" else m.optString("time")
        mLab.text = when {
            hid -> "SCORE CACHÉ"
            else -> m.optString("lab")
        }
        mLab.visibility = if (mLab.text.isEmpty()) View.GONE else View.VISIBLE
        // Red only when live and the score is not hidden.
        mLab.background = h.pill(
            if (live && !hid) h.RED else Color.parseColor("#33FFFFFF"), h.uf(3.5f))
        // Le résumé n'a plus de place sous la rangée des équipes
        rDesc.visibility = View.GONE
    }

    /** Réponse du détail : appliquée seulement si la fiche montre encore
     *  la même chaîne. */
    fun info(j: JSONObject) {
        // Drops answers for a channel no longer focused. A missing "next" becomes an empty list.
        if (j.optString("id") != focusId) return
        showMatch(j.optJSONObject("m"))
        val now = j.optJSONObject("now")
        val next = j.optJSONArray("next")
        fillRight(now, next ?: JSONArray())
    }

    // ============================================================
    // Cycle de vie
    // ============================================================

    override fun shown(on: Boolean) {
        // Restarts the 60 s loop on show. On hide it closes the popup, cancels pending requests
        // and drops the preview.
        this.on = on
        h.main.removeCallbacks(refresh)
        if (on) h.main.postDelayed(refresh, 60000)
        else {
            closePop()
            h.main.removeCallbacks(grpAsk)
            h.main.removeCallbacks(infoAsk)
            // Page quittée : l'aperçu est oublié et le rect relâché
            squareOff()
        }
    }

    /**
     * Priority order: popup, channel list, group column. Returns false when nothing can take
     * focus.
     */
    override fun focusFirst() = when {
        popOn -> popList.getChildAt(0)?.requestFocus() ?: false
        items.isNotEmpty() -> cList.requestFocus()
        groups.length() > 0 -> gList.requestFocus()
        else -> false
    }

    /**
     * Back first closes the popup, then jumps the list to its top. It returns false at row 0 so
     * the caller can handle it.
     */
    override fun back(): Boolean {
        if (popOn) { closePop(); return true }
        if (cList.hasFocus() && cList.selectedPosition > 0) {
            cList.setSelectedPosition(0); cList.requestFocus(); return true
        }
        return false
    }
}
