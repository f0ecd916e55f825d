/*
 * Renders a login screen from JSON state snapshots and sends user actions back through home.js.
 * setLogin is the entry point: each call refreshes the titles, tabs, form rows, status text,
 * buttons and QR block. Tabs and rows are rebuilt only when a structural signature changes;
 * otherwise they are repainted in place. fieldRow builds one focusable row whose paint closure
 * reads vals for text fields, or the row's own JSON for selects. The shared repaint map lets
 * setLogin refresh a row's value without rebuilding it.
 */
package tv.brironex.app

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

class NativeHomeFront(private val home: NativeHome) {

    private val MATCH = FrameLayout.LayoutParams.MATCH_PARENT
    private val WRAP  = FrameLayout.LayoutParams.WRAP_CONTENT

    // ── colors ──
    private val INK: Int
    private val WHITE: Int
    private val GREY: Int
    private val DIM: Int
    private val SOFT: Int

    // ── layers ──
    var dlg: ViewGroup? = null          // open dialog overlay, null when none
    private var lgCanCancel = false    // shows the cancel button on the login screen

    // ── login screen views (kept across refreshes) ──
    private val lgTitle: TextView; private val lgSub: TextView
    private val qr: Qr; private val qrCode: TextView
    private val qrChip: TextView; private val qrUrl: TextView
    private val devLab: TextView; private val devVal: TextView
    /**
     * Points at the button of the tab marked "on" after a tab rebuild, or stays null when no tab
     * is active.
     */
    private val tabsRow: LinearLayout; var curTab: View? = null
    val fieldsCol: LinearLayout       // the login form rows
    private val lgNote: TextView
    private val lgMsg: TextView; val lgOk: TextView; private val lgCancel: TextView
    private val lgDemo: TextView
    private var lgFields: JSONArray? = null // latest form schema
    private var fieldSig: String? = null    // rebuild the form rows only on structure change
    private var tabSig: String? = null      // rebuild the tabs only when tabs/accent change
    private val vals = HashMap<String, String>() // per-field unmasked value (selects elsewhere)
    private val repaint = HashMap<String, Runnable>() // per-field in-place repaint
    private var lgBusy = false         // a login check is in progress

