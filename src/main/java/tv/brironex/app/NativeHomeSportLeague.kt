/*
 * Shows a sports league screen that is driven by the remote, with a tab bar, a one-column grid of
 * standings, match or season rows, and a detail panel on the right. JSON models arrive through
 * set(), which rebuilds the tab bar only when the tab ids change, and rebuilds the grid only when
 * the displayed content's signature changes. When the user moves between tabs, cur updates at
 * once, and a 170 ms debounced switchTab asks the JS side for that tab. Until a matching model comes
 * back, pending blocks other models from changing cur or the grid. Selecting a grid row posts
 * sideRun, which rebuilds the side panel, and closed() cancels both posted runnables.
 */
package tv.brironex.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.OnChildViewHolderSelectedListener
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject

// Fiche ligue pilotable à la télécommande : classement, calendrier, saisons.
class NativeHomeSportLeague(h: NativeHome, first: JSONObject) : NhScreen(h) {

    /**
     * True from the moment a tab gains focus with a new key until set() receives a model for cur,
     * or until switchTab finds the user is back on the shown tab. While it is true, set() only
     * refreshes the header and tabs, and DOWN or OK on a tab cannot enter the grid.
     */
    private var pending = false
    /**
     * The latest row given to bindSide. sideRun reads it when it runs, so only the last selection
     * in a quick burst is drawn.
     */
    private var sideRow: JSONObject? = null
    /**
     * The league id. It is the prefix of every "lid|…" argument sent through h.js and part of
     * getId().
     */
    val lid: String = first.optString("id")
    private val GREY = Color.parseColor("#A6FFFFFF")
    private val INK = Color.parseColor("#0B0C11")
    /**
     * Width in design units shared by the column headers, the grid and every row. All column
     * offsets fit inside it, e.g. FORME starts at 526 and is 72 wide, ending at 598.
     */
    private val LW = 604f

    /**
     * The most recent model. switchTab compares cur with its "tab", and back() reads its "deep".
     */
    private var data = first
    /**
     * The array the adapter reads. It is replaced only when the signature in set() changes,
     * followed by notifyDataSetChanged.
     */
    private var rows = JSONArray()
    private var kind = ""
    /**
     * Text "kind|tab|deep|rows" of what is on screen. An identical model sent again leaves the
     * grid, selection and focus untouched.
     */
    private var sig = ""
    /**
     * Id of the last clicked season row. When a seasons list is shown again, selection returns to
     * that row instead of the first one.
     */
    private var lastSeason = ""
    /**
     * Key of the tab the user is on. It can run ahead of data's "tab" while pending is true.
     */
    private var cur = first.optString("tab")
    /**
     * Comma-joined tab ids of the bar as built. buildTabs compares against it to skip rebuilding.
     */
    private var tabIds = ""

    private val badge = ImageView(h.act).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val name = h.text(22f, Color.WHITE, h.bold).apply { maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END }
    private val sub = h.text(11f, GREY, h.medium).apply { maxLines = 1 }
    private val tabs = h.row().apply {
        background = h.pill(Color.parseColor("#1AFFFFFF"), h.uf(21f), Color.parseColor("#2EFFFFFF"), h.u(0.7f).coerceAtLeast(1))
        setPadding(h.u(3f), h.u(3f), h.u(3f), h.u(3f))
        clipChildren = false; clipToPadding = false
    }
    private val tabList = ArrayList<Tab>()
    private val cols = FrameLayout(h.act)
    private val msg = h.text(13.5f, Color.parseColor("#B3FFFFFF"), h.bold).apply { gravity = Gravity.CENTER; visibility = View.GONE }
    private val legend = h.row()
    private val hint = h.text(10f, Color.parseColor("#8CFFFFFF"), h.medium).apply { maxLines = 1 }
    private val side = h.col().apply {
        background = h.pill(Color.parseColor("#12FFFFFF"), h.uf(14f), Color.parseColor("#1FFFFFFF"), h.u(0.7f).coerceAtLeast(1))
        setPadding(h.u(18f), h.u(18f), h.u(18f), h.u(16f))
    }
    private val ad = Ad()
    private val list = VerticalGridView(h.act).apply {
        setNumColumns(1); setItemSpacing(h.u(2f))
        clipToPadding = false; clipChildren = false; setPadding(0, h.u(2f), 0, h.u(48f))
        itemAnimator = null; windowAlignment = BaseGridView.WINDOW_ALIGN_BOTH_EDGE
        windowAlignmentOffsetPercent = 45f
    }
    /**
     * Runs 170 ms after the last tab focus change. If cur still differs from the model's tab, it
     * requests that tab with "lid|cur". Otherwise the user returned to the tab already shown, so
     * the wait ends.
     */
    private val switchTab = Runnable { if (cur != data.optString("tab")) h.js("sptab", "$lid|$cur") else pending = false }
    /**
     * Fills the panel from sideRow at run time, not from the row that was current when the
     * runnable was posted.
     */
    private val sideRun = Runnable { fillSide(sideRow) }

