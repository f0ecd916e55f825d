/*
 * Builds the native authentication overlay. A root FrameLayout stacks a black shade, a glow band
 * at the top and a `screens` container. That container holds three full-size screens: profile
 * choice, login and progress. The init block builds each screen's view tree, adds it to `screens`
 * and then sets it GONE. Buttons do no local work: each one forwards a named event with an empty
 * payload through `h.js`. Sizes go through `h.u`/`h.uf`, and the state fields for signatures,
 * values, cached bitmaps and views start out empty.
 */
package tv.brironex.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale
import java.util.TreeMap
import org.json.JSONArray

/**
 * HomeFront : l'interface d'authentification native (choix du profil, connexion, progression du chargement).
 */
class NativeHomeFront(private val h: NativeHome) {

    /**
     * While this is true, taps on `lgOk` send nothing. It starts false, so the first tap always
     * goes through.
     */
    private var lgBusy = false
    /**
     * MATCH and WRAP carry the raw values of LayoutParams.MATCH_PARENT (-1) and WRAP_CONTENT (-2),
     * and are passed straight to layout-param constructors.
     */
    private val MATCH = -1
    private val WRAP = -2
    private val WHITE = Color.WHITE
    private val INK = Color.parseColor("#0B0C11")
    /**
     * GREY, DIM and SOFT are white in #AARRGGBB form. Only the leading alpha byte differs, so GREY
     * (A8) is the most opaque, then DIM (6B), then SOFT (17).
     */
    private val GREY = Color.parseColor("#A8FFFFFF")
    private val DIM = Color.parseColor("#6BFFFFFF")
    private val SOFT = Color.parseColor("#17FFFFFF")
    private val act: Activity = h.act
    private var scr = ""
    /**
     * All three screens share this one FrameLayout at full size, so only their visibility decides
     * which one shows.
     */
    internal val screens = FrameLayout(act)
    private val glow = View(act)
    /**
     * The shade is full-screen black. It is added to the root first, so it draws beneath the glow
     * and the screens.
     */
    private val shade = View(act).apply { setBackgroundColor(Color.BLACK) }

    // Overlay racine : voile, halo et écrans
    private val view: FrameLayout = object : FrameLayout(act) {}

    // --- SCREEN : CHOIX DU PROFIL ---------------------------------------------------------
    private val whoBox = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
    private val whoTitle = h.text(30f, Color.WHITE, h.bold).apply { gravity = Gravity.CENTER }
    /**
     * Clipping is turned off here so that children can draw past the row's bounds without being
     * cut.
     */
    private val whoRow = h.row().apply { gravity = Gravity.CENTER; clipChildren = false; clipToPadding = false }
    /**
     * Sends the "fmanage" event with an empty payload.
     */
    private val whoManage = pillBtn("Gérer les profils", false, 12f).apply { setOnClickListener { h.js("fmanage", "") } }
    private var whoSig = ""
    private var whoCur = ""

    // --- SCREEN : CONNEXION ---------------------------------------------------------------
    private val loginBox = FrameLayout(act)
    /**
     * The title is capped at two lines, with a 1.08 line-spacing multiplier.
     */
    private val lgTitle = h.text(25f, Color.WHITE, h.bold).apply { maxLines = 2; setLineSpacing(0f, 1.08f) }
    private val lgSub = h.text(12f, GREY, h.medium).apply { setLineSpacing(0f, 1.3f) }
    /**
     * In init this Qr view is laid out at 116×116 units on a white rounded background.
     */
    private val qr = Qr()
    private val qrTitle = h.text(12.5f, Color.WHITE, h.bold).apply { text = "Plus simple avec ton téléphone" }
    private val qrText = h.text(10.5f, GREY, h.medium).apply {
        text = "Scanne ce QR code et tape tes identifiants sur le téléphone : ils arrivent directement ici."
        setLineSpacing(0f, 1.3f)
    }
    private val qrCode = h.text(13f, Color.WHITE, h.bold)
    private val qrChip = h.text(8.5f, GREY, h.bold).apply { setLetterSpacing(0.08f) }
    private val qrUrl = h.text(9.5f, GREY, h.medium).apply { maxLines = 2 }
    private val devLab = h.text(10f, DIM, h.bold).apply { text = "NUMÉRO DE L'APPAREIL"; setLetterSpacing(0.12f) }
    private val devVal = h.text(13.5f, Color.WHITE, h.bold).apply { setLetterSpacing(0.06f) }

