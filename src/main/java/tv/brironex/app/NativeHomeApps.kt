/*
 * Builds a launcher screen with two parts: a column of settings buttons on the left and a
 * four-column Leanback grid of installed launchable apps on the right. The init block lays out
 * every view first and then calls load(). load() queries the package manager on a background
 * thread and posts the sorted result back to the main thread, where apps, the adapter, the count
 * badge and the empty message are updated together. Custom D-pad key listeners move focus between
 * the button column and the grid. lastPkg remembers the last focused tile so focusGrid() can
 * return to it. The keep button reads and toggles the keepHome flag in the "nx" preferences, and
 * its text and note always reflect HomeWatch.enabled as well.
 */
package tv.brironex.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView

/**
 * A screen identified by the id below, built entirely in its constructor; h supplies the activity,
 * the main-thread handler, view factories and the unit helpers u/uf.
 */
class NativeHomeApps(h: NativeHome) : NhScreen(h) {

    override val id = "apps"

    // ── Lanceur maison ──────────────────────────────────────────────────
    // Écran des applications installées sur la clé, avec accès direct aux
    // réglages (clé, Wi‑Fi, écran d'accueil) et au choix « garder cet
    // accueil ».

    private val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    /**
     * Together with MATCH, used for every layout size in this screen.
     */
    private val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

    /**
     * ARGB literals: GREY is white at alpha 0xA6 (about 65 %), BTN is white at 0x1F (about 12 %),
     * and INK is opaque and is used as text on the white focused button.
     */
    private val GREY = Color.parseColor("#A6FFFFFF")
    private val BTN = Color.parseColor("#1FFFFFFF")
    private val INK = Color.parseColor("#0B0C11")

    /**
     * Drives both setNumColumns on the grid and all the row and column arithmetic in the tile key
     * listener, so both must change together.
     */
    private val COLS = 4

    // Applications installées distinctes (sauf la nôtre), affichées dans
    // la grille.
    private val apps = java.util.ArrayList<App>()

    /**
     * Assigned in init before load() starts, which the posted UI update relies on.
     */
    private lateinit var count: TextView
    private lateinit var empty: TextView

    // ── Choix « garder cet accueil » ────────────────────────────────────
    // Le service « HomeWatch » (service d'accessibilité) ramène ici la
    // touche Accueil tant que ce choix est sur oui ; sur non, il rend la
    // main à l'interface d'origine. Défaut : oui.
    private fun keepOn(): Boolean =
        HomeWatch.enabled(h.act) && sp().getBoolean("keepHome", true)

    /**
     * The flag is written before the settings intent is launched, so once the service is enabled
     * the state already reads as kept. Later taps only flip the stored value. keepShow() runs on
     * both paths so the label never lags behind the preference.
     */
    private fun keepTap() {
        if (!HomeWatch.enabled(h.act)) {
            // 1er appui : le service n'est pas actif → on le pose comme
            // « gardé » puis on envoie dans Accessibilité pour l'activer.
            sp().edit().putBoolean("keepHome", true).apply()
            start(
                Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
                "Ouvre « Réglages de la clé », puis Accessibilité, et active cette application."
            )
        } else {
            // Déjà activé → un bascule « garder » : actif ⇄ neutre.
            sp().edit().putBoolean("keepHome", !sp().getBoolean("keepHome", true)).apply()
        }
        keepShow()
    }

    /**
     * Picks one of three states: kept (service on and flag true), released (service on, flag
     * false), or service off, where the flag is ignored and the note explains how to enable it.
     */
    private fun keepShow() {
        val on = keepOn()
        val enabled = HomeWatch.enabled(h.act)
        keepBtn?.text = if (on) "Garder cet accueil : oui" else "Garder cet accueil : non"
        keepNote.text = when {
            on ->
                "La touche Accueil et le démarrage de la clé reviennent ici. " +
                "OK pour rendre la main à l'interface d'origine."
            enabled ->
                "L'interface d'origine a repris la main. " +
                "OK pour revenir ici à chaque fois."
            else ->
                "Si la touche Accueil ouvre encore l'ancienne interface : OK ici, " +
                "puis active cette application dans la liste qui s'ouvre."
        }
    }

