/*
 * Holds the view references and mutable state for a home front end placed in an Activity's
 * FrameLayout. It covers a profile row with a title and a manage action, a login panel with form
 * fields, tabs, code and URL text, a progress window with a bar, fill, percentage and number
 * labels, and one optional dialog slot. Most views are vals that stay fixed for the object's life,
 * while the dialog, key handling, current tab and the sh group are swapped at run time through
 * nullable vars.
 */
package tv.brironex.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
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
import java.util.HashMap
import java.util.Locale
import java.util.TreeMap
import kotlin.jvm.internal.Ref
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * HomeFront : l'interface d'authentification native (choix du profil, connexion, progression du chargement).
 */
class NativeHomeFront(activity: Activity, container: FrameLayout, host: NativeHome) {
    private val act = activity
    private val h = host
    private val home = host
    // Open dialog host; null when no dialog is shown.
    internal var dlg: ViewGroup? = null
    private var dlgBack: View? = null
    private var dlgCancel: (() -> Unit)? = null
    /**
     * Optional key handler that takes a KeyEvent and returns a Boolean; null when none is
     * installed.
     */
    internal var typing: ((KeyEvent) -> Boolean)? = null
    /**
     * Points at the button of the tab marked "on" after a tab rebuild, or stays null when no tab
     * is active.
     */
    internal var curTab: View? = null
    private var whoBack = false

/*
 * Builds the native authentication overlay. A root FrameLayout stacks a black shade, a glow band
 * at the top and a `screens` container. That container holds three full-size screens: profile
 * choice, login and progress. The init block builds each screen's view tree, adds it to `screens`
 * and then sets it GONE. Buttons do no local work: each one forwards a named event with an empty
 * payload through `h.js`. Sizes go through `h.u`/`h.uf`, and the state fields for signatures,
 * values, cached bitmaps and views start out empty.
 */
    /**
     * While this is true, taps on `lgOk` send nothing. It starts false, so the first tap always
     * goes through.
     */
    private var lgBusy = false
    /**
     * MATCH and WRAP are LayoutParams.MATCH_PARENT and WRAP_CONTENT, passed straight to
     * layout-param constructors.
     */
    private val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    private val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    private val WHITE = Color.WHITE
    private val INK = Color.parseColor("#0B0C11")
    /**
     * GREY, DIM and SOFT are white in #AARRGGBB form. Only the leading alpha byte differs, so GREY
     * (A8) is the most opaque, then DIM (6B), then SOFT (17).
     */
    private val GREY = Color.parseColor("#A8FFFFFF")
    private val DIM = Color.parseColor("#6BFFFFFF")
    private val SOFT = Color.parseColor("#17FFFFFF")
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
    val view: FrameLayout = NativeHomeFrontFocusLayout(this, act)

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
    /**
     * fieldSig, tabSig and vals are cleared only when login is entered from another screen, so
     * they persist across repeated login updates.
     */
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
        container.addView(view, h.lp(MATCH, MATCH))
    }

/*
 * Builds the native profile-picker layer of the home screen: profile tiles, pill buttons, circular
 * avatar frames and the brand logo, all read from assets or JSON. Sizing, shapes and text views
 * come from the shared home helper (u, uf, pill, text, round, lp), and tile clicks go back through
 * home.js with an action name and a profile id. setWho takes a JSON state object and rebuilds the
 * tile row only when a signature of that state changes, then puts focus back on the tile that had
 * it. scr and dlg record the shown screen and dialog, and on is true while either is set.
 */
    // ui state
    /**
     * Current screen name; empty means no screen is shown. An empty value marks the start level,
     * and closeDlg then hands focus back through home.refocus() instead of to a remembered view.
     */
    var scr = ""

    /** Vrai dès qu'un écran ou un dialogue est affiché. */
    val on: Boolean get() = scr.isNotEmpty() || dlg != null

    /**
     * Loads icon-192.png into a square sizeDp view rounded with radius r; if reading or rounding
     * throws, it uses the first element of home.appIcon() instead, and leaves the view empty if
     * that fails too.
     */
    private fun icon(sizeDp: Float, r: Float): ImageView {
        val iv = ImageView(act)
        try {
            act.assets.open("icon-192.png").use { iv.setImageBitmap(BitmapFactory.decodeStream(it)) }
            home.round(iv, home.uf(r))
        } catch (_: Exception) {
            // Repli sur l'icône de l'application si l'asset ne peut pas être lu.
            try { home.appIcon()?.let { iv.setImageBitmap(it.first) } } catch (_: Exception) {}
        }
        iv.layoutParams = LinearLayout.LayoutParams(home.u(sizeDp), home.u(sizeDp))
        return iv
    }

    /**
     * Logo de la marque (assets/logo.png) en vraie image,
     * rognée à son contenu (les marges transparentes éliminées) pour qu'il
     * remplisse sa boîte. Renvoie null si l'asset est absent ou vide.
     */
    private fun logoBitmap(): Bitmap? = try {
        // The first pass decodes bounds only, so the sample size is chosen without allocating
        // pixels.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        act.assets.open("logo.png").use { BitmapFactory.decodeStream(it, null, opts) }
        var sample = 1
        // Doubles the sample while the halved width stays at least 900 px; for a 4000 px logo,
        // 2000 and 1000 pass and 500 fails, so the sample is 4 and the decoded width is 1000.
        while (opts.outWidth / (sample * 2) >= 900) sample *= 2
        // The asset is opened again because the first stream was already read.
        val src = act.assets.open("logo.png").use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null
        // Bounding box des pixels non-transparents → rognage au contenu.
        val w = src.width; val h = src.height
        val px = IntArray(w * h); src.getPixels(px, 0, w, 0, 0, w, h)
        var x0 = w; var y0 = h; var x1 = -1; var y1 = -1
        for (y in 0 until h) {
            val row = y * w
            // A pixel counts as content when its alpha (top 8 bits) is above 12, so faint edge
            // pixels are trimmed.
            for (x in 0 until w) if ((px[row + x] ushr 24) > 12) {
                if (x < x0) x0 = x; if (x > x1) x1 = x
                if (y < y0) y0 = y; if (y > y1) y1 = y
            }
        }
        // A fully transparent image leaves x1 at -1, and content only one pixel wide or tall fails
        // the strict comparison; both return null, so logo() falls back to the icon.
        if (x1 > x0 && y1 > y0) Bitmap.createBitmap(src, x0, y0, x1 - x0 + 1, y1 - y0 + 1) else null
    } catch (_: Throwable) { null }

    /** Le logo (bitmap), à l'échelle du design ; `h` = hauteur cible. Repli sur l'icône app sans logo. */
    private fun logo(wDp: Float, h: Float, fallbackSize: Float): View {
        val bmp = logoBitmap() ?: return icon(fallbackSize, fallbackSize * 0.24f)
        // Ratio conservé en restant dans la boîte wDp × hauteur.
        val ar = bmp.width.toFloat() / bmp.height
        // Logos narrower than 1.4:1 get 25% more height; with a wide ratio of 5, h 40 and wDp 160,
        // wN is 200, so the box is capped at 160 × 32.
        val hN = if (ar < 1.4f) h * 1.25f else h
        val wN = hN * ar
        val w = if (wN > wDp) wDp else wN
        val hh = if (wN > wDp) wDp / ar else hN
        return ImageView(act).apply {
            setImageBitmap(bmp)
            scaleType = ImageView.ScaleType.FIT_START
            layoutParams = LinearLayout.LayoutParams(home.u(w), home.u(hh))
        }
    }

    private fun dataBitmap(dataUrl: String): Bitmap? = try {
        // Keeps the text after the first comma, the payload of a data URL; with no comma, indexOf
        // gives -1 and the whole string is decoded. Any failure returns null.
        val b64 = dataUrl.substring(dataUrl.indexOf(',') + 1)
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (_: Throwable) { null }

    /**
     * Pilule focusable. [main] = action principale, rendue pleine
     * (accent) au repos ; sinon contour. Au focus : blanc plein. `tag` = main.
     */
    private fun pillBtn(text: String, main: Boolean, size: Float = 13f): TextView =
        home.text(size, WHITE, home.bold).apply {
        setText(text); gravity = Gravity.CENTER; isFocusable = true; isClickable = true
        setPadding(home.u(22f), 0, home.u(22f), 0)
        // paintBtn reads this flag back with tag == true, so any other tag paints the button as an
        // outline.
        tag = main
        paintBtn(this, false)
        setOnFocusChangeListener { v, f ->
            paintBtn(v as TextView, f)
            v.animate().scaleX(if (f) 1.05f else 1f).scaleY(if (f) 1.05f else 1f).setDuration(120).start()
        }
    }

    private fun paintBtn(t: TextView, f: Boolean) {
        val main = t.tag == true
        // Focus takes precedence over main: focused is a white fill with INK text, resting main
        // uses the accent fill with accentInk text, and the rest are transparent with a thin
        // translucent white stroke of at least 1 px.
        t.background = when {
            f -> home.pill(WHITE, home.uf(22f))
            main -> home.pill(home.accent, home.uf(22f))
            else -> home.pill(Color.TRANSPARENT, home.uf(22f), Color.parseColor("#33FFFFFF"), home.u(0.7f).coerceAtLeast(1))
        }
        t.setTextColor(if (f) INK else if (main) home.accentInk else GREY)
    }

    /** Cadre circulaire (avatar). */
    private fun face(sizeDp: Float): FrameLayout = FrameLayout(act).apply {
        // A radius of half the size makes the frame a circle.
        background = home.pill(SOFT, home.uf(sizeDp / 2)); layoutParams = LinearLayout.LayoutParams(home.u(sizeDp), home.u(sizeDp))
    }

    // ------------------------------------------------------------- tile profil (liste « Qui regarde ? »)
    private fun tile(id: String, name: String, kid: Boolean, img: String, emo: String, add: Boolean): View {
        val col = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            // The id tag lets setWho and focusWho find this tile again after a rebuild.
            isFocusable = true; isClickable = true; tag = id
            clipChildren = false; clipToPadding = false
            setPadding(home.u(10f), home.u(10f), home.u(10f), home.u(4f))
        }
        val fc = face(104f)
        val ring = View(act).apply {
            // A 56 radius on a 112 box makes the ring a circle just outside the 104 face; it is
            // shown only while the tile has focus.
            background = home.pill(Color.TRANSPARENT, home.uf(56f), WHITE, home.u(3f)); visibility = View.INVISIBLE
        }
        when {
            // The add tile shows "+"; otherwise a data-URL image is cropped and rounded, or else
            // the emoji or the name's first letter in upper case is shown.
            add -> fc.addView(home.text(40f, GREY, home.medium).apply { text = "+"; gravity = Gravity.CENTER }, home.lp(MATCH, MATCH))
            img.isNotEmpty() -> fc.addView(ImageView(act).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                dataBitmap(img)?.let { setImageBitmap(it) }; home.round(this, home.uf(52f))
            }, home.lp(MATCH, MATCH))
            else -> fc.addView(home.text(44f, WHITE, home.bold).apply {
                text = emo.ifEmpty { name.take(1).uppercase() }; gravity = Gravity.CENTER
            }, home.lp(MATCH, MATCH))
        }
        // Disabling clipping lets the ring and the 1.1 focus scale draw past the 104 face.
        val face = FrameLayout(act).apply {
            clipChildren = false
            addView(fc, home.lp(home.u(104f), home.u(104f), Gravity.CENTER))
            addView(ring, home.lp(home.u(112f), home.u(112f), Gravity.CENTER))
        }
        col.addView(face, LinearLayout.LayoutParams(home.u(116f), home.u(116f)))
        val nameTv = home.text(14f, GREY, home.bold).apply {
            text = name; gravity = Gravity.CENTER; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        }
        col.addView(nameTv, LinearLayout.LayoutParams(home.u(124f), WRAP).apply { topMargin = home.u(9f) })
        val badge = home.text(8.5f, home.accentInk, home.bold).apply {
            text = "ENFANT"; letterSpacing = 0.1f; background = home.pill(home.accent, home.uf(8f))
            // INVISIBLE rather than GONE keeps the badge's space, so kid and non-kid tiles line
            // up.
            setPadding(home.u(8f), home.u(2.5f), home.u(8f), home.u(2.5f)); visibility = if (kid) View.VISIBLE else View.INVISIBLE
        }
        col.addView(badge, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = home.u(6f) })

        col.setOnFocusChangeListener { _, f ->
            ring.visibility = if (f) View.VISIBLE else View.INVISIBLE
            nameTv.setTextColor(if (f) WHITE else GREY)
            face.animate().scaleX(if (f) 1.1f else 1f).scaleY(if (f) 1.1f else 1f).setDuration(130).start()
        }
        // The add tile sends "fadd" with id "+", and profile tiles send "fwho" with their id.
        col.setOnClickListener { home.js(if (add) "fadd" else "fwho", id) }
        return col
    }

    // ------------------------------------------------------- écran « Qui regarde ? »

    /** Masque une valeur saisie (un point par caractère). */
    private fun mask(v: String) = if (v.isEmpty()) "" else "•".repeat(v.length)

    /** Applique l'état profils. Reconstruction uniquement si la liste/état change. */
    private fun setWho(j: JSONObject) {
        whoTitle.text = j.optString("title", "Qui regarde ?")
        // optString returns "" rather than null when "cur" is missing.
        whoBack = j.optInt("back") == 1; whoCur = j.optString("cur")
        val list = j.optJSONArray("profiles") ?: JSONArray()
        val add = j.optInt("add") == 1
        // One entry per profile joined by "|", plus the add flag and accent colour; images count
        // only by their string length. For example, id "a", name "Léa", kid 1 and no image or
        // emoji give "a:Léa:1:0:|true|<accent>".
        val sig = (0 until list.length()).joinToString("|") { i ->
            val f = list.getJSONObject(i)
            "${f.optString("id")}:${f.optString("name")}:${f.optInt("kid")}:${f.optString("img").length}:${f.optString("emo")}"
        } + "|$add|${home.accent}"
        if (sig == whoSig) return
        // The focused tag is read before removeAllViews, which drops the focused child.
        val focusedTag = whoRow.focusedChild?.tag as? String
        whoSig = sig
        whoRow.removeAllViews()
        for (i in 0 until list.length()) {
            val f = list.getJSONObject(i)
            whoRow.addView(
                tile(f.optString("id"), f.optString("name"), f.optInt("kid") == 1,
                     f.optString("img"), f.optString("emo"), false),
                LinearLayout.LayoutParams(WRAP, WRAP).apply { if (i > 0) marginStart = home.u(14f) })
        }
        // The add tile always gets a start margin, even when the profile list is empty.
        if (add) whoRow.addView(tile("+", "Ajouter", false, "", "", true),
            LinearLayout.LayoutParams(WRAP, WRAP).apply { marginStart = home.u(14f) })
        // The manage button is repainted because the accent may have changed.
        paintBtn(whoManage, whoManage.isFocused)
        // Focus is restored only while no dialog is open, so it never leaves an open dialog.
        if (focusedTag != null && dlg == null) focusWho(focusedTag)
    }

    private fun focusWho(id: String): Boolean {
        // Matches tiles by tag; with no match it focuses the first tile, and returns false when
        // the row is empty.
        for (i in 0 until whoRow.childCount) if (whoRow.getChildAt(i).tag == id) return whoRow.getChildAt(i).requestFocus()
        return whoRow.getChildAt(0)?.requestFocus() ?: false
    }