    init {
        // Lets the root hold focus as a last fallback when there is neither a focusable row nor a
        // tab.
        view.isFocusable = true; view.clipChildren = false
        // halo radial de la couleur d'accent derrière l'écusson
        view.addView(View(h.act).also { g ->
            g.background = GradientDrawable().apply {
                setGradientType(GradientDrawable.RADIAL_GRADIENT)
                setGradientRadius(h.uf(420f)); setGradientCenter(0f, 0f)
                // Accent RGB with alpha 0x3D, then 0x14, then 0. Centred at the top-left corner,
                // the halo fades to fully transparent at its 420-unit radius.
                setColors(intArrayOf((h.accent and 0xFFFFFF) or 0x3D000000, (h.accent and 0xFFFFFF) or 0x14000000,
                    h.accent and 0xFFFFFF))
            }
        }, h.lp(h.u(430f), h.u(430f), Gravity.TOP or Gravity.START))
        view.addView(h.row().apply {
            clipChildren = false; clipToPadding = false
            addView(badge, LinearLayout.LayoutParams(h.u(40f), h.u(40f)))
            // The badge is loaded only from the first model; later calls to set() do not reload
            // it.
            h.load(badge, first.optString("b"), h.u(80f), false)
            addView(h.col().apply {
                addView(name, h.llp(h.WRAP, h.WRAP))
                addView(sub, h.llp(h.WRAP, h.WRAP, 4f))
                // Caps the league name so a long name cannot push the tab bar further right.
                name.maxWidth = h.u(330f)
            }, h.llp(h.WRAP, h.WRAP, 0f, 13f))
            addView(tabs, h.llp(h.WRAP, h.u(42f), 0f, 26f))
        }, h.lp(h.WRAP, h.u(48f), Gravity.TOP or Gravity.START).apply { topMargin = h.u(20f); marginStart = h.u(36f) })

        // Adds a header label at offset x with width w, in design units. The offsets match the
        // cells created for standings rows in onCreateViewHolder so the headers sit above their
        // columns.
        fun ch(t: String, x: Float, w: Float, g: Int = Gravity.CENTER) {
            cols.addView(h.text(9f, GREY, h.bold).apply {
                text = t; gravity = g or Gravity.CENTER_VERTICAL; letterSpacing = 0.05f
            }, h.lp(h.u(w), h.MATCH, Gravity.START).apply { leftMargin = h.u(x) })
        }
        // entêtes de colonnes du classement, alignées sur les cellules des rangées
        ch("#", 10f, 24f); ch("CLUB", 66f, 180f, Gravity.START)
        // J, G, N and P start at 258, 288, 318 and 348, the same 30-unit steps as the row cells.
        ch("J", 258f, 30f); ch("G", 288f, 30f); ch("N", 318f, 30f); ch("P", 348f, 30f); ch("BUTS", 380f, 54f)
        ch("DIFF.", 436f, 40f); ch("PTS", 478f, 40f); ch("FORME", 526f, 72f, Gravity.START)
        // The header strip sits at 80 units from the top, and the grid starts just below it at
        // 102.
        view.addView(cols, h.lp(h.u(LW), h.u(20f), Gravity.TOP or Gravity.START).apply { topMargin = h.u(80f); marginStart = h.u(36f) })
        list.adapter = ad
        view.addView(list, h.lp(h.u(LW), h.MATCH, Gravity.TOP or Gravity.START).apply { topMargin = h.u(102f); marginStart = h.u(36f) })
        // A bottom fade so rows scrolling under the legend and hint stay readable.
        view.addView(View(h.act).apply { background = h.grad(GradientDrawable.Orientation.BOTTOM_TOP, "#FF000000", "#F2000000", "#00000000") },
            h.lp(h.MATCH, h.u(56f), Gravity.BOTTOM))
        // 36 of margin plus the 604-unit grid plus a 22-unit gap places the panel at 662.
        view.addView(side, h.lp(h.u(262f), h.WRAP, Gravity.TOP or Gravity.START).apply { topMargin = h.u(102f); marginStart = h.u(662f) })

        // légende des couleurs de zones
        view.addView(legend, h.lp(h.WRAP, h.WRAP, Gravity.BOTTOM or Gravity.START).apply { marginStart = h.u(36f); bottomMargin = h.u(17f) })
        view.addView(hint, h.lp(h.WRAP, h.WRAP, Gravity.BOTTOM or Gravity.END).apply { marginEnd = h.u(36f); bottomMargin = h.u(17f) })
        view.addView(msg, h.lp(h.u(520f), h.WRAP, Gravity.CENTER))

        // la colonne de droite suit la rangée sélectionnée
        list.setOnChildViewHolderSelectedListener(object : OnChildViewHolderSelectedListener() {
            override fun onChildViewHolderSelected(parent: RecyclerView,
                    child: RecyclerView.ViewHolder?, position: Int, subposition: Int) {
                // Positions outside rows, such as -1 when nothing is selected, are ignored rather
                // than read from the array.
                if (position in 0 until rows.length()) bindSide(rows.getJSONObject(position))
            }
        })
        // aux bords de la grille, haut renvoie aux onglets et bas est absorbé ;
        // gauche/droite ne sortent jamais de la grille
        list.setOnUnhandledKeyListener { ev ->
            when {
                // For key-up events only LEFT and RIGHT are consumed, matching the key-down
                // handling below, so neither can move focus out of the grid.
                ev.action != KeyEvent.ACTION_DOWN ->
                    ev.keyCode == KeyEvent.KEYCODE_DPAD_LEFT || ev.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                ev.keyCode == KeyEvent.KEYCODE_DPAD_UP -> {
                    // first() skips section headers, so pressing UP on the first real row goes to
                    // the tab bar even when a header row sits above it. The key is consumed
                    // whether or not a tab accepts focus.
                    if (list.selectedPosition <= first()) { focusTab(); true } else false
                }
                // DOWN is consumed only on the last focusable row, which keeps focus in the grid.
                // On earlier rows the grid moves normally.
                ev.keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> list.selectedPosition >= last()
                ev.keyCode == KeyEvent.KEYCODE_DPAD_LEFT || ev.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> true
                else -> false
            }
        }
        set(first)
    }

