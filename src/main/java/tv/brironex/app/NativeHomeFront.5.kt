/*
 * Builds the overlay screens that sit inside the single FrameLayout `view`: a progress screen
 * driven by JSON, a list picker and a row of cards. open and closeDlg share the dlg, dlgBack,
 * dlgCancel and typing state, so only one dialog exists at a time. Opening a dialog removes any
 * earlier one without restoring focus. A pick runs closeDlg(true) first and then passes the chosen
 * id to the callback. The cancel lambda, which passes null, is kept in dlgCancel while the dialog
 * is open. Sizes come from home.u/uf and drawables from home.pill.
 */
package tv.brironex.app

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

class NativeHomeFront(private val home: NativeHome) {

  private val act: Activity = home.act
  private val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
  private val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT
  private val WHITE = Color.WHITE
  private val INK = Color.BLACK
  private val GREY = Color.parseColor("#8B8E96")
  private val DIM = Color.parseColor("#55585F")
  private val SOFT = Color.parseColor("#16171C")

  /**
   * An empty value marks the start level, and closeDlg then hands focus back through
   * home.refocus() instead of to a remembered view.
   */
  private var scr = ""
  val view: FrameLayout = FrameLayout(act)

  private var dlg: ViewGroup? = null
  private var dlgBack: View? = null
  private var dlgCancel: (() -> Unit)? = null
  /**
   * Only this class can set it, and closeDlg clears it together with the dialog fields.
   */
  var typing: ((KeyEvent) -> Boolean)? = null
    private set

  /* ---------- gemeinsamer Fortschritts-Screen ---------- */
  private val prTitle = home.text(17f, WHITE, home.bold); private val prSub = home.text(12.5f, GREY, home.medium)
  /**
   * These progress widgets are created once and reused. setProc only rewrites their text, size and
   * visibility, and it indexes prNums 0..2, so three TextViews must be in the list before it runs.
   */
  private val prPct = home.text(12f, Color.BLACK, home.bold); private val prFill = View(act)
  private val prNums = ArrayList<TextView>(); private val prErr = home.text(12.5f, Color.parseColor("#FF6B6B"), home.bold)
  private val prOk = home.text(13f, Color.BLACK, home.bold)

  /* Login-Knopf einfärben: fokussiert = weiß gefüllt, gewählt = Akzent-Rahmen, sonst dezent */
  private fun paintLogin(t: TextView, selected: Boolean, focused: Boolean) {
    // Focused wins over selected. coerceAtLeast(1) keeps the border stroke at least one pixel when
    // u() rounds a thin width down to zero.
    t.background = if (focused) home.pill(WHITE, home.uf(17f))
      else if (selected) home.pill(Color.parseColor("#24FFFFFF"), home.uf(17f), home.accent, home.u(1f).coerceAtLeast(1))
      else home.pill(0, home.uf(17f), Color.parseColor("#26FFFFFF"), home.u(0.7f).coerceAtLeast(1))
    t.setTextColor(if (focused) INK else if (selected) WHITE else GREY)
  }

  private fun setProc(j: JSONObject) {
    prTitle.text = j.optString("title", ""); prSub.text = j.optString("sub", "")
    // Out-of-range input is clamped, so 150 shows as 100 and -5 as 0.
    val pct = j.optDouble("pct", 0.0).coerceIn(0.0, 100.0)
    // The value is rounded half up, so 42.6 shows as "43 %".
    prPct.text = "${Math.round(pct)} %"
    prFill.background = home.pill(home.accent, home.uf(3f))
    // The fill width is a share of 360 units. At 25 % and u(360)=720 px it is 180 px.
    prFill.layoutParams = home.lp((home.u(360f) * pct / 100).toInt(), MATCH)
    val n = j.optJSONArray("n")
    // If "n" is missing, all three fields show a dash. If the array exists but is short, optString
    // gives "" for the missing slots.
    for (i in 0 until 3) prNums[i].text = n?.optString(i) ?: "–"
    val err = j.optString("err", ""); prErr.text = err; prErr.visibility = if (err.isEmpty()) View.GONE else View.VISIBLE
    // wasGone is read before the visibility changes, so focus only jumps to the button when it
    // first appears. A later update with the same text leaves focus where the user moved it.
    val ok = j.optString("ok", ""); val wasGone = prOk.visibility != View.VISIBLE
    // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when it
    // appears.
    prOk.text = ok; prOk.visibility = if (ok.isEmpty()) View.INVISIBLE else View.VISIBLE
    paintBtn(prOk, prOk.isFocused)
    // Focus is not taken while a dialog is open, because that would pull it out of the overlay.
    if (ok.isNotEmpty() && wasGone && dlg == null) prOk.requestFocus()
  }

