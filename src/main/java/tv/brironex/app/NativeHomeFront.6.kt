/*
 * Shows a modal text-entry dialog: a title, a one-line output showing the entered text (masked
 * when secret) with a cursor glyph, an optional show/hide toggle, a hint, and an on-screen
 * keyboard with a letter or digit layout plus an action row. The local variables text, upper and
 * shown are captured by nested functions and listeners, and every edit ends with draw() to repaint
 * the output. Physical key events feed the same text through the typing field. The callback gets
 * the text when OK is pressed, or null when the dialog is cancelled.
 */
package tv.brironex.app

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

// Builds the text-entry dialog with its on-screen keyboard, and handles the key presses that edit the entered text.
class NativeHomeFront(private val home: NativeHome) {

    /**
     * Compared by identity with this dialog's root in the posted focus check, so the retry only
     * runs while this dialog is the current one.
     */
    internal var dlg: ViewGroup? = null
    /**
     * Returns true when the key event was consumed; false leaves the event for other handling.
     */
    internal var typing: ((KeyEvent) -> Boolean)? = null

    private val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    private val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

    private val WHITE = 0xFFFFFFFF.toInt()
    private val INK = 0xFF0A0A0A.toInt()
    private val GREY = 0xFFB0B0B5.toInt()
    private val DIM = 0xFF6B6B71.toInt()
    /**
     * ARGB with alpha 0x14, about 8% opaque white, used as the output field's fill.
     */
    private val SOFT = 0x14FFFFFF

