/*
 * Builds one non-focusable notification card pinned to the top end, then refills it on each show
 * call. show sets the texts and dot color, starts an optional image load, slides the card in and
 * schedules hide. hide fades the card out and then clears the image. token counts show calls, so
 * an image that finishes after a newer message has started is dropped. setPic and width resize the
 * card to match the image's shape.
 */
package tv.brironex.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.text.TextUtils
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/** Message superposé (non focalisable) : illustration facultative, pastille colorée selon le type,
 *  libellé, heure, titre et texte ; il s'efface seul après `ms`. */
class NativeHomeMessage(private val h: NativeHome) {

    private val pic = ImageView(h.act).apply {
        adjustViewBounds = true
        scaleType = ImageView.ScaleType.FIT_CENTER
        setBackgroundColor(Color.BLACK)
        visibility = View.GONE
    }
    private val ico = ImageView(h.act)
    private val dot = View(h.act)
    private val kind = h.text(8f, Color.parseColor("#A8FFFFFF"), h.bold).apply { letterSpacing = 0.14f }
    private val time = h.text(8f, Color.parseColor("#6BFFFFFF"), h.medium)
    private val title = h.text(13.5f, Color.WHITE, h.bold).apply { maxLines = 3; ellipsize = TextUtils.TruncateAt.END; setLineSpacing(0f, 1.12f) }
    private val body = h.text(10.5f, Color.parseColor("#A8FFFFFF"), h.medium).apply { maxLines = 6; ellipsize = TextUtils.TruncateAt.END; setLineSpacing(0f, 1.3f) }

    val view: LinearLayout = h.col().apply {
        // The border is at least one pixel wide, so it never disappears at low densities.
        background = h.pill(Color.parseColor("#0B0C11"), h.uf(10.5f), Color.parseColor("#21FFFFFF"), h.u(0.6f).coerceAtLeast(1))
        h.round(this, h.uf(10.5f)); elevation = h.uf(14f); visibility = View.GONE
        isFocusable = false; isClickable = false
        addView(pic, LinearLayout.LayoutParams(h.MATCH, h.WRAP))
        val t = h.col().apply { setPadding(h.u(12f), h.u(10f), h.u(12f), h.u(12f)) }
        val head = h.row()
        // Tries the bundled asset icon first, then the first bitmap from h.appIcon; if both fail,
        // the icon stays empty.
        try { h.act.assets.open("icon-192.png").use { ico.setImageBitmap(BitmapFactory.decodeStream(it)) }; h.round(ico, h.uf(4f)) }
        catch (_: Exception) { try { h.appIcon()?.let { bp -> ico.setImageBitmap(bp.first) } } catch (_: Exception) {} }
        head.addView(ico, LinearLayout.LayoutParams(h.u(15f), h.u(15f)))
        val dotLp = LinearLayout.LayoutParams(h.u(4.5f), h.u(4.5f)).apply { marginStart = h.u(7f); marginEnd = h.u(4.5f) }
        head.addView(dot, dotLp)
        head.addView(kind, LinearLayout.LayoutParams(0, h.WRAP, 1f))
        head.addView(time, LinearLayout.LayoutParams(h.WRAP, h.WRAP))
        t.addView(head, LinearLayout.LayoutParams(h.MATCH, h.WRAP))
        t.addView(title, LinearLayout.LayoutParams(h.MATCH, h.WRAP).apply { topMargin = h.u(7f) })
        t.addView(body, LinearLayout.LayoutParams(h.MATCH, h.WRAP).apply { topMargin = h.u(4f) })
        addView(t, LinearLayout.LayoutParams(h.MATCH, h.WRAP))
        // Layout params are set here so width() has params to adjust later.
        layoutParams = h.lp(h.u(256f), h.WRAP, Gravity.TOP or Gravity.END).apply { topMargin = h.u(74f); marginEnd = h.u(28f) }
    }