  /* ---------- Dialog-Grundgerüst ---------- */
  private fun open(box: ViewGroup, cancel: () -> Unit) {
    // This drops a previous dialog without refocusing. Its dlgBack is then overwritten below.
    closeDlg(false)
    // Fokus nur merken, wenn er sichtbar in unserer Oberfläche liegt.
    dlgBack = (act.currentFocus?.takeIf { it.isShown && isMine(it) })
    dlg = box; dlgCancel = cancel
    view.addView(box, home.lp(MATCH, MATCH))
    // The fade-in is cancelled in closeDlg if the dialog goes away within its 130 ms.
    box.alpha = 0f; box.animate().alpha(1f).setDuration(130).start()
    refresh()
  }
  /* ist ein View Teil UNSERER Oberfläche? */
  private fun isMine(v: View?): Boolean {
    var x: View? = v
    // Walks up the parent chain comparing identity with `view`. The walk ends with false at the
    // first parent that is not a View, such as the window root.
    while (x != null) { if (x === view) return true; x = x.parent as? View }
    return false
  }
  private fun closeDlg(restore: Boolean) {
    // With no dialog open this returns at once, so repeated closes are harmless.
    val d = dlg ?: return
    dlg = null; dlgCancel = null; typing = null
    d.animate().cancel(); view.removeView(d)
    if (!restore) return
    refresh()
    val back = dlgBack; dlgBack = null
    // Auf der Start-Ebene stellt home den Fokus wieder her (refocus),
    // sonst zurück zum gemerkten View, notfalls focus().
    when {
      scr.isEmpty() -> home.refocus()
      back != null && back.isAttachedToWindow && back.isShown && back.requestFocus() -> {}
      else -> focus()
    }
  }