    /**
     * ph is shown dimmed while the text is empty, caps sets the starting shift state, and numeric
     * switches to a digit pad without the shift, colon, slash and space keys.
     */
    fun textEntry(title: String, hint: String, value: String, secret: Boolean, ph: String,
                  caps: Boolean, numeric: Boolean, cb: (String?) -> Unit) {
        var text = value
        var upper = caps
        var shown = !secret
        val letterKeys = mutableListOf<TextView>()

        val box = scrim(true)
        val col = home.col().apply { gravity = Gravity.CENTER_HORIZONTAL }
        col.addView(home.text(12f, GREY, home.bold).apply {
            setText(title.uppercase())
            letterSpacing = 0.1f
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(MATCH, WRAP))

        val output = home.text(21f, WHITE, home.bold).apply {
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.START
            setPadding(home.u(20f), 0, home.u(20f), 0)
            // The border width is kept at one pixel or more so the outline cannot round down to
            // zero.
            background = home.pill(SOFT, home.uf(13f), 0x33FFFFFF, home.u(0.7f).coerceAtLeast(1))
        }
        val inputRow = home.row()
        inputRow.addView(output, LinearLayout.LayoutParams(0, home.u(52f), 1f))

        // Rebuilds the whole span on each call; for example "ab" gives "ab▏" with the cursor at
        // index 2, while empty text gives "▏" followed by the dimmed placeholder.
        fun draw() {
            val shownValue = if (shown) text else mask(text)
            val display: CharSequence = if (shownValue.isEmpty()) ph else shownValue
            val s = SpannableStringBuilder(display)
            // The cursor sits before the placeholder, or after the entered text
            val tailStart = if (shownValue.isEmpty()) 0 else display.length
            if (shownValue.isEmpty()) s.setSpan(ForegroundColorSpan(DIM), 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            s.insert(tailStart, "▏")
            s.setSpan(ForegroundColorSpan(home.accent), tailStart, tailStart + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            output.text = s
        }
        // Closes the dialog first, then passes the final text to the callback.
        fun done() { closeDlg(true); cb(text) }

        // v is the key's mode, not its label; a focused key turns white with dark ink, OK uses the
        // accent, and shift gets a brighter fill while upper is on.
        fun keyPaint(v: String, k: TextView, foc: Boolean) {
            val r = home.uf(9f); val shift = v == "shift" && upper
            k.background = when {
                foc -> home.pill(WHITE, r)
                v == "ok" -> home.pill(home.accent, r)
                else -> home.pill(if (shift) 0x4DFFFFFF else 0x1FFFFFFF.toInt(), r)
            }
            k.setTextColor(if (foc) INK else if (v == "ok") home.accentInk else WHITE)
        }

        // In "c" mode the key's current label is appended, so after shift relabels the letter
        // keys, typed letters follow the new case; shift also flips every letter key's label.
        fun keyAction(v: String, k: TextView) {
            when (v) {
                "del" -> { if (text.isNotEmpty()) text = text.dropLast(1); draw() }
                "clear" -> { text = ""; draw() }
                "space" -> { text += " "; draw() }
                "shift" -> { upper = !upper; letterKeys.forEach { it.text = if (upper) it.text.toString().uppercase() else it.text.toString().lowercase() }; keyPaint(v, k, k.isFocused) }
                "ok" -> done()
                else -> { text += k.text; draw() }
            }
        }

        // Labels longer than one character get a smaller font; weight sets the key's share of the
        // row width.
        fun key(v: String, mode: String, weight: Float): TextView {
            val k = home.text(if (v.length > 1) 11.5f else 16f, WHITE, home.bold).apply {
                this.text = v; gravity = Gravity.CENTER; isFocusable = true; isClickable = true
            }
            keyPaint(mode, k, false)
            // A focused key is scaled to 108% over 100 ms and repainted; losing focus scales it
            // back.
            k.setOnFocusChangeListener { _, f -> keyPaint(mode, k, f); k.animate().scaleX(if (f) 1.08f else 1f).scaleY(if (f) 1.08f else 1f).setDuration(100).start() }
            k.setOnClickListener { keyAction(mode, k) }
            k.layoutParams = LinearLayout.LayoutParams(0, home.u(40f), weight).apply {
                marginStart = home.u(2.5f); marginEnd = home.u(2.5f)
            }
            // OK swallows right and down so focus cannot leave the keyboard from it.
            if (mode == "ok") k.setOnKeyListener { _, code, _ ->
                code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_DPAD_DOWN
            }
            return k
        }

        // Only secret entries get the toggle, which flips shown, swaps its label and redraws.
        if (secret) {
            val eye = pillBtn("Afficher", false, 11f)
            eye.setOnClickListener { shown = !shown; eye.text = if (shown) "Cacher" else "Afficher"; draw() }
            inputRow.addView(eye, LinearLayout.LayoutParams(WRAP, home.u(38f)).apply { marginStart = home.u(10f) })
        }
        col.addView(inputRow, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = home.u(12f) })
        if (hint.isNotEmpty()) col.addView(home.text(11f, DIM, home.medium).apply {
            this.text = hint
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = home.u(8f) })

        val keyboard = home.col()
        var firstKey: TextView? = null
        // Each character becomes one key, so the numeric pad is laid out 3, 3, 3 and 1.
        val rows = if (numeric) listOf("123", "456", "789", "0")
                   else listOf("1234567890", "azertyuiop", "qsdfghjklm", "wxcvbn-_.@")
        for (line in rows) {
            val r = home.row()
            for (c in line) {
                // The starting case comes from caps, since upper has not changed yet.
                val v = if (upper && c.isLetter()) c.toString().uppercase() else c.toString()
                val k = key(v, "c", 1f)
                if (c.isLetter()) letterKeys.add(k)
                // On the letter layout the digit row is skipped, so focus starts on "a"; on the
                // numeric pad it starts on "1".
                if (firstKey == null && (c.isLetter() || numeric)) firstKey = k
                r.addView(k)
            }
            // Numeric rows get a fixed width so the few digit keys are not stretched across the
            // dialog.
            keyboard.addView(r, LinearLayout.LayoutParams(if (numeric) home.u(170f) else MATCH, WRAP).apply { topMargin = home.u(5f); gravity = Gravity.CENTER_HORIZONTAL })
        }
        val actions = home.row().apply {
            if (!numeric) { addView(key("⇧", "shift", 1f)); addView(key(":", "c", 1f)); addView(key("/", "c", 1f)); addView(key("Espace", "space", 2f)) }
            addView(key("Effacer", "del", 2f)); addView(key("Vider", "clear", 1f)); addView(key("OK", "ok", 2f))
        }
        keyboard.addView(actions, LinearLayout.LayoutParams(if (numeric) home.u(300f) else MATCH, WRAP).apply { topMargin = home.u(5f); gravity = Gravity.CENTER_HORIZONTAL })
        col.addView(keyboard, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = home.u(20f) })
        box.addView(col, home.lp(home.u(550f), WRAP, Gravity.CENTER))
        // Drawn once before opening, so the first frame shows the value or the placeholder.
        draw()
        // Cancelling the dialog reports null to the callback.
        open(box) { cb(null) }
        // Hardware keyboard input edits the same text as the on-screen keys.
        typing = { k ->
            var r = true
            when {
                k.keyCode == KeyEvent.KEYCODE_DEL -> { if (text.isNotEmpty()) text = text.dropLast(1); draw() }
                // These keys are left unconsumed so they keep their normal handling.
                k.keyCode == KeyEvent.KEYCODE_ENTER || k.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || k.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || k.keyCode == KeyEvent.KEYCODE_BACK -> r = false
                // Codes below 0x20, including 0 for keys with no character, are excluded, as are
                // Ctrl and Alt chords; pressing "a" gives 97, which is appended.
                k.unicodeChar >= 0x20 && !k.isCtrlPressed && !k.isAltPressed -> { text += k.unicodeChar.toChar(); draw() }
                else -> r = false
            }
            r
        }
        firstKey?.requestFocus()
        // If this dialog is still open and nothing in it holds focus, move focus to the first key.
        box.post {
            // Posting lets the retry run after the dialog is laid out, once the first request may
            // have had nothing focusable to take it.
            if (dlg === box && !box.hasFocus()) firstKey?.requestFocus()
        }
    }

}
