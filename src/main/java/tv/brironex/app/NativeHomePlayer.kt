/*
 * Lays the on-screen controls of a TV video player over the video and routes remote keys for it.
 * The controls are a fading control bar (title, format chips, option buttons, seek bar), a tab row
 * whose strip shows info or a card row, a centred status pill, a next-episode pill and a side list
 * of choices. set() receives the item JSON and resets per-item state, and state() applies
 * messages, countdowns and tab requests. A 500 ms ticker calls draw() while the player is on. Key
 * events reach the root view's dispatchKeyEvent, which tries key() first, then the focused
 * control, then move(). The shown, tab, sideOn, errMsg and cdEnd flags decide both what each key
 * does and what draw() shows.
 */
package tv.brironex.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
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
import androidx.leanback.widget.HorizontalGridView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Lecteur natif : barre de contrôle, onglets et panneau latéral posés au-dessus de la vidéo.
 * / Native player: control bar, tabs and side panel laid over the video.
 */
class NativeHomePlayer(val h: NativeHome) : NhHost {
    /**
     * Root view that the owner places over the video. Its dispatchKeyEvent replaces the usual
     * order, so player-level keys win over whatever control holds focus.
     */
    val view: FrameLayout = object : FrameLayout(h.act) {
        // Les touches du lecteur passent avant le contrôle ciblé ; ce qu'il ne
        //    traite pas déplace le focus sans sortir du lecteur.
        // / Player keys go before the focused control; what it leaves unhandled
        //    moves focus without leaving the player.
        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            // Key-up events, and every event while the player is off, go to normal dispatch. The
            // logic below therefore runs once per key-down, and held keys arrive here again as
            // repeats.
            if (!on || event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
            // key() runs before any child, so media keys and the hidden-bar behaviour apply even
            // when a button or tab has focus.
            if (key(event)) return true
            // Any other key-down while the bar is shown restarts the 4.5 s auto-hide timer.
            if (shown) wake()
            // Only a navigation key that no child consumed reaches move(). Returning true there
            // keeps the event from escaping to views outside the player.
            if (super.dispatchKeyEvent(event)) return true
            if (nav(event.keyCode)) { move(event.keyCode); return true }
            return false
        }
    }
    /**
     * Added first to the root. move() refuses to land on it, and openSide() makes it unfocusable
     * while the side list is open.
     */
    private val idle = View(h.act).apply { isFocusable = true } // garde le focus quand la barre est cachée / holds focus while the bar is hidden

    private val ctl = FrameLayout(h.act)            // barre de contrôle / control overlay
    /**
     * Text is set in draw() with the HH:mm format, so it only advances while the bar is shown.
     */
    private val clock = h.text(12.5f, Color.WHITE, h.bold).apply {
        setShadowLayer(h.uf(5f), 0f, h.uf(1f), 0xB3000000.toInt())
    }
    /**
     * Starts hidden in bind() and replaces the title only once its image load calls back.
     */
    private val logo = ImageView(h.act).apply {
        scaleType = ImageView.ScaleType.FIT_START; adjustViewBounds = true
        maxWidth = h.u(210f); maxHeight = h.u(50f)
    }
    private val title = h.text(24f, Color.WHITE, h.bold).apply {
        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        setShadowLayer(h.uf(6f), 0f, h.uf(1f), 0x99000000.toInt())
    }
    private val sub = h.text(15.5f, Color.WHITE, h.bold).apply {
        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        setShadowLayer(h.uf(5f), 0f, h.uf(1f), 0x99000000.toInt())
    }
    /**
     * Rebuilt in draw() together with iChips, and only when the list from formatChips() changes.
     */
    private val chips = h.row()                     // puces de format / format chips
    private val head = FrameLayout(h.act)
    private val seekBox = h.col()
    /**
     * draw() copies position, duration and buffer into it before each invalidate.
     */
    private val seek = Seek()
    private val cur = h.text(10.5f, Color.WHITE, h.bold)
    private val rem = h.text(10.5f, Color.WHITE, h.bold)
    /**
     * Visible only while the bar is shown and playback has started, is not wanted and has not
     * ended.
     */
    private val paused = h.text(8.6f, Color.BLACK, h.bold).apply {
        text = "EN PAUSE"
        background = h.pill(Color.WHITE, h.uf(7f)); setPadding(h.u(6f), h.u(2f), h.u(6f), h.u(2f))
        visibility = View.GONE
    }
    private val tabsRow = h.row()
    private var tab = ""                            // vide / "info" / "eps" / "cast" / "similar" / empty / tab
    /**
     * Keys are tab ids in the order buildTabs() added them. That order drives the left/right focus
     * chain and the restyling loops.
     */
    private val tabViews = LinkedHashMap<String, TextView>()
    /**
     * Replaces head and seekBox while a tab is open; see openTab() and closeTab().
     */
    private val panel = FrameLayout(h.act)          // bandeau sous la seek‑bar / strip under the seek bar
    private val infoBox = h.row()
    /**
     * Filled by openTab() and bind() through ad.set with a tab's JSON array and a card kind of
     * "cast" or "ep".
     */
    private val ad = h.CardsAdapter(this)           // rangée de cartes / card row
    private val list = HorizontalGridView(h.act)
    // ── Blocs de l'onglet "Info" / "Info" tab blocks
    private val iPoster = ImageView(h.act).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val iLine1 = h.text(13.5f, Color.WHITE, h.bold).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
    private val iLine2 = h.text(10.5f, 0xD9FFFFFF.toInt(), h.bold).apply { maxLines = 1 }        // nom de la série / series name
    private val iLine3 = h.text(10.5f, 0xD9FFFFFF.toInt(), h.bold).apply { maxLines = 1 }        // genre · note · année / genre · rating · year
    private val iChips = h.row()                    // puces de format / format chips
    private val iPlot = h.text(10.5f, 0xE6FFFFFF.toInt()).apply { maxLines = 3; ellipsize = TextUtils.TruncateAt.END; setLineSpacing(h.uf(2f), 1f) }
    /**
     * Click seeks to 0 and plays; see its listener in init.
     */
    private val bStart = h.text(11.5f, Color.WHITE, h.bold).apply { text = "Depuis le début" }    // depuis le début / from the beginning
    /**
     * Text and visibility come from data "next" in bind().
     */
    private val bNext = h.text(11.5f, Color.WHITE, h.bold)                                        // épisode suivant / next episode

    // ── Statut + bouton "épisode suivant" / status + "next episode" button ─
    private val status = h.text(13f, Color.WHITE, h.bold).apply {
        // Shows the single overlay text that draw() picks: error, then message, then loading.
        background = h.pill(0xD9101420.toInt(), h.uf(18f)); setPadding(h.u(18f), h.u(10f), h.u(18f), h.u(10f))
        gravity = Gravity.CENTER; visibility = View.GONE
    }
    /**
     * Shown by draw() near the end or during a countdown, and only with the bar hidden. OK while
     * it is visible calls h.js("pnext").
     */
    private val nextPill = h.text(12f, Color.BLACK, h.bold).apply {
        background = h.pill(Color.WHITE, h.uf(17f)); setPadding(h.u(16f), 0, h.u(18f), 0)
        gravity = Gravity.CENTER; visibility = View.GONE; elevation = h.uf(10f)
    }

    // ── Panneau latéral / side panel
    private val side = FrameLayout(h.act)
    private val sideTitle = h.text(14f, Color.WHITE, h.bold)
    private val sideList = h.col()
    /**
     * Keyed by kind. The insertion order is the on-screen order, and each Glyph draws its icon
     * from the same key.
     */
    private val btns = LinkedHashMap<String, Glyph>()
    private val WHITE = Color.WHITE