    /**
     * Includes the league id, so each league gets its own screen id.
     */
    override val id get() = "spl:$lid"

    // ---- modèle : l'onglet suit un appui local avant l'aller-retour ; le reste reste en JS ----
    fun set(j: JSONObject) {
        data = j
        // Runs before the tab logic below, so a new tab list is in place before cur is compared
        // with the model.
        buildTabs(j.optJSONArray("tabs") ?: JSONArray())
        // tant qu'un changement d'onglet local est en attente, un modèle d'un autre onglet ne l'écrase pas
        if (j.optString("tab") == cur) pending = false else if (!pending) cur = j.optString("tab")
        name.text = j.optString("n"); sub.text = j.optString("note").ifEmpty { j.optString("sub") }
        // The grid keeps the previous tab's rows until a model for cur arrives.
        if (pending) { paintTabs(); return }
        val k = j.optString("kind"); val rows = j.optJSONArray("rows") ?: JSONArray()
        // la liste n'est reconstruite que si le contenu affiché change
        val nextSig = "$k|${j.optString("tab")}|${j.optInt("deep")}|$rows"
        if (nextSig != sig) {
            // Focus is sampled before notifyDataSetChanged, because rebinding can drop it.
            sig = nextSig; val had = list.hasFocus(); kind = k; this.rows = rows
            ad.notifyDataSetChanged()
            // Index of the first non-header row, or -1 when rows is empty or holds only headers.
            var pos = first()
            // on revient sur la dernière saison ouverte
            if (k == "seasons" && lastSeason.isNotEmpty()) for (i in 0 until this.rows.length()) if (this.rows.getJSONObject(i).optString("id") == lastSeason) { pos = i; break }
            // Moving the selection triggers the selection listener. bindSide is also called
            // directly below, so the panel is updated even when the position did not change.
            if (pos >= 0) list.setSelectedPosition(pos)
            // INVISIBLE rather than GONE keeps the header strip's space, so the grid does not
            // shift between kinds.
            cols.visibility = if (k == "table") View.VISIBLE else View.INVISIBLE
            list.visibility = if (pos >= 0) View.VISIBLE else View.INVISIBLE
            msg.visibility = if (pos < 0) View.VISIBLE else View.GONE
            // Fallback text used when the model supplies no "msg".
            msg.text = j.optString("msg").ifEmpty { "Rien \u00e0 afficher pour l'instant." }
            // With no usable row, null hides the panel.
            bindSide(if (pos >= 0) this.rows.getJSONObject(pos) else null)

            legend.removeAllViews()
            val lg = j.optJSONArray("legend") ?: JSONArray()
            for (i in 0 until lg.length()) {
                // Each legend entry is a [zone code, label] pair. An unknown code makes zone()
                // return 0, which draws a transparent swatch.
                val p = lg.getJSONArray(i)
                legend.addView(View(h.act).apply { background = h.pill(zone(p.optString(0)), h.uf(2f)) },
                    LinearLayout.LayoutParams(h.u(9f), h.u(9f)).apply { marginStart = h.u(if (i == 0) 0f else 16f) })
                legend.addView(h.text(9.8f, GREY, h.medium).apply { text = p.optString(1) }, h.llp(h.WRAP, h.WRAP, 0f, 6f))
            }
            // The OK hint depends on the kind. When "deep" is 1, a Back hint pointing to the
            // seasons list is appended.
            hint.text = (when (k) { "table" -> "OK  fiche du club"; "seasons" -> "OK  classement final"; else -> "" }) +
                if (j.optInt("deep") == 1) "     \u00b7     Retour  les saisons" else ""

            // le focus reste dans la grille s'il y était ; sans rangée utile, il passe aux onglets
            if (pos >= 0 && (had || view.isFocused)) list.requestFocus()
            else if (pos < 0 && had) { if (!focusTab()) view.requestFocus() }
        }
        // Runs on every set(), including the pending early return, so tab colours always follow
        // cur.
        paintTabs()
    }

