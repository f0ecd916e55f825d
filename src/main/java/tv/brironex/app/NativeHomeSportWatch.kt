/*
 * Builds a screen for choosing a stream of one match from a single JSON object. The object's
 * fields fill a backdrop, a league header, the match line and a context line, and its "items"
 * array feeds a one-row HorizontalGridView of stream cards. The inner adapter Ad builds each card,
 * binds it from its JSON item and repaints its background whenever focus changes. A click pops
 * this screen if it is still on top and passes "matchId|streamId" to h.js under "spwatch".
 * focusFirst hands focus to the row.
 */
package tv.brironex.app

import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.HorizontalGridView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

// Écran de choix du flux d'un match : le fond et les infos du match, puis une rangée
// de cartes, une par flux ; OK lance le flux choisi.
class NativeHomeSportWatch(h: NativeHome, private val d: JSONObject) : NhScreen(h) {

    /**
     * A missing array becomes an empty one, so the adapter reports zero cards instead of failing.
     */
    private val items: JSONArray = d.optJSONArray("items") ?: JSONArray()
    private val back = h.Backdrop()
    private val list = HorizontalGridView(h.act)
    /**
     * Used only to test whether the current font can draw the flag text, never to draw.
     */
    private val glyphs = Paint()

    // Taille d'une carte de flux (≈ 4:5).
    private val CW = 137f
    /**
     * Both sizes go through h.u, and CH also sets the row height below.
     */
    private val CH = 172f

    /**
     * The match id is appended after the prefix, and it is empty when "id" is absent.
     */
    override val id: String get() = "spw:" + d.optString("id")

    private fun shadow(t: TextView) = t.setShadowLayer(h.uf(6f), 0f, h.uf(1f), Color.parseColor("#CC000000"))

    private fun chip(t: String): TextView = h.text(8.6f, Color.WHITE, h.bold).apply {
        text = t
        background = h.pill(h.RED, h.uf(4f))
        setPadding(h.u(6f), h.u(2.5f), h.u(6f), h.u(2.5f))
    }

    /**
     * item holds the JSON object last bound to this card, and the click listener reads it.
     */
    private inner class Holder(val box: FrameLayout, val flag: TextView, val logo: ImageView,
                       val lang: TextView, val name: TextView, val foot: LinearLayout) : RecyclerView.ViewHolder(box) {
        var item: JSONObject? = null
    }