/*
 * Renders a login screen from JSON state snapshots and sends user actions back through home.js.
 * setLogin is the entry point: each call refreshes the titles, tabs, form rows, status text,
 * buttons and QR block. Tabs and rows are rebuilt only when a structural signature changes;
 * otherwise they are repainted in place. fieldRow builds one focusable row whose paint closure
 * reads vals for text fields, or the row's own JSON for selects. The shared repaint map lets
 * setLogin refresh a row's value without rebuilding it.
 */
    private var lgCanCancel = false    // shows the cancel button on the login screen

    /**
     * Applies one snapshot; missing keys fall back to optString's empty string or optInt's 0,
     * which hides the matching optional views.
     */
    private fun setLogin(j: JSONObject) {
        lgTitle.setText(j.optString("title"))
        lgSub.setText(j.optString("sub"))
        lgCanCancel = j.optInt("cancel") == 1
        // tabs: rebuild only when they changed
        val tabs = j.optJSONArray("tabs") ?: JSONArray()
        // The accent color is part of the signature because active tab text is painted with it, so
        // an accent change alone forces a rebuild.
        val sig = tabs.toString() + home.accent
        if (sig != tabSig) {
            tabSig = sig
            // remember focus by tag so we keep it across a rebuild
            val focusedTag = (tabsRow.focusedChild?.getTag() as? String)
            tabsRow.removeAllViews(); curTab = null
            for (i in 0 until tabs.length()) {
                val tb = tabs.getJSONObject(i)
                val on = tb.optInt("on") == 1
                val tag = tb.optString("id")
                val b = home.text(12f, WHITE, home.bold).apply {
                    text = tb.optString("t"); gravity = Gravity.CENTER
                    isFocusable = true; isClickable = true; setTag(tag)
                    setPadding(home.u(16f), 0, home.u(16f), 0)
                }
                // Each button's paint captures its own "on" flag, so the active tab keeps the
                // accent color while paintBtn handles the focus look.
                fun tabPaint(b: TextView, f: Boolean) { b.setTextColor(if (on) home.accent else WHITE); paintBtn(b, f) }
                tabPaint(b, false)
                if (on) curTab = b
                b.setOnFocusChangeListener { _, f -> tabPaint(b, f) }
                // Clicking the tab that is already active sends nothing; any other tab reports its
                // id to home.js as "ftab".
                b.setOnClickListener { if (!on) home.js("ftab", tag) }
                tabsRow.addView(b, LinearLayout.LayoutParams(WRAP, home.u(34f)).apply { if (i > 0) marginStart = home.u(8f) })
            }
            // restore focus to the same tab after the rebuild
            if (focusedTag != null) (0 until tabsRow.childCount).map { tabsRow.getChildAt(it) }.firstOrNull { it.getTag() == focusedTag }?.requestFocus()
        }
        // form fields: rebuild the rows only when ids, labels, kinds or select values/options change
        val fields = j.optJSONArray("fields") ?: JSONArray()
        lgFields = fields
        // The signature is built from each field's id, label and sel flag. For example, a text
        // field {id:"user",label:"User"} gives "user:User:0:". A text value change therefore never
        // triggers a rebuild, but a select's value or options do.
        val fsig = (0 until fields.length()).joinToString("|") { i ->
            val f = fields.getJSONObject(i)
            // Select values are part of the signature because paint reads a select's value
            // straight from the JSON object captured at build time, so a new value needs a new
            // row.
            val opts = if (f.optInt("sel") == 1) f.optString("value") + f.optString("opts") else ""
            "${f.optString("id")}:${f.optString("label")}:${f.optInt("sel")}:$opts"
        }
        if (fsig != fieldSig) {
            fieldSig = fsig
            // remember the focused row so focus can be restored after the rebuild
            val prevFocus = (fieldsCol.focusedChild?.getTag() as? String)
            val hadFocus = fieldsCol.hasFocus()
            fieldsCol.removeAllViews(); repaint.clear()
            val alive = HashSet<String>()
            for (i in 0 until fields.length()) {
                val f = fields.getJSONObject(i)
                val id = f.optString("id"); alive.add(id)
                if (f.optInt("sel") != 1) vals[id] = f.optString("value") // text fields take the state's value
                fieldsCol.addView(fieldRow(f), LinearLayout.LayoutParams(MATCH, home.u(54f))
                    .apply { if (i > 0) topMargin = home.u(8f) })
            }
            // Drops stored values of fields that disappeared, so a later field reusing an id
            // starts from the state's value rather than a stale one.
            vals.keys.retainAll(alive)
            // restore focus (or give it to the first row) only if the form had it and no dialog is open
            if (hadFocus && dlg == null) {
                // Falls back to the first row when the previously focused id is gone; requestFocus
                // is skipped while a dialog is open, so it stays focused.
                val tgt = (0 until fieldsCol.childCount).map { fieldsCol.getChildAt(it) }.firstOrNull { it.getTag() == prevFocus } ?: fieldsCol.getChildAt(0)
                tgt?.requestFocus()
            }
        } else {
            // same structure: only repaint the text fields whose value changed
            for (i in 0 until fields.length()) {
                val f = fields.getJSONObject(i)
                val id = f.optString("id")
                if (f.optInt("sel") == 1) continue                   // selects are not synced here
                val bv = f.optString("value")
                // Only values that differ from vals are repainted, so a value the user just typed
                // (already stored in vals) causes no extra repaint.
                if (bv != vals[id]) { vals[id] = bv; repaint[id]?.run() }
            }
        }
        // note + verdict + buttons + demo
        val note = j.optString("note"); lgNote.setText(note); lgNote.visibility = if (note.isEmpty()) View.GONE else View.VISIBLE
        val msg = j.optString("msg"); lgMsg.setText(msg)
        // The message takes one color when "ok" is 1 and another otherwise; INVISIBLE rather than
        // GONE keeps its space so the layout does not jump.
        lgMsg.setTextColor(if (j.optInt("ok") == 1) GREEN else Color.parseColor("#FF6B81"))
        lgMsg.visibility = if (msg.isEmpty()) View.INVISIBLE else View.VISIBLE
        lgBusy = j.optInt("busy") == 1
        lgOk.text = if (lgBusy) "Connexion…" else "Se connecter"     // live feedback while validating
        lgOk.alpha = if (lgBusy) 0.6f else 1f
        paintBtn(lgOk, lgOk.isFocused())
        lgCancel.visibility = if (lgCanCancel) View.VISIBLE else View.GONE
        lgDemo.visibility = if (j.optInt("demo") == 1) View.VISIBLE else View.GONE
        // QR block
        val qarr = j.optJSONArray("qr"); val matrix = if (qarr == null) emptyList() else (0 until qarr.length()).map { qarr.optString(it) }
        // List equality compares the row strings, so the QR view is redrawn only when the matrix
        // content actually changes.
        if (matrix != qr.rows) { qr.rows = matrix; qr.invalidate() }
        // Span 0..5 greys "Code" plus one space of the 6-character prefix; the appended code, from
        // index 6 to the end, takes the accent color. For example, code "AB12" gives "Code  AB12"
        // with "AB12" in accent.
        qrCode.text = SpannableStringBuilder("Code  ").apply { setSpan(ForegroundColorSpan(GREY), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            val s = length; append(j.optString("code")); setSpan(ForegroundColorSpan(home.accent), s, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
        val chip = j.optString("chip"); qrChip.text = chip.uppercase(); qrChip.visibility = if (chip.isEmpty()) View.GONE else View.VISIBLE
        val url = j.optString("url"); qrUrl.visibility = if (url.isEmpty()) View.GONE else View.VISIBLE
        qrUrl.text = SpannableStringBuilder("ou ouvre  ").apply { val s = length; append(url); setSpan(ForegroundColorSpan(WHITE), s, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
        // The label and value share one visibility, driven by whether a device id is present.
        val dev = j.optString("devid"); devVal.text = dev; devLab.visibility = if (dev.isEmpty()) View.GONE else View.VISIBLE
        devVal.visibility = devLab.visibility
    }

    // one form row: text fields open a text entry dialog, select fields open a choice dialog
    private fun fieldRow(f: JSONObject): View {
        val id = f.optString("id")
        val sel = f.optInt("sel") == 1
        val row = home.row().apply {
            isFocusable = true; isClickable = true; setTag(id)
            setPadding(home.u(16f), 0, home.u(14f), 0)
            background = home.pill(SOFT, home.uf(11f))
        }
        val left = home.col()
        val labelView = home.text(9f, DIM, home.bold).apply { text = f.optString("label").uppercase(); letterSpacing = 0.08f; maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END }
        val valView = home.text(15f, WHITE, home.bold).apply {
            // Truncating at the start keeps the end of a long value visible, such as the tail of a
            // long address.
            maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.START; setTag("v")
        }
        left.addView(labelView, LinearLayout.LayoutParams(MATCH, WRAP))
        left.addView(valView, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = home.u(4f) })
        val chev = home.text(17f, DIM, home.bold).apply { text = if (sel) "›" else "" }
        row.addView(left, LinearLayout.LayoutParams(0, WRAP, 1f))
        row.addView(chev, LinearLayout.LayoutParams(WRAP, WRAP))
        // Repaints the row for its focus state: a focused row gets a white pill with dark text, an
        // unfocused one a soft pill with light text, and the placeholder is shown whenever the
        // displayed value is empty.
        fun paint(focused: Boolean) = paintField(row, sel, f, id, valView, labelView, chev, focused)
        paint(false)
        // Besides repainting, a focused row scales up to 1.02 over 120 ms and scales back when it
        // loses focus.
        row.setOnFocusChangeListener { v, hasFocus -> paint(hasFocus); v.animate().scaleX(if (hasFocus) 1.02f else 1f).scaleY(if (hasFocus) 1.02f else 1f).setDuration(120).start() }
        row.setOnClickListener {
            if (sel) {
                val optsDef = f.optJSONArray("opts") ?: JSONArray()
                val opts = (0 until optsDef.length()).map { val p = optsDef.getJSONArray(it); p.optString(0) to p.optString(1) }
                // Options are pairs of [key, label]. Picking one sends the chosen key as "fsrv"
                // and nothing changes locally; a cancelled dialog passes null and sends nothing.
                choice(f.optString("label"), "", opts, f.optString("cur"), "") { k -> if (k != null) home.js("fsrv", k) }
            } else {
                // A confirmed entry is stored in vals and repainted right away, then sent as
                // "id|value", for example "user|bob". A null result means the dialog was cancelled
                // and changes nothing.
                textEntry(f.optString("label"), "", vals[id] ?: "", f.optInt("secret") == 1, f.optString("ph"), f.optInt("caps") == 1, false) { r -> if (r != null) { vals[id] = r; paint(row.isFocused); home.js("fval", "$id|$r") } }
            }
        }
        repaint[id] = Runnable { paint(row.isFocused) }                    // in-place repaint (no rebuild)
        return row
    }

    private fun paintField(row: LinearLayout, sel: Boolean, f: JSONObject, id: String, valView: TextView,
                           labelView: TextView, chev: TextView, focused: Boolean) {
        val v = if (sel) f.optString("value") else (vals[id] ?: "")
        // Secret fields show mask(v) rather than the value; the unmasked value stays in vals.
        val shown = if (f.optInt("secret") == 1) mask(v) else v
        valView.text = shown.ifEmpty { f.optString("ph") }
        val empty = shown.isEmpty()
        valView.setTextColor(if (focused) { if (empty) Color.parseColor("#80000000") else INK } else { if (empty) DIM else WHITE })
        labelView.setTextColor(if (focused) Color.parseColor("#99000000") else DIM)
        chev.setTextColor(if (focused) INK else DIM)
        row.background = home.pill(if (focused) WHITE else SOFT, home.uf(11f))
    }

/*
 * Builds the overlay screens that sit inside the single FrameLayout `view`: a progress screen
 * driven by JSON, a list picker and a row of cards. open and closeDlg share the dlg, dlgBack,
 * dlgCancel and typing state, so only one dialog exists at a time. Opening a dialog removes any
 * earlier one without restoring focus. A pick runs closeDlg(true) first and then passes the chosen
 * id to the callback. The cancel lambda, which passes null, is kept in dlgCancel while the dialog
 * is open. Sizes come from home.u/uf and drawables from home.pill.
 */
  /* ---------- gemeinsamer Fortschritts-Screen ---------- */

  /* Login-Knopf einfärben: fokussiert = weiß gefüllt, gewählt = Akzent-Rahmen, sonst dezent */
  private fun paintLogin(t: TextView, selected: Boolean, focused: Boolean) {
    // Focused wins over selected. coerceAtLeast(1) keeps the border stroke at least one pixel when
    // u() rounds a thin width down to zero.
    t.background = if (focused) home.pill(WHITE, home.uf(17f))
      else if (selected) home.pill(Color.parseColor("#24FFFFFF"), home.uf(17f), home.accent, home.u(1f).coerceAtLeast(1))
      else home.pill(Color.TRANSPARENT, home.uf(17f), Color.parseColor("#26FFFFFF"), home.u(0.7f).coerceAtLeast(1))
    t.setTextColor(if (focused) INK else if (selected) WHITE else GREY)
  }

  private fun setProc(j: JSONObject) {
    prTitle.text = j.optString("title", ""); prSub.text = j.optString("sub", "")
    // Out-of-range input is clamped, so 150 shows as 100 and -5 as 0.
    val pct = j.optDouble("pct", 0.0).coerceIn(0.0, 100.0)
    // The value is rounded half up, so 42.6 shows as "43 %".
    prPct.text = "${Math.round(pct)} %"
    prFill.background = home.pill(home.accent, home.uf(3f))
    // The fill width is a share of 360 units. At 25 % and u(360)=720 px it is 180 px.
    prFill.layoutParams = home.lp((home.u(360f) * pct / 100).toInt(), MATCH)
    val n = j.optJSONArray("n")
    // If "n" is missing, all three fields show a dash. If the array exists but is short, optString
    // gives "" for the missing slots.
    for (i in 0 until 3) prNums[i].text = n?.optString(i) ?: "–"
    val err = j.optString("err", ""); prErr.text = err; prErr.visibility = if (err.isEmpty()) View.GONE else View.VISIBLE
    // wasGone is read before the visibility changes, so focus only jumps to the button when it
    // first appears. A later update with the same text leaves focus where the user moved it.
    val ok = j.optString("ok", ""); val wasGone = prOk.visibility != View.VISIBLE
    // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when it
    // appears.
    prOk.text = ok; prOk.visibility = if (ok.isEmpty()) View.INVISIBLE else View.VISIBLE
    paintBtn(prOk, prOk.isFocused)
    // Focus is not taken while a dialog is open, because that would pull it out of the overlay.
    if (ok.isNotEmpty() && wasGone && dlg == null) prOk.requestFocus()
  }

  /* ---------- Dialog-Grundgerüst ---------- */
  private fun open(box: ViewGroup, cancel: () -> Unit) {
    // This drops a previous dialog without refocusing. Its dlgBack is then overwritten below.
    closeDlg(false)
    // Fokus nur merken, wenn er sichtbar in unserer Oberfläche liegt.
    dlgBack = (act.currentFocus?.takeIf { it.isShown && isMine(it) })
    dlg = box; dlgCancel = cancel
    view.addView(box, home.lp(MATCH, MATCH))
    // The fade-in is cancelled in closeDlg if the dialog goes away within its 130 ms.
    box.alpha = 0f; box.animate().alpha(1f).setDuration(130).start()
    refresh()
  }
  /* ist ein View Teil UNSERER Oberfläche? */
  private fun isMine(v: View?): Boolean {
    var x: View? = v
    // Walks up the parent chain comparing identity with `view`. The walk ends with false at the
    // first parent that is not a View, such as the window root.
    while (x != null) { if (x === view) return true; x = x.parent as? View }
    return false
  }
  private fun closeDlg(restore: Boolean) {
    // With no dialog open this returns at once, so repeated closes are harmless.
    val d = dlg ?: return
    dlg = null; dlgCancel = null; typing = null
    d.animate().cancel(); view.removeView(d)
    if (!restore) return
    refresh()
    val back = dlgBack; dlgBack = null
    // Auf der Start-Ebene stellt home den Fokus wieder her (refocus),
    // sonst zurück zum gemerkten View, notfalls focus().
    when {
      scr.isEmpty() -> home.refocus()
      back != null && back.isAttachedToWindow && back.isShown && back.requestFocus() -> {}
      else -> focus()
    }
  }

  private fun scrim(dim: Boolean = false): FrameLayout = FrameLayout(act).apply {
    // dim=true gives fully opaque black, otherwise mostly opaque black. isClickable stops touches
    // from reaching the screen below.
    setBackgroundColor(if (dim) Color.BLACK else Color.parseColor("#E6000000")); isClickable = true
  }

/* -------- Auswahl-Liste --------
   opts: Paare (id, Anzeige). want = id, die fokussiert werden soll (sonst cur). */
  fun choice(title: String, sub: String, opts: List<Pair<String, String>>,
             cur: String, want: String, cb: (String?) -> Unit) {
    // accentInk colours every text, since the box is filled with the accent colour.
    val fg = home.accentInk
    val scrim = scrim()
    val box = home.col().apply {
      background = home.pill(home.accent, home.uf(15f))
      setPadding(home.u(14f), home.u(16f), home.u(14f), home.u(12f))
    }
    box.addView(home.text(15f, fg, home.bold).apply { text = title
      setPadding(home.u(10f), 0, home.u(10f), 0) },
      LinearLayout.LayoutParams(MATCH, WRAP))
    if (sub.isNotEmpty()) box.addView(home.text(11.5f, fg, home.medium).apply { text = sub
        alpha = 0.82f; setLineSpacing(0f, 1.25f); setPadding(home.u(10f), 0, home.u(10f), 0) },
        LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = home.u(5f) })
    val col = home.col(); var target: View? = null
    // focusId is want when want is non-empty, otherwise cur.
    val focusId = want.ifEmpty { cur }
    opts.forEach { (id, label) ->
      val row = home.row().apply {
        setPadding(home.u(12f), 0, home.u(12f), 0); isFocusable = true; isClickable = true
      }
      // The tick only marks the current id, and never when cur is empty.
      val tick = home.text(12.5f, fg, home.bold).apply { text = if (id == cur && cur.isNotEmpty()) "✓" else "" }
      row.addView(tick, LinearLayout.LayoutParams(home.u(20f), WRAP))
      val name = home.text(12.6f, fg, home.bold).apply { text = label; maxLines = 2
        ellipsize = TextUtils.TruncateAt.END }
      row.addView(name, LinearLayout.LayoutParams(0, WRAP, 1f))
      row.setOnFocusChangeListener { v, hf ->
        v.background = if (hf) home.pill(WHITE, home.uf(9f)) else null
        name.setTextColor(if (hf) INK else fg); tick.setTextColor(if (hf) INK else fg)
      }
      // Closing first restores focus before cb runs, so the callback may open another dialog
      // straight away.
      row.setOnClickListener { closeDlg(true); cb(id) }
      col.addView(row, LinearLayout.LayoutParams(MATCH, home.u(34f)).apply { topMargin = home.u(3f) })
      // The first row is the fallback, and a row matching focusId replaces it. For opts a,b,c
      // with want "" and cur "b", row b gets focus. With duplicate ids, the last match wins.
      if (target == null || id == focusId) target = row
    }
    box.addView(ScrollView(act).apply { isVerticalScrollBarEnabled = false; addView(col) },
      LinearLayout.LayoutParams(MATCH, home.u(3f) + home.u(37f) * minOf(opts.size, 8))
        .apply { topMargin = home.u(10f) })
    scrim.addView(box, home.lp(home.u(340f), WRAP, Gravity.CENTER))
    open(scrim) { cb(null) }
    target?.requestFocus()
    // This retries after layout, but only if this scrim is still the open dialog and nothing
    // inside it took focus.
    scrim.post { if (dlg === scrim && !scrim.hasFocus()) target?.requestFocus() }
  }

  /* -------- Karten-Dialog: opts = JSONArray {v,e,t,s,pill,kid}. -------- */
  fun cards(j: JSONObject, cb: (String?) -> Unit) {
    // Clipping is off here and on box, line and cards, so the 1.05 focus scale and the elevation
    // shadow can draw outside the bounds.
    val scrim = scrim(true).apply { clipChildren = false }
    // If "opts" is missing, the dialog shows only kicker and title, and target stays null.
    val opts = j.optJSONArray("opts") ?: org.json.JSONArray()
    val box = home.col().apply { gravity = Gravity.CENTER_HORIZONTAL
      clipChildren = false; clipToPadding = false }
    box.addView(home.text(10.5f, DIM, home.bold).apply { text = j.optString("kicker", "")
        letterSpacing = 0.1f; gravity = Gravity.CENTER })
    box.addView(home.text(27f, WHITE, home.bold).apply { text = j.optString("title", "")
        gravity = Gravity.CENTER }, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = home.u(8f) })
    val line = home.row().apply { clipChildren = false; clipToPadding = false; gravity = Gravity.CENTER }
    var target: View? = null
    for (i in 0 until opts.length()) {
      val o = opts.getJSONObject(i)
      // Only an integer 1 marks a kids card. A missing key reads as 0.
      val kid = o.optInt("kid") == 1
      val v = o.optString("v", "")
      val card = home.col().apply {
        setPadding(home.u(24f), home.u(22f), home.u(24f), home.u(18f))
        isFocusable = true; isClickable = true; clipChildren = false; clipToPadding = false
        background = if (kid) kidsBg().apply { cornerRadius = home.uf(22f) }
          else home.pill(Color.parseColor("#15161C"), home.uf(22f), Color.parseColor("#24FFFFFF"), home.u(0.8f).coerceAtLeast(1))
      }
      card.addView(home.text(27f, WHITE).apply { text = o.optString("e", "").ifEmpty { if (kid) "🎈" else "🙂" }
          gravity = Gravity.CENTER
          background = home.pill(if (kid) Color.parseColor("#FFD84D") else SOFT, home.uf(29f), if (kid) WHITE else Color.TRANSPARENT, home.u(if (kid) 2.5f else 0f))
        }, LinearLayout.LayoutParams(home.u(58f), home.u(58f)))
      card.addView(home.text(23f, WHITE, home.bold).apply { text = o.optString("t", "") },
        LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = home.u(14f) })
      card.addView(home.text(12.5f, if (kid) Color.parseColor("#F2FFFFFF") else GREY, home.medium).apply {
          text = o.optString("s", ""); setLineSpacing(0f, 1.32f); maxLines = 4
        }, LinearLayout.LayoutParams(MATCH, 0, 1f).apply { topMargin = home.u(7f) })
      val pillTxt = o.optString("pill", "")
      if (pillTxt.isNotEmpty()) card.addView(home.text(10.5f, WHITE, home.bold).apply {
          text = pillTxt
          background = home.pill(Color.parseColor("#59140050"), home.uf(13f))
          setPadding(home.u(11f), home.u(5f), home.u(12f), home.u(5f))
        }, LinearLayout.LayoutParams(WRAP, WRAP))
      // One ring drawable per card is set as its foreground only while the card is focused.
      val ring = home.pill(Color.TRANSPARENT, home.uf(22f), WHITE, home.u(3f))
      card.setOnFocusChangeListener { v2, hf ->
        v2.foreground = if (hf) ring else null
        v2.animate().scaleX(if (hf) 1.05f else 1f).scaleY(if (hf) 1.05f else 1f).setDuration(130).start()
        v2.elevation = if (hf) home.uf(14f) else 0f
      }
      card.setOnClickListener { closeDlg(true); cb(v) }
      // Returning true consumes only up and down. Left, right and select keep their normal
      // handling.
      card.setOnKeyListener { _, c, _ -> c == KeyEvent.KEYCODE_DPAD_UP ||
        c == KeyEvent.KEYCODE_DPAD_DOWN }   // hoch/runter verlassen die Kartenreihe nicht
      line.addView(card, LinearLayout.LayoutParams(home.u(304f), home.u(238f)).apply { if (i > 0) marginStart = home.u(26f) })
      // The first card is the default, and the card whose v equals "cur" overrides it.
      if (target == null || v == j.optString("cur", "")) target = card
    }
    box.addView(line, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = home.u(30f) })
    scrim.addView(box, home.lp(WRAP, WRAP, Gravity.CENTER))
    open(scrim) { cb(null) }
    target?.requestFocus()
    scrim.post { if (dlg === scrim && !scrim.hasFocus()) target?.requestFocus() }
  }

