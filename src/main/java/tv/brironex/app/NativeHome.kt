/*
 * The hub NativeHome, and private float constants that only this file's code can use.
 */
package tv.brironex.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Base64
import android.util.LruCache
import android.util.TypedValue
import android.view.FocusFinder
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

private const val RANK_1 = 42f
private const val RANK_2 = 96f
private const val RANK_TXT = 92f
private const val RANK_BOTTOM = 17f
private const val RANK_UNDER = 20f

/**
 * Hub of the native home. Owns a layer over the WebView holding the current tab page, the screen
 * stack and the overlays; gives every page its units, view factories, colours and images; carries
 * the page's commands in (call) and the native events out (js); and routes Back.
 */
class NativeHome(val act: Activity, private val root: FrameLayout, private val web: WebView) {
    val main = Handler(Looper.getMainLooper())
    /** Largeur de l'écran en px ; la grille de conception fait 960 × 540 unités. */
    val w = act.resources.displayMetrics.widthPixels
    private val scale = w / 960f
    fun u(v: Float): Int = Math.round(v * scale)
    fun uf(v: Float): Float = v * scale

    val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    var accent = Color.parseColor("#FFC83D")
    var accentInk = Color.BLACK
    val RED = Color.parseColor("#FF4D6D")
    val CARD = Color.parseColor("#1E212B")
    val WHITE = Color.WHITE
    val GREY = Color.parseColor("#A8FFFFFF")
    val SOFT = Color.parseColor("#17FFFFFF")
    val DIM = Color.parseColor("#6BFFFFFF")
    val INK = Color.parseColor("#0B0C11")
    val GREEN = Color.parseColor("#3DDC84")
    val K_INK = Color.parseColor("#2A1270")
    val K_MAIN = Color.parseColor("#5B2BE0")
    val bold: Typeface = Typeface.create("sans-serif", Typeface.BOLD)
    val medium: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    var np: NativePlayer? = null
    var splash: NativeHomeSplash? = null
    /** Dernière vue native qui a pris le focus. */
    var lastFocus: View? = null
    /** Sélection horizontale retenue par rangée. */
    val rowSel = HashMap<String, Int>()
    val stack = ArrayList<NhScreen>()
    /** Focus held when each screen was pushed, given back when it is popped. */
    private val backs = ArrayList<View?>()
    /** Couche native (page et écrans) affichée ; la page la montre et la cache. */
    var visible = false
        private set
    private var glassOn = false
    private var backTaken = false

    private val pages = HashMap<String, NativeHomePage>()
    private var page: NativeHomePage? = null

