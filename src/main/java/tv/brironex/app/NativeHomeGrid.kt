/*
 * Shows every card of a row in a six-column vertical grid and asks for further pages as the
 * selection nears the end. The constructor builds the title, the count line, a dark fade band and
 * the grid, then fills the adapter with the first items. Each request sends "key|count" through
 * h.js("gridmore"). add appends a page only when it starts exactly at the current item count, so
 * repeated or late pages are dropped. A click forwards the card's id to h.js("open").
 */
package tv.brironex.app

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.OnChildViewHolderSelectedListener
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Grille de toutes les cartes d'un rang, complétée page par page (« gridmore ») à l'approche
 * de la fin de la liste. Un clic ouvre la fiche.
 */
internal class NativeHomeGrid(h: NativeHome, j: JSONObject) : NhScreen(h), NhHost {
    /**
     * A getter, so it reads key when called even though key is declared below it.
     */
    override val id: String get() = "grid:$key"
    val key: String = j.optString("key")
    private val total = j.optInt("n")
    private val ad = h.CardsAdapter(this)
    private val grid = VerticalGridView(h.act)
    /**
     * Item count at the last "gridmore" request; -1 means nothing has been asked yet.
     */
    private var asked = -1

    init {
        val title = h.text(17f, Color.WHITE, h.bold).apply {
            text = j.optString("t"); gravity = Gravity.CENTER; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        }
        val count = h.text(10.5f, Color.parseColor("#99FFFFFF"), h.bold).apply {
            text = "$total titres"; gravity = Gravity.CENTER
        }
        grid.apply {
            setNumColumns(6)
            setHorizontalSpacing(h.u(16f)); setVerticalSpacing(h.u(10f))
            setPadding(h.u(86f), h.u(16f), h.u(86f), h.u(40f)); clipToPadding = false; clipChildren = false
            setItemAnimator(null); setHasFixedSize(true)
            windowAlignment = BaseGridView.WINDOW_ALIGN_BOTH_EDGE
            windowAlignmentOffsetPercent = 38f
            setOnChildViewHolderSelectedListener(object : OnChildViewHolderSelectedListener() {
                override fun onChildViewHolderSelected(parent: RecyclerView, child: RecyclerView.ViewHolder?, position: Int, subposition: Int) {
                    val n = ad.items.length()
                    // Example: with 60 items loaded and a total of 200, selecting position 37 or
                    // later (37 > 36) sends "key|60" once. asked blocks repeats until add grows
                    // the list, and nothing is asked once n reaches total.
                    if (position > n - 24 && n < total && asked != n) { asked = n; h.js("gridmore", "$key|$n") }
                }
            })
        }
        view.addView(grid, h.lp(h.MATCH, h.MATCH).apply { topMargin = h.u(64f) })
        // Added after the grid so the fade covers scrolled cards, but before the title and count
        // so they stay readable above it.
        view.addView(View(h.act).apply { background = h.grad(GradientDrawable.Orientation.TOP_BOTTOM, "#FF000000", "#FF000000", "#00000000") },
            h.lp(h.MATCH, h.u(76f), Gravity.TOP))
        view.addView(title, h.lp(h.u(700f), h.WRAP, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = h.u(20f) })
        view.addView(count, h.lp(h.MATCH, h.WRAP, Gravity.TOP).apply { topMargin = h.u(44f) })
        // The first page is loaded before the adapter is attached, so the grid's first layout
        // already has it.
        ad.set(j.optJSONArray("items") ?: JSONArray(), "named", "", 0); grid.adapter = ad
    }

    fun add(from: Int, a: JSONArray) {
        // Example: with 60 items held, a page with from = 60 is appended, while a stale reply with
        // from = 40, or an empty page, is ignored.
        if (from != ad.items.length() || a.length() == 0) return
        for (i in 0 until a.length()) ad.items.put(a.getJSONObject(i))
        ad.notifyItemRangeInserted(from, a.length())
    }
    override fun focusFirst() { grid.requestFocus() }
    /**
     * Cards with an empty id do nothing on click.
     */
    override fun click(it: JSONObject, type: String) { if (it.optString("id").isNotEmpty()) h.js("open", it.optString("id")) }
}