/*
 * Shows a modal text-entry dialog: a title, a one-line output showing the entered text (masked
 * when secret) with a cursor glyph, an optional show/hide toggle, a hint, and an on-screen
 * keyboard with a letter or digit layout plus an action row. The local variables text, upper and
 * shown are captured by nested functions and listeners, and every edit ends with draw() to repaint
 * the output. Physical key events feed the same text through the typing field. The callback gets
 * the text when OK is pressed, or null when the dialog is cancelled.
 */
// Builds the text-entry dialog with its on-screen keyboard, and handles the key presses that edit the entered text.
    /**
     * ph is shown dimmed while the text is empty, caps sets the starting shift state, and numeric
     * switches to a digit pad without the shift, colon, slash and space keys.
     */
    fun textEntry(title: String, hint: String, value: String, secret: Boolean, ph: String,
                  caps: Boolean, numeric: Boolean, cb: (String?) -> Unit) {
        var text = value
        var upper = caps
        var shown = !secret
        val letterKeys = mutableListOf<TextView>()

        val box = scrim(true)
        val col = home.col().apply { gravity = Gravity.CENTER_HORIZONTAL }
        col.addView(home.text(12f, GREY, home.bold).apply {
            setText(title.uppercase())
            letterSpacing = 0.1f
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(MATCH, WRAP))

        val output = home.text(21f, WHITE, home.bold).apply {
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.START
            setPadding(home.u(20f), 0, home.u(20f), 0)
            // The border width is kept at one pixel or more so the outline cannot round down to
            // zero.
            background = home.pill(SOFT, home.uf(13f), 0x33FFFFFF, home.u(0.7f).coerceAtLeast(1))
        }
        val inputRow = home.row()
        inputRow.addView(output, LinearLayout.LayoutParams(0, home.u(52f), 1f))

        // Rebuilds the whole span on each call; for example "ab" gives "ab▏" with the cursor at
        // index 2, while empty text gives "▏" followed by the dimmed placeholder.
        fun draw() = drawEntry(output, text, shown, ph)
        // Closes the dialog first, then passes the final text to the callback.
        fun done() { closeDlg(true); cb(text) }

        // A focused key turns white with dark ink, OK uses the accent, and shift gets a brighter
        // fill while upper is on.
        fun keyPaint(mode: String, k: TextView, foc: Boolean) {
            val r = home.uf(9f); val shift = mode == "shift" && upper
            k.background = when {
                foc -> home.pill(WHITE, r)
                mode == "ok" -> home.pill(home.accent, r)
                else -> home.pill(if (shift) 0x4DFFFFFF else 0x1FFFFFFF, r)
            }
            k.setTextColor(if (foc) INK else if (mode == "ok") home.accentInk else WHITE)
        }

        // In "c" mode the key's current label is appended, so after shift relabels the letter
        // keys, typed letters follow the new case; shift also flips every letter key's label.
        fun keyAction(mode: String, k: TextView) {
            when (mode) {
                "del" -> { if (text.isNotEmpty()) text = text.dropLast(1); draw() }
                "clear" -> { text = ""; draw() }
                "space" -> { text += " "; draw() }
                "shift" -> { upper = !upper; letterKeys.forEach { it.text = if (upper) it.text.toString().uppercase() else it.text.toString().lowercase() }; keyPaint(mode, k, k.isFocused) }
                "ok" -> done()
                else -> { text += k.text; draw() }
            }
        }

        // Labels longer than one character get a smaller font; weight sets the key's share of the
        // row width.
        fun key(v: String, mode: String, weight: Float): TextView {
            val k = home.text(if (v.length > 1) 11.5f else 16f, WHITE, home.bold).apply {
                this.text = v; gravity = Gravity.CENTER; isFocusable = true; isClickable = true
            }
            keyPaint(mode, k, false)
            // A focused key is scaled to 108% over 100 ms and repainted; losing focus scales it
            // back.
            k.setOnFocusChangeListener { _, f -> keyPaint(mode, k, f); k.animate().scaleX(if (f) 1.08f else 1f).scaleY(if (f) 1.08f else 1f).setDuration(100).start() }
            k.setOnClickListener { keyAction(mode, k) }
            k.layoutParams = LinearLayout.LayoutParams(0, home.u(40f), weight).apply {
                marginStart = home.u(2.5f); marginEnd = home.u(2.5f)
            }
            // OK swallows right and down so focus cannot leave the keyboard from it.
            if (mode == "ok") k.setOnKeyListener { _, code, _ ->
                code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_DPAD_DOWN
            }
            return k
        }

        // Only secret entries get the toggle, which flips shown, swaps its label and redraws.
        if (secret) {
            val eye = pillBtn("Afficher", false, 11f)
            eye.setOnClickListener { shown = !shown; eye.text = if (shown) "Cacher" else "Afficher"; draw() }
            inputRow.addView(eye, LinearLayout.LayoutParams(WRAP, home.u(38f)).apply { marginStart = home.u(10f) })
        }
        col.addView(inputRow, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = home.u(12f) })
        if (hint.isNotEmpty()) col.addView(home.text(11f, DIM, home.medium).apply {
            this.text = hint
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = home.u(8f) })

        val keyboard = home.col()
        var firstKey: TextView? = null
        // Each character becomes one key, so the numeric pad is laid out 3, 3, 3 and 1.
        val rows = if (numeric) listOf("123", "456", "789", "0")
                   else listOf("1234567890", "azertyuiop", "qsdfghjklm", "wxcvbn-_.@")
        for (line in rows) {
            val r = home.row()
            for (c in line) {
                // The starting case comes from caps, since upper has not changed yet.
                val v = if (upper && c.isLetter()) c.toString().uppercase() else c.toString()
                val k = key(v, "c", 1f)
                if (c.isLetter()) letterKeys.add(k)
                // On the letter layout the digit row is skipped, so focus starts on "a"; on the
                // numeric pad it starts on "1".
                if (firstKey == null && (c.isLetter() || numeric)) firstKey = k
                r.addView(k)
            }
            // Numeric rows get a fixed width so the few digit keys are not stretched across the
            // dialog.
            keyboard.addView(r, LinearLayout.LayoutParams(if (numeric) home.u(170f) else MATCH, WRAP).apply { topMargin = home.u(5f); gravity = Gravity.CENTER_HORIZONTAL })
        }
        val actions = home.row().apply {
            if (!numeric) { addView(key("⇧", "shift", 1f)); addView(key(":", "c", 1f)); addView(key("/", "c", 1f)); addView(key("Espace", "space", 2f)) }
            addView(key("Effacer", "del", 2f)); addView(key("Vider", "clear", 1f)); addView(key("OK", "ok", 2f))
        }
        keyboard.addView(actions, LinearLayout.LayoutParams(if (numeric) home.u(300f) else MATCH, WRAP).apply { topMargin = home.u(5f); gravity = Gravity.CENTER_HORIZONTAL })
        col.addView(keyboard, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = home.u(20f) })
        box.addView(col, home.lp(home.u(550f), WRAP, Gravity.CENTER))
        // Drawn once before opening, so the first frame shows the value or the placeholder.
        draw()
        // Cancelling the dialog reports null to the callback.
        open(box) { cb(null) }
        // Hardware keyboard input edits the same text as the on-screen keys.
        typing = { k ->
            var r = true
            when {
                k.keyCode == KeyEvent.KEYCODE_DEL -> { if (text.isNotEmpty()) text = text.dropLast(1); draw() }
                // These keys are left unconsumed so they keep their normal handling.
                k.keyCode == KeyEvent.KEYCODE_ENTER || k.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || k.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || k.keyCode == KeyEvent.KEYCODE_BACK -> r = false
                // Codes below 0x20, including 0 for keys with no character, are excluded, as are
                // Ctrl and Alt chords; pressing "a" gives 97, which is appended.
                k.unicodeChar >= 0x20 && !k.isCtrlPressed && !k.isAltPressed -> { text += k.unicodeChar.toChar(); draw() }
                else -> r = false
            }
            r
        }
        firstKey?.requestFocus()
        // If this dialog is still open and nothing in it holds focus, move focus to the first key.
        box.post {
            // Posting lets the retry run after the dialog is laid out, once the first request may
            // have had nothing focusable to take it.
            if (dlg === box && !box.hasFocus()) firstKey?.requestFocus()
        }
    }

    private fun drawEntry(output: TextView, text: String, shown: Boolean, ph: String) {
        val shownValue = if (shown) text else mask(text)
        val display: CharSequence = if (shownValue.isEmpty()) ph else shownValue
        val s = SpannableStringBuilder(display)
        // The cursor sits before the placeholder, or after the entered text
        val tailStart = if (shownValue.isEmpty()) 0 else display.length
        if (shownValue.isEmpty()) s.setSpan(ForegroundColorSpan(DIM), 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        s.insert(tailStart, "▏")
        s.setSpan(ForegroundColorSpan(home.accent), tailStart, tailStart + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        output.text = s
    }

/*
 * Builds remote-navigable dialogs, keys and message cards for the home screen, using NativeHome
 * helpers for text views, rounded "pill" backgrounds, unit scaling (u/uf) and layout params.
 * avatars() fills a scrim with a focusable grid of profile pictures and passes it to open(). It
 * reports the chosen id, or null on cancel, through its callback. dlg holds the dialog on screen,
 * so delayed refocus can tell whether that dialog is still open. msgCard() decodes inline base64
 * images on a worker thread, then caches and applies each bitmap on the main thread through
 * picCache.
 */
    /**
     * Message bitmaps keyed by message id; only touched inside home.main.post, and cleared
     * wholesale once it holds more than 12 entries, so it never exceeds 13.
     */
    private val picCache = HashMap<String, Bitmap>()

    // ── grade de fotos de perfil (6 por linha): anel de foco, escala 1.12 e refoco restaurado.
    // Cancelar o diálogo chama cb(null).
    fun avatars(title: String, cur: String, items: JSONArray, cb: (String?) -> Unit) {
        val box = scrim()
        val card = home.col().apply {
            background = home.pill(Color.parseColor("#14161D"), home.uf(17f), Color.parseColor("#21FFFFFF"), max(1, home.u(0.7f)))
            setPadding(home.u(22f), home.u(20f), home.u(22f), home.u(20f))
            clipChildren = false
            clipToPadding = false
        }
        card.addView(home.text(16f, WHITE, home.bold).apply { text = title },
            LinearLayout.LayoutParams(MATCH, WRAP))
        var first: View? = null
        var row: LinearLayout? = null
        // A new row starts at every multiple of 6; for example 14 items give rows at i = 0, 6 and
        // 12, the last holding 2 cells.
        for (i in 0 until items.length()) {
            val it = items.getJSONObject(i)
            val av = it.optString("id")
            if (i % 6 == 0) {
                row = home.row().apply {
                    clipChildren = false
                    clipToPadding = false
                }
                card.addView(row, LinearLayout.LayoutParams(WRAP, WRAP).apply {
                    // Only the first row gets the larger gap below the title.
                    topMargin = home.u(if (i == 0) 16f else 10f)
                })
            }
            val cell = FrameLayout(act).apply {
                isFocusable = true
                isClickable = true
                // sem recorte: o anel de foco e a escala passam dos limites da célula
                clipChildren = false
            }
            val img = ImageView(act).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = home.pill(SOFT, home.uf(30f))
                val raw = it.optString("img")
                val cached = dataBitmap(raw)
                // When dataBitmap returns null no image is set and the translucent round
                // background shows as a placeholder.
                if (cached != null) setImageBitmap(cached)
                home.round(this, home.uf(30f))
            }
            // anel: acento no avatar atual, branco quando focado
            val ring = View(act).apply {
                // Initially only the current avatar shows its ring, drawn in the accent colour.
                background = home.pill(Color.TRANSPARENT, home.uf(34f), if (av == cur) home.accent else WHITE, home.u(2.6f))
                visibility = if (av == cur) View.VISIBLE else View.INVISIBLE
            }
            cell.addView(img, home.lp(home.u(60f), home.u(60f), Gravity.CENTER))
            cell.addView(ring, home.lp(home.u(67f), home.u(67f), Gravity.CENTER))
            // Focused cells get a white ring and grow to 1.12; on blur the ring returns to accent
            // and stays visible only for the current avatar.
            cell.setOnFocusChangeListener { v, f ->
                ring.background = home.pill(Color.TRANSPARENT, home.uf(34f), if (f) WHITE else home.accent, home.u(2.6f))
                ring.visibility = if (f || av == cur) View.VISIBLE else View.INVISIBLE
                v.animate().scaleX(if (f) 1.12f else 1f).scaleY(if (f) 1.12f else 1f).setDuration(110).start()
            }
            cell.setOnClickListener {
                // The dialog is closed before the chosen id is reported.
                closeDlg(true)
                cb(av)
            }
            // row is non-null here because i == 0 always creates a row first; cells are 70 units
            // wide with a 6-unit gap between them.
            row!!.addView(cell, LinearLayout.LayoutParams(home.u(70f), home.u(70f)).apply {
                if (i % 6 > 0) marginStart = home.u(6f)
            })
            // first ends as the last cell matching cur, or the first cell if none matches; with no
            // items it stays null and nothing takes focus.
            if (first == null || av == cur) first = cell
        }
        box.addView(card, home.lp(WRAP, WRAP, Gravity.CENTER))
        // Cancelling the dialog reports null instead of an id.
        open(box) { cb(null) }
        first?.requestFocus()
        // refoco se o diálogo continua aberto e perdeu o foco
        box.post {
            if (dlg === box && !box.hasFocus()) first?.requestFocus()
        }
    }

    // ── fundo de card: sólido escuro #0E1016 + borda clara
    private fun cardBg(): GradientDrawable = home.pill(
        Color.parseColor("#0E1016"), home.uf(15f),
        Color.parseColor("#24FFFFFF"), max(1, home.u(0.7f)))

    // tecla do teclado compacto (largura w, altura 40)
    private fun padKey(label: String, w: Float, cb: () -> Unit): TextView =
        home.text(if (label.length > 1) 11.5f else 16f, WHITE, home.bold).apply {
            text = label
            gravity = Gravity.CENTER
            isFocusable = true; isClickable = true
            // sólido SEM borda
            background = home.pill(SOFT, home.uf(9f))
            // Focus inverts the key to a white fill with dark text and scales it to 1.08.
            setOnFocusChangeListener { v, f ->
                v.background = home.pill(if (f) WHITE else SOFT, home.uf(9f))
                (v as TextView).setTextColor(if (f) INK else WHITE)
                v.animate().scaleX(if (f) 1.08f else 1f).scaleY(if (f) 1.08f else 1f).setDuration(110).start()
            }
            setOnClickListener { cb() }
            layoutParams = LinearLayout.LayoutParams(home.u(w), home.u(40f))
        }

    // ── Card de MENSAGEM: imagem (se houver) INTEIRA em cima (sem crop) + texto com quebra de linha.
    // Imagens 'data:' decodificam FORA da UI.
    private fun msgCard(b: JSONObject): View {
        // One radius serves the resting background, the focused background and the image clipping,
        // so all three corners match.
        val r = home.uf(10.5f)
        val card = home.col().apply {
            isFocusable = true
            background = home.pill(Color.parseColor("#0FFFFFFF"), r, Color.parseColor("#1FFFFFFF"), max(1, home.u(0.7f)))
            // Focus brightens the fill and thickens the border from 0.7 to 1.6 units.
            setOnFocusChangeListener { v, f ->
                v.background = home.pill(Color.parseColor(if (f) "#1FFFFFFF" else "#0FFFFFFF"), r,
                    if (f) WHITE else Color.parseColor("#1FFFFFFF"), max(1, home.u(if (f) 1.6f else 0.7f)))
            }
        }
        val imgUrl = b.optString("img")
        val mid = b.optString("id")
        if (imgUrl.isNotEmpty()) {
            val iv = ImageView(act).apply {
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_CENTER
                maxHeight = home.u(230f)
            }
            home.round(card, r)  // card recorta o topo arredondado da imagem
            // cache: se já decodificada, usa direto (sem re-decodificar ao reabrir)
            val cached = picCache[mid]
            if (cached != null) { iv.setImageBitmap(cached) }
            else if (imgUrl.startsWith("data:")) {
                // decodifica base64 FORA da UI, com inSampleSize → leve
                Thread {
                    val bm = try {
                        // Everything up to the first comma is dropped; with no comma, indexOf
                        // gives -1 and the whole string is decoded.
                        val bytes = Base64.decode(imgUrl.substring(imgUrl.indexOf(',') + 1), Base64.DEFAULT)
                        // This bounds-only pass reads the image size without allocating pixels.
                        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
                        // The sample size doubles while the halved width still reaches 420 units;
                        // at 630 px for 420 units, a 3000 px width gives s = 4 (3000/8 = 375 <
                        // 630), decoding 750 px wide.
                        var s = 1; while (o.outWidth / (s * 2) >= home.u(420f)) s *= 2
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = s })
                    } catch (_: Throwable) { null }
                    // Cache writes and view updates happen on the main thread, so picCache is
                    // never touched from the worker.
                    if (bm != null) home.main.post { if (picCache.size > 12) picCache.clear(); picCache[mid] = bm; iv.setImageBitmap(bm) }
                }.start()
            } else if (imgUrl.startsWith("http")) home.load(iv, imgUrl, home.u(420f))
            card.addView(iv, LinearLayout.LayoutParams(MATCH, WRAP))
        }
        val body = home.col().apply { setPadding(home.u(13f), home.u(10f), home.u(13f), home.u(12f)) }
        // linha: dot + rótulo (CAIXA-ALTA, kicker) + quando
        val top = home.row().apply { gravity = Gravity.CENTER_VERTICAL }
        // Kind defaults to info; unrecognised kinds get a light grey dot.
        val k = b.optString("k", "info")
        val dot = View(act).apply {
            val c = when (k) { "alert" -> RED; "promo" -> Color.parseColor("#B46BFF"); "news" -> home.accent; else -> Color.parseColor("#BFFFFFFF") }
            background = home.pill(c, home.uf(3f))
        }
        top.addView(dot, LinearLayout.LayoutParams(home.u(5f), home.u(5f)).apply { marginEnd = home.u(6f) })
        top.addView(home.text(8.5f, GREY, home.bold).apply { text = b.optString("label").uppercase(); letterSpacing = 0.14f },
            LinearLayout.LayoutParams(0, WRAP, 1f))
        top.addView(home.text(8.5f, DIM, home.medium).apply { text = b.optString("when") },
            LinearLayout.LayoutParams(WRAP, WRAP))
        body.addView(top, LinearLayout.LayoutParams(MATCH, WRAP))
        // título — máx 3 linhas com leve respiro entre linhas
        body.addView(home.text(13.5f, WHITE, home.bold).apply { text = b.optString("title"); maxLines = 3; ellipsize = TextUtils.TruncateAt.END
            setLineSpacing(0f, 1.12f) },
            LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = home.u(7f) })
        // texto com quebra de linha (máx 8 linhas + ellipsize como proteção de layout)
        val txt = b.optString("text")
        // The title is always added, but the body text only when non-empty, so an empty text
        // leaves no gap.
        if (txt.isNotEmpty()) body.addView(home.text(11f, GREY, home.medium).apply { text = txt; maxLines = 8; ellipsize = TextUtils.TruncateAt.END
            setLineSpacing(0f, 1.3f) },
            LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = home.u(4f) })
        card.addView(body, LinearLayout.LayoutParams(MATCH, WRAP))
        return card
    }

    // ── KID MODE ────────────────────────────────────────────────────────────────
    // fundo: degradê vibrante fixo
    private fun kidsBg() = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(
        Color.parseColor("#2A1A8A"), Color.parseColor("#5B2BE0"), Color.parseColor("#B43BD6"),
        Color.parseColor("#FF5FA2"), Color.parseColor("#FFB56B")))

    // botão do teclado numérico infantil — maior, cores claras
    private fun kidKey(label: String, cb: () -> Unit): TextView = home.text(if (label.length > 1) 12f else 19f, K_INK, home.bold).apply {
        text = label; gravity = Gravity.CENTER
        isFocusable = true; isClickable = true
        // Unlike padKey no size is set here, so the caller must supply layout params.
        background = home.pill(K_SOFT, home.uf(13f))
        setOnFocusChangeListener { v, f ->
            v.background = if (f) home.pill(K_MAIN, home.uf(13f), Color.parseColor("#475B2BE0"), home.u(3f)) else home.pill(K_SOFT, home.uf(13f))
            (v as TextView).setTextColor(if (f) WHITE else K_INK)
            v.animate().scaleX(if (f) 1.08f else 1f).scaleY(if (f) 1.08f else 1f).setDuration(110).start()
        }
        setOnClickListener { cb() }
    }