    // ── Vues : factories ──
    fun text(size: Float, color: Int, tf: Typeface = Typeface.DEFAULT): TextView = TextView(act).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, uf(size)); setTextColor(color); typeface = tf
    }
    fun lp(w: Int, h: Int, g: Int = FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) = FrameLayout.LayoutParams(w, h, g)
    fun llp(w: Int, h: Int, top: Float = 0f, start: Float = 0f) =
        LinearLayout.LayoutParams(w, h).apply { topMargin = u(top); marginStart = u(start) }
    fun row() = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    fun col() = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
    fun pill(color: Int, radius: Float, stroke: Int = 0, strokeW: Int = 0) = GradientDrawable().apply {
        setColor(color); cornerRadius = radius; if (strokeW > 0) setStroke(strokeW, stroke)
    }
    fun grad(o: GradientDrawable.Orientation, vararg colors: String) =
        GradientDrawable(o, colors.map { Color.parseColor(it) }.toIntArray())
    /** Rogne la vue et ses enfants à un rectangle arrondi de rayon r. */
    fun round(v: View, r: Float) {
        v.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, o: Outline) { o.setRoundRect(0, 0, view.width, view.height, r) }
        }
        v.clipToOutline = true
    }
    /** Pastille-bouton : fond fill au repos, blanc à encre sombre et légèrement agrandie au focus. */
    fun button(t: TextView, r: Float, fill: Int = Color.parseColor("#26FFFFFF")) {
        t.isFocusable = true; t.isClickable = true; t.gravity = Gravity.CENTER
        t.background = pill(fill, r); t.setTextColor(WHITE)
        t.setOnFocusChangeListener { v, f ->
            if (f) lastFocus = v
            t.background = pill(if (f) WHITE else fill, r); t.setTextColor(if (f) INK else WHITE)
            v.animate().scaleX(if (f) 1.05f else 1f).scaleY(if (f) 1.05f else 1f).setDuration(120).start()
        }
    }
    /** Rend v focusable : échelle et anneau au focus ; raise la fait passer au-dessus de ses voisines. */
    fun focusable(v: View, r: Float, scale: Float, raise: Boolean = false, onFocus: ((Boolean) -> Unit)? = null) {
        v.isFocusable = true; v.isClickable = true
        v.setOnFocusChangeListener { _, f ->
            if (f) lastFocus = v
            v.foreground = if (f) pill(Color.TRANSPARENT, r, WHITE, u(2f).coerceAtLeast(2)) else null
            if (raise) v.translationZ = if (f) uf(8f) else 0f
            v.animate().scaleX(if (f) scale else 1f).scaleY(if (f) scale else 1f).setDuration(120).start()
            onFocus?.invoke(f)
        }
    }

    // ── Images ──
    private val pool = Executors.newFixedThreadPool(3)
    private val cache = object : LruCache<String, Bitmap>(24 shl 20) {
        override fun sizeOf(key: String, b: Bitmap) = b.byteCount
    }
    /**
     * Charge url (http ou data:) dans iv, décodée à la largeur w px. L'url est gardée dans iv.tag :
     * un résultat arrivé après un autre load ou un tag remis à "" est jeté. photo = décodage
     * opaque (RGB_565) ; false pour logos et icônes, qui gardent leur transparence.
     */
    fun load(iv: ImageView, url: String, w: Int, photo: Boolean = true, done: (() -> Unit)? = null) {
        if (iv.tag != url) iv.setImageDrawable(null)
        iv.tag = url
        if (url.isEmpty()) return
        val key = "$w|$url"
        cache.get(key)?.let { iv.setImageDrawable(BitmapDrawable(act.resources, it)); done?.invoke(); return }
        pool.execute {
            val bm = fetch(url, w, photo)
            main.post {
                if (bm != null && iv.tag == url) { cache.put(key, bm); iv.setImageDrawable(BitmapDrawable(act.resources, bm)); done?.invoke() }
            }
        }
    }
    private fun fetch(url: String, w: Int, photo: Boolean): Bitmap? = try {
        val b = if (url.startsWith("data:")) Base64.decode(url.substringAfter(','), Base64.DEFAULT)
            else URL(url).openStream().use { it.readBytes() }
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(b, 0, b.size, o)
        var s = 1
        while (o.outWidth / (s * 2) >= w) s *= 2
        BitmapFactory.decodeByteArray(b, 0, b.size, BitmapFactory.Options().apply {
            inSampleSize = s; if (photo) inPreferredConfig = Bitmap.Config.RGB_565 })
    } catch (_: Exception) { null }
    /**
     * Logo d'une plateforme : (bitmap d'origine, variante pour fond sombre), sur le fil principal.
     * La variante peint en blanc les pixels opaques d'un logo détouré ; un logo sans transparence
     * reste tel quel.
     */
    fun logoPair(url: String, box: Boolean, cb: (Bitmap, Bitmap) -> Unit) {
        pool.execute {
            val bm = fetch(url, u(248f), false) ?: return@execute
            val alt = if (box || !bm.hasAlpha()) bm else bm.extractAlpha().let { a ->
                Bitmap.createBitmap(bm.width, bm.height, Bitmap.Config.ARGB_8888).also {
                    Canvas(it).drawBitmap(a, 0f, 0f, Paint().apply { color = WHITE }) }
            }
            main.post { cb(bm, alt) }
        }
    }
    /** Icône de l'appli, et si elle est pleine (coins opaques, à arrondir). */
    fun appIcon(): Pair<Bitmap, Boolean>? {
        val d = act.packageManager.getApplicationIcon(act.packageName)
        val s = u(96f).coerceAtLeast(1)
        val bm = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        d.setBounds(0, 0, s, s); d.draw(Canvas(bm))
        return bm to (Color.alpha(bm.getPixel(0, 0)) == 255)
    }
    /** Couleur du sport ou du club c (accent si vide ou invalide), assombrie à la force k. */
    fun sportTint(c: String, k: Float): Int {
        val v = try { Color.parseColor(if (c.startsWith("#")) c else "#$c") } catch (_: Exception) { accent }
        return Color.rgb((Color.red(v) * k).toInt(), (Color.green(v) * k).toInt(), (Color.blue(v) * k).toInt())
    }
    fun toast(msg: String) = Toast.makeText(act, msg, Toast.LENGTH_SHORT).show()

    // ── Couches ──
    private val layer = FrameLayout(act)
    /** Pages and screens, shown while visible; kids mode sits above them in low. */
    private val base = FrameLayout(act)
    private val low = FrameLayout(act)
    /** The page's tab bar, drawn by the WebView underneath, shows through the top strip. */
    private val pageBox = object : FrameLayout(act) {
        override fun dispatchDraw(c: Canvas) { c.save(); c.clipRect(0, u(62f), width, height); super.dispatchDraw(c); c.restore() }
    }
    private val stackBox = FrameLayout(act)

    // Chargement plein écran avant la lecture : fond, logo ou titre.
    private val loader = FrameLayout(act).apply { setBackgroundColor(Color.BLACK); isClickable = true; visibility = View.GONE }
    private val ldBack = ImageView(act).apply { scaleType = ImageView.ScaleType.CENTER_CROP; alpha = .4f }
    private val ldLogo = ImageView(act).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val ldTitle = text(28f, WHITE, bold).apply { gravity = Gravity.CENTER; maxLines = 2 }
    private var ldAt = 0L
    /** Hides the loader once playback has started, or after 20 s. */
    private val ldTick = object : Runnable {
        override fun run() {
            val p = np
            if (p != null && p.wantsPlay() && !p.buffering() && p.posMs() > 0 || SystemClock.uptimeMillis() - ldAt > 20000) hideLoader()
            else main.postDelayed(this, 250)
        }
    }
    val loaderOn get() = loader.visibility == View.VISIBLE

    init {
        base.addView(pageBox, lp(MATCH, MATCH)); base.addView(stackBox, lp(MATCH, MATCH))
        low.addView(base, lp(MATCH, MATCH))
        layer.addView(low, lp(MATCH, MATCH))
        loader.addView(ldBack, lp(MATCH, MATCH))
        loader.addView(ldLogo, lp(u(360f), u(120f), Gravity.CENTER))
        loader.addView(ldTitle, lp(u(640f), WRAP, Gravity.CENTER))
        loader.addView(ProgressBar(act), lp(u(36f), u(36f), Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM).apply { bottomMargin = u(90f) })
        root.addView(layer, lp(MATCH, MATCH))
    }

    private val kids = NativeKids(this)
    private val player = NativeHomePlayer(this)
    private val live = NativeHomeLivePlayer(this)
    private val front: NativeHomeFront
    private val message = NativeHomeMessage(this)
    private val desk = NativeHomeDesk(act, this, root, web)

    init {
        low.addView(kids.view, lp(MATCH, MATCH))
        layer.addView(player.view, lp(MATCH, MATCH))
        layer.addView(live.view, lp(MATCH, MATCH))
        layer.addView(loader, lp(MATCH, MATCH))
        front = NativeHomeFront(act, layer, this)
        // Desk sits over the layer in root; the notification card shows above both.
        root.addView(message.view)
        lay()
    }

    fun showLoader(backdrop: String, logo: String, title: String) {
        load(ldBack, backdrop, w)
        ldTitle.text = title; ldTitle.visibility = View.VISIBLE; ldLogo.visibility = View.GONE
        load(ldLogo, logo, u(720f), false) { ldLogo.visibility = View.VISIBLE; ldTitle.visibility = View.GONE }
        loader.visibility = View.VISIBLE
        ldAt = SystemClock.uptimeMillis(); main.removeCallbacks(ldTick); main.postDelayed(ldTick, 250)
    }
    private fun hideLoader() {
        main.removeCallbacks(ldTick)
        if (!loaderOn) return
        loader.visibility = View.GONE
        if (live.on) live.focus() else if (player.on) player.focus()
    }

    /** Shows what is on: players hide the home and the page for the video under them. */
    private fun lay() {
        val playing = player.on || live.on
        low.visibility = if (playing) View.INVISIBLE else View.VISIBLE
        web.visibility = if (playing) View.INVISIBLE else View.VISIBLE
        base.visibility = if (visible && !kids.on) View.VISIBLE else View.INVISIBLE
    }
    /** Un lecteur prend (true) ou rend (false) l'écran ; à la fermeture le focus revient à lastFocus. */
    fun playerMode(on: Boolean) {
        lay()
        if (!on) { hideLoader(); refocus() }
    }
    /** Aperçu du Direct : la page doit laisser voir la vidéo sous la couche native. */
    fun glass(on: Boolean) {
        if (on == glassOn) return
        glassOn = on; js("glass", if (on) "1" else "0")
    }
    fun kidsChanged() {
        lay()
        if (kids.on) kids.focus() else refocus()
    }

    // ── Focus ──
    /** Rien d'utilisable ne tient le focus. */
    fun orphan(): Boolean {
        val f = act.currentFocus
        return f == null || !f.isAttachedToWindow || !f.isShown
    }
    /** Vers la barre d'onglets que la page dessine dans la WebView. */
    fun focusBar() { web.requestFocus() }
    /** Rend le focus à l'accueil natif après la fermeture d'une couche. */
    fun refocus() {
        val l = lastFocus
        if (l != null && l.isAttachedToWindow && l.isShown && l.requestFocus()) return
        when {
            live.on -> live.focus()
            player.on -> player.focus()
            kids.on -> kids.focus()
            !visible -> focusBar()
            stack.isNotEmpty() -> stack.last().focusFirst()
            page?.focusFirst() != true -> focusBar()
        }
    }

    // ── Écrans ──
    fun topScreen(): NhScreen? = stack.lastOrNull()
    private fun push(s: NhScreen) {
        backs.add(act.currentFocus)
        (stack.lastOrNull()?.view ?: pageBox).visibility = View.INVISIBLE
        stack.add(s); stackBox.addView(s.view, lp(MATCH, MATCH))
        s.focusFirst()
    }
    /** Dépile l'écran du dessus : closed(), retrait de la vue, focus à ce qui est dessous. */
    fun pop() {
        if (stack.isEmpty()) return
        val s = stack.removeAt(stack.size - 1); val b = backs.removeAt(backs.size - 1)
        s.closed(); stackBox.removeView(s.view)
        (stack.lastOrNull()?.view ?: pageBox).visibility = View.VISIBLE
        if (b == null || !b.isAttachedToWindow || !b.isShown || !b.requestFocus()) refocus()
    }
    private fun screen(id: String) = stack.firstOrNull { it.id == id }

    // ── Pages ──
    private fun pg(k: String): NativeHomePage = pages.getOrPut(k) {
        when (k) {
            "live" -> NativeHomeLive(this)
            "guide" -> NativeHomeGuide(this)
            "catchup" -> NativeHomeCatchup(this)
            "search" -> NativeHomeSearch(this)
            "settings" -> NativeHomeSettings(this)
            "sport" -> NativeHomeSport(this)
            else -> NativeHomeShelf(this, k.removePrefix("shelf:"))
        }.also { it.view.visibility = View.GONE; pageBox.addView(it.view, lp(MATCH, MATCH)) }
    }
    private fun showPage(k: String) {
        val p = if (k.isEmpty()) null else pg(k)
        if (p === page) return
        page?.let { it.view.visibility = View.GONE; it.shown(false) }
        page = p
        p?.let { it.view.visibility = View.VISIBLE; it.shown(true) }
    }

    // ── Pont : page → natif, natif → page ──
    /** Envoie un évènement à la page : window.Brironex._on(name, payload). */
    fun js(name: String, payload: String) {
        val s = "window.Brironex&&Brironex._on&&Brironex._on(${JSONObject.quote(name)},${JSONObject.quote(payload)})"
        web.post { web.evaluateJavascript(s, null) }
    }

    /**
     * Commande de la page, exécutée sur le fil principal. json est un objet JSON sauf mention.
     * - `ready` : la page est prête, le splash se termine.
     * - `show` / `hide` : affiche ou cache la couche native (page d'onglet et écrans).
     * - `page` : json = clé de la page d'onglet à montrer (live, guide, catchup, search, settings,
     *   sport, shelf:<clé>) ; "" n'en montre aucune.
     * - `focus` : donne le focus à l'écran du dessus ou à la page (depuis la barre d'onglets).
     * - `live.set`, `live.chans`, `live.epg`, `live.info`, `live.prev` ; `live.full` (json = true
     *   ou false) ; `guide.set`, `guide.progs` ; `catchup.set`, `catchup.progs` ; `search.set` ;
     *   `settings.set`, `settings.choice` ; `sport.set` ; `shelf:<clé>.set` : données des pages.
     * - `open.<kind>` : empile l'écran kind (apps, detail, grid, person, platform, sportleague,
     *   sportsetup, sportteam ou sportwatch), json étant ses données.
     * - `update` {to, …} : met à jour l'écran ouvert d'id to (detail, person, platform ;
     *   sportleague, sportsetup, sportteam).
     * - `add` {to, key, from, items} : page suivante d'une grille (grid) ou d'une plateforme.
     * - `pop` : ferme l'écran du dessus.
     * - `front.set`, `front.dialog`, `front.sheet` : connexion, profils, dialogues, feuilles, PIN.
     * - `message.show` : notification.
     * - `player.set`, `player.state`, `player.close` : lecteur VOD.
     * - `liveplayer.set`, `liveplayer.state`, `liveplayer.close` : lecteur du direct.
     * - `kids.set`, `kids.grid`, `kids.gridAdd` {key, from, items}, `kids.show` : mode enfants.
     * - `desk.show`, `desk.hide` : accueil TV (json ignoré).
     */
    @JavascriptInterface
    fun call(cmd: String, json: String) { main.post { route(cmd, json) } }

    private fun route(cmd: String, json: String) {
        val j by lazy { JSONObject(json) }
        val items by lazy { j.optJSONArray("items") ?: JSONArray() }
        when (cmd) {
            "ready" -> splash?.done()
            "show", "hide" -> { visible = cmd == "show"; lay() }
            "page" -> showPage(json)
            "focus" -> if (front.on) front.focus() else refocus()
            "live.set" -> (pg("live") as NativeHomeLive).set(j)
            "live.chans" -> (pg("live") as NativeHomeLive).chans(j)
            "live.epg" -> (pg("live") as NativeHomeLive).epg(j)
            "live.info" -> (pg("live") as NativeHomeLive).info(j)
            "live.prev" -> (pg("live") as NativeHomeLive).prev(j)
            "live.full" -> (pg("live") as NativeHomeLive).full(json == "true")
            "guide.set" -> (pg("guide") as NativeHomeGuide).set(j)
            "guide.progs" -> (pg("guide") as NativeHomeGuide).progs(j)
            "catchup.set" -> (pg("catchup") as NativeHomeCatchup).set(j)
            "catchup.progs" -> (pg("catchup") as NativeHomeCatchup).progs(j)
            "search.set" -> (pg("search") as NativeHomeSearch).set(j)
            "settings.set" -> (pg("settings") as NativeHomeSettings).set(j)
            "settings.choice" -> (pg("settings") as NativeHomeSettings).choice(j)
            "sport.set" -> (pg("sport") as NativeHomeSport).set(j)
            "open.apps", "open.detail", "open.grid", "open.person", "open.platform", "open.sportleague", "open.sportsetup",
            "open.sportteam", "open.sportwatch" -> push(when (cmd.removePrefix("open.")) {
                "apps" -> NativeHomeApps(this)
                "detail" -> NativeHomeDetail(this, j)
                "grid" -> NativeHomeGrid(this, j)
                "person" -> NativeHomePerson(this, j)
                "platform" -> NativeHomePlatform(this, j)
                "sportleague" -> NativeHomeSportLeague(this, j)
                "sportsetup" -> NativeHomeSportSetup(this, j)
                "sportteam" -> NativeHomeSportTeam(this, j)
                else -> NativeHomeSportWatch(this, j)
            })
            "update" -> when (val s = screen(j.optString("to"))) {
                is NativeHomeDetail -> s.update(j)
                is NativeHomePerson -> s.update(j)
                is NativeHomePlatform -> s.update(j)
                is NativeHomeSportLeague -> s.set(j)
                is NativeHomeSportSetup -> s.set(j)
                is NativeHomeSportTeam -> s.set(j)
            }
            "add" -> when (val s = screen(j.optString("to"))) {
                is NativeHomeGrid -> s.add(j.optInt("from"), items)
                is NativeHomePlatform -> s.add(j.optString("key"), j.optInt("from"), items)
            }
            "pop" -> pop()
            "front.set" -> front.set(j)
            "front.dialog" -> front.dialog(j)
            "front.sheet" -> front.sheet(j)
            "message.show" -> message.show(j)
            "player.set" -> player.set(j)
            "player.state" -> player.state(j)
            "player.close" -> player.close()
            "liveplayer.set" -> live.set(j)
            "liveplayer.state" -> live.state(j)
            "liveplayer.close" -> live.close()
            "kids.set" -> kids.set(j)
            "kids.grid" -> kids.grid(j)
            "kids.gridAdd" -> kids.gridAdd(j.optString("key"), j.optInt("from"), items)
            "kids.show" -> kids.show(j)
            "desk.show" -> desk.show()
            "desk.hide" -> desk.hide()
            else -> if (cmd.startsWith("shelf:") && cmd.endsWith(".set")) (pg(cmd.removeSuffix(".set")) as NativeHomeShelf).set(j)
        }
    }

    // ── Touches ──
    /**
     * Touche de l'Activity, avant la vue qui a le focus ; true = prise. Seul Retour passe ici :
     * les autres touches vont à la vue ciblée (les lecteurs, le front et Desk routent les leurs).
     * Retour est décidé à l'appui et la levée suit le même sort.
     */
    fun key(e: KeyEvent): Boolean {
        if (e.keyCode != KeyEvent.KEYCODE_BACK) return false
        if (e.action == KeyEvent.ACTION_DOWN && e.repeatCount == 0) backTaken = back()
        return backTaken
    }
    /** Retour à la couche du dessus : Desk, front, lecteurs, enfants, écran, page. */
    private fun back(): Boolean = when {
        drawer != null -> closeDrawer()
        desk.on -> { desk.back(); true }
        front.on -> front.back()
        live.on -> { live.back(); true }
        player.on -> { player.back(); true }
        kids.on -> kids.back()
        !visible -> false
        stack.isNotEmpty() -> { if (!stack.last().back()) pop(); true }
        else -> page?.back() == true
    }

    // ── Cartes et rangées ──
    /** Pool partagé des cartes de toutes les listes. */
    val cardPool = RecyclerView.RecycledViewPool()
    private val kinds = listOf("poster", "named", "pgrid", "chip", "ep", "trailer", "cast", "infos", "match", "lgchip", "chan")
    /** Carte de genre kind : largeur, hauteur de l'image et lignes de texte dessous, en unités. */
    private fun spec(kind: String): Triple<Float, Float, Int> = when (kind) {
        "named" -> Triple(118f, 177f, 1); "pgrid" -> Triple(100f, 150f, 0)
        "ep" -> Triple(176f, 99f, 2); "trailer" -> Triple(176f, 99f, 1); "cast" -> Triple(96f, 96f, 2)
        "chan" -> Triple(150f, 80f, 2); "infos" -> Triple(190f, 64f, 0); "match" -> Triple(220f, 110f, 0)
        "chip" -> Triple(0f, 40f, 0); "lgchip" -> Triple(0f, 44f, 0); else -> Triple(112f, 168f, 0)
    }
    /** Hauteur en unités des cartes de genre kind. */
    fun cardH(kind: String): Float = spec(kind).let { it.second + if (it.third > 0) 6f + it.third * 18f else 0f }

    class Card(v: View) : RecyclerView.ViewHolder(v) {
        var img: ImageView? = null; var ph: TextView? = null; var t1: TextView? = null; var t2: TextView? = null
        var badge: TextView? = null; var bar: View? = null; var item: JSONObject? = null; var kind = ""
    }

    /** Liste de cartes d'un genre ; items reste modifiable (pages ajoutées puis notifiées). */
    inner class CardsAdapter(private val host: NhHost) : RecyclerView.Adapter<Card>() {
        var items = JSONArray()
        private var kind = "poster"
        private var more = ""
        private var n = 0
        /** Remplace la liste ; une carte « Tout voir » (id more) suit quand n dépasse les items. */
        fun set(items: JSONArray, kind: String, more: String, n: Int) {
            this.items = items; this.kind = kind; this.more = more; this.n = n; notifyDataSetChanged()
        }
        override fun getItemCount() = items.length() + if (more.isNotEmpty() && n > items.length()) 1 else 0
        override fun getItemViewType(position: Int): Int {
            val k = kinds.indexOf(kind).coerceAtLeast(0) * 3
            return if (position >= items.length()) k + 1 else if (items.getJSONObject(position).optInt("skel") == 1) k + 2 else k
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Card {
            val kind = kinds[viewType / 3]
            val (cw, ih, lines) = spec(kind)
            val chip = kind == "chip" || kind == "lgchip"
            val special = viewType % 3
            val v: LinearLayout = col().apply { layoutParams = ViewGroup.LayoutParams(if (chip && special == 0) WRAP else u(cw.takeIf { it > 0 } ?: 112f), u(cardH(kind))) }
            val hd = Card(v).apply { this.kind = if (special == 1) "more" else if (special == 2) "skel" else kind }
            val r = uf(if (chip || kind == "cast") ih / 2 else 10f)
            val box = FrameLayout(act).apply { background = pill(if (chip) SOFT else CARD, r) }
            round(box, r)
            v.addView(box, LinearLayout.LayoutParams(MATCH, u(ih)))
            when {
                special == 1 -> box.addView(text(13f, WHITE, bold).apply { text = "Tout voir  ➜"; gravity = Gravity.CENTER }, lp(MATCH, MATCH))
                special == 2 -> box.background = pill(SOFT, uf(10f))
                chip -> {
                    val chipRow = row().apply { gravity = Gravity.CENTER_VERTICAL; setPadding(u(16f), 0, u(18f), 0) }
                    if (kind == "lgchip") ImageView(act).also { hd.img = it; chipRow.addView(it, llp(u(24f), u(24f))) }
                    hd.t1 = text(13f, WHITE, bold).apply { maxLines = 1 }
                    chipRow.addView(hd.t1, llp(WRAP, WRAP, 0f, if (kind == "lgchip") 8f else 0f))
                    box.addView(chipRow, lp(WRAP, MATCH))
                }
                kind == "infos" || kind == "match" -> {
                    val c = col().apply { gravity = Gravity.CENTER_VERTICAL; setPadding(u(14f), 0, u(14f), 0) }
                    hd.badge = text(10f, GREY, bold).apply { maxLines = 1 }
                    hd.t1 = text(13f, WHITE, bold).apply { maxLines = 2 }
                    hd.t2 = text(13f, WHITE, bold).apply { maxLines = 2 }
                    c.addView(hd.badge); c.addView(hd.t1, llp(MATCH, WRAP, 4f)); c.addView(hd.t2, llp(MATCH, WRAP, 2f))
                    box.addView(c, lp(MATCH, MATCH))
                }
                else -> {
                    hd.ph = text(12f, WHITE, bold).apply { gravity = Gravity.CENTER; maxLines = 3; setPadding(u(8f), 0, u(8f), 0) }
                    hd.img = ImageView(act).apply { scaleType = if (kind == "chan") ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP }
                    box.addView(hd.ph, lp(MATCH, MATCH))
                    box.addView(hd.img, if (kind == "chan") lp(MATCH, MATCH).apply { setMargins(u(18f), u(10f), u(18f), u(10f)) } else lp(MATCH, MATCH))
                    hd.badge = text(9f, WHITE, bold).apply { background = pill(Color.parseColor("#B3000000"), uf(8f)); setPadding(u(6f), u(2f), u(6f), u(2f)) }
                    box.addView(hd.badge, lp(WRAP, WRAP, Gravity.TOP or Gravity.END).apply { topMargin = u(6f); marginEnd = u(6f) })
                    hd.bar = View(act).apply { background = pill(accent, uf(2f)) }
                    box.addView(hd.bar, lp(0, u(4f), Gravity.BOTTOM))
                    if (kind == "trailer") box.addView(text(26f, WHITE).apply { text = "▶"; gravity = Gravity.CENTER }, lp(MATCH, MATCH))
                    if (lines > 0) { hd.t1 = text(12f, WHITE, bold); v.addView(hd.t1, llp(MATCH, u(18f), 6f)) }
                    if (lines > 1) { hd.t2 = text(10.5f, GREY); v.addView(hd.t2, llp(MATCH, u(18f))) }
                    for (t in listOfNotNull(hd.t1, hd.t2)) { t.maxLines = 1; t.ellipsize = TextUtils.TruncateAt.END; if (kind == "cast" || kind == "named") t.gravity = Gravity.CENTER_HORIZONTAL }
                }
            }
            // The pool is shared: a card answers to the adapter that bound it last, not the one that made it.
            focusable(v, uf(10f), 1.06f, true) { f ->
                val a = hd.bindingAdapter as? CardsAdapter ?: return@focusable
                if (chip) a.paintChip(hd, f)
                if (f) hd.item?.let { a.host.focus(it, hd.kind) }
            }
            v.setOnClickListener { val a = hd.bindingAdapter as? CardsAdapter; hd.item?.let { a?.host?.click(it, hd.kind) } }
            return hd
        }
        private fun paintChip(hd: Card, f: Boolean) {
            val o = hd.item ?: return
            val on = o.optBoolean("on") || host.chipOn(o.optString("id"))
            (hd.itemView as ViewGroup).getChildAt(0).background = pill(if (f) WHITE else if (on) accent else SOFT, uf(spec(hd.kind).second / 2))
            hd.t1?.setTextColor(if (f) INK else if (on) accentInk else WHITE)
            hd.itemView.foreground = null
        }

        override fun onBindViewHolder(hd: Card, position: Int) {
            val o = items.optJSONObject(position) ?: JSONObject().put("id", more)
            hd.item = o
            if (hd.kind == "more" || hd.kind == "skel") return
            val t = o.optString("t")
            when (hd.kind) {
                "chip", "lgchip" -> { hd.t1?.text = t; hd.img?.let { load(it, o.optString("p"), u(48f), false) }; paintChip(hd, hd.itemView.hasFocus()) }
                "infos" -> { hd.badge?.text = t; hd.t1?.text = o.optString("s"); hd.t2?.text = "" }
                "match" -> {
                    hd.badge?.text = listOf(if (o.optInt("live") == 1) "● EN DIRECT" else o.optString("time"), o.optString("lab")).filter { it.isNotEmpty() }.joinToString("  ·  ")
                    hd.badge?.setTextColor(if (o.optInt("live") == 1) RED else GREY)
                    hd.t1?.text = (o.optString("h") + "  " + o.optString("hs")).trim().ifEmpty { o.optString("n") }; hd.t2?.text = (o.optString("a") + "  " + o.optString("as")).trim()
                    (hd.itemView as ViewGroup).getChildAt(0).background = pill(sportTint(o.optString("c"), .45f), uf(10f))
                }
                else -> {
                    val p = o.optString(if (hd.kind == "chan") "l" else "p").ifEmpty { o.optString("p") }
                    hd.ph?.text = if (p.isEmpty()) t else ""
                    hd.img?.let { load(it, p, u(spec(hd.kind).first * 2), hd.kind != "chan") }
                    val n = o.optDouble("n", 0.0)
                    hd.badge?.text = if (n > 0) "★ " + String.format(Locale.FRANCE, "%.1f", n) else ""
                    hd.badge?.visibility = if (n > 0) View.VISIBLE else View.GONE
                    val pc = o.optInt("pc")
                    hd.bar?.let { it.layoutParams = (it.layoutParams as FrameLayout.LayoutParams).apply { width = u(spec(hd.kind).first * pc / 100f) } }
                    hd.t1?.text = if (hd.kind == "ep") o.optString("lab").ifEmpty { t } else t
                    hd.t2?.text = listOf(if (hd.kind == "ep") t else "", o.optString("s"), o.optString("dur")).filter { it.isNotEmpty() && it != hd.t1?.text }.joinToString("  ·  ")
                }
            }
        }
    }

    /** Rangée : titre et liste horizontale de cartes. */
    inner class RowHolder(box: LinearLayout, val title: TextView, val list: HorizontalGridView, val ad: CardsAdapter) : RecyclerView.ViewHolder(box) {
        var key = ""
        var sig = ""
    }

    /**
     * Rangées de cartes {id, t, type, items, n, more} sous un en-tête facultatif (position 0). La
     * sélection de chaque rangée est gardée dans rowSel sous key() + "|" + id de la rangée.
     */
    inner class Rows(private val host: NhHost, private val key: () -> String, private val head: View? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var rows = JSONArray()
        private val off get() = if (head != null) 1 else 0
        override fun getItemCount() = rows.length() + off
        override fun getItemViewType(position: Int) =
            if (position < off) -1 else kinds.indexOf(rows.getJSONObject(position - off).optString("type")).coerceAtLeast(0)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType < 0) return object : RecyclerView.ViewHolder(head!!) {}
            val kind = kinds[viewType]
            val box = col().apply { layoutParams = ViewGroup.LayoutParams(MATCH, WRAP); clipChildren = false; clipToPadding = false }
            val title = text(15f, WHITE, bold)
            box.addView(title, llp(WRAP, WRAP, 6f, 40f))
            val ad = CardsAdapter(host)
            val list = HorizontalGridView(act).apply {
                setNumRows(1); setItemSpacing(u(14f)); setPadding(u(40f), u(10f), u(40f), u(12f))
                clipChildren = false; clipToPadding = false; itemAnimator = null
                windowAlignment = BaseGridView.WINDOW_ALIGN_NO_EDGE; windowAlignmentOffset = u(40f)
                windowAlignmentOffsetPercent = BaseGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED
                itemAlignmentOffset = 0; itemAlignmentOffsetPercent = BaseGridView.ITEM_ALIGN_OFFSET_PERCENT_DISABLED
                setRecycledViewPool(cardPool); adapter = ad
            }
            list.setOnUnhandledKeyListener { e ->
                e.action == KeyEvent.ACTION_DOWN && when (e.keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> list.selectedPosition <= 0 && host.leftEdge()
                    KeyEvent.KEYCODE_DPAD_RIGHT -> list.selectedPosition >= ad.itemCount - 1
                    else -> false
                }
            }
            box.addView(list, LinearLayout.LayoutParams(MATCH, u(cardH(kind) + 22f)))
            return RowHolder(box, title, list, ad)
        }

        override fun onBindViewHolder(hd: RecyclerView.ViewHolder, position: Int) {
            if (hd !is RowHolder) return
            val o = rows.getJSONObject(position - off)
            val k = key() + "|" + o.optString("id")
            val sig = o.optString("_sig").ifEmpty { o.toString() }
            if (hd.key.isNotEmpty() && hd.key != k) rowSel[hd.key] = hd.list.selectedPosition
            val same = hd.key == k
            if (same && hd.sig == sig) return
            hd.key = k; hd.sig = sig
            hd.title.text = o.optString("t"); hd.title.visibility = if (o.optString("t").isEmpty()) View.GONE else View.VISIBLE
            val sel = if (same) hd.list.selectedPosition else rowSel[k] ?: 0
            hd.ad.set(o.optJSONArray("items") ?: JSONArray(), o.optString("type"), o.optString("more"), o.optInt("n"))
            hd.list.selectedPosition = sel.coerceIn(0, maxOf(0, hd.ad.itemCount - 1))
        }

        override fun onViewRecycled(hd: RecyclerView.ViewHolder) {
            if (hd is RowHolder && hd.key.isNotEmpty()) { rowSel[hd.key] = hd.list.selectedPosition; hd.key = ""; hd.sig = "" }
        }

        /** Rangée d'id rowId si elle est attachée à grid. */
        fun holder(grid: VerticalGridView, rowId: String): RowHolder? {
            for (i in 0 until grid.childCount) {
                val hd = grid.getChildViewHolder(grid.getChildAt(i)) as? RowHolder ?: continue
                if (hd.key == key() + "|" + rowId) return hd
            }
            return null
        }

        /**
         * Applique nr en place : chaque rangée reçoit _sig (son texte) si elle n'en a pas ; les
         * rangées gardées par id et _sig ne bougent pas, les autres sont insérées, retirées ou
         * redessinées, ce qui garde le défilement, le focus et la sélection de chaque rangée.
         */
        fun update(grid: VerticalGridView, nr: JSONArray) {
            for (i in 0 until nr.length()) nr.getJSONObject(i).let { if (!it.has("_sig")) it.put("_sig", it.toString()) }
            val old = rows
            rows = nr
            fun id(a: JSONArray, i: Int) = a.getJSONObject(i).optString("id")
            DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize() = old.length()
                override fun getNewListSize() = nr.length()
                override fun areItemsTheSame(a: Int, b: Int) = id(old, a) == id(nr, b)
                override fun areContentsTheSame(a: Int, b: Int) = old.getJSONObject(a).optString("_sig") == nr.getJSONObject(b).optString("_sig")
            }).dispatchUpdatesTo(object : ListUpdateCallback {
                override fun onInserted(p: Int, n: Int) = notifyItemRangeInserted(p + off, n)
                override fun onRemoved(p: Int, n: Int) = notifyItemRangeRemoved(p + off, n)
                override fun onMoved(a: Int, b: Int) = notifyItemMoved(a + off, b + off)
                override fun onChanged(p: Int, n: Int, x: Any?) = notifyItemRangeChanged(p + off, n)
            })
            if (grid.selectedPosition >= itemCount) grid.selectedPosition = maxOf(0, itemCount - 1)
        }
    }

    /** Grille verticale d'une colonne pour rows, la rangée choisie alignée à top unités du haut. */
    fun rowsGrid(rows: Rows, top: Float) = VerticalGridView(act).apply {
        setNumColumns(1); itemAnimator = null; clipChildren = false; clipToPadding = false
        windowAlignment = BaseGridView.WINDOW_ALIGN_NO_EDGE; windowAlignmentOffset = u(top)
        windowAlignmentOffsetPercent = BaseGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED
        itemAlignmentOffset = 0; itemAlignmentOffsetPercent = BaseGridView.ITEM_ALIGN_OFFSET_PERCENT_DISABLED
        adapter = rows
    }

    /** Fond plein écran ; set("") l'efface, un chargement dépassé est jeté. */
    inner class Backdrop {
        private val img = ImageView(act).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        val box: View get() = img
        fun set(url: String) {
            if (url == img.tag) return
            img.alpha = 0f
            load(img, url, w) { img.animate().alpha(1f).setDuration(300).start() }
        }
    }

    /** Logo ou titre, ligne d'infos (année, genre, durée, note) et résumé d'une fiche. */
    inner class Info(full: Boolean) {
        private val logo = ImageView(act).apply { scaleType = ImageView.ScaleType.FIT_START; adjustViewBounds = true }
        private val title = text(34f, WHITE, bold).apply { maxLines = 2 }
        private val meta = text(12.5f, GREY, medium).apply { maxLines = 1 }
        private val plot = text(13f, WHITE).apply { maxLines = if (full) 4 else 2; ellipsize = TextUtils.TruncateAt.END }
        val box: View = col().apply {
            addView(logo, llp(u(380f), u(110f))); addView(title, llp(u(600f), WRAP))
            addView(meta, llp(WRAP, WRAP, 10f)); addView(plot, llp(u(560f), WRAP, 8f))
        }
        fun bind(j: JSONObject) {
            title.text = j.optString("t"); title.visibility = View.VISIBLE; logo.visibility = View.GONE
            load(logo, j.optString("logo"), u(380f), false) { logo.visibility = View.VISIBLE; title.visibility = View.GONE }
            val n = j.optDouble("n", 0.0)
            meta.text = listOf(j.optString("y"), j.optString("g"), j.optString("d"), if (n > 0) "★ " + String.format(Locale.FRANCE, "%.1f", n) else "")
                .filter { it.isNotEmpty() && it != "0" }.joinToString("    ")
            plot.text = j.optString("plot"); plot.visibility = if (plot.text.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    // ── Tiroir de choix ──
    private var drawer: FrameLayout? = null
    /**
     * Liste modale à droite ; un premier item {h} est son en-tête. cur est marqué et prend le focus ;
     * OK ferme et appelle onPick(item) ; à la fermeture le focus revient à back, sinon à la vue qui l'avait.
     */
    fun openDrawer(items: JSONArray, cur: String, back: View?, onPick: (JSONObject) -> Unit) {
        closeDrawer()
        val list = col().apply { setPadding(u(24f), u(30f), u(24f), u(30f)) }
        val panel = object : FrameLayout(act) {
            override fun focusSearch(focused: View?, direction: Int): View? =
                FocusFinder.getInstance().findNextFocus(this, focused, direction) ?: focused
        }
        panel.setBackgroundColor(Color.parseColor("#CC000000")); panel.isClickable = true
        panel.tag = back ?: act.currentFocus
        val side = android.widget.ScrollView(act).apply { setBackgroundColor(Color.parseColor("#F21A1C24")); addView(list) }
        panel.addView(side, lp(u(320f), MATCH, Gravity.END))
        var first: View? = null
        for (i in 0 until items.length()) {
            val o = items.getJSONObject(i)
            if (o.has("h")) { list.addView(text(12f, GREY, bold).apply { text = o.optString("h") }, llp(MATCH, WRAP, 0f, 6f)); continue }
            val on = cur.isNotEmpty() && o.optString("id") == cur
            val t = text(14f, WHITE, medium).apply { text = (if (on) "✓  " else "") + o.optString("t"); setPadding(u(16f), 0, u(16f), 0) }
            button(t, uf(10f), if (on) Color.parseColor("#33FFFFFF") else Color.TRANSPARENT)
            t.gravity = Gravity.CENTER_VERTICAL
            t.setOnClickListener { closeDrawer(); onPick(o) }
            list.addView(t, llp(MATCH, u(40f), 4f))
            if (first == null || on) first = t
        }
        drawer = panel
        layer.addView(panel, lp(MATCH, MATCH))
        first?.requestFocus()
    }
    private fun closeDrawer(): Boolean {
        val d = drawer ?: return false
        drawer = null; layer.removeView(d)
        (d.tag as? View)?.takeIf { it.isShown && it.requestFocus() } ?: refocus()
        return true
    }
}