    private val tabsRow = h.row()
    internal val fieldsCol = h.col()
    private val lgNote = h.text(10.5f, DIM, h.medium).apply { setLineSpacing(0f, 1.3f) }
    private val lgMsg = h.text(11.5f, Color.WHITE, h.bold).apply { maxLines = 2 }
    /**
     * The click sends "fsubmit" only while `lgBusy` is false, so repeated taps during a pending
     * submit are dropped. The view is internal, so it can be reached outside this class.
     */
    internal val lgOk: TextView = pillBtn("Se connecter", true).apply { setOnClickListener { if (!lgBusy) h.js("fsubmit", "") } }
    /**
     * Cancel and demo ignore `lgBusy` and always send "flcancel" and "fdemo".
     */
    private val lgCancel = pillBtn("Annuler", false, 12f).apply { setOnClickListener { h.js("flcancel", "") } }
    private val lgDemo = pillBtn("Essayer la démo", false, 12f).apply { setOnClickListener { h.js("fdemo", "") } }
    /**
     * Starts as an empty JSONArray. The signature strings below start empty.
     */
    private var lgFields = JSONArray()
    private var fieldSig = ""
    private var tabSig = ""
    /**
     * `vals` and `repaint` are both keyed by string and both start empty.
     */
    private val vals = HashMap<String, String>()
    private val repaint = HashMap<String, Runnable>()

    // --- SCREEN : PROCESSUS ---------------------------------------------------------------
    private val procBox = LinearLayout(act).apply {
        // The container can take focus itself, even when none of its children is focusable.
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; isFocusable = true
    }
    private val prTitle = h.text(25f, Color.WHITE, h.bold).apply { gravity = Gravity.CENTER }
    private val prSub = h.text(12.5f, GREY, h.medium).apply { gravity = Gravity.CENTER }
    private val prPct = h.text(40f, Color.WHITE, h.bold).apply { gravity = Gravity.CENTER }
    private val prBar = FrameLayout(act)
    private val prFill = View(act)
    /**
     * These are three counters. Index 0, 1 and 2 pair with the captions "chaînes", "films" and
     * "séries" built in init.
     */
    private val prNums: List<TextView> = (0 until 3).map { h.text(21f, WHITE, h.bold).apply { gravity = Gravity.CENTER } }
    /**
     * The error text is capped at three lines.
     */
    private val prErr = h.text(12f, Color.parseColor("#FF6B81"), h.bold).apply { gravity = Gravity.CENTER; maxLines = 3 }
    /**
     * Sends the "fproc" event.
     */
    private val prOk = pillBtn("C'est parti", true).apply { setOnClickListener { h.js("fproc", "") } }

    private var shId = ""
    /**
     * A TreeMap keeps these entries sorted by their Int key.
     */
    private val shViews = TreeMap<Int, View>()
    private var pinDots: List<TextView> = emptyList()
    private val picCache = HashMap<String, Bitmap>()
    private val RED = Color.parseColor("#FF4D6D")
    private val GREEN = Color.parseColor("#3DDC84")
    private val K_INK = Color.parseColor("#2A1270")
    private val K_MAIN = Color.parseColor("#5B2BE0")
    private val K_SOFT = Color.parseColor("#EFEAFD")