    /**
     * Last item JSON from set(). The side panel also writes fit, speed, sleep and engine into it,
     * so the check mark follows the choice when the panel reopens.
     */
    private var data = JSONObject()
    /**
     * True from a set() with "on" until close().
     */
    var on = false
        private set
    /**
     * Token of the current item; -1 before the first set(). A different token in set() means a new
     * item.
     */
    private var tok = -1
    /**
     * While true, key() ignores navigation keys and draw() never shows the next pill.
     */
    private var sideOn = false
    /**
     * h.lastFocus captured when the player opens, given back in close().
     */
    private var backFocus: View? = null
    /**
     * Focus to return to when the side list closes.
     */
    private var sideBack: View? = null
    /**
     * Set once playback has a position above 0 outside buffering. It gates the intro show, the
     * next pill, the paused label and the loading overlay.
     */
    private var started = false
    /**
     * Makes the bar show automatically only once per item after playback starts.
     */
    private var intro = false
    /**
     * Keeps the end-of-video handling to once per end; it is cleared when the player is no longer
     * ended.
     */
    private var endShown = false
    /**
     * Sticky message from state(). While it is set, the bar never auto-shows and, with the bar
     * hidden, only OK reaches the player logic.
     */
    private var errMsg = ""
    private var pageMsg = ""                        // message non persistant / non-sticky message
    /**
     * Uptime when the current buffering spell began, 0 when not buffering.
     */
    private var bufSince = 0L
    /**
     * Uptime in ms at which the next-episode countdown ends; 0 means no countdown.
     */
    private var cdEnd = 0L
    /**
     * Logical state of the bar; ctl may still be fading after it changes.
     */
    private var shown = false
    /**
     * Pending seek target in ms shown on the bar before commit runs; -1 means no scrub in
     * progress.
     */
    private var drag = -1L
    private val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    private val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    private val hm = SimpleDateFormat("HH:mm", Locale.FRANCE)

    /**
     * Posted by wake(). It rechecks at fire time, so an open tab, open side list, error, pause or
     * ended video keeps the bar up even after the delay.
     */
    private val hider = Runnable {
        val p = np()
        if (on && shown && tab.isEmpty() && !sideOn && errMsg.isEmpty() &&
            p != null && p.wantsPlay() && !p.ended()
        ) hide()
    }
    /**
     * Posted 450 ms after the last skip(), so a burst of presses ends in a single seekMs. drag is
     * cleared before draw(), so the bar returns to the live position.
     */
    private val commit = Runnable {
        val t = drag; drag = -1L
        if (t >= 0) np()?.seekMs(t)
        draw()
    }

    /**
     * Reposts itself every 500 ms while on. runCatching keeps one failing draw() from ending the
     * loop. set() starts it and close() removes it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (!on) return
            runCatching { draw() }
            h.main.postDelayed(this, 500)
        }
    }

    /**
     * Builds the whole view tree once. Later states only switch visibility, focusability and
     * content.
     */
    init {
        view.visibility = View.GONE
        view.clipChildren = false
        // First child, so every overlay drawn later sits above it.
        view.addView(idle, h.lp(1, 1))

        // ══════════ 1) Dégradés du bas et du haut / bottom and top scrims
        ctl.addView(View(h.act).apply {
            // Bottom scrim behind the text and seek bar, darkest at the bottom edge.
            background = h.grad(GradientDrawable.Orientation.BOTTOM_TOP, "#F2000000", "#CC000000", "#73000000", "#00000000")
        }, h.lp(MATCH, h.u(330f), Gravity.BOTTOM))
        ctl.addView(View(h.act).apply {
            background = h.grad(GradientDrawable.Orientation.TOP_BOTTOM, "#99000000", "#00000000")
        }, h.lp(MATCH, h.u(70f), Gravity.TOP))
        // Clock at the top end corner, above the top scrim.
        ctl.addView(clock, h.lp(WRAP, WRAP, Gravity.TOP or Gravity.END).apply { topMargin = h.u(22f); marginEnd = h.u(30f) })

        // ══════════ 2) Disposition en bas : titre/infos, seek-bar, onglets, bandeau
        //    / Bottom layout: title/info, seek bar, tabs, strip
        val col = h.col().apply {
            setPadding(h.u(30f), 0, h.u(30f), h.u(22f))
            clipChildren = false
            clipToPadding = false
        }

        // head overlays the text column (bottom start) and the button row (bottom end) in one
        // FrameLayout.
        col.addView(head, LinearLayout.LayoutParams(MATCH, WRAP))
        head.addView(h.col().apply {                                                       // logo / titre / sous-titre / puces
            addView(logo, h.llp(WRAP, WRAP))
            addView(title, h.llp(h.u(560f), WRAP))
            addView(sub, h.llp(h.u(560f), WRAP, 6f))
            addView(chips, h.llp(WRAP, WRAP, 7f))
        }, h.lp(WRAP, WRAP, Gravity.BOTTOM or Gravity.START))
        head.clipChildren = false
        head.addView(h.row().apply {                                                       // boutons / buttons
            clipChildren = false
            // The focus links below rely on audio being first and on sleep or engine being last.
            for (k in arrayOf("audio", "sub", "fit", "speed", "sleep", "engine")) {
                btns[k] = Glyph(k).apply {
                    // Each button opens its side list through press(k).
                    setOnClickListener { press(k) }
                }.also {
                    addView(it, LinearLayout.LayoutParams(h.u(34f), h.u(34f)).apply { marginStart = h.u(9f) })
                }
            }
        }, h.lp(WRAP, WRAP, Gravity.BOTTOM or Gravity.END))

        // seekBox and head hide together when a tab opens.
        col.addView(seekBox, LinearLayout.LayoutParams(MATCH, WRAP))
        seekBox.addView(seek, LinearLayout.LayoutParams(MATCH, h.u(20f)).apply {          //    bord à bord : la poignée n'est pas coupée aux bouts
            topMargin = h.u(8f); marginStart = -h.u(7f); marginEnd = -h.u(7f)            //    edge to edge: the handle is not cut at the ends
        })
        seekBox.addView(FrameLayout(h.act).apply {                                         //    temps écoulé (gauche) + restant (droite) / elapsed (left) + remaining (right)
            addView(h.row().apply { addView(cur); addView(paused, h.llp(WRAP, WRAP, 0f, 8f)) }, h.lp(WRAP, WRAP, Gravity.START or Gravity.CENTER_VERTICAL))
            addView(rem, h.lp(WRAP, WRAP, Gravity.END or Gravity.CENTER_VERTICAL))
        }, LinearLayout.LayoutParams(MATCH, WRAP))

        // La seek‑bar : ◀ ▶ font glisser, OK met en pause.
        // / The seek bar: ◀ ▶ scrub, OK toggles pause.
        seek.setOnKeyListener { _, kc, e ->
            when {
                e.action != KeyEvent.ACTION_DOWN -> false
                // step(e) is a number of seconds; for example, skip 10 with repeatCount 10 gives
                // 30. skip() only moves drag, and the engine seeks later through commit.
                kc == KeyEvent.KEYCODE_DPAD_LEFT -> step(e).also { skip(-it) }.let { true }
                kc == KeyEvent.KEYCODE_DPAD_RIGHT -> step(e).also { skip(it) }.let { true }
                // Only the first press toggles, so holding OK does not flicker play and pause; the
                // repeats are still consumed.
                ok(kc) -> { if (e.repeatCount == 0) np()?.toggle(); draw(); true }
                else -> false
            }
        }
        seek.setOnClickListener { np()?.toggle(); draw() }                          // la souris aussi / the mouse too
        // ▲ depuis la seek‑bar : monte à la rangée des boutons / ▲ from the seek bar goes up to the button row
        seek.nextFocusUpId = btns["audio"]!!.id
        btns.values.forEach { it.nextFocusDownId = seek.id }                       // ▼ dans l'autre sens / ▼ in the other direction
        // ◀▶ s'arrêtent aux bouts de la rangée / ◀▶ stop at the ends of the row
        btns["audio"]!!.nextFocusLeftId = btns["audio"]!!.id
        // Sleep links right to itself because engine starts hidden. bind() relinks it to engine
        // when engCan allows.
        btns["sleep"]!!.nextFocusRightId = btns["sleep"]!!.id
        btns["engine"]!!.nextFocusRightId = btns["engine"]!!.id
        // Moteur de lecture : masqué tant que bind() ne l'autorise pas / playback engine: hidden until bind() allows it
        btns["engine"]!!.visibility = View.GONE
        btns.values.forEach { it.nextFocusUpId = it.id }                             // jamais ▲ hors de la rangée / never ▲ out of the row

        tabsRow.clipChildren = false
        // Chips are added later by buildTabs().
        col.addView(tabsRow, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = h.u(10f) })