    private inner class Ad : RecyclerView.Adapter<Holder>() {
        override fun getItemCount() = items.length()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val box = FrameLayout(h.act).apply { layoutParams = ViewGroup.LayoutParams(h.u(CW), h.u(CH)) }
            val flag = h.text(27f, Color.WHITE, h.bold).apply {
                gravity = Gravity.CENTER
                background = h.pill(Color.parseColor("#F00B0D12"), h.uf(28f),
                    Color.parseColor("#40FFFFFF"), h.u(0.8f).coerceAtLeast(1))
            }
            box.addView(flag, h.lp(h.u(55f), h.u(55f), Gravity.TOP or Gravity.START).apply { leftMargin = h.u(13f); topMargin = h.u(14f) })
            val logo = ImageView(h.act).apply { scaleType = ImageView.ScaleType.FIT_CENTER; visibility = View.GONE }
            box.addView(logo, h.lp(h.u(35f), h.u(35f), Gravity.TOP or Gravity.START).apply { leftMargin = h.u(23f); topMargin = h.u(24f) })
            val lang = h.text(17.5f, Color.WHITE, h.bold).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                textDirection = View.TEXT_DIRECTION_LTR; gravity = Gravity.START
            }
            box.addView(lang, h.lp(h.u(CW - 26f), h.WRAP, Gravity.TOP or Gravity.START)
                .apply { leftMargin = h.u(13f); topMargin = h.u(81f) })
            val name = h.text(10.2f, Color.parseColor("#B8FFFFFF"), h.bold).apply {
                maxLines = 2; ellipsize = TextUtils.TruncateAt.END; letterSpacing = 0.03f
            }
            box.addView(name, h.lp(h.u(CW - 26f), h.WRAP, Gravity.TOP or Gravity.START)
                .apply { leftMargin = h.u(13f); topMargin = h.u(107f) })
            val foot = h.row()
            box.addView(foot, h.lp(h.WRAP, h.WRAP, Gravity.BOTTOM or Gravity.START)
                .apply { leftMargin = h.u(13f); bottomMargin = h.u(13f) })
            val holder = Holder(box, flag, logo, lang, name, foot)
            // The holder already exists, so the focus callback can repaint this card's background
            // whenever it gains or loses focus.
            h.focusable(box, h.uf(11f), 1.05f) { paint(holder) }
            box.setOnClickListener {
                // Before the first bind, item is null and the click does nothing.
                val flux = holder.item ?: return@setOnClickListener
                val tag = d.optString("id") + "|" + flux.optString("id")
                // The screen is popped only while it is on top, so a late click cannot pop a
                // different screen.
                if (h.topScreen() === this@NativeHomeSportWatch) h.pop()
                h.js("spwatch", tag)
            }
            // Returning true consumes the key. UP and DOWN are consumed for every action, so focus
            // never leaves the row vertically. LEFT on the first card and RIGHT on the last are
            // consumed on ACTION_DOWN. A position of -1 (no position) counts as the first card.
            box.setOnKeyListener { _, kc, ev ->
                kc == KeyEvent.KEYCODE_DPAD_UP || kc == KeyEvent.KEYCODE_DPAD_DOWN ||
                    (ev.action == KeyEvent.ACTION_DOWN && (
                        (kc == KeyEvent.KEYCODE_DPAD_LEFT && holder.adapterPosition <= 0) ||
                        (kc == KeyEvent.KEYCODE_DPAD_RIGHT && holder.adapterPosition >= items.length() - 1)))
            }
            return holder
        }
        override fun onBindViewHolder(x: Holder, position: Int) {
            val o = items.getJSONObject(position)
            x.item = o
            val flag = o.optString("f"); val code = o.optString("c")
            // Any throwable from hasGlyph is treated as "no glyph". For example, f="" or an
            // undrawable flag shows c instead, at size 15.
            val hasFlag = flag.isNotEmpty() && try { glyphs.hasGlyph(flag) } catch (e: Throwable) { false }
            val logo = o.optString("p")
            x.flag.text = if (hasFlag) flag else code
            x.flag.setTextSize(TypedValue.COMPLEX_UNIT_PX, h.uf(if (hasFlag) 27f else 15f))
            // The logo appears only when there is no drawable flag and no code. For example, f="",
            // c="", p=url shows the image over the empty round pill.
            x.logo.visibility = if (!hasFlag && code.isEmpty() && logo.isNotEmpty()) View.VISIBLE else View.GONE
            if (x.logo.visibility == View.VISIBLE) h.load(x.logo, logo, h.u(70f), false)
            x.lang.text = o.optString("l")
            x.name.text = o.optString("n").uppercase(Locale.ROOT)
            // Holders are recycled, so earlier chips must be removed or they would pile up.
            x.foot.removeAllViews()
            val qual = o.optString("q")
            if (qual.isNotEmpty()) x.foot.addView(chip(qual), h.llp(h.WRAP, h.WRAP))
            // The live label gets a 7-unit start gap only when a quality chip is before it.
            if (o.optInt("live") == 1) {
                x.foot.addView(h.text(8.8f, h.RED, h.bold).apply {
                    text = "●  EN DIRECT"; letterSpacing = 0.03f
                }, h.llp(h.WRAP, h.WRAP, 0f, if (qual.isNotEmpty()) 7f else 0f))
            }
            // Painting after the bind makes a recycled card match its current focus state.
            paint(x)
        }
        /**
         * The focused and unfocused fills differ, and the stroke width is at least 1 pixel.
         */
        private fun paint(vh: Holder) = vh.box.setBackground(h.pill(
            Color.parseColor(if (vh.box.isFocused) "#F51B2B55" else "#EB14171F"), h.uf(11f),
            Color.parseColor("#24FFFFFF"), h.u(0.7f).coerceAtLeast(1)))
    }

    init {
        // The root takes no focus itself, so focus goes to the cards.
        view.isFocusable = false
        view.clipChildren = false
        // Views added later draw above earlier ones: backdrop first, then the dark veil, then the
        // two edge gradients.
        view.addView(back.box, h.lp(h.MATCH, h.MATCH))
        back.set(d.optString("bg"))
        view.addView(View(h.act).apply { setBackgroundColor(Color.parseColor("#A6000000")) }, h.lp(h.MATCH, h.MATCH))
        view.addView(View(h.act).apply { background = h.grad(GradientDrawable.Orientation.BOTTOM_TOP, "#F2000000", "#B3000000", "#00000000") },
            h.lp(h.MATCH, h.u(330f), Gravity.BOTTOM))
        view.addView(View(h.act).apply { background = h.grad(GradientDrawable.Orientation.TOP_BOTTOM, "#CC000000", "#00000000") },
            h.lp(h.MATCH, h.u(170f), Gravity.TOP))

        // En-tête : logo de la ligue et libellés.
        val eyebrow = h.row()
        val lb = d.optString("lb")
        if (lb.isNotEmpty()) {
            val leagueLogo = ImageView(h.act).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
            eyebrow.addView(leagueLogo, LinearLayout.LayoutParams(h.u(24f), h.u(24f)).apply { marginEnd = h.u(9f) })
            h.load(leagueLogo, lb, h.u(48f), false)
        }
        eyebrow.addView(h.text(14.5f, Color.WHITE, h.bold).apply {
            // Empty parts are dropped, so lg="L1" with rd="" gives just "L1" with no separator.
            text = listOf(d.optString("lg"), d.optString("rd")).filter { it.isNotEmpty() }.joinToString("  ·  ")
            maxLines = 1; shadow(this)
        }, h.llp(h.WRAP, h.WRAP))
        view.addView(eyebrow, h.lp(h.WRAP, h.u(26f), Gravity.TOP or Gravity.START)
            .apply { leftMargin = h.u(36f); topMargin = h.u(34f) })

        // Le match.
        val versus = h.row()
        fun badge(src: String, start: Float, end: Float) {
            val badgeView = ImageView(h.act).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
            versus.addView(badgeView,
                LinearLayout.LayoutParams(h.u(52f), h.u(52f)).apply { marginStart = h.u(start); marginEnd = h.u(end) })
            h.load(badgeView, src, h.u(104f), false)
        }
        fun big(text: String, gap: Float) {
            versus.addView(h.text(33f, Color.WHITE, h.bold).apply { this.text = text; maxLines = 1; shadow(this) },
                h.llp(h.WRAP, h.WRAP, 0f, gap))
        }
        // When "h" is present, the line shows two teams; otherwise it shows the single name "n" in
        // a fixed width of 860 that ends in an ellipsis.
        if (d.has("h")) {
            if (d.optString("hb").isNotEmpty()) badge(d.optString("hb"), 0f, 18f)
            big(d.optString("h"), 0f)
            // With hs="2" and as="1" this gives "2 – 1". Without "hs" it shows the time, or a dash
            // when the time is empty.
            val mid = if (d.has("hs")) d.optString("hs") + " – " + d.optString("as")
                      else d.optString("time").ifEmpty { "–" }
            big(mid, 24f)
            big(d.optString("a"), 24f)
            if (d.optString("ab").isNotEmpty()) badge(d.optString("ab"), 18f, 0f)
        } else {
            versus.addView(h.text(33f, Color.WHITE, h.bold).apply { text = d.optString("n"); maxLines = 1; ellipsize = TextUtils.TruncateAt.END; shadow(this) },
                h.llp(h.u(860f), h.WRAP))
        }
        view.addView(versus, h.lp(h.WRAP, h.u(56f), Gravity.TOP or Gravity.START)
            .apply { leftMargin = h.u(36f); topMargin = h.u(74f) })

        // Le contexte du match.
        val info = h.row()
        val lab = d.optString("lab")
        val live = d.optInt("live") == 1
        val bits = ArrayList<String>()
        // A live match shows no day.
        if (!live) bits += d.optString("day")
        // An unscored two-team match already shows its time in the match line, so the time is
        // added here only for a single-name or scored match, and never when live.
        if (!d.has("h") || d.has("hs")) { if (!live) bits += d.optString("time") }
        bits += d.optString("v"); bits += d.optString("cap")
        if (lab.isNotEmpty()) info.addView(h.text(12.5f, if (live) Color.parseColor("#FF4A4F") else Color.WHITE, h.bold).apply {
            // A live label gets the "EN DIRECT" suffix unless it is already "EN DIRECT" or
            // "MI-TEMPS".
            text = if (live && lab != "EN DIRECT" && lab != "MI-TEMPS") "$lab  ·  EN DIRECT" else lab; shadow(this)
        }, h.llp(h.WRAP, h.WRAP))
        info.addView(h.text(12.5f, Color.parseColor("#D9FFFFFF"), h.medium).apply {
            // The leading separator appears only when a label is before it. Empty parts are
            // skipped, so a live match with v="" and cap="X" shows "   ·   X" after the label.
            text = (if (lab.isNotEmpty()) "   ·   " else "") + bits.filter { it.isNotEmpty() }.joinToString("   ·   ")
            maxLines = 1; shadow(this)
        }, h.llp(h.WRAP, h.WRAP))
        view.addView(info, h.lp(h.WRAP, h.WRAP, Gravity.TOP or Gravity.START)
            .apply { leftMargin = h.u(36f); topMargin = h.u(144f) })

        // Titre et sous-titre au-dessus de la rangée de flux.
        view.addView(h.text(20f, Color.WHITE, h.bold).apply { text = d.optString("q"); shadow(this) },
            h.lp(h.WRAP, h.WRAP, Gravity.TOP or Gravity.START)
                .apply { leftMargin = h.u(36f); topMargin = h.u(240f) })
        view.addView(h.text(12f, Color.parseColor("#B3FFFFFF"), h.medium).apply { text = d.optString("sub"); shadow(this) },
            h.lp(h.WRAP, h.WRAP, Gravity.TOP or Gravity.START)
                .apply { leftMargin = h.u(36f); topMargin = h.u(268f) })

        // One row makes the grid scroll horizontally through all cards.
        list.setNumRows(1)
        list.setHorizontalSpacing(h.u(13f))
        list.setPadding(h.u(36f), h.u(12f), h.u(36f), h.u(12f))
        // Turning off clipping lets a focused card, scaled to 1.05 by h.focusable, draw past the
        // padding and its neighbours.
        list.clipToPadding = false
        list.clipChildren = false
        list.itemAnimator = null
        list.setAdapter(Ad())
        // sel is clamped to a valid card. For example, with 5 items sel=9 becomes 4, and with no
        // items it becomes 0.
        list.setSelectedPosition(d.optInt("sel").coerceIn(0, maxOf(0, items.length() - 1)))
        // The extra 24 units cover the 12-unit top and bottom padding.
        view.addView(list, h.lp(h.MATCH, h.u(CH + 24f), Gravity.TOP or Gravity.START).apply { topMargin = h.u(293f) })
        view.addView(h.text(10.5f, Color.parseColor("#8CFFFFFF"), h.medium).apply {
            text = "OK  regarder     ·     Retour  revenir aux matchs"
        }, h.lp(h.WRAP, h.WRAP, Gravity.BOTTOM or Gravity.START)
            .apply { leftMargin = h.u(36f); bottomMargin = h.u(22f) })
    }

    /**
     * Focus goes to the grid, which places it on the selected card.
     */
    override fun focusFirst() { list.requestFocus() }
}