/*
 * Builds a four-digit PIN dialog in one of two layouts, a kid card or a standard card, and
 * repaints its dots and error line from JSON state. pinBuild picks the layout from the "kids"
 * flag, builds the card, stores the dot views and error label in shared fields, then calls
 * pinPaint so the first frame matches the JSON. On-screen keys and typed digits call home.js with
 * "mpin" and a digit or "\b", while every cancel path calls it with "mcancel" and the session id.
 */
    private var pinDots: List<TextView> = emptyList()
    private var pinErr: TextView? = null
    /**
     * Chooses the branch in pinPaint, so each builder sets it before its pinPaint call: true for
     * the kid layout, false for the standard one.
     */
    private var pinKid = false

    private fun pinBuildKids(j: JSONObject, sid: String) {
        val root = FrameLayout(act)
        root.background = kidsBg()
        root.isClickable = true

        val card = home.col().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            background = home.pill(WHITE, home.uf(26f))
            setPadding(home.u(34f), home.u(20f), home.u(34f), home.u(22f))
            clipChildren = false; clipToPadding = false
            elevation = home.uf(22f)
        }
        val lock = home.text(30f, K_INK).apply { text = "🔒"; gravity = Gravity.CENTER }
        card.addView(lock)
        card.addView(home.text(21f, K_INK, home.bold).apply {
            text = j.optString("title"); gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = home.u(4f) })
        card.addView(home.text(11.5f, Color.parseColor("#5A4A9A"), home.medium).apply {
            text = j.optString("sub"); gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = home.u(4f) })

        // Dots: 15×15 boxes, gap 11; pinPaint draws them as rounded fills.
        val dotRow = home.row().apply { gravity = Gravity.CENTER }
        val dots = ArrayList<TextView>()
        // There are always exactly four dots; pinPaint fills the first n, so n = 2 fills indices 0
        // and 1.
        for (i in 0 until 4) {
            val d = home.text(1f, WHITE)
            dots.add(d)
            dotRow.addView(d, LinearLayout.LayoutParams(home.u(15f), home.u(15f)).apply {
                if (i > 0) marginStart = home.u(11f)
            })
        }
        card.addView(dotRow, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = home.u(13f) })

        val err = home.text(11f, RED, home.bold).apply { gravity = Gravity.CENTER }
        card.addView(err, LinearLayout.LayoutParams(WRAP, home.u(16f)).apply { topMargin = home.u(5f) })

        // 12-key pad: digits 1-9, ←, 0, Fermer; gap 9.
        val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "←", "0", "Fermer")
        var firstKey: View? = null
        for (r in 0 until 4) {
            val line = home.row()
            line.clipChildren = false
            line.clipToPadding = false
            for (c in 0 until 3) {
                // r * 3 + c walks the list row by row, so r = 3, c = 0 gives index 9, "←", and r =
                // 3, c = 2 gives index 11, "Fermer".
                val k = keys[r * 3 + c]
                val key = kidKey(k) { ->
                    when (k) {
                        "←" -> home.js("mpin", "\b")
                        "Fermer" -> home.js("mcancel", sid)
                        else -> home.js("mpin", k)
                    }
                }
                // Keeps the first key built, "1", as the initial focus target.
                if (firstKey == null) firstKey = key
                line.addView(key, LinearLayout.LayoutParams(home.u(82f), home.u(44f)).apply {
                    if (c > 0) marginStart = home.u(9f)
                })
            }
            card.addView(line, LinearLayout.LayoutParams(WRAP, WRAP).apply {
                topMargin = home.u(if (r == 0) 3f else 8f)
            })
        }

        // These must be assigned before pinPaint runs, because it paints whatever views these
        // fields hold.
        pinDots = dots; pinErr = err
        pinKid = true
        pinPaint(j)

        root.addView(card, home.lp(WRAP, WRAP, Gravity.CENTER))
        // The dismiss action sends the same "mcancel" with sid as the Fermer key.
        shBox = root; shCard = card; shId = sid; open(root) { home.js("mcancel", sid) }
        typing = { e ->
            val digit = e.unicodeChar
            val code = e.keyCode
            if (code == KeyEvent.KEYCODE_DEL) {
                home.js("mpin", "\b"); true
            } else if (digit in 48..57) {
                home.js("mpin", digit.toChar().toString()); true
            } else false
        }
        // Focus the first key, and again after layout if the dialog is still
        // shown without focus.
        firstKey?.requestFocus()
        root.post { if (dlg === root && !root.hasFocus()) firstKey?.requestFocus() }
    }

    private fun pinPaint(j: JSONObject) {
        // A missing "n" reads as 0, so no dot is filled; any n of 4 or more fills all four, since
        // every index 0..3 is below it.
        val n = j.optInt("n")
        if (pinKid) {
            // Kid dots: entered positions take K_MAIN, the rest #DDD6F7.
            pinDots.forEachIndexed { i, d ->
                d.background = home.pill(
                    if (i < n) K_MAIN else Color.parseColor("#DDD6F7"), home.uf(8f)
                )
            }
            // A missing "err" reads as an empty string, which clears the previous message.
            pinErr?.text = j.optString("err")
            return
        }
        pinDots.forEachIndexed { i, d ->
            // Entered positions show "•"; digits stay hidden.
            d.text = if (i < n) "•" else ""
            // Only the dot at index n, the next position to enter, gets the accent border at 1.5
            // units, and the others get a thin translucent one; with n = 4 no dot is highlighted,
            // and the width never drops below 1.
            d.background = home.pill(SOFT, home.uf(9f),
                if (i == n) home.accent else Color.parseColor("#2EFFFFFF"),
                home.u(if (i == n) 1.5f else 0.7f).coerceAtLeast(1))
        }
        pinErr?.text = j.optString("err")
    }

    private fun pinBuild(j: JSONObject, sid: String) {
        // Kid profiles get their own PIN layout.
        if (j.optInt("kids") == 1) { pinBuildKids(j, sid); return }
        pinKid = false
        // Passes true to scrim only when "dark" is exactly 1.
        val root = scrim(j.optInt("dark") == 1)
        val card = home.col().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            background = cardBg()
            setPadding(home.u(26f), home.u(22f), home.u(26f), home.u(18f))
            clipChildren = false; clipToPadding = false
        }
        card.addView(home.text(17f, WHITE, home.bold).apply {
            text = j.optString("title"); gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(MATCH, WRAP))
        card.addView(home.text(11.5f, GREY, home.medium).apply {
            text = j.optString("sub"); gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = home.u(5f) })

        // Dots: 42×50 boxes, gap 9; digits stay hidden.
        val dotRow = home.row().apply { gravity = Gravity.CENTER }
        val dots = ArrayList<TextView>()
        for (i in 0 until 4) {
            val d = home.text(22f, WHITE, home.bold).apply { gravity = Gravity.CENTER }
            dots.add(d)
            dotRow.addView(d, LinearLayout.LayoutParams(home.u(42f), home.u(50f)).apply {
                if (i > 0) marginStart = home.u(9f)
            })
        }
        card.addView(dotRow, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = home.u(16f) })

        val err = home.text(11f, RED, home.bold).apply { gravity = Gravity.CENTER }
        card.addView(err, LinearLayout.LayoutParams(MATCH, home.u(16f)).apply { topMargin = home.u(8f) })

        // 2-row keypad: margin-top 8 then 6.
        var firstKey: View? = null
        for (r in 0 until 2) {
            val line = home.row().apply { clipChildren = false; clipToPadding = false }
            for (c in 0 until 5) {
                // r * 5 + c indexes the digit string, so r = 1, c = 4 gives index 9, "0", which
                // closes the second row.
                val k = "1234567890"[r * 5 + c].toString()
                val key = padKey(k, 44f) { -> home.js("mpin", k) }
                if (firstKey == null) firstKey = key
                line.addView(key, LinearLayout.LayoutParams(home.u(44f), home.u(40f)).apply {
                    if (c > 0) marginStart = home.u(6f)
                })
            }
            card.addView(line, LinearLayout.LayoutParams(WRAP, WRAP).apply {
                topMargin = home.u(if (r == 0) 8f else 6f)
            })
        }

        // Action row: wide "Effacer" key and the cancel button, 6 apart.
        val bot = home.row().apply { clipChildren = false; clipToPadding = false }
        // The wide key sends the same "\b" backspace as the Delete key.
        bot.addView(padKey("Effacer", 119f) { -> home.js("mpin", "\b") },
            LinearLayout.LayoutParams(home.u(119f), home.u(40f)))
        // Falls back to "Annuler" when the JSON has no "cancel" label.
        val cancelBtn = pillBtn(j.optString("cancel", "Annuler"), false, 12f).apply {
            setOnClickListener { home.js("mcancel", sid) }
        }
        bot.addView(cancelBtn, LinearLayout.LayoutParams(home.u(125f), home.u(40f)).apply { marginStart = home.u(6f) })
        card.addView(bot, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = home.u(6f) })

        pinDots = dots
        pinErr = err
        pinPaint(j)

        root.addView(card, home.lp(WRAP, WRAP, Gravity.CENTER))
        shBox = root; shCard = card; shId = sid; open(root) { home.js("mcancel", sid) }
        // Typed digits go to the PIN, Delete acts as backspace.
        typing = { e ->
            val digit = e.unicodeChar
            val code = e.keyCode
            if (code == KeyEvent.KEYCODE_DEL) {
                home.js("mpin", "\b"); true
            } else if (digit in 48..57) {
                home.js("mpin", digit.toChar().toString()); true
            } else false
        }
        firstKey?.requestFocus()
        // The posted check runs on a later pass of the UI loop and refocuses only if this root is
        // still the stored dialog and nothing inside it holds focus.
        root.post { if (dlg === root && !root.hasFocus()) firstKey?.requestFocus() }
    }