        // Bandeau : infos (boîte foncée) OU rangée d'épisodes/casting/similaires.
        // / Strip: info (dark box) OR episode/cast/similar row.
        infoBox.background = h.pill(0xE6141B33.toInt(), h.uf(12f), 0x33FFFFFF, h.u(0.7f).coerceAtLeast(1))
        infoBox.setPadding(h.u(12f), h.u(12f), h.u(14f), h.u(12f)); infoBox.gravity = Gravity.TOP
        h.round(iPoster, h.uf(6f)); infoBox.addView(iPoster, LinearLayout.LayoutParams(h.u(66f), h.u(99f)))
        infoBox.addView(h.col().apply {
            addView(iLine1)
            addView(iLine2, h.llp(WRAP, WRAP, 3f))
            addView(iLine3, h.llp(WRAP, WRAP, 4f))
            addView(iChips, h.llp(WRAP, WRAP, 6f))
            addView(iPlot, h.llp(MATCH, WRAP, 7f))
        }, LinearLayout.LayoutParams(0, WRAP, 1f).apply { marginStart = h.u(14f); marginEnd = h.u(18f) })
        infoBox.addView(h.col().apply {
            clipChildren = false
            h.button(bStart, h.uf(15f), h.RED); h.button(bNext, h.uf(15f))
            // Generated ids let the nextFocus links below refer to both buttons.
            bStart.id = View.generateViewId(); bNext.id = View.generateViewId()
            bStart.setPadding(h.u(14f), 0, h.u(14f), 0)
            bNext.setPadding(h.u(14f), 0, h.u(14f), 0)
            addView(bStart, LinearLayout.LayoutParams(h.u(178f), h.u(30f)))
            addView(bNext, LinearLayout.LayoutParams(h.u(178f), h.u(30f)).apply { topMargin = h.u(8f) })
        }, LinearLayout.LayoutParams(WRAP, WRAP))
        // Clears the countdown and the pending scrub before seeking, so a commit already posted
        // finds drag at -1 and does not seek. The bar hides right after.
        bStart.setOnClickListener {
            cdEnd = 0L; drag = -1L
            np()?.seekMs(0L); np()?.playNow()
            hide()
        }
        bNext.setOnClickListener { h.js("pnext", "") }
        bStart.nextFocusDownId = bNext.id
        bNext.nextFocusUpId = bStart.id
        // Shared by both buttons. Down is swallowed on bNext, and on bStart when bNext is hidden,
        // so focus cannot fall below the box. Up from bStart returns to the open tab's chip. Left
        // and right are always swallowed.
        View.OnKeyListener { v, kc, e ->
            if (e.action != KeyEvent.ACTION_DOWN) false
            else when (kc) {
                KeyEvent.KEYCODE_DPAD_DOWN -> (v === bNext || bNext.visibility != View.VISIBLE)      // rien plus bas / nothing further down
                KeyEvent.KEYCODE_DPAD_UP -> if (v === bStart) { tabViews[tab]?.requestFocus(); true } else false
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> true
                else -> false
            }
        }.let { listener -> bStart.setOnKeyListener(listener); bNext.setOnKeyListener(listener) }
        panel.addView(infoBox, h.lp(MATCH, WRAP))
        panel.clipChildren = false
        panel.visibility = View.GONE
        // Rangée d'épisodes/casting/similaires : une ligne, sans alignement sur les bords.
        // / Episode/cast/similar row: one line, no edge alignment.
        list.apply {
            setNumRows(1); setRowHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
            windowAlignment = HorizontalGridView.WINDOW_ALIGN_NO_EDGE
            setWindowAlignmentOffset(h.u(30f))
            setWindowAlignmentOffsetPercent(HorizontalGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED)
            itemAlignmentOffset = 0; itemAlignmentOffsetPercent = HorizontalGridView.ITEM_ALIGN_OFFSET_PERCENT_DISABLED
            setItemSpacing(h.u(14f))
            clipChildren = false; clipToPadding = false
            setPadding(h.u(30f), h.u(9f), h.u(30f), h.u(13f))
            itemAnimator = null
            setRecycledViewPool(h.cardPool)            // pool partagé / shared pool
            adapter = ad
            // Handles keys the grid did not use. Left on the first card and right on the last are
            // consumed, so focus stays in the row. Up returns to the tab chip and down goes
            // nowhere.
            setOnUnhandledKeyListener { e ->
                if (e.action != KeyEvent.ACTION_DOWN) false
                else when (e.keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> { tabViews[tab]?.requestFocus(); true }
                    KeyEvent.KEYCODE_DPAD_LEFT -> selectedPosition <= 0
                    // With no adapter the last index counts as 0, so any position counts as the
                    // end.
                    KeyEvent.KEYCODE_DPAD_RIGHT -> selectedPosition >= (adapter?.itemCount ?: 1) - 1
                    KeyEvent.KEYCODE_DPAD_DOWN -> true
                    else -> false
                }
            }
        }
        // The negative margins cancel col's side padding so cards scroll to the screen edges. The
        // list's own padding keeps the first card in line with the text.
        panel.addView(list, h.lp(MATCH, h.u(170f)).apply { marginStart = -h.u(30f); marginEnd = -h.u(30f) })
        // The strip height is fixed; openTab() resizes only the list inside it.
        col.addView(panel, LinearLayout.LayoutParams(MATCH, h.u(166f)).apply { topMargin = h.u(8f) })

        ctl.addView(col, h.lp(MATCH, WRAP, Gravity.BOTTOM))
        ctl.clipChildren = false
        // INVISIBLE keeps the bar laid out for the fade-in, while its controls cannot take focus.
        ctl.visibility = View.INVISIBLE
        view.addView(ctl, h.lp(MATCH, MATCH))

        // ══════════ 3) Statut au centre ; "épisode suivant" en bas à droite
        //    / Status centered; "next episode" at the bottom right
        view.addView(status, h.lp(WRAP, WRAP, Gravity.CENTER).apply { marginStart = h.u(120f); marginEnd = h.u(120f) })
        view.addView(nextPill, h.lp(WRAP, h.u(34f), Gravity.END or Gravity.BOTTOM).apply { bottomMargin = h.u(34f); marginEnd = h.u(34f) })