    /**
     * Applies one snapshot; missing keys fall back to optString's empty string or optInt's 0,
     * which hides the matching optional views.
     */
    private fun setLogin(j: JSONObject) {
        lgTitle.setText(j.optString("title"))
        lgSub.setText(j.optString("sub"))
        lgCanCancel = j.optInt("cancel") == 1
        // tabs: rebuild only when they changed
        val tabs = j.optJSONArray("tabs") ?: JSONArray()
        // The accent color is part of the signature because active tab text is painted with it, so
        // an accent change alone forces a rebuild.
        val sig = tabs.toString() + home.accent
        if (sig != tabSig) {
            tabSig = sig
            // remember focus by tag so we keep it across a rebuild
            val focusedTag = (tabsRow.focusedChild?.getTag() as? String)
            tabsRow.removeAllViews(); curTab = null
            for (i in 0 until tabs.length()) {
                val tb = tabs.getJSONObject(i)
                val on = tb.optInt("on") == 1
                val tag = tb.optString("id")
                val b = home.text(12f, WHITE, home.bold).apply {
                    text = tb.optString("t"); gravity = Gravity.CENTER
                    isFocusable = true; isClickable = true; setTag(tag)
                    setPadding(home.u(16f).toInt(), 0, home.u(16f).toInt(), 0)
                }
                // Each button's paint captures its own "on" flag, so the active tab keeps the
                // accent color while paintBtn handles the focus look.
                fun tabPaint(b: TextView, f: Boolean) { b.setTextColor(if (on) home.accent else WHITE); paintBtn(b, f) }
                tabPaint(b, false)
                if (on) curTab = b
                b.setOnFocusChangeListener { _, f -> tabPaint(b, f) }
                // Clicking the tab that is already active sends nothing; any other tab reports its
                // id to home.js as "ftab".
                b.setOnClickListener { if (!on) home.js("ftab", tag) }
                tabsRow.addView(b, LinearLayout.LayoutParams(WRAP, home.u(34f).toInt()).apply { if (i > 0) marginStart = home.u(8f).toInt() })
            }
            // restore focus to the same tab after the rebuild
            if (focusedTag != null) (0 until tabsRow.childCount).map { tabsRow.getChildAt(it) }.firstOrNull { it.getTag() == focusedTag }?.requestFocus()
        }
        // form fields: rebuild the rows only when ids, labels, kinds or select values/options change
        val fields = j.optJSONArray("fields") ?: JSONArray()
        lgFields = fields
        // The signature is built from each field's id, label and sel flag. For example, a text
        // field {id:"user",label:"User"} gives "user:User:0:". A text value change therefore never
        // triggers a rebuild, but a select's value or options do.
        val fsig = (0 until fields.length()).joinToString("|") { i ->
            val f = fields.getJSONObject(i)
            // Select values are part of the signature because paint reads a select's value
            // straight from the JSON object captured at build time, so a new value needs a new
            // row.
            val opts = if (f.optInt("sel") == 1) f.optString("value") + f.optString("opts") else ""
            "${f.optString("id")}:${f.optString("label")}:${f.optInt("sel")}:$opts"
        }
        if (fsig != fieldSig) {
            fieldSig = fsig
            // remember the focused row so focus can be restored after the rebuild
            val prevFocus = (fieldsCol.focusedChild?.getTag() as? String)
            val hadFocus = fieldsCol.hasFocus()
            fieldsCol.removeAllViews(); repaint.clear()
            val alive = HashSet<String>()
            for (i in 0 until fields.length()) {
                val f = fields.getJSONObject(i)
                val id = f.optString("id"); alive.add(id)
                if (f.optInt("sel") != 1) vals[id] = f.optString("value") // text fields take the state's value
                fieldsCol.addView(fieldRow(f), LinearLayout.LayoutParams(MATCH, home.u(54f).toInt())
                    .apply { if (i > 0) topMargin = home.u(8f).toInt() })
            }
            // Drops stored values of fields that disappeared, so a later field reusing an id
            // starts from the state's value rather than a stale one.
            vals.keys.retainAll(alive)
            // restore focus (or give it to the first row) only if the form had it and no dialog is open
            if (hadFocus && dlg == null) {
                // Falls back to the first row when the previously focused id is gone; requestFocus
                // is skipped while a dialog is open, so it stays focused.
                val tgt = (0 until fieldsCol.childCount).map { fieldsCol.getChildAt(it) }.firstOrNull { it.getTag() == prevFocus } ?: fieldsCol.getChildAt(0)
                tgt?.requestFocus()
            }
        } else {
            // same structure: only repaint the text fields whose value changed
            for (i in 0 until fields.length()) {
                val f = fields.getJSONObject(i)
                val id = f.optString("id")
                if (f.optInt("sel") == 1) continue                   // selects are not synced here
                val bv = f.optString("value")
                // Only values that differ from vals are repainted, so a value the user just typed
                // (already stored in vals) causes no extra repaint.
                if (bv != vals[id]) { vals[id] = bv; repaint[id]?.run() }
            }
        }
        // note + verdict + buttons + demo
        val note = j.optString("note"); lgNote.setText(note); lgNote.visibility = if (note.isEmpty()) View.GONE else View.VISIBLE
        val msg = j.optString("msg"); lgMsg.setText(msg)
        // The message takes one color when "ok" is 1 and another otherwise; INVISIBLE rather than
        // GONE keeps its space so the layout does not jump.
        lgMsg.setTextColor(Color.parseColor(if (j.optInt("ok") == 1) "#3DDC84" else "#FF6B81"))
        lgMsg.visibility = if (msg.isEmpty()) View.INVISIBLE else View.VISIBLE
        lgBusy = j.optInt("busy") == 1
        lgOk.text = if (lgBusy) "Connexion…" else "Se connecter"     // live feedback while validating
        lgOk.alpha = if (lgBusy) 0.6f else 1f
        paintBtn(lgOk, lgOk.isFocused())
        lgCancel.visibility = if (lgCanCancel) View.VISIBLE else View.GONE
        lgDemo.visibility = if (j.optInt("demo") == 1) View.VISIBLE else View.GONE
        // QR block
        val qarr = j.optJSONArray("qr"); val matrix = if (qarr == null) emptyList() else (0 until qarr.length()).map { qarr.optString(it) }
        // List equality compares the row strings, so the QR view is redrawn only when the matrix
        // content actually changes.
        if (matrix != qr.rows) { qr.rows = matrix; qr.invalidate() }
        // Span 0..5 greys "Code" plus one space of the 6-character prefix; the appended code, from
        // index 6 to the end, takes the accent color. For example, code "AB12" gives "Code  AB12"
        // with "AB12" in accent.
        qrCode.text = SpannableStringBuilder("Code  ").apply { setSpan(ForegroundColorSpan(GREY), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            val s = length; append(j.optString("code")); setSpan(ForegroundColorSpan(home.accent), s, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
        val chip = j.optString("chip"); qrChip.text = chip.uppercase(); qrChip.visibility = if (chip.isEmpty()) View.GONE else View.VISIBLE
        val url = j.optString("url"); qrUrl.visibility = if (url.isEmpty()) View.GONE else View.VISIBLE
        qrUrl.text = SpannableStringBuilder("ou ouvre  ").apply { val s = length; append(url); setSpan(ForegroundColorSpan(WHITE), s, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
        // The label and value share one visibility, driven by whether a device id is present.
        val dev = j.optString("devid"); devVal.text = dev; devLab.visibility = if (dev.isEmpty()) View.GONE else View.VISIBLE
        devVal.visibility = devLab.visibility
    }

    // one form row: text fields open a text entry dialog, select fields open a choice dialog
    private fun fieldRow(f: JSONObject): View {
        val id = f.optString("id")
        val sel = f.optInt("sel") == 1
        val row = home.row().apply {
            isFocusable = true; isClickable = true; setTag(id)
            setPadding(home.u(16f).toInt(), 0, home.u(14f).toInt(), 0)
            background = home.pill(SOFT, home.uf(11f))
        }
        val left = home.col()
        val labelView = home.text(9f, DIM, home.bold).apply { text = f.optString("label").uppercase(); letterSpacing = 0.08f; maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END }
        val valView = home.text(15f, WHITE, home.bold).apply {
            // Truncating at the start keeps the end of a long value visible, such as the tail of a
            // long address.
            maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.START; setTag("v")
        }
        left.addView(labelView, LinearLayout.LayoutParams(MATCH, WRAP))
        left.addView(valView, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = home.u(4f).toInt() })
        val chev = home.text(17f, DIM, home.bold).apply { text = if (sel) "›" else "" }
        row.addView(left, LinearLayout.LayoutParams(0, WRAP, 1f))
        row.addView(chev, LinearLayout.LayoutParams(WRAP, WRAP))
        // Repaints the row for its focus state: a focused row gets a white pill with dark text, an
        // unfocused one a soft pill with light text, and the placeholder is shown whenever the
        // displayed value is empty.
        fun paint(focused: Boolean) {
            val v = if (sel) f.optString("value") else (vals[id] ?: "")
            // Secret fields show mask(v) rather than the value; the unmasked value stays in vals.
            val shown = if (f.optInt("secret") == 1) mask(v) else v
            valView.text = shown.ifEmpty { f.optString("ph") }
            val empty = shown.isEmpty()
            valView.setTextColor(if (focused) { if (empty) Color.parseColor("#80000000") else INK } else { if (empty) DIM else WHITE })
            labelView.setTextColor(if (focused) Color.parseColor("#99000000") else DIM)
            chev.setTextColor(if (focused) INK else DIM)
            row.background = home.pill(if (focused) WHITE else SOFT, home.uf(11f))
        }
        paint(false)
        // Besides repainting, a focused row scales up to 1.02 over 120 ms and scales back when it
        // loses focus.
        row.setOnFocusChangeListener { v, hasFocus -> paint(hasFocus); v.animate().scaleX(if (hasFocus) 1.02f else 1f).scaleY(if (hasFocus) 1.02f else 1f).setDuration(120).start() }
        row.setOnClickListener {
            if (sel) {
                val optsDef = f.optJSONArray("opts") ?: JSONArray()
                val opts = (0 until optsDef.length()).map { val p = optsDef.getJSONArray(it); p.optString(0) to p.optString(1) }
                // Options are pairs of [key, label]. Picking one sends the chosen key as "fsrv"
                // and nothing changes locally; a cancelled dialog passes null and sends nothing.
                choice(f.optString("label"), "", opts, f.optString("cur"), "") { k -> if (k != null) home.js("fsrv", k) }
            } else {
                // A confirmed entry is stored in vals and repainted right away, then sent as
                // "id|value", for example "user|bob". A null result means the dialog was cancelled
                // and changes nothing.
                textEntry(f.optString("label"), "", vals[id] ?: "", f.optInt("secret") == 1, f.optString("ph"), f.optInt("caps") == 1, false) { r -> if (r != null) { vals[id] = r; paint(row.isFocused); home.js("fval", "$id|$r") } }
            }
        }
        repaint[id] = Runnable { paint(row.isFocused) }                    // in-place repaint (no rebuild)
        return row
    }

}
