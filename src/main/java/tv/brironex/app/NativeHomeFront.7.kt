/*
 * Builds remote-navigable dialogs, keys and message cards for the home screen, using NativeHome
 * helpers for text views, rounded "pill" backgrounds, unit scaling (u/uf) and layout params.
 * avatars() fills a scrim with a focusable grid of profile pictures and passes it to open(). It
 * reports the chosen id, or null on cancel, through its callback. dlg holds the dialog on screen,
 * so delayed refocus can tell whether that dialog is still open. msgCard() decodes inline base64
 * images on a worker thread, then caches and applies each bitmap on the main thread through
 * picCache.
 */
package tv.brironex.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.HashMap
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

class NativeHomeFront(private val home: NativeHome) {

    /**
     * The dialog currently shown; avatars() compares it by identity before refocusing, so a
     * replaced or closed dialog is left alone.
     */
    internal var dlg: ViewGroup? = null
    private val act: Activity = home.act
    /**
     * Message bitmaps keyed by message id; only touched inside home.main.post, and cleared
     * wholesale once it holds more than 12 entries, so it never exceeds 13.
     */
    private val picCache = HashMap<String, Bitmap>()
    /**
     * The K_ colours are used only by the kid-mode key.
     */
    private val K_MAIN = Color.parseColor("#5B2BE0")
    private val K_SOFT = Color.parseColor("#22000000")
    private val K_INK = Color.parseColor("#FFFFFBEF")
    private val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    private val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    private val WHITE = Color.WHITE
    private val INK = Color.parseColor("#0A0C12")
    private val GREY = Color.parseColor("#9A9FAB")
    private val DIM = Color.parseColor("#5E6470")
    private val SOFT = Color.parseColor("#1AFFFFFF")
    private val RED = Color.parseColor("#FF4D5E")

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
        val card0 = card
        card0.addView(home.text(16f, WHITE, home.bold).apply { text = title },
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
                card0.addView(row, LinearLayout.LayoutParams(WRAP, WRAP).apply {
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
}
