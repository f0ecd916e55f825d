/*
 * Overlays native screens on the page. set() takes a JSON state whose "scr" picks which of the
 * who, login or proc boxes is shown, and refresh() hides the shade, glow and screen host whenever
 * scr is empty. dialog() opens a modal by kind and reports the picked value, or a cancel, back
 * through home.js. While a dialog is open, focus() and back() serve it first; otherwise they act
 * on the current screen. Leaving every screen with no dialog open hands focus back to home.
 */
package tv.brironex.app

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

// Routes dialog requests from the page, switches between the login, who and proc screens,
// handles focus and the back key, and holds two nested views (a capped scroll view and a QR grid).
class NativeHomeFront(private val act: Activity, private val home: NativeHome) {
    private val view = FrameLayout(act)
    /**
     * Current screen name; empty means no screen is shown.
     */
    private var scr = ""
    private val shade = View(act)
    private val glow = View(act)
    private val screens = FrameLayout(act)

    private val whoBox = LinearLayout(act)
    private var whoCur = "a"; private var whoBack = true

    private val loginBox = FrameLayout(act)
    private val tabsRow = LinearLayout(act)
    private val fieldsCol = LinearLayout(act)
    /**
     * fieldSig, tabSig and vals are cleared only when login is entered from another screen, so
     * they persist across repeated login updates.
     */
    private var lgCanCancel = false; private var fieldSig = ""; private var tabSig = ""; private val vals = HashMap<String, String>()

    private val procBox = LinearLayout(act)

    // Open dialog host; null when no dialog is shown.
    private var dlg: ViewGroup? = null
    private lateinit var lgOk: TextView
    private lateinit var prOk: TextView
    private var dlgCancel: (() -> Unit)? = null
    /**
     * Each kind goes to its own builder. A null result is sent as fcancel and any other value
     * under the kind's event. Unknown kinds close the open dialog.
     */
    fun dialog(j: JSONObject) { when (j.optString("kind")) {
        "choice" -> { val opts = j.optJSONArray("opts") ?: JSONArray()
            choice(j.optString("title"), j.optString("sub"), (0 until opts.length()).map { val o = opts.getJSONObject(it); o.optString("v") to o.optString("t") }, j.optString("cur"), j.optString("focus")) { c -> if (c == null) home.js("fcancel", "") else home.js("fchoice", c) } }
        "avatar" -> avatars(j.optString("title"), j.optString("cur"), j.optJSONArray("items") ?: JSONArray()) { c -> if (c == null) home.js("fcancel", "") else home.js("favatar", c) }
        "cards" -> cards(j) { c -> if (c == null) home.js("fcancel", "") else home.js("fchoice", c) }
        "text" -> textEntry(j.optString("title"), j.optString("hint"), j.optString("value"),
            j.optInt("secret") == 1, j.optString("ph"), j.optInt("caps") == 1, j.optInt("numeric") == 1) { c -> if (c == null) home.js("fcancel", "") else home.js("ftext", c) }
        else -> closeDlg(true) } }
    private fun refresh() { shade.visibility = if (scr.isEmpty()) View.GONE else View.VISIBLE; glow.visibility = shade.visibility; screens.visibility = shade.visibility; view.visibility = if (on) View.VISIBLE else View.GONE }

    fun set(j: JSONObject) {
        // A bad colour string throws and is swallowed, leaving the previous accent in place.
        // accentInk falls back to black when only accent is given.
        try { j.optString("accent").let { if (it.isNotEmpty()) { home.accent = Color.parseColor(it); home.accentInk = Color.parseColor(j.optString("accentInk").ifEmpty { "#000000" }) } } } catch (_: Exception) {}
        val ns = j.optString("scr"); val prev = scr; scr = ns
        whoBox.visibility = if (ns == "who") View.VISIBLE else View.GONE
        loginBox.visibility = if (ns == "login") View.VISIBLE else View.GONE
        procBox.visibility = if (ns == "proc") View.VISIBLE else View.GONE
        // The glow is rebuilt only on a screen change, so a new accent alone does not recolour it.
        // Alpha 46 of 255 gives about 18% of the accent at the top, fading radially.
        if (ns != prev) glow.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.argb(46, Color.red(home.accent), Color.green(home.accent), Color.blue(home.accent)), Color.TRANSPARENT)).apply { gradientType = GradientDrawable.RADIAL_GRADIENT; gradientRadius = home.uf(330f); setGradientCenter(.5f, 0f) }
        when (ns) { "who" -> setWho(j); "login" -> { if (prev != "login") { fieldSig = ""; tabSig = ""; vals.clear() }; setLogin(j) }; "proc" -> setProc(j) }
        refresh()
        // Focus moves on a screen change, or when current focus is outside this view. A null
        // current focus counts as this view.
        if (ns.isNotEmpty() && dlg == null) if (ns != prev || !isMine(act.currentFocus ?: view)) focus()
        if (ns.isEmpty() && prev.isNotEmpty() && dlg == null) home.refocus()
    }
    fun focus() {
        // An open dialog keeps focus, and the return exits focus() whether or not a request was
        // made.
        dlg?.let { if (!it.hasFocus()) it.requestFocus(View.FOCUS_DOWN); return }
        when (scr) {
            "login" -> { (fieldsCol.getChildAt(0) ?: tabsRow.getChildAt(0) ?: lgOk).requestFocus() }
            "who" -> focusWho(whoCur)
            "proc" -> { if (prOk.visibility == View.VISIBLE) prOk.requestFocus() else procBox.requestFocus() }
        }
    }

    /**
     * Returns true when the back key is consumed, and proc always consumes it. For a dialog, the
     * cancel callback is read before closeDlg runs and is invoked afterwards.
     */
    fun back(): Boolean = when {
        dlg != null -> { val c = dlgCancel; closeDlg(true); c?.invoke(); true }
        scr == "who" -> { if (whoBack) { home.js("fwback", ""); true } else false }
        scr == "login" -> { if (lgCanCancel) { home.js("flcancel", ""); true } else false }
        scr == "proc" -> true
        else -> false
    }

    private inner class QrView : View(act) { var rows = emptyList<String>(); private val p = Paint().apply { color = Color.parseColor("#0B0C11") }
        /**
         * With width 200, pad is 14 and 21 rows give cell 172/21 ≈ 8.19. Each '1' draws a dark
         * cell, and columns past n are ignored. The extra .5f makes neighbouring cells overlap.
         */
        override fun onDraw(c: Canvas) { val n = rows.size; if (n == 0) return; val pad = width * 0.07f; val cell = (width - 2 * pad) / n
            rows.forEachIndexed { y, r -> for (x in 0 until minOf(n, r.length)) if (r[x] == '1') c.drawRect(pad + x * cell, pad + y * cell, pad + (x + 1) * cell + .5f, pad + (y + 1) * cell + .5f, p) } } }

    private inner class CapScroll(val cap: Int) : ScrollView(act) {
        /**
         * Caps the height at most cap pixels, whatever height spec the parent passes in.
         */
        override fun onMeasure(w: Int, hs: Int) = super.onMeasure(w, MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST))
    }
}