    /**
     * Prefers the grid, then the current tab, then the root view.
     */
    override fun focusFirst() { if (first() >= 0) list.requestFocus() else if (!focusTab()) view.requestFocus() }
    /**
     * At "deep" 1, Back is consumed and sent as "spseason" with nothing after the separator.
     * Otherwise the caller handles Back.
     */
    override fun back(): Boolean { if (data.optInt("deep") == 1) { h.js("spseason", "$lid|"); return true }; return false }
    /**
     * Cancelling both runnables keeps a late tab request or panel fill from running after the
     * screen is closed.
     */
    override fun closed() { h.main.removeCallbacks(switchTab); h.main.removeCallbacks(sideRun) }

    // ---- colonne de droite : détail de la rangée sélectionnée (équipe, match ou saison),
    //      rempli au prochain passage de la boucle principale.
    private fun bindSide(r: JSONObject?) { sideRow = r; h.main.removeCallbacks(sideRun); h.main.post(sideRun) }

    /**
     * Clears and rebuilds the panel on every call. A null or header row hides it, and INVISIBLE
     * keeps the layout stable.
     */
    private fun fillSide(r: JSONObject?) {
        side.removeAllViews()
        if (r == null || r.has("hd")) { side.visibility = View.INVISIBLE; return }
        side.visibility = View.VISIBLE

        // écusson + nom d'une équipe du match
        fun club(badgeUrl: String, label: String) {
            val logo = ImageView(h.act).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
            val line = h.row()
            line.addView(logo, LinearLayout.LayoutParams(h.u(38f), h.u(38f)))
            h.load(logo, badgeUrl, h.u(76f), false)
            line.addView(h.text(15f, Color.WHITE, h.bold).apply {
                text = label; maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            }, h.llp(h.WRAP, h.WRAP, 0f, 12f))
            // Only the second club line gets a 6-unit top margin, because childCount is 0 for the
            // first.
            side.addView(line, h.llp(h.MATCH, h.u(44f), if (side.childCount != 0) 6f else 0f))
        }

        // "tb", "ev" and any other value give the team, match and season panels, the same split
        // the adapter uses for view types 1, 2 and 3.
        when (r.optString("k")) {
            "tb" -> {
                val head = h.row()
                val logo = ImageView(h.act).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
                head.addView(logo, LinearLayout.LayoutParams(h.u(46f), h.u(46f)))
                // Uses "bb" when present, falling back to the row badge "b", and loads it at a
                // larger size than the grid icon.
                h.load(logo, r.optString("bb").ifEmpty { r.optString("b") }, h.u(92f), false)
                val info = h.col()
                info.addView(h.text(16.5f, Color.WHITE, h.bold).apply {
                    text = r.optString("n"); maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                }, h.llp(h.WRAP, h.WRAP))
                val rank = r.optInt("r")
                info.addView(h.text(11f, GREY, h.medium).apply {
                    // Rank 1 reads "1er", and other ranks take the "e" suffix, e.g. 3 gives "3e".
                    // A missing rank reads as 0, giving "0e".
                    text = (if (rank == 1) "1er" else "${rank}e") + "  \u00b7  " + r.optString("pts") +
                        " points  \u00b7  " + r.optInt("p") + " matchs"
                }, h.llp(h.WRAP, h.WRAP, 4f))
                head.addView(info, h.llp(h.WRAP, h.WRAP, 0f, 12f))
                side.addView(head, h.llp(h.MATCH, h.WRAP))

                // Each entry is an array: a result code coloured by V, D or other, a short text in
                // a 44-unit column, then an ellipsized label.
                val played = r.optJSONArray("last")
                if (played != null && played.length() > 0) {
                    side.addView(lab("DERNIERS MATCHS"), h.llp(h.WRAP, h.WRAP, 18f))
                    for (i in 0 until played.length()) {
                        val m = played.getJSONArray(i)
                        val line = h.row()
                        val res = m.optString(0)
                        line.addView(h.text(9f, Color.WHITE, h.bold).apply {
                            text = res; gravity = Gravity.CENTER
                            background = h.pill(Color.parseColor(when (res) { "V" -> "#27B866"; "D" -> "#E5484D"; else -> "#7C8190" }), h.uf(9f))
                        }, LinearLayout.LayoutParams(h.u(18f), h.u(18f)))
                        line.addView(h.text(12f, Color.WHITE, h.bold).apply { text = m.optString(1) },
                            h.llp(h.u(44f), h.WRAP, 0f, 9f))
                        line.addView(h.text(11.5f, Color.parseColor("#D9FFFFFF"), h.medium).apply {
                            text = m.optString(2); maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                        }, h.llp(h.WRAP, h.WRAP, 0f, 4f))
                        // The first line is spaced 8 units below the section title, and the rest 3
                        // units apart.
                        side.addView(line, h.llp(h.MATCH, h.u(22f), if (i == 0) 8f else 3f))
                    }
                }
                // Index 1 is shown bold on top, and index 0 is shown below it in grey.
                val next = r.optJSONArray("nx")
                if (next != null) {
                    side.addView(lab("PROCHAIN MATCH"), h.llp(h.WRAP, h.WRAP, 18f))
                    side.addView(h.text(12.5f, Color.WHITE, h.bold).apply { text = next.optString(1); maxLines = 2 },
                        h.llp(h.MATCH, h.WRAP, 8f))
                    side.addView(h.text(11f, GREY, h.medium).apply { text = next.optString(0) },
                        h.llp(h.WRAP, h.WRAP, 4f))
                }
                side.addView(h.text(10.5f, Color.parseColor("#B3FFFFFF"), h.bold).apply { text = "OK   ouvrir la fiche du club" },
                    h.llp(h.WRAP, h.WRAP, 20f))
            }
            "ev" -> {
                club(r.optString("hb"), r.optString("h"))
                club(r.optString("ab"), r.optString("a"))
                // With a score, the panel shows the score large and the date below. Without one,
                // it shows the date plus any time, then the channel-search hint.
                val sc = r.optString("sc")
                side.addView(h.text(if (sc.isNotEmpty()) 26f else 15f, Color.WHITE, h.bold).apply {
                    text = if (sc.isEmpty()) r.optString("d") + (if (r.optString("tm").isNotEmpty()) "  \u00b7  " + r.optString("tm") else "") else sc
                }, h.llp(h.WRAP, h.WRAP, 16f))
                if (sc.isNotEmpty()) {
                    side.addView(h.text(11f, GREY, h.medium).apply { text = r.optString("d") }, h.llp(h.WRAP, h.WRAP, 5f))
                } else {
                    side.addView(h.text(10.5f, Color.parseColor("#B3FFFFFF"), h.bold).apply { text = "OK   chercher la cha\u00eene du match" },
                        h.llp(h.WRAP, h.WRAP, 18f))
                }
            }
            else -> {
                side.addView(h.text(15f, Color.WHITE, h.bold).apply { text = r.optString("t") }, h.llp(h.WRAP, h.WRAP))
                side.addView(h.text(11.5f, GREY, h.medium).apply {
                    text = "OK pour voir le classement final de cette saison."; setLineSpacing(0f, 1.25f)
                }, h.llp(h.MATCH, h.WRAP, 8f))
            }
        }
    }