/*
 * Turns a JSON command into an on-screen sheet. sheet() either closes the open sheet, hands PIN
 * requests to pinPaint or pinBuild, or fills a card with a kicker, a title, a scrolling column of
 * typed blocks and wrapped rows of buttons. The open sheet's box, card and id persist between
 * calls. A later command with the same sid, while that box is still dlg, therefore rebuilds only
 * the card's children and keeps focus on the same index. Option rows and buttons share one index
 * map, shViews, which drives both the "id|index" click reports sent through home.js and the choice
 * of initial focus.
 */
// Builds and updates the native message sheet: a card with blocks, buttons and D-pad focus handling.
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
        // Read before the children are removed, because the key of the focused view is lost once
        // shViews is cleared. It is null when nothing in the sheet has focus.
        val keepIdx: Int? = if (sameSheet) shViews.entries.firstOrNull { it.value.isFocused }?.key else null
        val box: FrameLayout; val wide = j.optInt("wide") == 1
        if (sameSheet) box = shBox!! else box = scrim(j.optInt("dark") == 1)
        val cap = (if (wide) 520f else 470f)
        // Subtracts the two 26-unit side paddings applied to the card below. Button rows therefore
        // wrap against the inner width: 418 for a normal sheet and 468 for a wide one.
        val capPx = home.u(cap - 52f)
        val pad = home.u(26f)
        val card: LinearLayout
        if (sameSheet) { card = shCard!! } else {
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

        val blockCol = home.col().apply { clipChildren = false; clipToPadding = false }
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
                    blockCol.addView(r, LinearLayout.LayoutParams(MATCH, home.u(36f)).apply { topMargin = home.u(4f) })
                }
                "bar" -> { // progress bar, v in percent
                    val track = FrameLayout(act).apply { background = home.pill(Color.parseColor("#24FFFFFF"), home.uf(2f)) }
                    val fill = View(act).apply { background = home.pill(home.accent, home.uf(2f)) }
                    val barW = home.u(230f)
                    // The fill is a fraction of barW: v = 50 gives half of barW. Values below 0 or
                    // above 100 clamp to an empty or full fill, and a missing v gives 0.
                    track.addView(fill, home.lp((barW * b.optDouble("v", 0.0) / 100.0).toInt().coerceIn(0, barW), MATCH))
                    blockCol.addView(track, LinearLayout.LayoutParams(barW, home.u(3.5f)).apply { topMargin = home.u(13f); bottomMargin = home.u(3f) })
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
                    blockCol.addView(r, LinearLayout.LayoutParams(MATCH, home.u(if (compact) 24f else 30f)).apply { topMargin = home.u(if (compact) 3f else 4f) })
                }
                "msg" -> blockCol.addView(msgCard(b), // message preview card
                    LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = home.u(8f) })
                "empty" -> { // empty-state panel
                    val p = home.col().apply { gravity = Gravity.CENTER_HORIZONTAL }
                    p.addView(home.text(14f, WHITE, home.bold).apply { text = b.optString("s"); gravity = Gravity.CENTER },
                        LinearLayout.LayoutParams(MATCH, WRAP))
                    val sub = b.optString("sub")
                    if (sub.isNotEmpty()) p.addView(home.text(11.5f, GREY, home.medium).apply {
                        text = sub; gravity = Gravity.CENTER; setLineSpacing(0f, 1.3f) },
                        LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = home.u(6f) })
                    blockCol.addView(p, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = home.u(30f); bottomMargin = home.u(22f) })
                }
                else -> blockCol.addView(home.text(if (b.optInt("h") == 1) 13f else 12f,
                        if (b.optInt("h") == 1) WHITE else if (b.optInt("dim") == 1) DIM else GREY,
                        if (b.optInt("h") == 1) home.bold else home.medium).apply {
                        text = b.optString("s"); setLineSpacing(0f, 1.32f); maxLines = 9; ellipsize = TextUtils.TruncateAt.END },
                    LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = home.u(9f) })
            }
        }
        // Blocks scroll within a capped height; the scroll bar is hidden.
        if (blockCol.childCount > 0) {
            val bodyScroll = CapScroll(home.u(352f))
            bodyScroll.isVerticalScrollBarEnabled = false
            bodyScroll.isFocusable = false // focus goes to the rows inside, not the scroller
            bodyScroll.addView(blockCol, ViewGroup.LayoutParams(MATCH, WRAP))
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
        if (!sameSheet) { box.addView(card, home.lp(home.u(cap), WRAP, Gravity.CENTER))
            shBox = box; shCard = card; shId = id
            open(box, { home.js("mcancel", id) })
        }
        // Focus the kept row, else the requested index, else the first registered view.
        val target = shViews[keepIdx ?: j.optInt("focus", -1)] ?: shViews.values.firstOrNull()
        // Without "focus", the key -1 is looked up, which falls through to the lowest-index view.
        // An empty map leaves focus untouched.
        target?.requestFocus()
        // Retry after layout if focus did not land inside the sheet; skipped if another container
        // has since become dlg.
        box.post { if (dlg === box && !box.hasFocus()) (target ?: card).requestFocus() }
    }

