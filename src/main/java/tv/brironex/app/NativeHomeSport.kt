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
import android.widget.TextView
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.HorizontalGridView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject

// ── Page Sport native ────────────────────────────────────────────────────────
// Héro du match en haut à gauche, chips de journée en tête, grille des rangées
// en dessous.
class NativeHomeSport(home: NativeHome) : NativeHomePage(home), NhHost {
    /**
     * MATCH and WRAP are short aliases for the layout sizes used throughout the view tree built in
     * init.
     */
    private val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    private val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    /**
     * Translucent white for secondary text, also used on the channel line when no channel name is
     * known.
     */
    private val GREY = Color.parseColor("#B3FFFFFF")
    private val INK = Color.parseColor("#0B0C11")
    /**
     * Holds the payload text plus the accent colour from the last set(); an identical pair makes
     * set() return early, so repeated payloads do no work.
     */
    private var signature = ""

    /**
     * Day chip entries, each read for "d" (day value), "act" and "t" (label); DayAd reads this
     * array directly, so it must be replaced before notifyDataSetChanged.
     */
    private var days = JSONArray()
    /**
     * Holds the "d" value of the selected day, not a list position; dayIndex() maps it back to a
     * position.
     */
    private var day = 0
    /**
     * The "day" of the payload last applied; a day chip click moves day ahead of it, and the
     * payload for either other day is a day change.
     */
    private var appliedDay = 0
    private var selLg = ""          // chip de ligue courant
    /**
     * Lets set() keep the same match in the hero across in-place updates, as long as findItem
     * still finds it.
     */
    private var heroId = ""         // match affiché dans l'héro
    /**
     * Tells set() whether to take the hero from the "sp-sel" row or keep the current match.
     */
    private var onChip = false      // dernier focus dans la barre de chips ?