    /**
     * Both reads and writes go through the same private "nx" file, and keepHome defaults to true
     * wherever it is read.
     */
    private fun sp(): SharedPreferences =
        h.act.getSharedPreferences("nx", Context.MODE_PRIVATE)

    // Bouton « Garder cet accueil », dont le texte suit l'état du choix.
    private var keepBtn: TextView? = null

    // Note sous le bouton de choix, qui suit l'état actif / neutre.
    private val keepNote: TextView =
        h.text(10.5f, GREY, h.medium).apply {
            // Declared before init on purpose: Kotlin runs property initializers and init in
            // textual order, and init calls keepShow(), which writes to this view.
            maxLines = 4; setLineSpacing(0f, 1.3f)
        }

    // Lance un réglage / l'Accessibilité ; repli discret si indisponible.
    private fun start(intent: Intent, fail: String) {
        // Without NEW_TASK the launch would fail whenever h.act is not an Activity context. The
        // outer catch covers a missing settings screen, for example ActivityNotFoundException. The
        // inner catch keeps a failing toast from propagating.
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            h.act.startActivity(intent)
        } catch (e: Exception) {
            try { Toast.makeText(h.act, fail, Toast.LENGTH_LONG).show() } catch (_: Exception) {}
        }
    }

    // Lance une application installée (intent leanback prioritaire, puis
    // intent tablette). Repli discret si indisponible.
    private fun open(app: App) {
        // Prefers the leanback intent and falls back to the ordinary launcher intent only when the
        // first returns null. A thrown exception in either lookup counts as no intent.
        val pm = h.act.packageManager
        val intent: Intent? = try {
            pm.getLeanbackLaunchIntentForPackage(app.pkg)
                ?: pm.getLaunchIntentForPackage(app.pkg)
        } catch (e: Exception) { null }
        // A package with neither intent gets a toast and nothing is launched.
        if (intent == null) {
            try {
                Toast.makeText(h.act, "Impossible d'ouvrir " + app.name, Toast.LENGTH_LONG).show()
            } catch (_: Exception) {}
            return
        }
        start(intent, "Impossible d'ouvrir " + app.name)
    }

    // ── Chargement des applications installées ──────────────────────────
    // L'écran s'affiche tout de suite : les paquets sont interrogés sur un
    // fil de fond, puis la grille est remplie sur le fil principal.
    private fun load() {
        // Runs off the main thread because queryIntentActivities and icon loading can be slow.
        // Only the local list is touched here; apps is changed only in the posted block.
        Thread {
            val list = ArrayList<App>()
            try {
                val pm = h.act.packageManager
                val seen = HashSet<String>()
                // Candidats « leanback » d'abord (bandeaux propres), puis
                // « tablette » pour rattraper les applis non adaptées TV.
                val cats = arrayOf(
                    Intent.CATEGORY_LEANBACK_LAUNCHER,
                    Intent.CATEGORY_LAUNCHER
                )
                // Leanback is queried first, so an app present in both categories keeps its
                // leanback entry.
                for (cat in cats) {
                    val q = pm.queryIntentActivities(
                        Intent(Intent.ACTION_MAIN).addCategory(cat), 0
                    )
                    for (ri in q) {
                        // Entries without activityInfo or package name are skipped, and so is this
                        // app's own package.
                        val ai = ri.activityInfo ?: continue
                        val pkg = ai.packageName ?: continue
                        if (pkg == h.act.packageName) continue
                        // HashSet.add returns false for a package already seen. An app with three
                        // launcher activities therefore yields one tile, labelled from the first
                        // activity found.
                        if (!seen.add(pkg)) continue
                        val label = try { ri.loadLabel(pm).toString() } catch (e: Exception) { pkg }
                        var pic: Drawable? = null
                        var banner = false
                        // The banner is looked up on the activity first, then on the application.
                        // banner=true later switches the tile to edge-to-edge cropping.
                        try {
                            val b = ai.loadBanner(pm)
                            if (b != null) { pic = b; banner = true }
                            else {
                                val ab = ai.applicationInfo.loadBanner(pm)
                                if (ab != null) { pic = ab; banner = true }
                            }
                        } catch (e: Exception) {}
                        // Falls back to the icon when neither banner exists. pic may still stay
                        // null, which leaves the tile image empty.
                        if (pic == null) {
                            try { pic = ri.loadIcon(pm) } catch (e: Exception) {}
                        }
                        list.add(App(pkg, label, pic, banner))
                    }
                }
            } catch (e: Exception) {}
            // The sort is case-insensitive, so "apple" and "Zoom" order as a, z rather than by raw
            // code point.
            list.sortBy { it.name.lowercase() }
            // Replacing the contents and notifying happen in one main-thread task, so the adapter
            // never sees a half-filled list.
            h.main.post {
                apps.clear()
                apps.addAll(list)
                loaded = true
                ad.notifyDataSetChanged()
                // Example: 3 apps give "3 applications", 1 gives the singular, and 0 shows the
                // text below along with the empty message.
                count.text = when {
                    list.size > 1 -> "${list.size} applications"
                    list.size == 1 -> "1 application"
                    else -> "Aucune application"
                }
                empty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                // Si le focus est sur le premier bouton ou nulle part, on le
                // donne à la grille maintenant que les vignettes sont là.
                if (list.isNotEmpty()) {
                    // Focus moves to the grid only if the user has not gone past the first button
                    // or if nothing holds focus, so a button the user is already on is not pulled
                    // away.
                    val f = btns.firstOrNull()?.isFocused == true ||
                            h.act.currentFocus == null
                    if (f) focusGrid()
                }
            }
        }.start()
    }

    // ── Données ──────────────────────────────────────────────────────────

    private class App(
        val pkg: String,
        val name: String,
        val pic: Drawable?,
        val banner: Boolean
    )

    // ── Vignette légère (léger sur clé) ───────────────────────────────
    private inner class AppHolder(
        val box: LinearLayout,
        val card: FrameLayout,
        val pic: ImageView,
        val ring: View,
        val label: TextView
    ) : RecyclerView.ViewHolder(box) { var app: App? = null }

    private inner class AppAdapter : RecyclerView.Adapter<AppHolder>() {

        override fun getItemCount(): Int = apps.size

        /**
         * Listeners are attached once per holder and read x.app and bindingAdapterPosition when
         * the event happens, so they stay correct after the holder is recycled for another app.
         */
        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): AppHolder {
            val box = h.col()
            box.layoutParams = ViewGroup.LayoutParams(MATCH, WRAP)
            box.isFocusable = true
            box.isClickable = true
            box.clipChildren = false

            val card = FrameLayout(h.act).apply {
                background = h.pill(h.CARD, h.uf(9f))
            }
            h.round(card, h.uf(9f))
            val pic = ImageView(h.act)
            card.addView(pic, h.lp(MATCH, MATCH, Gravity.CENTER))
            val ring = View(h.act).apply {
                background = h.pill(Color.TRANSPARENT, h.uf(9f), Color.WHITE,
                    h.u(2.6f).coerceAtLeast(3))
                visibility = View.INVISIBLE
            }
            card.addView(ring, h.lp(MATCH, MATCH))
            box.addView(card, LinearLayout.LayoutParams(MATCH, h.u(70f)))

            val label = h.text(11f, GREY, h.bold).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.CENTER
            }
            box.addView(label, LinearLayout.LayoutParams(MATCH, WRAP).apply {
                topMargin = h.u(7f); bottomMargin = h.u(4f)
            })

            val x = AppHolder(box, card, pic, ring, label)

            // Records the focused tile's package in lastPkg so focusGrid() can restore the same
            // app, even if the list order changed.
            box.setOnFocusChangeListener { _, f ->
                style(x, f); if (f) {
                    h.lastFocus = box
                    lastPkg = x.app?.pkg ?: ""
                }
            }
            box.setOnClickListener { x.app?.let { open(it) } }
            // Returning true consumes the key and stops the grid from moving focus. This is how
            // the edges are fenced.
            box.setOnKeyListener { _, k, e ->
                val pos = x.bindingAdapterPosition
                when (k) {
                    // The top row swallows UP, so focus never leaves the grid upward; NO_POSITION
                    // (-1) fails the pos >= 0 check.
                    KeyEvent.KEYCODE_DPAD_UP -> pos >= 0 && pos < COLS
                    // With 10 apps: pos 8 gives 8+4=12>=10, and row 8/4=2 equals row 9/4=2, so
                    // DOWN is consumed. pos 6 gives 10>=10, but row 1 is not 2, so DOWN is passed
                    // on to the grid.
                    KeyEvent.KEYCODE_DPAD_DOWN ->
                        pos + COLS >= apps.size &&
                        pos / COLS == (apps.size - 1) / COLS
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // In the first column, LEFT is consumed for both key actions, but only
                        // ACTION_DOWN moves focus to the first button, so one press moves exactly
                        // once.
                        if (pos % COLS == 0) {
                            if (e.action == KeyEvent.ACTION_DOWN)
                                btns.firstOrNull()?.requestFocus()
                            true
                        } else false
                    }
                    // Consumed in the last column or on the last tile, so RIGHT never escapes the
                    // grid.
                    KeyEvent.KEYCODE_DPAD_RIGHT ->
                        pos % COLS == COLS - 1 || pos == apps.size - 1
                    else -> false
                }
            }

            return x
        }

        override fun onBindViewHolder(x: AppHolder, i: Int) {
            val a = apps[i]
            x.app = a
            x.label.text = a.name
            x.pic.setImageDrawable(a.pic)
            // Banners fill the card with no padding. Icons are fitted inside a u(13) inset so they
            // do not touch the rounded edges.
            if (a.banner) {
                x.pic.scaleType = ImageView.ScaleType.CENTER_CROP
                x.pic.setPadding(0, 0, 0, 0)
            } else {
                x.pic.scaleType = ImageView.ScaleType.FIT_CENTER
                val p = h.u(13f)
                x.pic.setPadding(p, p, p, p)
            }
            // A recycled holder can carry the previous focus look, so style is reapplied from the
            // box's real focus state.
            style(x, x.box.isFocused)
        }
    }

    /**
     * The 110 ms scale to 1.07 relies on clipChildren=false on the box and the grid, or the
     * enlarged tile would be clipped.
     */
    private fun style(x: AppHolder, f: Boolean) {
        x.ring.visibility = if (f) View.VISIBLE else View.INVISIBLE
        x.label.setTextColor(if (f) Color.WHITE else GREY)
        x.box.animate().scaleX(if (f) 1.07f else 1f)
            .scaleY(if (f) 1.07f else 1f).setDuration(110).start()
    }

    // ── Construction ───────────────────────────────────────────────────

    private val ad: AppAdapter
    private val grid: VerticalGridView
    private val kicker = h.text(10f, h.RED, h.bold).apply {
        letterSpacing = 0.12f; isAllCaps = true; maxLines = 1; text = "Ta clé"
    }
    private val title = h.text(27f, Color.WHITE, h.bold).apply {
        maxLines = 2; text = "Applications"
    }
    private val sub = h.text(12f, GREY, h.medium).apply {
        maxLines = 4; setLineSpacing(0f, 1.3f)
        text = "Les applications installées sur la clé, et ses réglages."
    }
    private val btns = java.util.ArrayList<TextView>()

    init {
        ad = AppAdapter()
        // Grille verticale (Leanback) : défilement vertical fluide et
        // léger, vignettes recyclées.
        grid = VerticalGridView(h.act).apply {
            // The grid's shape is set here, but the fences in the tile key listener compute rows
            // from COLS themselves.
            setNumColumns(COLS)
            setItemSpacing(h.u(14f))
            clipChildren = false
            clipToPadding = false
            setPadding(h.u(10f), h.u(12f), h.u(10f), h.u(24f))
            // Without an item animator, notifyDataSetChanged after loading shows the tiles at
            // once.
            itemAnimator = null
            // Keeps the selected row about 40 % down the visible area while scrolling, but lets
            // the first and last rows align to the edges.
            windowAlignment = BaseGridView.WINDOW_ALIGN_BOTH_EDGE
            windowAlignmentOffsetPercent = 40f
            adapter = ad
        }

        // Lueur d'ambiance discrète en fond.
        val glow = View(h.act).apply {
            // A radial gradient from the accent color at alpha 44 to transparent, centred at the
            // top middle with a radius of 340 units.
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    Color.argb(44, Color.red(h.accent), Color.green(h.accent), Color.blue(h.accent)),
                    Color.TRANSPARENT
                )).apply { gradientType = GradientDrawable.RADIAL_GRADIENT
                    gradientRadius = h.uf(340f); setGradientCenter(0.5f, 0f) }
        }
        view.addView(glow, h.lp(MATCH, h.u(340f), Gravity.TOP))

        // ── Colonne d'infos + réglages (à gauche) ──────────────────────
        val info = h.col()
        info.addView(kicker, LinearLayout.LayoutParams(WRAP, WRAP))
        info.addView(title, h.llp(MATCH, WRAP, 10f))
        info.addView(sub, h.llp(MATCH, WRAP, 12f))

        count = h.text(11f, Color.WHITE, h.bold).apply {
            maxLines = 1; setPadding(h.u(12f), h.u(6f), h.u(12f), h.u(6f))
            background = h.pill(Color.parseColor("#1FFFFFFF"), h.uf(14f))
            text = "Recherche…"
        }
        info.addView(count, h.llp(WRAP, WRAP, 18f))

        // Local factory: every settings button shares style and focusability, and only the label
        // and click action differ.
        fun button(label: String, run: () -> Unit): TextView =
            h.text(12.5f, Color.WHITE, h.bold).apply {
                gravity = Gravity.CENTER; isFocusable = true; isClickable = true
                maxLines = 1; text = label
                setOnClickListener { run() }
            }

        // Choix explicites : rien ne bascule ni ne force toute seule.
        btns.add(button("Réglages de la clé") {
            start(Intent(Settings.ACTION_SETTINGS),
                "Les réglages ne s'ouvrent pas sur cette clé.")
        })
        btns.add(button("Wi\u2011Fi") {
            start(Intent(Settings.ACTION_WIFI_SETTINGS),
                "Ouvre « Réglages de la clé », puis Réseau.")
        })
        btns.add(button("Écran d'accueil de la clé") {
            start(Intent(Settings.ACTION_HOME_SETTINGS),
                "Appuie sur la touche Accueil de la télécommande, puis choisis cette application.")
        })
        // Bouton de choix : garde notre accueil actif (voir keepOn()).
        keepBtn = button("Garder cet accueil") { keepTap() }
        // keepBtn is assigned just above, so the non-null assertion holds; it is also kept
        // separately so keepShow() can relabel it.
        btns.add(keepBtn!!)

        for ((i, b) in btns.withIndex()) {
            val lp = LinearLayout.LayoutParams(h.u(250f), h.u(42f)).apply {
                // The first button gets a 30-unit gap under the count badge, and the others are 10
                // apart.
                topMargin = h.u(if (i == 0) 30f else 10f)
            }
            info.addView(b, lp)
            // Repaints on both gaining and losing focus, since paintBtn reads isFocused itself.
            b.setOnFocusChangeListener { v, f ->
                paintBtn(b); if (f) h.lastFocus = v
            }
            // UP and DOWN are always consumed, so at the first and last button focus simply stays
            // put.
            b.setOnKeyListener { _, k, e ->
                when (k) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        if (e.action == KeyEvent.ACTION_DOWN && i > 0)
                            btns[i - 1].requestFocus(); true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (e.action == KeyEvent.ACTION_DOWN && i < btns.size - 1)
                            btns[i + 1].requestFocus(); true
                    }
                    // LEFT is swallowed because nothing lies to the left of the column.
                    KeyEvent.KEYCODE_DPAD_LEFT -> true
                    // If the grid is empty, focusGrid() returns false and focus stays on the
                    // button.
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (e.action == KeyEvent.ACTION_DOWN) focusGrid(); true
                    }
                    else -> false
                }
            }
            paintBtn(b)
        }

        info.addView(keepNote, h.llp(h.u(250f), WRAP, 10f))
        // The note starts consistent with the stored flag. The window-focus listener refreshes it
        // after a return from the accessibility settings, where the service state may have
        // changed.
        keepShow()
        // En revenant sur l'appli, on remet le bouton et sa note d'accord
        // avec l'état réel.
        view.viewTreeObserver.addOnWindowFocusChangeListener { hf ->
            if (hf) keepShow()
        }

        val iLp = h.lp(h.u(270f), WRAP, Gravity.START or Gravity.TOP)
            .apply { topMargin = h.u(74f); marginStart = h.u(64f) }
        view.addView(info, iLp)

        // The grid occupies a fixed 560-unit column on the right; the empty message below uses the
        // same width and margin so it appears in its place.
        val gLp = h.lp(h.u(560f), MATCH, Gravity.END or Gravity.TOP)
            .apply { topMargin = h.u(60f); bottomMargin = h.u(20f); marginEnd = h.u(40f) }
        view.addView(grid, gLp)

        empty = h.text(13f, GREY, h.medium).apply {
            gravity = Gravity.CENTER; visibility = View.GONE
            text = "Aucune autre application sur cette clé pour l'instant."
        }
        val eLp = h.lp(h.u(560f), WRAP, Gravity.END or Gravity.CENTER_VERTICAL)
            .apply { marginEnd = h.u(40f) }
        view.addView(empty, eLp)

        // L'écran s'affiche en premier ; la liste des applications
        // arrivera ensuite sur un fil de fond (voir load()).
        load()
    }

    private var loaded = false
    private var lastPkg = ""

    /**
     * Linear search returning -1 when the package is absent; an empty lastPkg matches no package.
     */
    private fun indexOfPkg(pkg: String): Int {
        for (i in 0 until apps.size) if (apps[i].pkg == pkg) return i
        return -1
    }

    private fun focusGrid(): Boolean {
        if (apps.isEmpty()) return false
        // Example: on first entry lastPkg is "", the lookup gives -1, and selection falls back to
        // tile 0.
        val i = indexOfPkg(lastPkg).let { if (it < 0) 0 else it }
        grid.setSelectedPosition(i)
        // The false return on an empty list lets callers fall back to the buttons.
        return grid.requestFocus()
    }

    private fun paintBtn(b: TextView) {
        // A focused button becomes a white pill with INK text; an unfocused one is a faint pill
        // with white text.
        b.background = h.pill(if (b.isFocused) Color.WHITE else BTN, h.uf(21f))
        b.setTextColor(if (b.isFocused) INK else Color.WHITE)
    }

    /**
     * Lands on the remembered tile when apps exist, otherwise on the first settings button.
     */
    override fun focusFirst() {
        if (!focusGrid()) btns.firstOrNull()?.requestFocus()
    }
}
