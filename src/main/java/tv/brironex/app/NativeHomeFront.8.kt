/*
 * Builds a four-digit PIN dialog in one of two layouts, a kid card or a standard card, and
 * repaints its dots and error line from JSON state. pinBuild picks the layout from the "kids"
 * flag, builds the card, stores the dot views and error label in shared fields, then calls
 * pinPaint so the first frame matches the JSON. On-screen keys and typed digits call home.js with
 * "mpin" and a digit or "\b", while every cancel path calls it with "mcancel" and the session id.
 */
package tv.brironex.app

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

internal class NativeHomeFront(
    private val act: Activity,
    private val home: NativeHome
) {
    /**
     * The posted focus retry compares this with the root it built, so it does nothing once another
     * dialog, or none, is stored here.
     */
    private var dlg: ViewGroup? = null
    private var shBox: FrameLayout? = null
    private var shCard: LinearLayout? = null

    private val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    private val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    /**
     * These colour properties are read from home once, when this object is constructed, so later
     * changes on home do not reach them.
     */
    private val WHITE = home.WHITE
    private val GREY = home.GREY
    private val SOFT = home.SOFT
    private val RED = home.RED
    private val K_INK = home.K_INK
    private val K_MAIN = home.K_MAIN

    // Handles one typed key while the PIN dialog is open: digits are sent as
    // PIN input, Delete as a backspace. Returns true when the key was consumed.
    var typing: ((KeyEvent) -> Boolean)? = null

    /**
     * Holds the sid of the last built dialog, the same id that the cancel paths pass with
     * "mcancel".
     */
    private var shId: String? = null

    private var pinDots: List<TextView> = emptyList()
    private var pinErr: TextView? = null
    /**
     * Chooses the branch in pinPaint, so each builder sets it before its pinPaint call: true for
     * the kid layout, false for the standard one.
     */
    private var pinKid = false

    private fun pinBuildKids(j: JSONObject, sid: String) {
        val root = FrameLayout(act)
        root.background = kidsBg()
        root.isClickable = true

        val card = home.col().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            background = home.pill(WHITE, home.uf(26f))
            setPadding(home.u(34f), home.u(20f), home.u(34f), home.u(22f))
            clipChildren = false; clipToPadding = false
            elevation = home.uf(22f)
        }
        val lock = home.text(30f, K_INK).apply { text = "🔒"; gravity = Gravity.CENTER }
        card.addView(lock)
        card.addView(home.text(21f, K_INK, home.bold).apply {
            text = j.optString("title"); gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = home.u(4f) })
        card.addView(home.text(11.5f, Color.parseColor("#5A4A9A"), home.medium).apply {
            text = j.optString("sub"); gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = home.u(4f) })

        // Dots: 15×15 boxes, gap 11; pinPaint draws them as rounded fills.
        val dotRow = home.row().apply { gravity = Gravity.CENTER }
        val dots = ArrayList<TextView>()
        // There are always exactly four dots; pinPaint fills the first n, so n = 2 fills indices 0
        // and 1.
        for (i in 0 until 4) {
            val d = home.text(1f, WHITE)
            dots.add(d)
            dotRow.addView(d, LinearLayout.LayoutParams(home.u(15f), home.u(15f)).apply {
                if (i > 0) marginStart = home.u(11f)
            })
        }
        card.addView(dotRow, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = home.u(13f) })

        val err = home.text(11f, RED, home.bold).apply { gravity = Gravity.CENTER }
        card.addView(err, LinearLayout.LayoutParams(WRAP, home.u(16f)).apply { topMargin = home.u(5f) })

        // 12-key pad: digits 1-9, ←, 0, Fermer; gap 9.
        val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "←", "0", "Fermer")
        var firstKey: View? = null
        for (r in 0 until 4) {
            val line = home.row()
            line.clipChildren = false
            line.clipToPadding = false
            for (c in 0 until 3) {
                // r * 3 + c walks the list row by row, so r = 3, c = 0 gives index 9, "←", and r =
                // 3, c = 2 gives index 11, "Fermer".
                val k = keys[r * 3 + c]
                val key = kidKey(k) { ->
                    when (k) {
                        "←" -> home.js("mpin", "\b")
                        "Fermer" -> home.js("mcancel", sid)
                        else -> home.js("mpin", k)
                    }
                }
                // Keeps the first key built, "1", as the initial focus target.
                if (firstKey == null) firstKey = key
                line.addView(key, LinearLayout.LayoutParams(home.u(82f), home.u(44f)).apply {
                    if (c > 0) marginStart = home.u(9f)
                })
            }
            card.addView(line, LinearLayout.LayoutParams(WRAP, WRAP).apply {
                topMargin = home.u(if (r == 0) 3f else 8f)
            })
        }

        // These must be assigned before pinPaint runs, because it paints whatever views these
        // fields hold.
        pinDots = dots; pinErr = err
        pinKid = true
        pinPaint(j)

        root.addView(card, home.lp(WRAP, WRAP, Gravity.CENTER))
        // The dismiss action sends the same "mcancel" with sid as the Fermer key.
        shBox = root; shCard = card; shId = sid; open(root) { home.js("mcancel", sid) }
        typing = { e ->
            val digit = e.unicodeChar
            val code = e.keyCode
            if (code == KeyEvent.KEYCODE_DEL) {
                home.js("mpin", "\b"); true
            } else if (digit in 48..57) {
                home.js("mpin", digit.toChar().toString()); true
            } else false
        }
        // Focus the first key, and again after layout if the dialog is still
        // shown without focus.
        firstKey?.requestFocus()
        root.post { if (dlg === root && !root.hasFocus()) firstKey?.requestFocus() }
    }

    private fun pinPaint(j: JSONObject) {
        // A missing "n" reads as 0, so no dot is filled; any n of 4 or more fills all four, since
        // every index 0..3 is below it.
        val n = j.optInt("n")
        if (pinKid) {
            // Kid dots: entered positions take K_MAIN, the rest #DDD6F7.
            pinDots.forEachIndexed { i, d ->
                d.background = home.pill(
                    if (i < n) K_MAIN else Color.parseColor("#DDD6F7"), home.uf(8f)
                )
            }
            // A missing "err" reads as an empty string, which clears the previous message.
            pinErr?.text = j.optString("err")
            return
        }
        pinDots.forEachIndexed { i, d ->
            // Entered positions show "•"; digits stay hidden.
            d.text = if (i < n) "•" else ""
            // Only the dot at index n, the next position to enter, gets the accent border at 1.5
            // units, and the others get a thin translucent one; with n = 4 no dot is highlighted,
            // and the width never drops below 1.
            d.background = home.pill(SOFT, home.uf(9f),
                if (i == n) home.accent else Color.parseColor("#2EFFFFFF"),
                home.u(if (i == n) 1.5f else 0.7f).coerceAtLeast(1))
        }
        pinErr?.text = j.optString("err")
    }

    private fun pinBuild(j: JSONObject, sid: String) {
        // Kid profiles get their own PIN layout.
        if (j.optInt("kids") == 1) { pinBuildKids(j, sid); return }
        pinKid = false
        // Passes true to scrim only when "dark" is exactly 1.
        val root = scrim(j.optInt("dark") == 1)
        val card = home.col().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            background = cardBg()
            setPadding(home.u(26f), home.u(22f), home.u(26f), home.u(18f))
            clipChildren = false; clipToPadding = false
        }
        card.addView(home.text(17f, WHITE, home.bold).apply {
            text = j.optString("title"); gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(MATCH, WRAP))
        card.addView(home.text(11.5f, GREY, home.medium).apply {
            text = j.optString("sub"); gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = home.u(5f) })

        // Dots: 42×50 boxes, gap 9; digits stay hidden.
        val dotRow = home.row().apply { gravity = Gravity.CENTER }
        val dots = ArrayList<TextView>()
        for (i in 0 until 4) {
            val d = home.text(22f, WHITE, home.bold).apply { gravity = Gravity.CENTER }
            dots.add(d)
            dotRow.addView(d, LinearLayout.LayoutParams(home.u(42f), home.u(50f)).apply {
                if (i > 0) marginStart = home.u(9f)
            })
        }
        card.addView(dotRow, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = home.u(16f) })

        val err = home.text(11f, RED, home.bold).apply { gravity = Gravity.CENTER }
        card.addView(err, LinearLayout.LayoutParams(MATCH, home.u(16f)).apply { topMargin = home.u(8f) })

        // 2-row keypad: margin-top 8 then 6.
        var firstKey: View? = null
        for (r in 0 until 2) {
            val line = home.row().apply { clipChildren = false; clipToPadding = false }
            for (c in 0 until 5) {
                // r * 5 + c indexes the digit string, so r = 1, c = 4 gives index 9, "0", which
                // closes the second row.
                val k = "1234567890"[r * 5 + c].toString()
                val key = padKey(k, 44f) { -> home.js("mpin", k) }
                if (firstKey == null) firstKey = key
                line.addView(key, LinearLayout.LayoutParams(home.u(44f), home.u(40f)).apply {
                    if (c > 0) marginStart = home.u(6f)
                })
            }
            card.addView(line, LinearLayout.LayoutParams(WRAP, WRAP).apply {
                topMargin = home.u(if (r == 0) 8f else 6f)
            })
        }

        // Action row: wide "Effacer" key and the cancel button, 6 apart.
        val bot = home.row().apply { clipChildren = false; clipToPadding = false }
        // The wide key sends the same "\b" backspace as the Delete key.
        bot.addView(padKey("Effacer", 119f) { -> home.js("mpin", "\b") },
            LinearLayout.LayoutParams(home.u(119f), home.u(40f)))
        // Falls back to "Annuler" when the JSON has no "cancel" label.
        val cancelBtn = pillBtn(j.optString("cancel", "Annuler"), false, 12f).apply {
            setOnClickListener { home.js("mcancel", sid) }
        }
        bot.addView(cancelBtn, LinearLayout.LayoutParams(home.u(125f), home.u(40f)).apply { marginStart = home.u(6f) })
        card.addView(bot, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = home.u(6f) })

        pinDots = dots
        pinErr = err
        pinPaint(j)

        root.addView(card, home.lp(WRAP, WRAP, Gravity.CENTER))
        shBox = root; shCard = card; shId = sid; open(root) { home.js("mcancel", sid) }
        // Typed digits go to the PIN, Delete acts as backspace.
        typing = { e ->
            val digit = e.unicodeChar
            val code = e.keyCode
            if (code == KeyEvent.KEYCODE_DEL) {
                home.js("mpin", "\b"); true
            } else if (digit in 48..57) {
                home.js("mpin", digit.toChar().toString()); true
            } else false
        }
        firstKey?.requestFocus()
        // The posted check runs on a later pass of the UI loop and refocuses only if this root is
        // still the stored dialog and nothing inside it holds focus.
        root.post { if (dlg === root && !root.hasFocus()) firstKey?.requestFocus() }
    }

}
