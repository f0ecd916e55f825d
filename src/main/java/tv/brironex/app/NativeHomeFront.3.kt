/*
 * Builds the native profile-picker layer of the home screen: profile tiles, pill buttons, circular
 * avatar frames and the brand logo, all read from assets or JSON. Sizing, shapes and text views
 * come from the shared home helper (u, uf, pill, text, round, lp), and tile clicks go back through
 * home.js with an action name and a profile id. setWho takes a JSON state object and rebuilds the
 * tile row only when a signature of that state changes, then puts focus back on the tile that had
 * it. scr and dlg record the shown screen and dialog, and on is true while either is set.
 */
package tv.brironex.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.text.TextUtils
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import org.json.JSONArray
import org.json.JSONObject

class NativeHomeFront(private val act: Activity, private val home: NativeHome) {
    val view: FrameLayout

    private val MATCH: Int
    private val WRAP: Int
    private val WHITE: Int
    private val INK: Int
    private val GREY: Int
    private val SOFT: Int

    // ui state
    var scr = ""
    var dlg: ViewGroup? = null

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
            else -> home.pill(0, home.uf(22f), Color.parseColor("#33FFFFFF"), home.u(0.7f).coerceAtLeast(1))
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
            background = home.pill(0, home.uf(56f), WHITE, home.u(3f)); visibility = View.INVISIBLE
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
    private val whoTitle: TextView; private val whoRow: LinearLayout; private val whoManage: TextView
    private var whoBack = false; private var whoCur: String? = null; private var whoSig: String? = null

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

}
