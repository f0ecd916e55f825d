/*
 * Shows a person page from one JSON object d: a round portrait, a column with name, department,
 * film and series count, birth and place chips and bio, and under it a grid of poster rows. bind()
 * fills every view from d. update() swaps d and runs bind() again, so bind() must reset everything
 * it builds. The rows, the count text and the empty message depend on whether d has "upd". A click
 * on an item that has an id and is not a skeleton calls h.js("open", id).
 */
package tv.brironex.app

import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView

import androidx.leanback.widget.VerticalGridView

import org.json.JSONArray
import org.json.JSONObject

/**
 * Écran Personne. Portrait à gauche, nom + métier + « N Films · M Séries » + chips (naissance,
 * lieu) et bio, puis en dessous les lignes de visuels de l'accueil. Clic = ouvrir la fiche. Sur la
 * grille, haut depuis la première ligne et bas depuis la dernière sont consommés.
 */
class NativeHomePerson(h: NativeHome, private var d: JSONObject) : NhScreen(h), NhHost {
    /**
     * Read through a getter because update() can replace d, and rows gets it as a lambda for the
     * same reason.
     */
    override val id get() = "pers:" + d.optString("id")
    private val photo = ImageView(h.act).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        background = h.pill(Color.parseColor("#2A3145"), h.uf(62f))
    }
    private val name = h.text(24f, Color.WHITE, h.bold).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
    private val dept = h.text(12f, Color.parseColor("#E6FFFFFF"), h.bold)
    private val count = h.text(11f, Color.parseColor("#B3FFFFFF"), h.bold)
    private val chips = h.row()
    private val bio = h.text(11.5f, Color.parseColor("#E0FFFFFF")).apply {
        maxLines = 4; ellipsize = TextUtils.TruncateAt.END; setLineSpacing(h.uf(3f), 1f)
    }
    private val empty = h.text(13f, Color.parseColor("#B3FFFFFF"), h.bold).apply {
        gravity = Gravity.CENTER; visibility = View.GONE
    }
    private val rows = h.Rows(this, { id })
    private val grid: VerticalGridView = h.rowsGrid(rows, 4f)

    init {
        view.isFocusable = true
        h.round(photo, h.uf(62f))
        view.addView(photo, h.lp(h.u(124f), h.u(124f), Gravity.START or Gravity.TOP)
            .apply { topMargin = h.u(36f); marginStart = h.u(44f) })
        val meta = h.col().apply {
            addView(name)
            addView(dept, h.llp(h.WRAP, h.WRAP, 8f))
            addView(count, h.llp(h.WRAP, h.WRAP, 6f))
            addView(chips, h.llp(h.WRAP, h.WRAP, 8f))
            addView(bio, h.llp(h.u(700f), h.WRAP, 12f))
        }
        view.addView(meta, h.lp(h.u(720f), h.WRAP, Gravity.START or Gravity.TOP)
            .apply { topMargin = h.u(38f); marginStart = h.u(196f) })
        // Returning true consumes UP on the first row and DOWN on the last, so those presses stop
        // at the grid. With 3 rows, DOWN at position 2 is eaten. Only ACTION_DOWN is checked.
        grid.setOnUnhandledKeyListener { e ->
            e.action == KeyEvent.ACTION_DOWN && ((e.keyCode == KeyEvent.KEYCODE_DPAD_UP && grid.selectedPosition <= 0) ||
                (e.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && grid.selectedPosition >= rows.itemCount - 1))
        }
        view.addView(grid, h.lp(h.MATCH, h.MATCH).apply { topMargin = h.u(232f) })
        view.addView(empty, h.lp(h.MATCH, h.WRAP, Gravity.TOP)
            .apply { topMargin = h.u(330f) })
        bind()
    }

    private fun chip(t: String) = h.text(10f, Color.WHITE, h.bold).apply {
        text = t; background = h.pill(Color.parseColor("#26FFFFFF"), h.uf(10f)); setPadding(h.u(9f), h.u(4f), h.u(9f), h.u(4f))
    }

    private fun bind() {
        h.load(photo, d.optString("photo"), h.u(248f))
        name.text = d.optString("name")
        val de = d.optString("dept"); dept.text = de; dept.visibility = if (de.isEmpty()) View.GONE else View.VISIBLE
        val films = d.optJSONArray("films") ?: JSONArray()
        val series = d.optJSONArray("series") ?: JSONArray()
        val loaded = d.has("upd")
        // Without "upd" the search text shows. Once loaded, 3 films and 1 series give "3 Films  ·
        // 1 Série", and two empty lists fall back to "Rien dans ta liste".
        count.text = if (!loaded) "Recherche de ses films et séries…" else
            listOf(
                if (films.length() > 0) "${films.length()} ${if (films.length() > 1) "Films" else "Film"}" else "",
                if (series.length() > 0) "${series.length()} ${if (series.length() > 1) "Séries" else "Série"}" else ""
            ).filter { it.isNotEmpty() }.joinToString("  ·  ").ifEmpty { "Rien dans ta liste" }
        // Cleared first because each update() calls bind() again, which would otherwise stack
        // chips.
        chips.removeAllViews()
        val birth = d.optString("birth"); val place = d.optString("place")
        // Splitting on dashes and reversing turns 1970-05-12 into 12/05/1970.
        if (birth.isNotEmpty()) chips.addView(chip(birth.split("-").reversed().joinToString("/")))
        // The 6f argument is passed only when a birth chip comes before the place chip.
        if (place.isNotEmpty()) chips.addView(chip(place), h.llp(h.WRAP, h.WRAP, 0f, if (birth.isNotEmpty()) 6f else 0f))
        chips.visibility = if (chips.childCount == 0) View.GONE else View.VISIBLE
        val b = d.optString("bio"); bio.text = b; bio.visibility = if (b.isEmpty()) View.GONE else View.VISIBLE
        // Only non-empty lists become rows, each a poster row with an id, a title "t" and its
        // items.
        val data = JSONArray()
        if (films.length() > 0) data.put(JSONObject().put("id", "films").put("t", "Films").put("type", "poster").put("items", films))
        if (series.length() > 0) data.put(JSONObject().put("id", "series").put("t", "Séries").put("type", "poster").put("items", series))
        rows.update(grid, data)
        // Shown only after loading and with no rows, so it does not appear during the search.
        empty.visibility = if (loaded && data.length() == 0) View.VISIBLE else View.GONE
        empty.text = "Aucun de ses titres dans ta liste pour l'instant."
        // Focus moves into the grid only if the root held it, for example when rows arrive after
        // the screen opened empty.
        if (data.length() > 0 && view.isFocused) grid.requestFocus()
    }

    fun update(j: JSONObject) { d = j; bind() }
    /**
     * With no rows, focus falls back to the focusable root.
     */
    override fun focusFirst() { if (rows.rows.length() > 0) grid.requestFocus() else view.requestFocus() }
    override fun click(it: JSONObject, type: String) { val i = it.optString("id"); if (i.isNotEmpty() && type != "skel") h.js("open", i) }
}