    private var token = 0
    private val hide = Runnable {
        view.animate().cancel()
        // The image is cleared only after the fade ends, so it stays visible while fading. GONE
        // tells the next show call to replay the slide-in.
        view.animate().alpha(0f).translationX(h.uf(14f)).setDuration(320).withEndAction { view.visibility = View.GONE; pic.setImageDrawable(null) }.start()
    }

    /** Affiche un message. */
    fun show(j: JSONObject) {
        val tk = ++token
        title.text = j.optString("title")
        val txt = j.optString("text"); body.text = txt; body.visibility = if (txt.isEmpty()) View.GONE else View.VISIBLE
        kind.text = j.optString("label", "Information").uppercase()
        time.text = j.optString("when")
        dot.background = h.pill(when (j.optString("kind", "info")) {
            "promo" -> Color.parseColor("#B46BFF"); "alert" -> Color.parseColor("#FF4D6D")
            "news" -> h.accent; else -> Color.parseColor("#BFFFFFFF") }, h.uf(3f))
        // Resets the image and width so a previous picture's size does not carry over to the new
        // message.
        pic.visibility = View.GONE; pic.setImageDrawable(null); width(256f)
        val img = j.optString("img")
        if (img.startsWith("data:")) Thread {
            // Décodage sous-échantillonné hors du fil principal ; une image invalide est ignorée.
            val bmp = try {
                // Takes the text after the first comma of the data URI; with no comma, indexOf
                // gives -1 and the whole string is decoded.
                val bytes = Base64.decode(img.substring(img.indexOf(',') + 1), Base64.DEFAULT)
                val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
                var s = 1
                // Example: for a 1920×1080 image where u(360) = 540 and u(200) = 300, s goes from
                // 1 to 2 (960 ≥ 540 and 540 ≥ 300), then stops because 480 < 540, so the image
                // decodes at 960×540.
                while (o.outWidth / (s * 2) >= h.u(360f) && o.outHeight / (s * 2) >= h.u(200f)) s *= 2
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = s })
            } catch (_: Throwable) { null }
            // The bitmap is applied only if no newer show call has started meanwhile.
            if (bmp != null) h.main.post { if (tk == token) setPic(bmp) }
        }.start()
        else if (img.startsWith("http")) h.load(pic, img, h.u(360f)) { if (tk == token) pic.visibility = View.VISIBLE }

        // Cancelling the pending hide and any running animation lets a repeated show restart the
        // timer. A card that is already visible only updates its content instead of sliding in
        // again.
        h.main.removeCallbacks(hide)
        view.animate().cancel()
        if (view.visibility != View.VISIBLE) { view.alpha = 0f; view.translationX = h.uf(24f); view.visibility = View.VISIBLE }
        view.animate().alpha(1f).translationX(0f).setDuration(380).start()
        view.bringToFront()
        // Example: an ms of 1000 becomes 2500, a missing ms gives 8000, and 300000 becomes 120000.
        h.main.postDelayed(hide, j.optLong("ms", 8000L).coerceIn(2500L, 120_000L))
    }

    // L'image prend la place dont elle a besoin ; le cadre s'y adapte au lieu de l'inverse.
    private fun setPic(b: Bitmap) {
        // Example: 1000×1500 (r 0.67) gives 176, a square image gives 208, 16:9 (r 1.78) gives
        // 256, and 1920×800 (r 2.4) gives 352. coerceAtLeast(1) guards against a zero height.
        val r = b.width.toFloat() / b.height.coerceAtLeast(1)
        width(if (r < .8f) 176f else if (r < 1.2f) 208f else if (r > 2.2f) 352f else 256f)
        // Caps tall images at 62% of the screen height; adjustViewBounds keeps their aspect ratio.
        pic.maxHeight = (h.act.resources.displayMetrics.heightPixels * 0.62f).toInt()
        pic.setImageBitmap(b); pic.visibility = View.VISIBLE
    }
    /**
     * Does nothing without layout params, and reassigns them only when the width actually changes,
     * which avoids a needless relayout.
     */
    private fun width(w: Float) { val lp = view.layoutParams ?: return
        if (lp.width != h.u(w)) { lp.width = h.u(w); view.layoutParams = lp } }
}