    /**
     * An unknown code returns 0 through the early return inside the when, skipping parseColor; as
     * a colour, 0 is fully transparent.
     */
    private fun zone(z: String): Int = Color.parseColor(when (z) {
        "c1" -> "#3B82F6"; "c3" -> "#F59E0B"; "c4" -> "#14B8A6"; "q" -> "#7DB4FF"
        "rel" -> "#E5484D"; "up" -> "#22C55E"; "rp" -> "#F97316"; "pu" -> "#A3E635"; "po" -> "#A78BFA"
        else -> return 0
    })

    // cellule texte positionnée par sa boîte absolue (alignée colonne d'entête) ; `g` = alignement interne
    private fun cell(b: FrameLayout, x: Float, w: Float, sp: Float, g: Int, bold: Boolean = false,
                     c: Int = Color.WHITE) = h.text(sp, c, if (bold) h.bold else h.medium).apply {
        // Adds a one-line, full-height text cell at offset x inside b. The order of calls sets the
        // tx indices that onBindViewHolder and Holder.paint rely on.
        maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
        gravity = g or Gravity.CENTER_VERTICAL
        b.addView(this, h.lp(h.u(w), h.MATCH, Gravity.START).apply { leftMargin = h.u(x) })
    }
    /**
     * A square image of size s, centred vertically at offset x.
     */
    private fun icon(b: FrameLayout, x: Float, s: Float) = ImageView(h.act).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        b.addView(this, h.lp(h.u(s), h.u(s), Gravity.CENTER_VERTICAL or Gravity.START).apply { leftMargin = h.u(x) })
    }
    /**
     * Small spaced-out caption used for the panel's section titles.
     */
    private fun lab(t: String) = h.text(9f, GREY, h.bold).apply { text = t; letterSpacing = 0.08f }

    // Onglet focalisable : haut est absorbé, bas descend dans la grille, gauche/droite passent
    // d'un onglet à l'autre. Recréé avec la barre quand le JS change la liste des onglets.
    private inner class Tab(val key: String, label: String) {
        val textView: TextView = h.text(12.5f, Color.WHITE, h.bold).apply {
            text = label; maxLines = 1; gravity = Gravity.CENTER
            isFocusable = true; setPadding(h.u(15f), 0, h.u(15f), 0)
            setOnFocusChangeListener { v, gained ->
                if (gained) { h.lastFocus = v; if (key != cur) { cur = key; pending = true; h.main.removeCallbacks(switchTab); h.main.postDelayed(switchTab, 170) } }
                paintTabs()
            }
            // OK enters the grid only when no tab switch is pending and a focusable row exists.
            setOnClickListener { if (!pending && first() >= 0) list.requestFocus() }
            setOnKeyListener { _, keyCode, event ->
                val down = event.action == KeyEvent.ACTION_DOWN
                when (keyCode) {
                    // DOWN is consumed on both actions but only moves focus on key-down. This
                    // stops the grid from receiving the matching key-up.
                    KeyEvent.KEYCODE_DPAD_DOWN -> { if (down && !pending && first() >= 0) list.requestFocus(); true }
                    KeyEvent.KEYCODE_DPAD_UP -> true
                    KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (down) {
                            // At either end the index falls outside tabList. The key is still
                            // consumed, so focus stays on the edge tab.
                            val ix = tabList.indexOf(this@Tab) + if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) -1 else 1
                            if (ix in tabList.indices) tabList[ix].textView.requestFocus()
                        }
                        true
                    }
                    else -> false
                }
            }
        }
    }

    private fun buildTabs(a: JSONArray) {
        // The bar is rebuilt only when the ordered id list changes; a change of label alone does
        // not rebuild it.
        val ids = (0 until a.length()).joinToString(",") { a.getJSONObject(it).optString("id") }
        if (ids == tabIds) return
        // Focus is checked before the old views are removed, so it can be restored to the new bar.
        tabIds = ids; val hadFocus = tabList.any { it.textView.isFocused }; tabs.removeAllViews(); tabList.clear()
        for (i in 0 until a.length()) {
            val j = a.getJSONObject(i)
            val tab = Tab(j.optString("id"), j.optString("t"))
            tabList.add(tab)
            tabs.addView(tab.textView, LinearLayout.LayoutParams(h.WRAP, h.u(36f)))
        }
        // A bar with a single tab is hidden, because there is nothing to switch to.
        tabs.visibility = if (tabList.size > 1) View.VISIBLE else View.GONE
        if (hadFocus) focusTab()
    }

    private fun paintTabs() {
        for (t in tabList) {
            val f = t.textView.isFocused
            // The current tab stays white while focus is in the grid. Only the focused tab is
            // scaled up and raised.
            val selected = f || t.key == cur
            t.textView.background = h.pill(if (selected) Color.WHITE else Color.TRANSPARENT, h.uf(18f))
            t.textView.setTextColor(if (selected) Color.BLACK else Color.parseColor("#B3FFFFFF"))
            t.textView.animate().scaleX(if (f) 1.07f else 1f).scaleY(if (f) 1.07f else 1f)
                .setDuration(120).start()
            t.textView.elevation = if (f) h.uf(10f) else 0f
        }
    }

    private fun focusTab(): Boolean {
        // Tries the current tab, then the first tab, and returns false when there are no tabs.
        val tab = tabList.firstOrNull { it.key == cur } ?: tabList.firstOrNull() ?: return false
        return tab.textView.requestFocus()
    }

    /**
     * Section header rows ("hd") never receive focus, so first(), last() and the key handlers skip
     * them.
     */
    private fun focusable(i: Int) = i in 0 until rows.length() && !rows.getJSONObject(i).has("hd")
    private fun first(): Int { for (i in 0 until rows.length()) if (focusable(i)) return i; return -1 }
    private fun last(): Int { for (i in rows.length() - 1 downTo 0) if (focusable(i)) return i; return -1 }

    private inner class Ad : RecyclerView.Adapter<Holder>() {
        override fun getItemCount() = rows.length()
        /**
         * Type 0 is a header, 1 a standings row ("tb"), 2 a match ("ev") and 3 anything else,
         * treated as a season.
         */
        override fun getItemViewType(p: Int) = rows.getJSONObject(p).let { if (it.has("hd")) 0 else when (it.optString("k")) { "tb" -> 1; "ev" -> 2; else -> 3 } }
        override fun onCreateViewHolder(parent: ViewGroup, type: Int): Holder {
            val b = FrameLayout(h.act)
            val x = Holder(b, type)
            when (type) {
                0 -> { // bandeau de section (sobre)
                    // Each type has a fixed height: 30 for headers, 27 for standings, and 33 for
                    // matches and seasons.
                    b.layoutParams = ViewGroup.LayoutParams(h.u(LW), h.u(30f))
                    x.tx.add(cell(b, 10f, LW - 20f, 10.5f, Gravity.BOTTOM or Gravity.START, true, GREY).apply { letterSpacing = 0.06f; setPadding(0, 0, 0, h.u(5f)) })
                }
                1 -> { // ligne CLASSEMENT : position (bandeau de zone) · logo+nom · J G N P BUTS DIFF PTS · FORME
                    b.layoutParams = ViewGroup.LayoutParams(h.u(LW), h.u(27f))
                    x.bar = View(h.act).also { b.addView(it, h.lp(h.u(3f), h.u(17f), Gravity.CENTER_VERTICAL or Gravity.START).apply { leftMargin = h.u(5f) }) }
                    x.tx.add(cell(b, 10f, 24f, 11.5f, Gravity.CENTER, true))              // #
                    x.icon1 = icon(b, 40f, 18f)                                            // écusson
                    x.tx.add(cell(b, 66f, 186f, 12f, Gravity.START, true))                 // club
                    // These four cells take tx indices 2 to 5, after the rank at 0 and the name at
                    // 1.
                    for (i in 0..3) x.tx.add(cell(b, 258f + i * 30f, 30f, 11.5f, Gravity.CENTER)) // J G N P
                    x.tx.add(cell(b, 380f, 54f, 11.5f, Gravity.CENTER))                    // buts
                    x.tx.add(cell(b, 436f, 40f, 11.5f, Gravity.CENTER))                    // diff
                    x.tx.add(cell(b, 478f, 40f, 12.5f, Gravity.CENTER, true))              // pts
                    x.form = Form().also { b.addView(it, h.lp(h.u(72f), h.u(11f), Gravity.CENTER_VERTICAL or Gravity.START).apply { leftMargin = h.u(526f) }) }
                }
                2 -> { // ligne MATCH : DATE | ÉQUIPE dom. · score/HEURE · ÉQUIPE ext.
                    b.layoutParams = ViewGroup.LayoutParams(h.u(LW), h.u(33f))
                    x.tx.add(cell(b, 12f, 112f, 10.2f, Gravity.START))                     // date/journée
                    x.tx.add(cell(b, 126f, 164f, 12f, Gravity.END, true))                  // domicile
                    x.icon1 = icon(b, 298f, 20f)
                    x.tx.add(cell(b, 322f, 62f, 13f, Gravity.CENTER, true))                // score / heure
                    x.icon2 = icon(b, 388f, 20f)
                    x.tx.add(cell(b, 416f, 176f, 12f, Gravity.START, true))                // extérieur
                }
                else -> { // ligne SAISON : libellé + chevron
                    b.layoutParams = ViewGroup.LayoutParams(h.u(LW), h.u(33f))
                    x.tx.add(cell(b, 16f, 400f, 12.5f, Gravity.START, true))
                    x.tx.add(cell(b, LW - 40f, 24f, 15f, Gravity.END, true))
                }
            }
            // Header rows are left unfocusable and without a click handler.
            if (type != 0) {
                b.isFocusable = true
                b.setOnFocusChangeListener { v, f -> x.paint(); if (f) h.lastFocus = v }
                b.setOnClickListener {
                    // item is null until the holder is first bound, and such a click is ignored.
                    val j = x.item ?: return@setOnClickListener; val id = j.optString("id")
                    when (x.type) {
                        1 -> h.js("spteam", id)   // ligne classement → fiche équipe
                        2 -> h.js("spev", "$lid|$id") // match du calendrier → fiche match
                        else -> { lastSeason = id; h.js("spseason", "$lid|$id") } // saison → sa table finale
                    }
                }
            }
            return x
        }
        override fun onBindViewHolder(x: Holder, p: Int) {
            // The row is kept on the holder for the click handler, which acts on whatever row the
            // recycled view shows now.
            val j = rows.getJSONObject(p); x.item = j
            when (x.type) {
                0 -> x.tx[0].text = j.optString("hd").uppercase()
                1 -> {
                    x.bar?.background = h.pill(zone(j.optString("z")), h.uf(2f))
                    // Indices are 0 rank, 1 name, 2 to 5 J G N P, 6 goals, 7 difference and 8
                    // points.
                    x.tx[0].text = j.optInt("r").toString(); x.tx[1].text = j.optString("n")
                    h.load(x.icon1!!, j.optString("b"), h.u(36f), false)
                    x.tx[2].text = j.optInt("p").toString(); x.tx[3].text = j.optInt("w").toString()
                    x.tx[4].text = j.optInt("d").toString(); x.tx[5].text = j.optInt("l").toString()
                    x.tx[6].text = j.optString("g"); x.tx[7].text = j.optString("gd"); x.tx[8].text = j.optString("pts")
                    // res is a plain field, so invalidate is needed to redraw the dots.
                    x.form?.res = j.optString("f"); x.form?.invalidate()
                }
                2 -> {
                    x.tx[0].text = j.optString("d") +
                        if (j.optString("sc").isEmpty()) "${if (j.optString("tm").isNotEmpty()) "  \u00b7  ${j.optString("tm")}" else ""}" else ""
                    x.tx[1].text = j.optString("h")
                    // With no score, the centre shows "rep." when "pp" is 1, and an en dash
                    // otherwise.
                    x.tx[2].text = j.optString("sc").ifEmpty { if (j.optInt("pp") == 1) "rep." else "\u2013" }
                    x.tx[3].text = j.optString("a")
                    h.load(x.icon1!!, j.optString("hb"), h.u(40f), false)
                    h.load(x.icon2!!, j.optString("ab"), h.u(40f), false)
                }
                else -> { x.tx[0].text = j.optString("t"); x.tx[1].text = "\u203a" }
            }
            // Recycled views keep their old colours, so focus styling is reapplied after each
            // bind.
            x.paint()
        }
    }

    // FORME : jusqu'à 5 pastilles (W vert, L rouge, sinon gris)
    private inner class Form : View(h.act) {
        var res: String = ""
        private val pt = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun onDraw(cv: Canvas) {
            // The dot radius is half the view height, and the dots step by 2r plus the gap. With
            // 11 units of height, five dots take 5×11 + 4×3.5 = 69 of the 72 units.
            val r = height / 2f; val gap = h.uf(3.5f); var x = 0f
            res.take(5).forEach { ch ->
                pt.color = Color.parseColor(when (ch) { 'W' -> "#27B866"; 'L' -> "#E5484D"; else -> "#7C8190" })
                cv.drawCircle(x + r, r, r, pt); x += r * 2 + gap
            }
        }
    }

    private inner class Holder(val box: FrameLayout, val type: Int) : RecyclerView.ViewHolder(box) {
        val tx = ArrayList<TextView>()
        /**
         * Set only by the row types that create them; binding uses !! on the icons only for types
         * 1 and 2.
         */
        var icon1: ImageView? = null; var icon2: ImageView? = null; var bar: View? = null; var form: Form? = null
        var item: JSONObject? = null
        fun paint() {
            // Header rows keep their text colour and get no pill background.
            val f = box.isFocused
            if (type == 0) {
                return
            }
            box.background = h.pill(if (f) Color.WHITE else Color.parseColor("#0FFFFFFF"), h.uf(8f))
            tx.forEachIndexed { i, t -> t.setTextColor(when {
                f -> INK
                // In a standings row, J, G, N, P, goals and difference (indices 2 to 7) are
                // dimmed, while rank, name and points stay white.
                type == 1 && (i in 2..5 || i == 6 || i == 7) -> Color.parseColor("#D9FFFFFF")
                type == 2 && i == 0 -> GREY
                else -> Color.WHITE
            }) }
        }
    }
}