    /**
     * Backdrop filled from the item's "bg" in bindHero and cleared with an empty string when there
     * are no rows.
     */
    private val back = home.Backdrop()
    /**
     * Added to the frame before the backdrop, so it is drawn underneath it; bindHero gives it a
     * diagonal gradient and set() sets it to null when empty.
     */
    private val tint = View(home.act)                 // teinte de l'héro
    private val lgIcon = ImageView(home.act).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val lgText = home.text(12f, Color.WHITE, home.bold).apply { maxLines = 1; shadow(this) }
    private val homeBadge = ImageView(home.act).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val awayBadge = ImageView(home.act).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val homeName = home.text(22f, Color.WHITE, home.bold).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; gravity = Gravity.END or Gravity.CENTER_VERTICAL; shadow(this) }
    private val awayName = home.text(22f, Color.WHITE, home.bold).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; shadow(this) }
    private val mid = home.text(29f, Color.WHITE, home.bold).apply { maxLines = 1; gravity = Gravity.CENTER; shadow(this) }
    /**
     * Status pill beside the league name, hidden until bindHero receives a non-empty "lab".
     */
    private val live = home.text(9f, Color.WHITE, home.bold).apply {
        maxLines = 1
        setPadding(home.u(7f), home.u(2.6f), home.u(7f), home.u(2.6f))
        visibility = View.GONE
    }
    /**
     * Shown in place of the teams row when the item has no "h" key, for events that are not
     * two-team fixtures.
     */
    private val title = home.text(28f, Color.WHITE, home.bold).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; visibility = View.GONE; shadow(this) }
    private val teams = home.row()
    private val sub = home.text(11.5f, GREY, home.medium).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END; shadow(this) }
    private val where = home.text(11f, Color.WHITE, home.bold).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END; shadow(this) }
    private val hero = home.col()

    private val emptyTitle = home.text(19f, Color.WHITE, home.bold).apply { gravity = Gravity.CENTER; maxLines = 2 }
    private val emptySub = home.text(12f, GREY, home.medium).apply { gravity = Gravity.CENTER; maxLines = 3; setLineSpacing(0f, 1.3f) }
    private val eBtn = home.text(13f, Color.WHITE, home.bold).apply {
        gravity = Gravity.CENTER
        isFocusable = true; isClickable = true
        setPadding(home.u(24f), 0, home.u(24f), 0)
    }
    private val empty = home.col().apply { gravity = Gravity.CENTER_HORIZONTAL; visibility = View.GONE }

    /**
     * rows.rows is the JSONArray that firstItem, findItem, focusFirst and the key listeners read;
     * set() replaces or updates it.
     */
    private val rows = home.Rows(this, { "sport" })
    private val grid = home.rowsGrid(rows, 4f)
    /**
     * Adapter for the day chips; its item count follows days.length() at every call.
     */
    private val dayAd = DayAd()
    /**
     * Single-row chip strip; both-edge alignment at 50% keeps the selected chip centred except
     * near either end of the list.
     */
    private val dayList = HorizontalGridView(home.act).apply {
        setNumRows(1)
        setRowHeight(WRAP)
        windowAlignment = BaseGridView.WINDOW_ALIGN_BOTH_EDGE
        windowAlignmentOffsetPercent = 50f
        setItemSpacing(home.u(8f))
        clipChildren = false; clipToPadding = false
        setPadding(home.u(36f), home.u(4f), home.u(36f), home.u(4f))
        // No item animator, so repaints and full refreshes change the chips instantly.
        itemAnimator = null
        adapter = dayAd
    }

    /**
     * Root frame; children stack in the order init adds them, the first one drawn at the bottom.
     */
    override val view = FrameLayout(home.act)

    // Demande la ligue du chip sélectionné ; différée quand elle vient d'un focus.
    private val askLg = Runnable { home.js("splg", selLg) }

    /**
     * Builds the layers from the bottom up: black, tint, backdrop, dim veil, left, bottom and top
     * gradients, then day chips, hero, grid and the empty state, and last wires the D-pad routing
     * between them.
     */
    init {
        view.setBackgroundColor(Color.BLACK)
        view.addView(tint, home.lp(MATCH, MATCH))
        view.addView(back.box, home.lp(MATCH, MATCH))
        view.addView(View(home.act).apply { setBackgroundColor(Color.parseColor("#38000000")) }, home.lp(MATCH, MATCH))
        // Darkens a 640-unit band on the left, behind the hero text, and fades to clear on the
        // right.
        view.addView(View(home.act).apply {
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Color.parseColor("#E6000000"), Color.parseColor("#99000000"), Color.TRANSPARENT)) },
            home.lp(home.u(640f), MATCH, Gravity.START))
        view.addView(View(home.act).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.TRANSPARENT, Color.parseColor("#D9000000"), Color.BLACK)) },
            home.lp(MATCH, home.u(330f), Gravity.BOTTOM))
        view.addView(View(home.act).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.parseColor("#CC000000"), Color.TRANSPARENT)) },
            home.lp(MATCH, home.u(120f), Gravity.TOP))

        // The chip strip is 36 units tall with a top margin of 64; the hero starts at 128 and the
        // grid at 292, so the three do not overlap.
        view.addView(dayList, home.lp(MATCH, home.u(36f), Gravity.TOP).apply { topMargin = home.u(64f) })

        // Héro : ligue · équipes ou titre · infos · chaîne.
        run {
            val lgRow = home.row()
            lgRow.addView(lgIcon, LinearLayout.LayoutParams(home.u(18f), home.u(18f)).apply { marginEnd = home.u(7f) })
            lgRow.addView(lgText, LinearLayout.LayoutParams(WRAP, WRAP))
            lgRow.addView(live, LinearLayout.LayoutParams(WRAP, WRAP).apply { marginStart = home.u(10f) })
            hero.addView(lgRow, LinearLayout.LayoutParams(WRAP, WRAP))

            teams.addView(homeBadge, LinearLayout.LayoutParams(home.u(44f), home.u(44f)))
            teams.addView(homeName, LinearLayout.LayoutParams(WRAP, WRAP).apply { marginStart = home.u(12f) })
            // Caps each name so a long team name wraps to two lines and then ellipsizes instead of
            // pushing the score aside.
            homeName.maxWidth = home.u(230f)
            teams.addView(mid, LinearLayout.LayoutParams(WRAP, WRAP).apply { marginStart = home.u(16f); marginEnd = home.u(16f) })
            teams.addView(awayName, LinearLayout.LayoutParams(WRAP, WRAP))
            awayName.maxWidth = home.u(230f)
            teams.addView(awayBadge, LinearLayout.LayoutParams(home.u(44f), home.u(44f)).apply { marginStart = home.u(12f) })
            // Fixed 58-unit height keeps the hero the same size whether names take one line or
            // two.
            hero.addView(teams, LinearLayout.LayoutParams(WRAP, home.u(58f)).apply { topMargin = home.u(8f) })
            hero.addView(title, LinearLayout.LayoutParams(home.u(520f), WRAP).apply { topMargin = home.u(8f) })
            hero.addView(sub, LinearLayout.LayoutParams(home.u(560f), WRAP).apply { topMargin = home.u(8f) })
            hero.addView(where, LinearLayout.LayoutParams(home.u(560f), WRAP).apply { topMargin = home.u(9f) })
            view.addView(hero, home.lp(WRAP, WRAP, Gravity.START or Gravity.TOP).apply {
                topMargin = home.u(128f); marginStart = home.u(36f) })
        }

        // Grille.
        view.addView(grid, home.lp(MATCH, MATCH).apply { topMargin = home.u(292f) })

        // État vide — message + bouton de secours.
        empty.addView(emptyTitle, LinearLayout.LayoutParams(MATCH, WRAP))
        empty.addView(emptySub, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = home.u(9f) })
        empty.addView(eBtn, LinearLayout.LayoutParams(WRAP, home.u(42f)).apply { topMargin = home.u(24f) })
        // Repaints the pill, scales by 5% on focus and records the focused view in home.lastFocus.
        eBtn.setOnFocusChangeListener { v, f ->
            paintBtn(f)
            v.animate().scaleX(if (f) 1.05f else 1f).scaleY(if (f) 1.05f else 1f).setDuration(120).start()
            if (f) home.lastFocus = v
        }
        eBtn.setOnClickListener { home.js("spretry", "") }
        // Up moves to the day chips only on ACTION_DOWN, but both key actions are consumed; down,
        // left and right are swallowed so focus cannot leave the button; other keys pass through.
        eBtn.setOnKeyListener { _, key, ev ->
            when {
                key == KeyEvent.KEYCODE_DPAD_UP -> { if (ev.action == KeyEvent.ACTION_DOWN) dayList.requestFocus(); true }
                key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT -> true
                else -> false
            }
        }
        view.addView(empty, home.lp(home.u(470f), WRAP, Gravity.CENTER).apply { topMargin = home.u(30f) })

        // On the first row (selectedPosition 0, or -1 with no selection), up selects the current
        // day's chip and focuses the strip; down on the last row is consumed so focus stays in the
        // grid.
        grid.setOnUnhandledKeyListener { ev ->
            if (ev.action != KeyEvent.ACTION_DOWN) false
            else when (ev.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> { if (grid.selectedPosition <= 0) { dayList.setSelectedPosition(dayIndex()); dayList.requestFocus(); true } else false }
                KeyEvent.KEYCODE_DPAD_DOWN -> grid.selectedPosition >= rows.itemCount - 1
                else -> false
            }
        }
        // Up always goes to home.focusBar(); down always returns true, going to the grid if it has
        // rows, else to the retry button if shown; left and right are consumed only at the ends,
        // e.g. left at position 0, so focus stays in the strip.
        dayList.setOnUnhandledKeyListener { ev ->
            if (ev.action != KeyEvent.ACTION_DOWN) false
            else when (ev.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> { home.focusBar(); true }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (rows.rows.length() > 0) grid.requestFocus()
                    else if (empty.visibility == View.VISIBLE && eBtn.visibility == View.VISIBLE) eBtn.requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> dayList.selectedPosition <= 0
                KeyEvent.KEYCODE_DPAD_RIGHT -> dayList.selectedPosition >= days.length() - 1
                else -> false
            }
        }
    }

    /**
     * Dark drop shadow on hero text so it stays legible over bright backdrops.
     */
    private fun shadow(t: TextView) { t.setShadowLayer(h.uf(6f), 0f, h.uf(1f), Color.parseColor("#CC000000")) }

    /**
     * Focused: white pill with INK text; otherwise accent colours. set() calls it too, so an
     * accent change reaches the button.
     */
    private fun paintBtn(f: Boolean) {
        eBtn.background = h.pill(if (f) Color.WHITE else h.accent, h.uf(21f))
        eBtn.setTextColor(if (f) INK else h.accentInk)
    }

    /** Position de la journée sélectionnée dans la liste des jours (0 à défaut). */
    private fun dayIndex(): Int {
        // Linear search for the entry whose "d" equals day; with no match, e.g. day 5 absent, it
        // returns 0, the first chip.
        for (i in 0 until days.length())
            if (days.getJSONObject(i).optInt("d") == day) return i
        return 0
    }

    // ── Héro ─────────────────────────────────────────────────────────────────

    /** Affiche un match dans l'héro. */
    private fun bindHero(it: JSONObject) {
        // Records the id first, so a later set() can find this match again with findItem.
        heroId = it.optString("id", "")
        // Joins the non-empty league and round, e.g. lg "X" and rd "Y" give "X · Y", and lg "X"
        // alone gives "X".
        lgText.text = listOf(it.optString("lg", ""), it.optString("rd", "")).filter { s -> s.isNotEmpty() }.joinToString(" · ")
        val lb = it.optString("lb", "")
        // The icon is hidden when "lb" is empty, yet the load call still runs with that empty
        // value.
        lgIcon.visibility = if (lb.isEmpty()) View.GONE else View.VISIBLE
        h.load(lgIcon, lb, h.u(40f), false)

        // The presence of an "h" key marks a two-team fixture; without it the name in "n" is shown
        // as a title.
        val fixture = it.has("h")
        teams.visibility = if (fixture) View.VISIBLE else View.GONE
        title.visibility = if (fixture) View.GONE else View.VISIBLE

        // Pastille d'état, rouge quand le match est en direct.
        val lab = it.optString("lab", "")
        val isLive = it.optInt("live") == 1
        if (fixture) {
            homeName.text = it.optString("h")
            awayName.text = it.optString("a")
            h.load(homeBadge, it.optString("hb"), h.u(90f), false)
            h.load(awayBadge, it.optString("ab"), h.u(90f), false)
            // With a score key the middle slot shows e.g. hs 2 and as 1 as "2  -  1"; otherwise it
            // shows the time, or a dash when the time is empty.
            mid.text = if (it.has("hs")) it.optString("hs") + "  -  " + it.optString("as")
                       else it.optString("time").ifEmpty { "–" }
        } else {
            title.text = it.optString("n")
        }
        // The pill shows only when "lab" is non-empty, red when "live" is 1, translucent black
        // otherwise.
        live.visibility = if (lab.isEmpty()) View.GONE else View.VISIBLE
        live.text = lab
        live.background = h.pill(if (isLive) h.RED else Color.parseColor("#66000000"), h.uf(7f))

        // Ligne d'infos : jour, heure, lieu, légende.
        val parts = ArrayList<String>()
        // Time is added only for non-fixtures, since fixtures carry it in the middle slot; empty
        // parts are dropped when joined.
        parts.add(it.optString("day"))
        if (!fixture && it.optString("time").isNotEmpty()) parts.add(it.optString("time"))
        parts.add(it.optString("v"))
        parts.add(it.optString("cap"))
        // Score masqué et match pas encore terminé : on le signale.
        if (it.optInt("hid") == 1 && it.optInt("fin") != 1) parts.add("Score caché")
        sub.text = parts.filter { s -> s.isNotEmpty() }.joinToString(" · ")

        // Chaîne qui diffuse le match, ou état de la recherche.
        val ch = it.optString("ch", "")
        // Channel count: with a channel name and chn 3 the line reads "▶  3 chaînes…"; with chn 0
        // or 1 it shows the name in upper case; without a name it falls back on the finished,
        // hidden-score and soon flags in that order.
        val chn = it.optInt("chn")
        where.text = when {
            ch.isNotEmpty() && chn > 1 -> "▶  $chn chaînes de ta liste   ·   OK pour choisir la langue"
            ch.isNotEmpty() -> "▶  ${ch.uppercase()}   ·   Probablement ici"
            it.optInt("fin") == 1 -> if (it.optInt("hid") == 1) "Score caché   ·   OK pour l'afficher" else "Match terminé"
            it.optInt("soon") == 1 -> "OK pour le chercher dans ta liste"
            else -> "Recherche de la chaîne dans ta liste…"
        }
        where.setTextColor(if (ch.isNotEmpty()) Color.WHITE else GREY)

        // Teinte d'après la couleur « c » de la fiche.
        val c = it.optString("c", "")
        // Diagonal gradient from two strengths of the sport tint for "c" (46% then 22%) down to
        // black in the bottom-right corner.
        tint.background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
            intArrayOf(h.sportTint(c, .46f), h.sportTint(c, .22f), Color.BLACK))
        back.set(it.optString("bg", ""))
    }

    /**
     * Returns the first item of the first "match" row, limited to the row with the given id when
     * one is passed; rows with no or empty "items" are skipped, and null comes back when nothing
     * qualifies.
     */
    private fun firstItem(row: String = ""): JSONObject? {
        for (i in 0 until rows.rows.length()) {
            val r = rows.rows.getJSONObject(i)
            if (r.optString("type") == "match" && (row.isEmpty() || r.optString("id") == row)) {
                val items = r.optJSONArray("items") ?: continue
                if (items.length() > 0) return items.getJSONObject(0)
            }
        }
        return null
    }

    /** Cherche une fiche précise par son identifiant. */
    private fun findItem(id: String): JSONObject? {
        // Scans every item of every "match" row and returns the first whose "id" matches, or null.
        for (i in 0 until rows.rows.length()) {
            val r = rows.rows.getJSONObject(i)
            if (r.optString("type") != "match") continue
            val items = r.optJSONArray("items") ?: continue
            for (j in 0 until items.length()) if (items.getJSONObject(j).optString("id") == id)
                return items.getJSONObject(j)
        }
        return null
    }

    // ── Contrat ──────────────────────────────────────────────────────────────

    override fun chipOn(id: String) = id == selLg

    /**
     * Always true for this page.
     */
    override fun leftEdge() = true

    /**
     * Focusing a match binds it to the hero at once; focusing a league chip only schedules askLg
     * 200 ms later, and each new chip cancels the pending one, so sweeping across chips sends a
     * single "splg" for the chip where focus stops.
     */
    override fun focus(it: JSONObject, type: String) {
        when (type) {
            "match" -> { onChip = false; bindHero(it) }
            "lgchip" -> {
                // Un chip « open » ne change pas la sélection au focus.
                if (it.optInt("open") == 1) return
                // Marks chip focus so the next set() takes the hero from the "sp-sel" row.
                onChip = true
                val id = it.optString("id")
                // Refocusing the chip already selected schedules nothing.
                if (id != selLg) {
                    selLg = id
                    h.main.removeCallbacks(askLg)
                    h.main.postDelayed(askLg, 200)
                }
            }
        }
    }

    /**
     * A match with a non-empty "cid" calls h.js with "spplay", otherwise with "spfind"; an "open"
     * chip calls "spgo" and leaves selLg unchanged; any other chip is applied at once.
     */
    override fun click(it: JSONObject, type: String) {
        val id = it.optString("id")
        when (type) {
            "match" -> when {
                it.optString("cid").isNotEmpty() -> h.js("spplay", id)
                else -> h.js("spfind", id)
            }
            "lgchip" -> {
                if (it.optInt("open") == 1) h.js("spgo", id)
                else {
                    selLg = id
                    // Cancelling the pending askLg here keeps a click that follows a chip focus
                    // from sending "splg" twice.
                    h.main.removeCallbacks(askLg)     // pas d'évaluation en double
                    h.js("splg", id)
                }
            }
        }
    }

    /**
     * Tries the grid when it has rows, then the retry button when the empty state and button are
     * visible, then the day chips; returns false when none of them applies.
     */
    override fun focusFirst(): Boolean = when {
        rows.rows.length() > 0 -> grid.requestFocus()
        empty.visibility == View.VISIBLE && eBtn.visibility == View.VISIBLE -> eBtn.requestFocus()
        days.length() > 0 -> dayList.requestFocus()
        else -> false
    }

    /**
     * Tracks whether the page is currently shown; set() and the posted focus task both check it.
     */
    private var onScreen = false
    override fun shown(on: Boolean) {
        onScreen = on
        if (!on) return
        // Runs on every show, not only the first.
        h.js("spopen", "")
        // Focus une fois la page peinte, si elle est toujours affichée et que
        // rien d'autre ne le tient.
        view.post {
            // Posted so it runs after layout; it rechecks onScreen because the page may be hidden
            // again before the task runs.
            if (onScreen && h.visible && h.stack.isEmpty() && h.orphan()) focusFirst()
        }
    }

    /**
     * Order matters: days, league, rows, empty state, hero, then focus; the hero must come after
     * the rows because firstItem and findItem read rows.rows.
     */
    fun set(j: JSONObject) {
        // Including the accent means a theme colour change repaints the page even when the data is
        // the same.
        val sig = j.toString() + h.accent
        if (sig == signature) return
        signature = sig

        val newDays = j.optJSONArray("days") ?: JSONArray()
        // An empty days array also counts as a day change, so the first payload always does a full
        // reload.
        val dayChanged = j.optInt("day").let { it != day || it != appliedDay } || days.length() == 0
        if (newDays.toString() != days.toString() || dayChanged) {
            days = newDays
            day = j.optInt("day"); appliedDay = day
            dayAd.notifyDataSetChanged()
            // The selection moves only when the strip is not focused, so an update never moves the
            // cursor out from under the user.
            if (!dayList.hasFocus()) dayList.setSelectedPosition(dayIndex())
        }
        // La ligue sélectionnée n'est reprise que si elle est vide ou que la journée change.
        if (selLg.isEmpty() || dayChanged) selLg = j.optString("lg", "")

        val newRows = j.optJSONArray("rows") ?: JSONArray()
        val hadFocus = grid.hasFocus()
        val hadRows = rows.rows.length()

        // Même journée et grille déjà remplie : mise à jour en place ; sinon
        // rechargement complet de la grille.
        if (dayChanged || hadRows == 0) {
            // Full reload: each row is stamped with "_sig", its own JSON text as received, unless
            // it already has one, then the grid is refreshed and reset to the first row.
            rows.rows = newRows
            for (i in 0 until newRows.length()) {
                val r = newRows.getJSONObject(i)
                if (!r.has("_sig")) r.put("_sig", r.toString())
            }
            rows.notifyDataSetChanged()
            if (newRows.length() > 0) grid.setSelectedPosition(0)
        } else {
            // Same day with rows already present: rows.update applies newRows to the grid in
            // place.
            rows.update(grid, newRows)
        }

        val msg = j.optJSONObject("msg")
        val isEmpty = newRows.length() == 0
        // The empty panel needs both zero rows and a "msg"; the grid and hero become INVISIBLE
        // rather than GONE, so their space in the layout is kept.
        empty.visibility = if (isEmpty && msg != null) View.VISIBLE else View.GONE
        grid.visibility = if (isEmpty) View.INVISIBLE else View.VISIBLE
        hero.visibility = if (isEmpty) View.INVISIBLE else View.VISIBLE
        if (msg != null) {
            emptyTitle.text = msg.optString("t")
            emptySub.text = msg.optString("s")
            emptySub.visibility = if (msg.optString("s").isEmpty()) View.GONE else View.VISIBLE
            eBtn.text = msg.optString("btn")
            eBtn.visibility = if (msg.optString("btn").isEmpty()) View.GONE else View.VISIBLE
            // Repaints with the button's current focus so its colours follow a changed accent.
            paintBtn(eBtn.isFocused)
        }

        if (isEmpty) {
            // With no rows the hero is cleared: id, backdrop and tint.
            heroId = ""
            back.set("")
            tint.background = null
        } else {
            // Sur un chip : première fiche de la rangée « sp-sel ». Sinon le match
            // affiché reste tant qu'il est dans la grille ; à défaut, première fiche.
            val pick = (if (onChip) firstItem("sp-sel")
                       else if (heroId.isNotEmpty()) findItem(heroId) else null) ?: firstItem()
            // Example: after a chip focus the first "sp-sel" item is shown; with heroId "42" still
            // in the grid that match stays; if it is gone, or the "sp-sel" row is empty, the first
            // item of any match row is used.
            pick?.let { bindHero(it) }
        }

        // Reprend le focus si la page est affichée et que rien d'autre ne le tient.
        if (onScreen && h.visible && h.stack.isEmpty() && (h.orphan() || hadFocus && isEmpty)) {
            focusFirst()
        }
    }

    // ── Chips de journée ─────────────────────────────────────────────────────
    private inner class DayHolder(val label: TextView) : RecyclerView.ViewHolder(label) {
        /**
         * Cached from the bound entry so the click and paint code need not read days again.
         */
        var day = 0; var act = false
    }

    private inner class DayAd : RecyclerView.Adapter<DayHolder>() {
        override fun getItemCount() = days.length()
        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): DayHolder {
            val t = h.text(11.5f, Color.WHITE, h.bold).apply {
                layoutParams = ViewGroup.LayoutParams(WRAP, h.u(28f))
                gravity = Gravity.CENTER
                setPadding(h.u(14f), 0, h.u(14f), 0)
                isFocusable = true; maxLines = 1
            }
            val holder = DayHolder(t)
            // Each focus change repaints this chip, scales it by 6% and records it in h.lastFocus.
            t.setOnFocusChangeListener { v, f ->
                paint(holder)
                v.animate().scaleX(if (f) 1.06f else 1f).scaleY(if (f) 1.06f else 1f).setDuration(120).start()
                if (f) h.lastFocus = v
            }
            // A starred "act" chip calls "spzopen"; a different day updates day, repaints the
            // visible chips so the red highlight moves at once, then calls "spday" with the day
            // number; the current day moves focus into the grid when it has rows.
            t.setOnClickListener {
                if (holder.act) h.js("spzopen", "")
                else if (holder.day != day) {
                    day = holder.day
                    for (i in 0 until dayList.childCount) {
                        val ch = dayList.getChildViewHolder(dayList.getChildAt(i)) as? DayHolder ?: continue
                        paint(ch)
                    }
                    h.js("spday", holder.day.toString())
                } else if (rows.rows.length() > 0) grid.requestFocus()
            }
            return holder
        }
        override fun onBindViewHolder(x: DayHolder, position: Int) {
            val j = days.getJSONObject(position)
            x.day = j.optInt("d"); x.act = j.optInt("act") == 1
            // Starred chips get a "★" prefix before their label.
            x.label.text = if (x.act) "★  " + j.optString("t") else j.optString("t")
            paint(x)
        }
        /**
         * Focused chips are white with black text; the selected non-act day is red with no border;
         * act chips keep a light outline when unfocused; others get a faint outline, with border
         * width never below 1.
         */
        fun paint(x: DayHolder) {
            val f = x.label.isFocused
            val on = x.day == day && !x.act
            if (x.act)
                x.label.background = h.pill(if (f) Color.WHITE else Color.parseColor("#33000000"), h.uf(14f),
                    if (f) 0 else Color.parseColor("#B3FFFFFF"), if (f) 0 else h.u(.9f).coerceAtLeast(1))
            else
                x.label.background = h.pill(if (f) Color.WHITE else if (on) h.RED else Color.parseColor("#33000000"), h.uf(14f),
                    if (f || on) 0 else Color.parseColor("#2EFFFFFF"), if (f || on) 0 else h.u(.7f).coerceAtLeast(1))
            x.label.setTextColor(if (f) Color.BLACK else Color.WHITE)
        }
    }
}
