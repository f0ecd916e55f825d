/*
 * Builds the detail screen for one title from a JSON object: a backdrop with gradients, a header
 * with info and action buttons, a row grid and a pinned title bar. bind() pushes the current JSON
 * into every view and rebuilds the rows through rowsOf(), and update() swaps in fresh JSON and
 * binds again. Button, menu and row clicks are forwarded as named h.js calls carrying the title
 * id, sometimes joined to a second value by '|'. Scrolling past the first grid position fades the
 * header out and fades the pin bar and dim layer in.
 */
package tv.brironex.app

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.leanback.widget.OnChildViewHolderSelectedListener
import androidx.recyclerview.widget.RecyclerView

import org.json.JSONArray
import org.json.JSONObject

/**
 * Fiche d'un titre : fond, infos (NativeHome.Info), boutons d'action et rangées
 * (saisons, épisodes, bandes-annonces, distribution, similaires, infos).
 */
class NativeHomeDetail(h: NativeHome, private var data: JSONObject) : NhScreen(h), NhHost {
    /**
     * Read from data on every access, so after update() the callbacks and the rows key use the new
     * id.
     */
    override val id get() = data.optString("id")
    private val back = h.Backdrop()
    private val dim = View(h.act).apply { setBackgroundColor(Color.BLACK); alpha = 0f }
    private val info = h.Info(true)
    private val play = h.text(13.5f, Color.WHITE, h.bold)
    private val fav = h.text(17f, Color.WHITE, h.bold)
    private val more = h.text(12f, Color.WHITE, h.bold)
    /**
     * Header 470 units high with bottom gravity, so the info and buttons sit at its lower edge.
     * Turning clipping off lets its children draw outside its bounds and padding.
     */
    private val head = LinearLayout(h.act).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.BOTTOM
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h.u(470f))
        setPadding(h.u(40f), 0, h.u(40f), h.u(24f))
        clipChildren = false
        clipToPadding = false
    }
    // logo/titre épinglé, affiché en haut une fois la liste défilée
    private val pinLogo = ImageView(h.act).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val pinTitle = h.text(19f, Color.WHITE, h.bold).apply { gravity = Gravity.CENTER; maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
    private val pin = FrameLayout(h.act).apply {
        alpha = 0f
        background = h.grad(GradientDrawable.Orientation.TOP_BOTTOM,
            "#FF000000", "#FF000000", "#FF000000", "#E6000000", "#00000000")
    }
    private val rows = h.Rows(this, { "det:" + id }, head)
    private val grid = h.rowsGrid(rows, 70f)

    init {
        // Later children draw on top, so the layers go from back to front: the backdrop, a
        // 720-unit left gradient, a 360-unit bottom gradient and the dim layer, with the grid and
        // pin added last.
        view.addView(back.box, h.lp(h.MATCH, h.MATCH))
        view.addView(View(h.act).apply { background = h.grad(GradientDrawable.Orientation.LEFT_RIGHT,
            "#E6000000", "#99000000", "#33000000", "#00000000") }, h.lp(h.u(720f), h.MATCH))
        view.addView(View(h.act).apply { background = h.grad(GradientDrawable.Orientation.BOTTOM_TOP,
            "#F2000000", "#B3000000", "#4D000000", "#00000000") },
            h.lp(h.MATCH, h.u(360f), Gravity.BOTTOM))
        view.addView(dim, h.lp(h.MATCH, h.MATCH))

        head.addView(info.box)
        val actions = h.row().apply { clipChildren = false }
        play.setPadding(h.u(22f), 0, h.u(26f), 0)
        h.button(play, h.uf(18f)); h.button(fav, h.uf(18f)); h.button(more, h.uf(18f))
        more.text = "•••"
        actions.addView(play, h.llp(h.WRAP, h.u(36f)))
        actions.addView(fav, h.llp(h.u(36f), h.u(36f), 0f, 10f))
        actions.addView(more, h.llp(h.u(36f), h.u(36f), 0f, 10f))
        head.addView(actions, h.llp(h.WRAP, h.WRAP, 16f))

        play.setOnClickListener { h.showLoader(data.optString("b"), data.optString("logo"), data.optString("t")); h.js("play", id) }
        fav.setOnClickListener { h.js("fav", id) }
        more.setOnClickListener { menu() }
        grid.setOnChildViewHolderSelectedListener(object : OnChildViewHolderSelectedListener() {
            override fun onChildViewHolderSelected(parent: RecyclerView, child: RecyclerView.ViewHolder?, position: Int, subposition: Int) {
                // Position 0 counts as the top, where the dim layer and pin are hidden and the
                // header is shown. Any later position reverses all three, and the header fades
                // faster (160 ms against 220 ms).
                dim.animate().alpha(if (position > 0) .84f else 0f).setDuration(220).start()
                pin.animate().alpha(if (position > 0) 1f else 0f).setDuration(220).start()
                head.animate().alpha(if (position <= 0) 1f else 0f).setDuration(160).start()
            }
        })
        // Consumes key-down Up at the first position and Down at the last, so focus cannot leave
        // the grid past either end. With 5 rows, Down at position 4 returns true.
        grid.setOnUnhandledKeyListener { event ->
            event.action == KeyEvent.ACTION_DOWN && when {
                event.keyCode == KeyEvent.KEYCODE_DPAD_UP && grid.selectedPosition <= 0 -> true
                event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && grid.selectedPosition >= rows.itemCount - 1 -> true
                else -> false
            }
        }
        view.addView(grid, h.lp(h.MATCH, h.MATCH))
        pinLogo.layoutParams = h.lp(h.u(260f), h.u(38f), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = h.u(10f) }
        pin.addView(pinLogo, pinLogo.layoutParams)
        pin.addView(pinTitle, h.lp(h.u(700f), h.u(38f), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = h.u(10f) })
        view.addView(pin, h.lp(h.MATCH, h.u(72f), Gravity.TOP))
        bind()
    }

    /**
     * Adds a row only for a non-empty array, always in this order: seasons, episodes, trailers,
     * cast, similar, infos. Season chips appear only with more than one season. For seasons
     * ['1','2'] with season '2', the chip 'Saison 2' gets on=true and the episodes row is titled
     * 'Saison 2'. With a single season there is no chip row and the episodes row gets a generic
     * title.
     */
    private fun rowsOf(): JSONArray {
        val out = JSONArray()
        val sea = data.optJSONArray("seasons"); val ns = sea?.length() ?: 0
        val cur = data.optString("season")
        if (ns > 1) {
            val chips = JSONArray()
            for (i in 0 until ns) chips.put(JSONObject().put("id", sea!!.optString(i)).put("t", "Saison " + sea.optString(i)).put("on", sea.optString(i) == cur))
            out.put(JSONObject().put("id", "seasons").put("t", "Saisons").put("type", "chip").put("items", chips))
        }
        data.optJSONArray("eps")?.let { if (it.length() > 0) out.put(JSONObject().put("id", "eps").put("t", if (ns > 1) "Saison $cur" else "Épisodes").put("type", "ep").put("items", it)) }
        data.optJSONArray("trailers")?.let { if (it.length() > 0) out.put(JSONObject().put("id", "trailers").put("t", "Bande-annonce").put("type", "trailer").put("items", it)) }
        data.optJSONArray("castAll")?.let { if (it.length() > 0) out.put(JSONObject().put("id", "cast").put("t", "Distribution").put("type", "cast").put("items", it)) }
        data.optJSONArray("similar")?.let { if (it.length() > 0) out.put(JSONObject().put("id", "similar").put("t", "Similaires").put("type", "poster").put("items", it)) }
        data.optJSONArray("infos")?.let { if (it.length() > 0) out.put(JSONObject().put("id", "infos").put("t", "Infos").put("type", "infos").put("items", it)) }
        return out
    }

    /**
     * Runs again on every update, so each step resets view state rather than adding to it.
     */
    private fun bind() {
        back.set(data.optString("b"))
        info.bind(data)
        val logo = data.optString("logo")
        // The title is shown and the logo hidden by default, and the logo replaces the title only
        // when its load callback fires.
        pinTitle.text = data.optString("t"); pinTitle.visibility = View.VISIBLE; pinLogo.visibility = View.GONE
        if (logo.isNotEmpty()) h.load(pinLogo, logo, h.u(260f), false) { pinLogo.visibility = View.VISIBLE; pinTitle.visibility = View.GONE }
        else pinLogo.tag = ""
        play.text = "▶   " + data.optString("play", "Lecture")
        fav.text = if (data.optBoolean("fav")) "✓" else "+"
        rows.update(grid, rowsOf())
    }

    /**
     * The old season is read before data is overwritten. When it changed, the episodes row goes
     * back to its first item, after bind() has already loaded the new episodes.
     */
    fun update(j: JSONObject) {
        val prevSeason = data.optString("season")
        data = j
        bind()
        if (prevSeason != j.optString("season")) rows.holder(grid, "eps")?.list?.setSelectedPosition(0)
    }

    /**
     * Menu entries depend on data: trailer only when trailers exist, fav and seen labels that
     * toggle on their flags, forget only when pc is positive, and a version entry showing the
     * count when there is more than one version.
     */
    private fun menu() {
        val m = JSONArray().put(JSONObject().put("h", data.optString("t")))
        val trailers = data.optJSONArray("trailers")
        if (trailers != null && trailers.length() > 0) m.put(JSONObject().put("id", "trailer").put("t", "Bande-annonce"))
        m.put(JSONObject().put("id", "fav").put("t", if (data.optBoolean("fav")) "Retirer de ma liste" else "Ajouter à ma liste"))
        m.put(JSONObject().put("id", "seen").put("t", if (data.optBoolean("seen")) "Marquer comme non vu" else "Marquer comme vu"))
        if (data.optInt("pc") > 0) m.put(JSONObject().put("id", "forget").put("t", "Retirer de la reprise"))
        if (data.optInt("vers") > 1) m.put(JSONObject().put("id", "vers").put("t", "Changer de version  ·  " + data.optInt("vers")))
        // Picking 'trailer' plays the first trailer, which exists because that entry is added only
        // for a non-empty array.
        h.openDrawer(m, "", null, onPick = { o ->
            when (o.optString("id")) {
                "fav" -> h.js("fav", id); "seen" -> h.js("seen", id)
                "forget" -> h.js("forget", id)
                "trailer" -> h.js("trailer", trailers!!.getJSONObject(0).optString("id"))
                "vers" -> h.js("versions", id)
            }
        })
    }

    override fun focusFirst() { grid.requestFocus() }
    override fun closed() { h.js("closed", id) }
    /**
     * Chips request a season and episodes request playback, both as 'id|itemId', and episodes show
     * the loader first. Cast items need an id and also send t and p. 'more' and 'skel' items do
     * nothing, and any other item with an id opens it.
     */
    override fun click(o: JSONObject, type: String) {
        val oid = o.optString("id")
        when (type) {
            "chip" -> h.js("season", "$id|$oid")
            "ep" -> { h.showLoader(data.optString("b"), data.optString("logo"), data.optString("t")); h.js("ep", "$id|$oid") }
            "trailer" -> h.js("trailer", oid)
            "cast" -> if (oid.isNotEmpty()) h.js("person", oid + "|" + o.optString("t") + "|" + o.optString("p"))
            "more", "skel" -> {}
            else -> if (oid.isNotEmpty()) h.js("open", oid)
        }
    }
}