  private fun scrim(dim: Boolean = false): FrameLayout = FrameLayout(act).apply {
    // dim=true gives fully opaque black, otherwise mostly opaque black. isClickable stops touches
    // from reaching the screen below.
    setBackgroundColor(Color.parseColor(if (dim) "#FF000000" else "#E6000000")); isClickable = true
  }

/* -------- Auswahl-Liste --------
   opts: Paare (id, Anzeige). want = id, die fokussiert werden soll (sonst cur). */
  fun choice(title: String, sub: String, opts: List<Pair<String, String>>,
             cur: String, want: String, cb: (String?) -> Unit) {
    // accentInk colours every text, since the box is filled with the accent colour.
    val fg = home.accentInk
    val scrim = scrim()
    val box = home.col().apply {
      background = home.pill(home.accent, home.uf(15f))
      setPadding(home.u(14f), home.u(16f), home.u(14f), home.u(12f))
    }
    box.addView(home.text(15f, fg, home.bold).apply { text = title
      setPadding(home.u(10f), 0, home.u(10f), 0) },
      LinearLayout.LayoutParams(MATCH, WRAP))
    if (sub.isNotEmpty()) box.addView(home.text(11.5f, fg, home.medium).apply { text = sub
        alpha = 0.82f; setLineSpacing(0f, 1.25f); setPadding(home.u(10f), 0, home.u(10f), 0) },
        LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = home.u(5f) })
    val col = home.col(); var target: View? = null
    // freshMark is want when want is non-empty, otherwise cur.
    val freshMark = want.ifEmpty { cur }
    opts.forEach { (id, label) ->
      val row = home.row().apply {
        setPadding(home.u(12f), 0, home.u(12f), 0); isFocusable = true; isClickable = true
      }
      // The tick only marks the current id, and never when cur is empty.
      val tick = home.text(12.5f, fg, home.bold).apply { text = if (id == cur && cur.isNotEmpty()) "✓" else "" }
      row.addView(tick, LinearLayout.LayoutParams(home.u(20f), WRAP))
      val name = home.text(12.6f, fg, home.bold).apply { text = label; maxLines = 2
        ellipsize = TextUtils.TruncateAt.END }
      row.addView(name, LinearLayout.LayoutParams(0, WRAP, 1f))
      row.setOnFocusChangeListener { v, hf ->
        v.background = if (hf) home.pill(WHITE, home.uf(9f)) else null
        name.setTextColor(if (hf) INK else fg); tick.setTextColor(if (hf) INK else fg)
      }
      // Closing first restores focus before cb runs, so the callback may open another dialog
      // straight away.
      row.setOnClickListener { closeDlg(true); cb(id) }
      col.addView(row, LinearLayout.LayoutParams(MATCH, home.u(34f)).apply { topMargin = home.u(3f) })
      // The first row is the fallback, and a row matching freshMark replaces it. For opts a,b,c
      // with want "" and cur "b", row b gets focus. With duplicate ids, the last match wins.
      if (target == null || id == freshMark) target = row
    }
    box.addView(ScrollView(act).apply { isVerticalScrollBarEnabled = false; addView(col) },
      LinearLayout.LayoutParams(MATCH, home.u(3f) + home.u(37f) * minOf(opts.size, 8))
        .apply { topMargin = home.u(10f) })
    scrim.addView(box, home.lp(home.u(340f), WRAP, Gravity.CENTER))
    open(scrim) { cb(null) }
    target?.requestFocus()
    // This retries after layout, but only if this scrim is still the open dialog and nothing
    // inside it took focus.
    scrim.post { if (dlg === scrim && !scrim.hasFocus()) target?.requestFocus() }
  }

  /* -------- Karten-Dialog: opts = JSONArray {v,e,t,s,pill,kid}. -------- */
  fun cards(j: JSONObject, cb: (String?) -> Unit) {
    // Clipping is off here and on box, line and cards, so the 1.05 focus scale and the elevation
    // shadow can draw outside the bounds.
    val scrim = scrim(true).apply { clipChildren = false }
    // If "opts" is missing, the dialog shows only kicker and title, and target stays null.
    val opts = j.optJSONArray("opts") ?: org.json.JSONArray()
    val box = home.col().apply { gravity = Gravity.CENTER_HORIZONTAL
      clipChildren = false; clipToPadding = false }
    box.addView(home.text(10.5f, DIM, home.bold).apply { text = j.optString("kicker", "")
        letterSpacing = 0.1f; gravity = Gravity.CENTER })
    box.addView(home.text(27f, WHITE, home.bold).apply { text = j.optString("title", "")
        gravity = Gravity.CENTER }, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = home.u(8f) })
    val line = home.row().apply { clipChildren = false; clipToPadding = false; gravity = Gravity.CENTER }
    var target: View? = null
    for (i in 0 until opts.length()) {
      val o = opts.getJSONObject(i)
      // Only an integer 1 marks a kids card. A missing key reads as 0.
      val kid = o.optInt("kid") == 1
      val v = o.optString("v", "")
      val card = home.col().apply {
        setPadding(home.u(24f), home.u(22f), home.u(24f), home.u(18f))
        isFocusable = true; isClickable = true; clipChildren = false; clipToPadding = false
        background = if (kid) kidsBg().apply { cornerRadius = home.uf(22f) }
          else home.pill(Color.parseColor("#15161C"), home.uf(22f), Color.parseColor("#24FFFFFF"), home.u(0.8f).coerceAtLeast(1))
      }
      card.addView(home.text(27f, WHITE).apply { text = o.optString("e", "").ifEmpty { if (kid) "🎈" else "🙂" }
          gravity = Gravity.CENTER
          background = home.pill(if (kid) Color.parseColor("#FFD84D") else SOFT, home.uf(29f), if (kid) WHITE else 0, home.u(if (kid) 2.5f else 0f))
        }, LinearLayout.LayoutParams(home.u(58f), home.u(58f)))
      card.addView(home.text(23f, WHITE, home.bold).apply { text = o.optString("t", "") },
        LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = home.u(14f) })
      card.addView(home.text(12.5f, if (kid) Color.parseColor("#F2FFFFFF") else GREY, home.medium).apply {
          text = o.optString("s", ""); setLineSpacing(0f, 1.32f); maxLines = 4
        }, LinearLayout.LayoutParams(MATCH, 0, 1f).apply { topMargin = home.u(7f) })
      val pillTxt = o.optString("pill", "")
      if (pillTxt.isNotEmpty()) card.addView(home.text(10.5f, WHITE, home.bold).apply {
          text = pillTxt
          background = home.pill(Color.parseColor("#59140050"), home.uf(13f))
          setPadding(home.u(11f), home.u(5f), home.u(12f), home.u(5f))
        }, LinearLayout.LayoutParams(WRAP, WRAP))
      // One ring drawable per card is set as its foreground only while the card is focused.
      val ring = home.pill(0, home.uf(22f), WHITE, home.u(3f))
      card.setOnFocusChangeListener { v2, hf ->
        v2.foreground = if (hf) ring else null
        v2.animate().scaleX(if (hf) 1.05f else 1f).scaleY(if (hf) 1.05f else 1f).setDuration(130).start()
        v2.elevation = if (hf) home.uf(14f) else 0f
      }
      card.setOnClickListener { closeDlg(true); cb(v) }
      // Returning true consumes only up and down. Left, right and select keep their normal
      // handling.
      card.setOnKeyListener { _, c, _ -> c == KeyEvent.KEYCODE_DPAD_UP ||
        c == KeyEvent.KEYCODE_DPAD_DOWN }   // hoch/runter verlassen die Kartenreihe nicht
      line.addView(card, LinearLayout.LayoutParams(home.u(304f), home.u(238f)).apply { if (i > 0) marginStart = home.u(26f) })
      // The first card is the default, and the card whose v equals "cur" overrides it.
      if (target == null || v == j.optString("cur", "")) target = card
    }
    box.addView(line, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = home.u(30f) })
    scrim.addView(box, home.lp(WRAP, WRAP, Gravity.CENTER))
    open(scrim) { cb(null) }
    target?.requestFocus()
    scrim.post { if (dlg === scrim && !scrim.hasFocus()) target?.requestFocus() }
  }

}