        // ══════════ 4) Panneau latéral / side panel
        side.background = h.grad(GradientDrawable.Orientation.RIGHT_LEFT, "#F5101626", "#F0101626", "#E0101626", "#00101626")
        // Clickable, so touches on the panel area are consumed by it.
        side.visibility = View.GONE; side.isClickable = true
        side.addView(h.col().apply {
            addView(sideTitle, h.llp(WRAP, WRAP, 0f, 12f))
            addView(ScrollView(h.act).apply {
                isVerticalScrollBarEnabled = false; clipToPadding = false
                addView(sideList, FrameLayout.LayoutParams(MATCH, WRAP))
            }, LinearLayout.LayoutParams(MATCH, MATCH).apply { topMargin = h.u(10f) })
        }, h.lp(h.u(250f), MATCH, Gravity.END).apply { topMargin = h.u(34f); marginEnd = h.u(22f); bottomMargin = h.u(26f) })
        // The panel is 340 wide; the inner column is 250 wide with margins at the end side.
        view.addView(side, h.lp(h.u(340f), MATCH, Gravity.END))
    }

    private fun np(): NativePlayer? = h.np
    /**
     * Negative input shows 00:00, and hours appear only from one hour on. Examples: 3 725 000 ms
     * gives 1:02:05 and 65 000 ms gives 01:05.
     */
    private fun fmt(ms: Long): String {
        val s = (ms / 1000).coerceAtLeast(0); val hh = s / 3600; val mm = (s % 3600) / 60; val ss = s % 60
        return if (hh > 0) String.format(Locale.US, "%d:%02d:%02d", hh, mm, ss) else String.format(Locale.US, "%02d:%02d", mm, ss)
    }
    /**
     * A new view each call, because draw() needs separate chips for the two rows.
     */
    private fun chip(t: String) = h.text(9f, WHITE, h.bold).apply {
        text = t; background = h.pill(0x33000000, h.uf(9f), 0xB3FFFFFF.toInt(), h.u(0.8f).coerceAtLeast(1))
        setPadding(h.u(7f), h.u(2.6f), h.u(7f), h.u(2.6f))
    }

    // Déplace le focus sans sortir du lecteur ni tomber sur idle.
    // / Moves focus without leaving the player or landing on idle.
    internal fun move(k: Int) {
        val dir = when (k) {
            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
            KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            else -> return
        }
        // Does nothing when no view inside the player has focus or the search finds no target.
        val target = view.findFocus()?.focusSearch(dir) ?: return
        var parent: View? = target
        // Walks up the parents to see whether the target lies inside the root view.
        while (parent != null && parent !== view) parent = parent.parent as? View
        // Targets outside the player, and idle, are ignored, so focus stays where it is.
        if (parent === view && target !== idle) target.requestFocus(dir)
    }

    // ── Cycle de la barre / bar cycle ─────────────────────────────────────
    // La barre se cache seule après 4,5 s sans touche pendant la lecture.
    // / The bar hides itself after 4.5 s without a key while playing.
    internal fun wake() {
        // The old post is removed first so only the latest call counts.
        h.main.removeCallbacks(hider); h.main.postDelayed(hider, 4500)
    }
    /**
     * Fades in only on the hidden-to-shown change; a repeat call just restarts the hide timer.
     * focusSeek false (media skips, tab requests) avoids pulling focus to the seek bar.
     */
    private fun show(focusSeek: Boolean = true) {
        if (!shown) {
            shown = true
            ctl.animate().cancel(); ctl.visibility = View.VISIBLE
            ctl.alpha = 0f; ctl.animate().alpha(1f).setDuration(140).start()
            // Needed because draw() returns early while the bar is hidden, so the bar's contents
            // are stale until now.
            draw()
        }
        // Leaves focus alone when a bar control already has it or the side list owns it.
        if (focusSeek && !ctl.hasFocus() && !sideOn) seek.requestFocus()
        wake()
    }
    /**
     * Closes any tab first, so the next show() starts with the seek-bar layout.
     */
    private fun hide() {
        if (!shown) return
        closeTab(false)
        // Cleared before the fade, so the end action can see whether show() ran during the fade
        // and keep the bar visible.
        shown = false
        ctl.animate().cancel()
        ctl.animate().alpha(0f).setDuration(160).withEndAction {
            if (!shown) ctl.visibility = View.INVISIBLE
        }.start()
        idle.requestFocus()                                                                  // le focus reste dans le lecteur pendant le fondu / focus stays in the player during the fade
        // Runs after shown is false, so it only refreshes the next pill and overlay.
        draw()
    }

    /**
     * Base step is data "skip" (default 10, at least 5), multiplied by the key's repeat count
     * tier: ×3 after 8 repeats, ×6 after 24. For example, 10 s held long becomes 60 s steps.
     */
    private fun step(e: KeyEvent) = data.optInt("skip", 10).coerceAtLeast(5) *
        if (e.repeatCount > 24) 6 else if (e.repeatCount > 8) 3 else 1

    private fun skip(sec: Int) {
        val p = np() ?: return
        val dur = p.durMs()
        // Adds to drag rather than the live position, so three quick +10 presses from 100 s aim at
        // 130 s. The result is clamped to [0, dur−2000] so a scrub never lands in the last 2 s; at
        // 2 s or less the large constant leaves only the lower bound.
        drag = ((if (drag < 0) p.posMs() else drag) + sec * 1000L).coerceIn(0, if (dur > 2000) dur - 2000 else 2305843009213693951L)
        // Scrubbing drops the local countdown, so the pill stops counting.
        cdEnd = 0L
        h.main.removeCallbacks(commit)
        // Restarting the delay on every press means commit fires 450 ms after the last one.
        h.main.postDelayed(commit, 450)
        draw()                                       // la barre bouge à l'écran, le moteur attend / the bar moves on screen, engine waits
    }

    // ── Touches du lecteur / player keys
    internal fun key(e: KeyEvent): Boolean {
        val kc = e.keyCode
        if (kc == KeyEvent.KEYCODE_MEDIA_REWIND || kc == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {   // << >> : saut / skip
            show(false)
            val t = step(e); skip(if (kc == KeyEvent.KEYCODE_MEDIA_REWIND) -t else t)
            return true
        }
        if (kc == KeyEvent.KEYCODE_MEDIA_NEXT) {  // épisode suivant / next episode
            // Acts on the first press only, and only when the item offers a next episode; repeats
            // are still consumed.
            if (e.repeatCount == 0 && data.optJSONObject("next") != null) h.js("pnext", "")
            return true
        }
        // With the side list open, arrows and OK go to the list rows.
        if (!nav(kc) || sideOn) return false
        // Any arrow cancels a running countdown and then still takes its normal effect below. OK
        // keeps the countdown so it can accept the next episode through the pill.
        if (cdEnd > 0 && !ok(kc)) { cdEnd = 0L; h.js("pcancel", "") }   // compte à rebours : 1er appui = annuler / countdown: 1st press cancels
        if (!shown) {
            // Barre cachée : OK = épisode suivant s'il est proposé, sinon pause.
            // / Bar hidden: OK = next episode if offered, else pause.
            if (ok(kc)) {
                if (e.repeatCount == 0) {
                    // A visible next pill takes OK; otherwise OK toggles playback and shows the
                    // bar, unless there is an error.
                    if (nextPill.visibility == View.VISIBLE) h.js("pnext", "")
                    else if (errMsg.isEmpty()) { np()?.toggle(); show() }
                }
                return true
            }
            if (errMsg.isNotEmpty()) return true         // erreur : seul OK parle / error: only OK answers
            // Left and right show the bar and scrub at once, so the first press already moves.
            if (kc == KeyEvent.KEYCODE_DPAD_LEFT || kc == KeyEvent.KEYCODE_DPAD_RIGHT) {
                show()
                val t = step(e); skip(if (kc == KeyEvent.KEYCODE_DPAD_LEFT) -t else t)
            } else show()
            return true
        }
        // Bar shown: returning false lets the focused control handle the key.
        return false
    }
    // ── Onglets / tabs
    private fun tabStyle(t: TextView, id: String) {
        // Focused is white and the active tab near-white, both with black text. Others are
        // translucent with a thin outline.
        val foc = t.isFocused; val act = tab == id
        t.background = h.pill(if (foc) WHITE else if (act) 0xE6FFFFFF.toInt() else 0x40FFFFFF,
            h.uf(15f), 0x59FFFFFF, if (foc || act) 0 else h.u(0.7f).coerceAtLeast(1))
        t.setTextColor(if (foc || act) Color.BLACK else WHITE)
    }
    /**
     * Called from a chip's focus listener, so moving across chips opens each tab live. A repeat
     * call for the open tab does nothing.
     */
    private fun openTab(id: String) {
        if (tab == id) return
        tab = id
        // Les boutons et la seek‑bar laissent la place au bandeau.
        // / Buttons and seek bar make room for the strip.
        head.visibility = View.GONE
        seekBox.visibility = View.GONE
        panel.visibility = View.VISIBLE
        infoBox.visibility = if (id == "info") View.VISIBLE else View.GONE
        list.visibility = if (id == "info") View.GONE else View.VISIBLE
        if (id != "info") {
            // A missing array gives an empty row.
            val items = data.optJSONArray(id) ?: JSONArray()
            // "eps" and "similar" both use the "ep" card kind.
            val kind = if (id == "cast") "cast" else "ep"
            val params = list.layoutParams as FrameLayout.LayoutParams
            // List height follows the card kind, plus 22 for the list's vertical padding area.
            params.height = h.u(h.cardH(kind) + 22f)
            list.layoutParams = params
            ad.set(items, kind, "", 0)
            // Every open starts at the first card.
            list.setSelectedPosition(0)
        }
        tabViews.forEach { (k, v) -> tabStyle(v, k) }
    }
    private fun closeTab(focusSeek: Boolean) {
        // With no tab open it still moves focus to the seek bar when asked.
        if (tab.isEmpty()) { if (focusSeek) seek.requestFocus(); return }
        tab = ""
        panel.visibility = View.GONE
        head.visibility = View.VISIBLE
        seekBox.visibility = View.VISIBLE
        tabViews.forEach { (k, v) -> tabStyle(v, k) }
        if (focusSeek) seek.requestFocus()
    }
    // Entre dans le contenu de l'onglet ouvert / enters the open tab's content
    private fun panelFocus() = if (tab == "info") bStart.requestFocus()
        else if (ad.itemCount > 0) list.requestFocus() else false

    /**
     * Info is always present; the other tabs appear only when their arrays are non-empty. Called
     * from bind() only when that set changes.
     */
    private fun buildTabs() {
        tabsRow.removeAllViews(); tabViews.clear()
        val defs = ArrayList<Pair<String, String>>()
        defs.add("info" to "Info")
        if ((data.optJSONArray("eps")?.length() ?: 0) > 0) defs.add("eps" to "Suivants")
        if ((data.optJSONArray("cast")?.length() ?: 0) > 0) defs.add("cast" to "Distribution")
        if ((data.optJSONArray("similar")?.length() ?: 0) > 0) defs.add("similar" to "Similaires")
        for ((id, label) in defs) {
            val t = h.text(11.5f, WHITE, h.bold).apply {
                text = label; gravity = Gravity.CENTER; setPadding(h.u(15f), 0, h.u(15f), 0); isFocusable = true
                this.id = View.generateViewId()
                // Focus opens the tab and records h.lastFocus. All chips are restyled on any focus
                // change, because focus and the active tab can differ.
                setOnFocusChangeListener { v, f -> if (f) { h.lastFocus = v; openTab(id) }; tabViews.forEach { (k, w) -> tabStyle(w, k) } }
                setOnKeyListener { _, kc, e ->
                    if (e.action != KeyEvent.ACTION_DOWN) false
                    else when (kc) {
                        // Down is consumed even when panelFocus() has nowhere to go.
                        KeyEvent.KEYCODE_DPAD_DOWN -> { panelFocus(); true }
                        // Up closes the tab and returns focus to the seek bar.
                        KeyEvent.KEYCODE_DPAD_UP -> { closeTab(true); true }
                        else -> false
                    }
                }
                setOnClickListener { panelFocus() }
            }
            tabViews[id] = t
            tabsRow.addView(t, LinearLayout.LayoutParams(WRAP, h.u(30f)).apply { marginEnd = h.u(8f) })
            tabStyle(t, id)
        }
        val views = tabViews.values.toList()
        views.forEachIndexed { i, t ->
            t.nextFocusLeftId = views[max(0, i - 1)].id
            t.nextFocusRightId = views[min(views.lastIndex, i + 1)].id
        }
        // firstOrNull points the seek bar at itself when there are no chips.
        seek.nextFocusDownId = views.firstOrNull()?.id ?: seek.id                  // ▼ de la seek-bar tombe sur les onglets / ▼ from the seek bar lands on the tabs
    }
    /**
     * Builds one focusable row per pair, marks curId with a check and the accent colour, and calls
     * pick with the chosen id. While it is open, the bar blocks descendant focus and idle is
     * unfocusable, so focus stays in the list.
     */
    private fun openSide(title: String, items: List<Pair<String, String>>, curId: String, pick: (String) -> Unit) {
        sideTitle.text = title
        sideList.removeAllViews()
        var first: View? = null; var selected: View? = null
        for ((id, label) in items) {
            val sel = id == curId
            val item = h.text(12f, if (sel) h.accent else WHITE, h.bold).apply {
                // The check mark is part of the label text, so it also shows on the focused row.
                text = label + if (sel) "    ✓" else ""; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.CENTER_VERTICAL; setPadding(h.u(12f), 0, h.u(10f), 0); isFocusable = true
                // On blur the selected row returns to the accent colour, the others to white.
                setOnFocusChangeListener { v, f -> v.background = if (f) h.pill(WHITE, h.uf(8f)) else null; (v as TextView).setTextColor(if (f) Color.BLACK else if (sel) h.accent else WHITE) }
                // The list closes and restores focus before pick runs.
                setOnClickListener { closeSide(); pick(id) }
            }
            sideList.addView(item, LinearLayout.LayoutParams(MATCH, h.u(31f)).apply { topMargin = h.u(2f) })
            if (first == null) first = item
            if (sel) selected = item
        }
        // Taken from h.lastFocus, which the glyphs and seek bar update on focus.
        sideBack = h.lastFocus
        sideOn = true
        ctl.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS                              // la barre ne prend plus le focus / the bar no longer takes focus
        idle.isFocusable = false
        // Slides in 40 from the right while fading in.
        side.visibility = View.VISIBLE; side.alpha = 0f; side.translationX = h.uf(40f)
        side.animate().alpha(1f).translationX(0f).setDuration(150).start()
        (selected ?: first)?.requestFocus()       // l'option choisie, sinon la 1re / the chosen option, else the 1st
    }
    /**
     * refocus false is used by set() and close(), which place focus themselves.
     */
    private fun closeSide(refocus: Boolean = true) {
        if (!sideOn) return
        sideOn = false
        ctl.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        idle.isFocusable = true
        side.animate().cancel()
        side.visibility = View.GONE
        // Retour au focus mémorisé, sinon à la seek-bar ou au plancher.
        // / Back to the remembered focus, else to the seek bar or the floor.
        if (refocus) {
            val back = sideBack
            // Falls back when the remembered view is no longer shown or refuses focus: to the seek
            // bar if the bar is up, else to idle.
            if (back == null || !back.isShown || !back.requestFocus()) (if (shown) seek else idle).requestFocus()
        }
        sideBack = null
        // Restarts the hide timer, which the open list had kept blocked.
        wake()
    }

    // Nom lisible de la piste (libellé, sinon langue en français) + codec en clair.
    // / Readable track name (label, else language in French) + plain codec name.
    private fun trackName(o: JSONObject, withCodec: Boolean): String {
        var lang = o.optString("lang"); var label = o.optString("label")
        if (label.isEmpty() || label == lang) {
            // A failure in the locale lookup falls back to an empty name.
            label = runCatching {
                if (lang.isEmpty() || lang == "und") "" else Locale(lang).getDisplayLanguage(Locale.FRENCH)
                    .replaceFirstChar { it.uppercase() }
            }.getOrDefault("")
        }
        if (label.isEmpty()) label = "Piste ${o.optInt("i") + 1}"
        // Drops the MIME prefix and uppercases, then maps known names. For example,
        // "audio/mp4a-latm" becomes "MP4A-LATM" and then "AAC".
        val c = o.optString("codec").substringAfter("/").uppercase()
            .replace("MP4A-LATM", "AAC").replace("MPEG-L2", "MP2")
            .replace("X-SUBRIP", "SRT").replace("X-SSA", "ASS")
        if (withCodec && c.isNotEmpty()) label += "  ·  $c"
        return label
    }
    // Pistes du lecteur pour un type donné / player tracks of a given type
    private fun tracks(type: String): JSONArray = runCatching {
        // No player, bad JSON or a missing type all give an empty array.
        JSONObject(np()?.tracks() ?: "{}").optJSONArray(type)
    }.getOrNull() ?: JSONArray()

    /**
     * Each button opens the side list with the current choice checked. The pick lambda applies the
     * choice through the player or h.js.
     */
    private fun press(kind: String) {
        when (kind) {
            "audio" -> {
                val trs = tracks("audio")
                // An empty track list shows a toast instead of an empty panel.
                if (trs.length() == 0) { h.toast("Une seule piste audio dans cette vidéo"); return }
                var curId = ""
                val entries = (0 until trs.length()).map { i ->
                    val x = trs.getJSONObject(i)
                    // Keys are "g:i", so the pick lambda can split them back into the two ints
                    // selectTrack takes.
                    val key = "${x.optInt("g")}:${x.optInt("i")}"
                    if (x.optBoolean("on")) curId = key
                    key to trackName(x, true)
                }
                openSide("Piste audio", entries, curId) { key ->
                    val (g, ti) = key.split(":").map { it.toInt() }
                    np()?.selectTrack("audio", g, ti)
                }
            }
            "sub" -> {
                val trs = tracks("text")
                if (trs.length() == 0) { h.toast("Pas de sous-titres dans cette vidéo"); return }
                // "off" is checked unless a track reports "on"; its entry always comes first.
                var curId = "off"
                val entries = mutableListOf("off" to "Désactivés")
                for (i in 0 until trs.length()) {
                    val x = trs.getJSONObject(i)
                    val key = "${x.optInt("g")}:${x.optInt("i")}"
                    if (x.optBoolean("on")) curId = key
                    entries.add(key to trackName(x, false))
                }
                openSide("Sous-titres", entries, curId) { key ->
                    if (key == "off") np()?.selectTrack("text", -1, 0)
                    else {
                        val (g, ti) = key.split(":").map { it.toInt() }
                        np()?.selectTrack("text", g, ti)
                    }
                }
            }
            "fit" -> openSide("Format de l'image", listOf("contain" to "Original", "cover" to "Remplir l'écran", "fill" to "Étirer"), data.optString("fit", "contain")) {
                // Written into data so the check follows the choice and set()'s same-item merge
                // keeps it. The value goes to h.js as "key|value".
                data.put("fit", it); h.js("pset", "fit|$it")
            }
            "speed" -> openSide("Vitesse", listOf("0.5" to "0,5×", "0.75" to "0,75×", "1" to "Normale", "1.25" to "1,25×", "1.5" to "1,5×", "2" to "2×"), data.optString("speed", "1")) {
                data.put("speed", it); h.js("pset", "speed|$it")
            }
            "engine" -> {
                // A positive size is appended to the VLC label in megabytes.
                val vlcMb = data.optInt("engMb")                  // taille de VLC à télécharger / VLC download size
                openSide("Moteur de lecture", listOf(
                    "auto" to "Automatique",
                    "exo" to "Lecteur intégré",
                    "vlc" to (if (vlcMb > 0) "VLC  ·  " + vlcMb + " Mo à télécharger" else "VLC")
                ), data.optString("engine", "auto")) {
                    data.put("engine", it); h.js("pset", "engine|$it")
                }
            }
            else -> openSide("Minuteur de sommeil", listOf("0" to "Désactivé", "15" to "15 min", "30" to "30 min", "45" to "45 min", "60" to "1 h", "90" to "1 h 30", "120" to "2 h"), data.optString("sleep", "0")) {
                data.put("sleep", it); h.js("pset", "sleep|$it")
            }
        }
    }

    // ── Rendu / rendering ──────────────────────────────────────────────────
    private var chipsSig = ""
    /**
     * Runs from the ticker and after state changes, using drag as the position during a scrub. It
     * first updates what matters with the bar hidden (next pill, start, end, pause, overlay). It
     * then returns early unless shown, so bar contents refresh only while visible.
     */
    private fun draw() {
        val p = np() ?: return
        val dur = p.durMs()
        val pos = if (drag >= 0) drag else p.posMs()
        val now = SystemClock.uptimeMillis()

        // Épisode suivant : pendant le compte à rebours, ou dans les 25 dernières
        //    secondes d'une vidéo de plus de 2 min.
        // / Next episode: during the countdown, or in the last 25 seconds of a
        //    video longer than 2 min.
        val next = data.optJSONObject("next")
        // Seconds left, rounded up: 2 001 ms left gives 3 s, so the pill never shows 0 while
        // counting.
        val cdSecs = if (cdEnd > now) ((cdEnd - now + 999) / 1000).toInt() else 0
        // Once the uptime passes cdEnd, the countdown is dropped.
        if (cdEnd in 1..now) cdEnd = 0L                  // compte à rebours écoulé / countdown over
        // For example, a 45-minute video shows the pill from 44:35 on, but only while the bar is
        // hidden.
        if (next != null && !shown && !sideOn && errMsg.isEmpty() && started &&
            (cdSecs > 0 || dur > 120000 && dur - pos < 25000)
        ) {
            nextPill.text = "▶   Épisode suivant  " + next.optString("lab") +
                if (cdSecs > 0) "   ·   $cdSecs s" else ""
            nextPill.visibility = View.VISIBLE
        } else nextPill.visibility = View.GONE

        // ── Démarrage : la lecture a vraiment commencé hors buffering / start: playback really began outside buffering
        if (!started && p.wantsPlay() && !p.buffering() && pos > 0 && dur > 0) started = true
        // The bar appears once when playback begins, after the loader is gone.
        if (started && !intro && !h.loaderOn) { intro = true; show() }
        // Fin de la vidéo sans épisode suivant → la barre revient.
        // / Video ended without a next episode → the bar comes back.
        if (p.ended() && !endShown && cdEnd == 0L) { endShown = true; if (next == null) show() }
        else if (!p.ended()) endShown = false
        // A pause brings the bar up unless an error, the loader or the end applies.
        if (started && !shown && !sideOn && errMsg.isEmpty() && !h.loaderOn && !p.wantsPlay() && !p.ended()) show()  // mise en pause : la barre s'affiche / paused: the bar shows

        // ── Overlay : erreur > message > chargement (après 900 ms de buffering)
        //    / Overlay: error > message > loading (after 900 ms of buffering)
        if (started && errMsg.isEmpty() && p.wantsPlay() && p.buffering()) {
            if (bufSince == 0L) bufSince = now
        } else bufSince = 0L
        val ov = when {
            errMsg.isNotEmpty() -> errMsg
            pageMsg.isNotEmpty() -> pageMsg
            // For example, buffering for 1 000 ms shows the loading text, while 800 ms shows
            // nothing.
            bufSince > 0 && now - bufSince > 900 -> "Chargement…"
            else -> ""
        }
        // The loader hides the status pill whatever the message.
        if (ov.isEmpty() || h.loaderOn) status.visibility = View.GONE
        else {
            // Identical text is not set again.
            if (status.text != ov) status.text = ov
            status.visibility = View.VISIBLE
        }
        if (!shown) return

        // ── Barre de lecture / playback bar ──────────────────────────
        seek.pos = pos; seek.dur = dur; seek.buf = p.bufMs()
        seek.invalidate()
        cur.text = fmt(pos)
        // Unknown duration leaves the remaining time empty.
        rem.text = if (dur > 0) "-" + fmt(dur - pos) else ""
        paused.visibility = if (!p.wantsPlay() && started && !p.ended()) View.VISIBLE else View.GONE
        // ── Horloge et puces (reconstruites seulement si elles changent) / clock and chips (rebuilt only on change)
        clock.text = hm.format(Date())
        val chipTexts = p.formatChips()
        val sig = chipTexts.joinToString("|")
        // Both chip rows are rebuilt only when the joined list changes, saving view churn on every
        // tick.
        if (sig != chipsSig) {
            chipsSig = sig
            chips.removeAllViews(); iChips.removeAllViews()
            for ((i, c) in chipTexts.withIndex()) {
                chips.addView(chip(c), LinearLayout.LayoutParams(WRAP, WRAP).apply { if (i > 0) marginStart = h.u(5f) })
                iChips.addView(chip(c), LinearLayout.LayoutParams(WRAP, WRAP).apply { if (i > 0) marginStart = h.u(5f) })
            }
            chips.visibility = if (chipTexts.isEmpty()) View.GONE else View.VISIBLE
            // iChips follows the same visibility as chips.
            iChips.visibility = chips.visibility
        }
    }

    // ── Bind : contenu poussé par la page / content pushed by the page ─────
    private fun bind() {
        // The engine button shows only when engCan is 1, and sleep's right link follows it.
        val engOk = data.optInt("engCan") == 1
        btns["engine"]!!.visibility = if (engOk) View.VISIBLE else View.GONE
        btns["sleep"]!!.nextFocusRightId = (if (engOk) btns["engine"] else btns["sleep"])!!.id
        val logoUrl = data.optString("logo")
        title.text = data.optString("t"); title.visibility = View.VISIBLE; logo.visibility = View.GONE
        // The title stays visible until the logo image loads; then the two swap.
        if (logoUrl.isNotEmpty()) h.load(logo, logoUrl, h.u(230f), false) { logo.visibility = View.VISIBLE; title.visibility = View.GONE }
        else logo.tag = ""
        sub.text = data.optString("sub"); sub.visibility = if (sub.text.isEmpty()) View.GONE else View.VISIBLE

        h.load(iPoster, data.optString("p"), h.u(66f))
        // Série : le sous-titre passe en tête, le titre en dessous.
        // / Series: the subtitle goes first, the title below.
        iLine1.text = if (sub.text.isNotEmpty() && data.optString("k") == "serie") sub.text else data.optString("t")
        iLine2.text = if (data.optString("k") == "serie") data.optString("t") else ""
        iLine2.visibility = if (iLine2.text.isEmpty()) View.GONE else View.VISIBLE
        val n = data.optDouble("n", 0.0)
        // Empty and "0" parts are dropped. For example, g "Drame", n 8.0 and y "0" give "Drame
        // ★ 8,0".
        iLine3.text = listOf(data.optString("g"), if (n > 0) "★ " + String.format(Locale.FRANCE, "%.1f", n) else "", data.optString("y")).filter { it.isNotEmpty() && it != "0" }.joinToString("    ")
        iLine3.visibility = if (iLine3.text.isEmpty()) View.GONE else View.VISIBLE
        iPlot.text = data.optString("plot"); iPlot.visibility = if (iPlot.text.isEmpty()) View.GONE else View.VISIBLE

        val nxt = data.optJSONObject("next")
        bNext.visibility = if (nxt != null) View.VISIBLE else View.GONE
        bNext.text = "Épisode suivant  " + (nxt?.optString("lab") ?: "")
        // Les onglets ne sont reconstruits que si la liste des onglets non vides change ;
        //    l'onglet qui avait le focus le retrouve.
        // / Tabs are rebuilt only when the set of non-empty tabs changes; the tab
        //    that had focus gets it back.
        val tab0 = tab
        // The chip that had focus is recorded before a possible rebuild.
        val focusId = tabViews.entries.firstOrNull { it.value.isFocused }?.key
        // One digit per array, 1 if non-empty. For example, 5 episodes, no cast and 3 similar give
        // "1,0,1".
        val shape = arrayOf("eps", "cast", "similar").joinToString(",") { (data.optJSONArray(it)?.length() ?: 0).coerceAtMost(1).toString() }
        if (shape != tabsRow.tag) {
            tabsRow.tag = shape; buildTabs()
            // If the focused tab disappeared, Info takes focus.
            if (focusId != null) (tabViews[focusId] ?: tabViews["info"])?.requestFocus()
        }
        // L'onglet ouvert suit les nouvelles données, sauf si sa rangée a le focus.
        // / The open tab follows the new data, unless its row has focus.
        if (tab0.isNotEmpty() && tab0 != "info" && list.visibility == View.VISIBLE && !list.hasFocus()) {
            // Skipped while the row has focus, so the user's card position is not reset under
            // them.
            ad.set(data.optJSONArray(tab0) ?: JSONArray(), if (tab0 == "cast") "cast" else "ep", "", 0)
        }
    }

    // ── API publique / public API
    @Throws(JSONException::class)
    fun set(j: JSONObject) {
        // Passing "on" false closes the player. The first set() while off, or a different tok,
        // counts as a new item and resets all per-item state. The same tok only merges settings
        // and rebinds.
        if (!j.optBoolean("on")) { close(); return }
        val newItem = !on || j.optInt("tok") != tok
        // Même item : les réglages absents du nouveau push sont conservés.
        // / Same item: settings missing from the new push are kept.
        if (!newItem) for (k in arrayOf("fit", "speed", "sleep")) if (data.has(k) && !j.has(k)) j.put(k, data.opt(k))
        // data is replaced by j, so any key not carried over above is gone.
        data = j; tok = j.optInt("tok")
        if (newItem) {
            // First open: saves the focus to restore, shows the root and starts the ticker.
            if (!on) {
                backFocus = h.lastFocus; on = true
                view.visibility = View.VISIBLE
                h.playerMode(true)
                h.main.removeCallbacks(ticker); h.main.postDelayed(ticker, 500)
            }
            // All per-item flags start clean, including a pending scrub.
            errMsg = ""; pageMsg = ""; bufSince = 0; cdEnd = 0L; drag = -1L
            started = false; intro = false; endShown = false
            // The chip signature is set to differ from an empty list's, so the next draw()
            // rebuilds chips even when the new item has none.
            chipsSig = "\u0000"; h.main.removeCallbacks(commit)
            // Tout l'état d'affichage repart de zéro à chaque item, barre cachée comprise.
            // / All display state resets for each item, including the hidden bar.
            closeSide(false); closeTab(false); shown = false
            ctl.animate().cancel(); ctl.visibility = View.INVISIBLE
            status.visibility = View.GONE; nextPill.visibility = View.GONE
            tabsRow.tag = ""                             // force la reconstruction des onglets / forces the tabs to rebuild
            // The loader is shown only when "load" asks for it and none is already up.
            if (j.optBoolean("load") && !h.loaderOn) h.showLoader(j.optString("b"), j.optString("logo"), j.optString("t"))
            // With the loader up, focus is left where it is.
            if (!h.loaderOn) idle.requestFocus()
        }
        bind()
    }

    // ── Push d'état : message, compte à rebours, onglet demandé
    // / State push: message, countdown, requested tab
    fun state(j: JSONObject) {
        // Ignored while off. For "msg", sticky makes it errMsg and otherwise pageMsg; each push
        // clears the other kind, and an empty msg clears both. A positive "cd" starts a countdown
        // of that many seconds and hides the bar, while 0 stops it.
        if (!on) return
        if (j.has("msg")) {
            val m = j.optString("msg")
            val pers = j.optBoolean("sticky")
            errMsg = if (pers) m else ""; pageMsg = if (pers) "" else m
            // A sticky error hides the bar and parks focus on idle.
            if (pers) { hide(); idle.requestFocus() }     // erreur persistante : la barre se cache / sticky error: the bar hides
            draw()
        }
        // Compte à rebours avant l'épisode suivant / countdown before the next episode
        if (j.has("cd")) { val cd = j.optInt("cd"); cdEnd = if (cd > 0) SystemClock.uptimeMillis() + cd * 1000L else 0L; if (cd > 0) hide(); draw() }
        // A tab request shows the bar without focusing the seek bar, then focuses the chip, whose
        // focus listener opens the tab. An unknown id falls back to Info, and nothing happens
        // during an error.
        if (j.has("tab")) {
            val tabId = j.optString("tab")
            if (tabId.isNotEmpty() && errMsg.isEmpty()) {
                show(false)
                (tabViews[tabId] ?: tabViews["info"])?.requestFocus()
            }
        }
    }
    /**
     * Stops the ticker, hide timer and pending seek, hides the root, and gives h.lastFocus back
     * the value saved when the player opened. shown and tab are reset later by the next new-item
     * set().
     */
    fun close() {
        if (!on) return
        on = false
        h.main.removeCallbacks(ticker); h.main.removeCallbacks(hider); h.main.removeCallbacks(commit)
        closeSide(false)
        view.visibility = View.GONE
        h.lastFocus = backFocus; backFocus = null
        h.playerMode(false)
    }

    // ── Focus & retour / focus & back ──────────────────────────────────────
    fun focus() {
        // Side list open: keeps its focus or takes the first row. Bar shown: the seek bar, unless
        // a bar control holds focus. Otherwise idle.
        val t = when {
            sideOn -> if (side.hasFocus()) return else sideList.getChildAt(0) ?: return
            shown -> { if (!ctl.hasFocus()) seek.requestFocus(); return }
            else -> idle
        }
        t.requestFocus()
    }
    fun back() {
        // Back closes things in order: side list, countdown, open tab, visible bar during
        // playback. Only then does it call h.js("pclose").
        when {
            sideOn -> closeSide()
            // Cancelling the countdown also brings the bar up.
            cdEnd > 0 -> { cdEnd = 0L; h.js("pcancel", ""); draw(); show() }
            tab.isNotEmpty() -> { closeTab(true); wake() }                     // ferme l'onglet d'abord, puis le lecteur / close the tab first, then the player
            // A paused, ended or error state skips hiding and goes to the last branch.
            shown && errMsg.isEmpty() && np()?.wantsPlay() == true && np()?.ended() != true -> hide()
            else -> h.js("pclose", "")
        }
    }

    // ── NhHost : clics sur les cartes / card clicks ─────────
    override fun click(it: JSONObject, type: String) {
        // The card's "k" picks the call. Episodes send the current item id and the card id joined
        // by "|".
        when (it.optString("k")) {
            "ep" -> h.js("ep", data.optString("id") + "|" + it.optString("id"))
            "cast" -> h.js("pperson", it.optString("id") + "|" + it.optString("t") + "|" + it.optString("p"))
            else -> h.js("psimilar", it.optString("id"))
        }
    }

    /**
     * Always true for this host.
     */
    override fun leftEdge(): Boolean = true

    // ── Nav / pad ──────────────────────────────────────────────────────────
    internal fun nav(k: Int) = k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT ||
        k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN ||
        k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER || k == KeyEvent.KEYCODE_NUMPAD_ENTER
    /**
     * OK covers DPAD_CENTER, ENTER and NUMPAD_ENTER; nav() is these plus the four arrows.
     */
    private fun ok(k: Int) = k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER || k == KeyEvent.KEYCODE_NUMPAD_ENTER

    // ── Boutons maison (contour fin + halo au focus) / home buttons
    // (thin outline + focus halo)
    private inner class Glyph(val kind: String) : View(h.act) {
        /**
         * Round caps and joins soften the line icons.
         */
        private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
        init {
            // The generated id lets the nextFocus links in init and bind() refer to each button.
            isFocusable = true; id = View.generateViewId()
            background = bg(false)
            setOnFocusChangeListener { v, f ->
                v.background = bg(f)
                // Focus grows the button by 12 % and redraws it, so the icon switches to black on
                // the white background.
                v.animate().scaleX(if (f) 1.12f else 1f).scaleY(if (f) 1.12f else 1f).setDuration(120).start()
                invalidate()
                if (f) h.lastFocus = v
            }
        }
        private fun bg(f: Boolean) = if (f) h.pill(WHITE, h.uf(17f))
            else h.pill(0x40FFFFFF, h.uf(17f), 0x59FFFFFF, h.u(0.7f).coerceAtLeast(1))
        /**
         * All coordinates are fractions of the width, so each icon scales with its square box;
         * stroke width is 6.5 % of the width.
         */
        override fun onDraw(c: Canvas) {
            val s = width.toFloat(); p.color = if (isFocused) Color.BLACK else WHITE
            p.strokeWidth = s * 0.065f
            when (kind) {
                "engine" -> {            // cadre + triangle de lecture / frame + play triangle
                    p.style = Paint.Style.STROKE
                    c.drawRoundRect(s * 0.26f, s * 0.31f, s * 0.74f, s * 0.69f, s * 0.08f, s * 0.08f, p)
                    p.style = Paint.Style.FILL
                    c.drawPath(Path().apply { moveTo(s * 0.44f, s * 0.40f); lineTo(s * 0.60f, s * 0.50f); lineTo(s * 0.44f, s * 0.60f); close() }, p)
                }
                "speed" -> {             // jauge + aiguille / gauge + needle
                    p.style = Paint.Style.STROKE
                    // The arc starts at 180° and sweeps 180°, drawing the upper half of the gauge.
                    c.drawArc(RectF(s * 0.27f, s * 0.33f, s * 0.73f, s * 0.79f), 180f, 180f, false, p)
                    c.drawLine(s * 0.50f, s * 0.56f, s * 0.61f, s * 0.43f, p)
                    p.style = Paint.Style.FILL; c.drawCircle(s * 0.50f, s * 0.56f, s * 0.045f, p)
                }
                "audio" -> {             // note de musique / music note
                    p.style = Paint.Style.FILL
                    c.drawCircle(s * 0.42f, s * 0.66f, s * 0.09f, p)
                    p.style = Paint.Style.STROKE
                    c.drawLine(s * 0.50f, s * 0.66f, s * 0.50f, s * 0.32f, p)
                    c.drawLine(s * 0.50f, s * 0.32f, s * 0.64f, s * 0.39f, p)
                }
                "sub" -> {               // lignes dans un cadre / lines in a box
                    p.style = Paint.Style.STROKE
                    c.drawRoundRect(s * 0.27f, s * 0.34f, s * 0.73f, s * 0.66f, s * 0.07f, s * 0.07f, p)
                    c.drawLine(s * 0.36f, s * 0.48f, s * 0.46f, s * 0.48f, p)
                    c.drawLine(s * 0.54f, s * 0.48f, s * 0.64f, s * 0.48f, p)
                    c.drawLine(s * 0.36f, s * 0.57f, s * 0.58f, s * 0.57f, p)
                }
                "fit" -> {               // écran + image / screen + picture
                    p.style = Paint.Style.STROKE
                    c.drawRoundRect(s * 0.27f, s * 0.34f, s * 0.73f, s * 0.66f, s * 0.06f, s * 0.06f, p)
                    p.style = Paint.Style.FILL
                    c.drawRoundRect(s * 0.38f, s * 0.43f, s * 0.62f, s * 0.57f, s * 0.03f, s * 0.03f, p)
                }
                else -> {                // croissant de lune / moon crescent
                    p.style = Paint.Style.FILL
                    val moon = Path(); moon.addCircle(s * 0.49f, s * 0.50f, s * 0.20f, Path.Direction.CW)
                    val cut = Path(); cut.addCircle(s * 0.59f, s * 0.42f, s * 0.17f, Path.Direction.CW)
                    // The crescent is the first circle minus an offset circle.
                    moon.op(cut, Path.Op.DIFFERENCE); c.drawPath(moon, p)
                }
            }
        }
    }

    // ── Barre de lecture maison : fond, tampon, progression, poignée au focus
    // / Home-made playback bar: track, buffer, progress, handle when focused
    private inner class Seek : View(h.act) {
        /**
         * Set by draw() just before invalidate.
         */
        var pos = 0L; var dur = 0L; var buf = 0L
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        init { isFocusable = true; id = View.generateViewId(); setOnFocusChangeListener { _, f -> invalidate(); if (f) h.lastFocus = this } }
        override fun onDraw(c: Canvas) {
            // The 7 padding on each side matches the −7 margins in init, so the track lines up
            // with the text while the 6-radius handle stays uncut.
            val pad = h.uf(7f); val w = width - 2 * pad; val y = height / 2f
            val r = h.uf(if (isFocused) 2.4f else 1.6f)
            p.color = 0x4DFFFFFF; c.drawRoundRect(pad, y - r, pad + w, y + r, r, r, p)
            // Without a duration, only the background track is drawn.
            if (dur <= 0) return
            // Fractions are clamped to 0..1; for example, pos 30 000 of 120 000 gives 0.25.
            val f0 = (buf.toFloat() / dur).coerceIn(0f, 1f); val f1 = (pos.toFloat() / dur).coerceIn(0f, 1f)
            p.color = 0x73FFFFFF; c.drawRoundRect(pad, y - r, pad + w * f0, y + r, r, r, p)
            // Progress is drawn over the buffer, so the buffer shows only beyond the played part.
            p.color = h.accent; c.drawRoundRect(pad, y - r, pad + w * f1, y + r, r, r, p)
            if (isFocused) {
                p.color = WHITE; p.setShadowLayer(h.uf(4f), 0f, 0f, 0x99000000.toInt())
                c.drawCircle(pad + w * f1, y, h.uf(6f), p); p.clearShadowLayer()
            }
        }
    }
}