    init {
        // The overlay starts GONE. Being clickable, it consumes touches instead of letting them
        // fall through to views beneath it.
        view.visibility = View.GONE
        view.isClickable = true
        // The order of these calls sets the drawing order: shade at the bottom, then the glow (330
        // units tall, top-aligned), then the screens on top.
        view.addView(shade, h.lp(MATCH, MATCH))
        view.addView(glow, h.lp(MATCH, h.u(330f), Gravity.TOP))
        view.addView(screens, h.lp(MATCH, MATCH))

        // Choix du profil
        whoBox.clipChildren = false
        whoBox.clipToPadding = false
        // The icon's drawing size (46) matches its 46×46 layout params.
        whoBox.addView(icon(46f, 11f), LinearLayout.LayoutParams(h.u(46f), h.u(46f)).apply { topMargin = h.u(66f) })
        whoBox.addView(whoTitle, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = h.u(26f) })
        whoBox.addView(whoRow, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = h.u(34f) })
        whoBox.addView(whoManage, LinearLayout.LayoutParams(WRAP, h.u(36f)).apply { topMargin = h.u(38f) })
        screens.addView(whoBox, h.lp(MATCH, MATCH))
        // The screen is attached first and then hidden, so it keeps its place in `screens`.
        whoBox.visibility = View.GONE

        // Connexion, colonne gauche : logo, titre, QR et numéro de l'appareil
        val left = h.col()
        left.addView(logo(230f, 78f, 58f))
        left.addView(lgTitle, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = h.u(24f) })
        left.addView(lgSub, LinearLayout.LayoutParams(h.u(300f), WRAP).apply { topMargin = h.u(8f) })
        val qrCard = h.row()
        // The border width is clamped to at least 1 px. If `h.u(0.7f)` rounds to 0 on a
        // low-density screen, the stroke is still drawn 1 px wide.
        qrCard.background = h.pill(Color.parseColor("#0FFFFFFF"), h.uf(14f), Color.parseColor("#1FFFFFFF"),
            h.u(0.7f).coerceAtLeast(1))
        qrCard.setPadding(h.u(12f), h.u(12f), h.u(14f), h.u(12f))
        qr.background = h.pill(WHITE, h.uf(9f))
        qrCard.addView(qr, LinearLayout.LayoutParams(h.u(116f), h.u(116f)))
        val qrInfo = h.col()
        qrInfo.addView(qrTitle)
        qrInfo.addView(qrText, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = h.u(5f) })
        qrInfo.addView(qrCode, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = h.u(8f) })
        qrChip.background = h.pill(Color.parseColor("#1FFFFFFF"), h.uf(8f))
        qrChip.setPadding(h.u(8f), h.u(3f), h.u(8f), h.u(3f))
        qrInfo.addView(qrChip, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = h.u(6f) })
        qrInfo.addView(qrUrl, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = h.u(6f) })
        // With width 0 and weight 1, the info column takes whatever width is left after the
        // 116-unit QR and the 14-unit margin.
        qrCard.addView(qrInfo, LinearLayout.LayoutParams(0, WRAP, 1f).apply { marginStart = h.u(14f) })
        left.addView(qrCard, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = h.u(26f) })
        val dev = h.col()
        dev.addView(devLab)
        dev.addView(devVal, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = h.u(3f) })
        left.addView(dev, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = h.u(20f) })
        // The left column is 360 units wide, start-aligned and vertically centered, with a 64-unit
        // start margin.
        loginBox.addView(left, h.lp(h.u(360f), WRAP, Gravity.START or Gravity.CENTER_VERTICAL).apply { marginStart = h.u(64f) })

        // Connexion, colonne droite : onglets, champs, messages et boutons
        val right = h.col()
        right.clipChildren = false
        right.clipToPadding = false
        right.addView(tabsRow, LinearLayout.LayoutParams(MATCH, WRAP))
        fieldsCol.clipChildren = false
        // Clipping is turned off on `fieldsCol`, `right`, `buttons` and `loginBox`, so content can
        // draw past each container's bounds.
        right.addView(fieldsCol, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = h.u(18f) })
        right.addView(lgNote, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = h.u(10f) })
        right.addView(lgMsg, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = h.u(12f) })
        val buttons = h.row()
        buttons.clipChildren = false
        buttons.addView(lgOk, LinearLayout.LayoutParams(h.u(190f), h.u(42f)))
        buttons.addView(lgCancel, LinearLayout.LayoutParams(WRAP, h.u(38f)).apply { marginStart = h.u(12f) })
        buttons.addView(lgDemo, LinearLayout.LayoutParams(WRAP, h.u(38f)).apply { marginStart = h.u(12f) })
        right.addView(buttons, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = h.u(12f) })
        // The right column is 420 units wide, pinned to the end and top, with a 64-unit end margin
        // and a 94-unit top margin.
        loginBox.addView(right, h.lp(h.u(420f), WRAP, Gravity.END or Gravity.TOP).apply {
            marginEnd = h.u(64f); topMargin = h.u(94f)
        })
        loginBox.clipChildren = false
        screens.addView(loginBox, h.lp(MATCH, MATCH))
        loginBox.visibility = View.GONE

        // Processus
        procBox.addView(icon(58f, 14f), LinearLayout.LayoutParams(h.u(58f), h.u(58f)).apply { topMargin = h.u(92f) })
        procBox.addView(prTitle, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = h.u(22f) })
        procBox.addView(prSub, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = h.u(7f) })
        procBox.addView(prPct, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = h.u(26f) })
        prBar.background = h.pill(Color.parseColor("#24FFFFFF"), h.uf(3f))
        // The fill starts at zero width, so the bar shows nothing until that width changes.
        prBar.addView(prFill, h.lp(0, MATCH))
        procBox.addView(prBar, LinearLayout.LayoutParams(h.u(360f), h.u(5f)).apply { topMargin = h.u(12f) })
        val counts = h.row()
        counts.gravity = Gravity.CENTER
        // Captions are upper-cased with Locale.ROOT, so the result does not depend on the device
        // language; for example, "séries" becomes "SÉRIES". Each caption is 120 units wide, the
        // same as its counter above it.
        listOf("chaînes", "films", "séries").forEachIndexed { i, label ->
            val cell = h.col()
            cell.gravity = Gravity.CENTER_HORIZONTAL
            cell.addView(prNums[i], LinearLayout.LayoutParams(h.u(120f), WRAP))
            val caption = h.text(10.5f, DIM, h.bold)
            caption.text = label.uppercase(Locale.ROOT)
            caption.letterSpacing = 0.1f
            caption.gravity = Gravity.CENTER
            cell.addView(caption, LinearLayout.LayoutParams(h.u(120f), WRAP).apply { topMargin = h.u(3f) })
            counts.addView(cell)
        }
        procBox.addView(counts, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = h.u(28f) })
        // The error text is 520 units wide, wider than the 360-unit bar, and wraps to at most
        // three lines.
        procBox.addView(prErr, LinearLayout.LayoutParams(h.u(520f), WRAP).apply { topMargin = h.u(20f) })
        procBox.addView(prOk, LinearLayout.LayoutParams(h.u(200f), h.u(42f)).apply { topMargin = h.u(30f) })
        screens.addView(procBox, h.lp(MATCH, MATCH))
        // The progress screen is hidden like the others. All three screens stay GONE until
        // something outside this constructor changes their visibility.
        procBox.visibility = View.GONE
    }
}