/*
 * Overlays native screens on the page. set() takes a JSON state whose "scr" picks which of the
 * who, login or proc boxes is shown, and refresh() hides the shade, glow and screen host whenever
 * scr is empty. dialog() opens a modal by kind and reports the picked value, or a cancel, back
 * through home.js. While a dialog is open, focus() and back() serve it first; otherwise they act
 * on the current screen. Leaving every screen with no dialog open hands focus back to home.
 */
// Routes dialog requests from the page, switches between the login, who and proc screens,
// handles focus and the back key, and holds two nested views (a capped scroll view and a QR grid).
    /**
     * Each kind goes to its own builder. A null result is sent as fcancel and any other value
     * under the kind's event. Unknown kinds close the open dialog.
     */
    fun dialog(j: JSONObject) { when (j.optString("kind")) {
        "choice" -> { val opts = j.optJSONArray("opts") ?: JSONArray()
            choice(j.optString("title"), j.optString("sub"), (0 until opts.length()).map { val o = opts.getJSONObject(it); o.optString("v") to o.optString("t") }, j.optString("cur"), j.optString("focus")) { c -> if (c == null) home.js("fcancel", "") else home.js("fchoice", c) } }
        "avatar" -> avatars(j.optString("title"), j.optString("cur"), j.optJSONArray("items") ?: JSONArray()) { c -> if (c == null) home.js("fcancel", "") else home.js("favatar", c) }
        "cards" -> cards(j) { c -> if (c == null) home.js("fcancel", "") else home.js("fchoice", c) }
        "text" -> textEntry(j.optString("title"), j.optString("hint"), j.optString("value"),
            j.optInt("secret") == 1, j.optString("ph"), j.optInt("caps") == 1, j.optInt("numeric") == 1) { c -> if (c == null) home.js("fcancel", "") else home.js("ftext", c) }
        else -> closeDlg(true) } }
    private fun refresh() { shade.visibility = if (scr.isEmpty()) View.GONE else View.VISIBLE; glow.visibility = shade.visibility; screens.visibility = shade.visibility; view.visibility = if (on) View.VISIBLE else View.GONE }

    fun set(j: JSONObject) {
        // A bad colour string throws and is swallowed, leaving the previous accent in place.
        // accentInk falls back to black when only accent is given.
        try { j.optString("accent").let { if (it.isNotEmpty()) { home.accent = Color.parseColor(it); home.accentInk = Color.parseColor(j.optString("accentInk").ifEmpty { "#000000" }) } } } catch (_: Exception) {}
        val ns = j.optString("scr"); val prev = scr; scr = ns
        whoBox.visibility = if (ns == "who") View.VISIBLE else View.GONE
        loginBox.visibility = if (ns == "login") View.VISIBLE else View.GONE
        procBox.visibility = if (ns == "proc") View.VISIBLE else View.GONE
        // The glow is rebuilt only on a screen change, so a new accent alone does not recolour it.
        // Alpha 46 of 255 gives about 18% of the accent at the top, fading radially.
        if (ns != prev) glow.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.argb(46, Color.red(home.accent), Color.green(home.accent), Color.blue(home.accent)), Color.TRANSPARENT)).apply { gradientType = GradientDrawable.RADIAL_GRADIENT; gradientRadius = home.uf(330f); setGradientCenter(.5f, 0f) }
        when (ns) { "who" -> setWho(j); "login" -> { if (prev != "login") { fieldSig = ""; tabSig = ""; vals.clear() }; setLogin(j) }; "proc" -> setProc(j) }
        refresh()
        // Focus moves on a screen change, or when current focus is outside this view. A null
        // current focus counts as this view.
        if (ns.isNotEmpty() && dlg == null) if (ns != prev || !isMine(act.currentFocus ?: view)) focus()
        if (ns.isEmpty() && prev.isNotEmpty() && dlg == null) home.refocus()
    }
    fun focus() {
        // An open dialog keeps focus, and the return exits focus() whether or not a request was
        // made.
        dlg?.let { if (!it.hasFocus()) it.requestFocus(View.FOCUS_DOWN); return }
        when (scr) {
            "login" -> { (fieldsCol.getChildAt(0) ?: tabsRow.getChildAt(0) ?: lgOk).requestFocus() }
            "who" -> focusWho(whoCur)
            "proc" -> { if (prOk.visibility == View.VISIBLE) prOk.requestFocus() else procBox.requestFocus() }
        }
    }

    /**
     * Returns true when the back key is consumed, and proc always consumes it. For a dialog, the
     * cancel callback is read before closeDlg runs and is invoked afterwards.
     */
    fun back(): Boolean = when {
        dlg != null -> { val c = dlgCancel; closeDlg(true); c?.invoke(); true }
        scr == "who" -> { if (whoBack) { home.js("fwback", ""); true } else false }
        scr == "login" -> { if (lgCanCancel) { home.js("flcancel", ""); true } else false }
        scr == "proc" -> true
        else -> false
    }

    private inner class Qr : View(act) { var rows = emptyList<String>(); private val p = Paint().apply { color = INK }
        /**
         * With width 200, pad is 14 and 21 rows give cell 172/21 ≈ 8.19. Each '1' draws a dark
         * cell, and columns past n are ignored. The extra .5f makes neighbouring cells overlap.
         */
        override fun onDraw(c: Canvas) { val n = rows.size; if (n == 0) return; val pad = width * 0.07f; val cell = (width - 2 * pad) / n
            rows.forEachIndexed { y, r -> for (x in 0 until minOf(n, r.length)) if (r[x] == '1') c.drawRect(pad + x * cell, pad + y * cell, pad + (x + 1) * cell + .5f, pad + (y + 1) * cell + .5f, p) } } }

    companion object {
        @JvmStatic fun toggleShown(shown: Ref.BooleanRef, eye: TextView, text: Ref.ObjectRef<*>,
                front: NativeHomeFront, output: TextView, ph: String, v: View?) {
            shown.element = !shown.element; eye.text = if (shown.element) "Cacher" else "Afficher"
            front.drawEntry(output, text.element as String, shown.element, ph)
        }
        @JvmStatic fun repaintField(row: LinearLayout, sel: Boolean, f: JSONObject,
                front: NativeHomeFront, id: String, valView: TextView, labelView: TextView, chev: TextView) =
            front.paintField(row, sel, f, id, valView, labelView, chev, row.isFocused)
    }
}
