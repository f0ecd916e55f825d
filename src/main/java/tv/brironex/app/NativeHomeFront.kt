/*
 * Holds the view references and mutable state for a home front end placed in an Activity's
 * FrameLayout. It covers a profile row with a title and a manage action, a login panel with form
 * fields, tabs, code and URL text, a progress window with a bar, fill, percentage and number
 * labels, and one optional dialog slot. Most views are vals that stay fixed for the object's life,
 * while the dialog, key handling, current tab and the sh group are swapped at run time through
 * nullable vars.
 */
package tv.brironex.app

import android.app.Activity
import android.graphics.Bitmap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.util.HashMap
import java.util.TreeMap
import org.json.JSONArray

class NativeHomeFront(activity: Activity, container: FrameLayout, host: NativeHome) {
    private val act = activity
    private val h = host
    internal val screens: FrameLayout
    private val view: FrameLayout
    internal var dlg: ViewGroup? = null
    private var dlgBack: View? = null
    private var dlgCancel: (() -> Unit)? = null
    /**
     * Optional key handler that takes a KeyEvent and returns a Boolean; null when none is
     * installed.
     */
    internal var typing: ((KeyEvent) -> Boolean)? = null
    private val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    private val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    internal var curTab: View? = null
    /**
     * Must be assigned before its first read, or Kotlin throws
     * UninitializedPropertyAccessException; the same holds for pinErr and pinDots.
     */
    private lateinit var scr: String
    private val INK: Int
    private val WHITE: Int
    private val GREY: Int
    private val DIM: Int
    private val SOFT: Int
    private val RED: Int
    private val GREEN: Int
    private val K_INK: Int
    private val K_MAIN: Int
    private val K_SOFT: Int
    private val shade: View
    private val whoBox: LinearLayout
    private val whoTitle: TextView
    private val whoRow: LinearLayout
    private val whoManage: TextView
    private val loginBox: FrameLayout
    private val procBox: LinearLayout
    private val prOk: TextView
    private val prErr: TextView
    private lateinit var pinErr: TextView
    private lateinit var pinDots: List<TextView>
    private var pinKid = false
    private val glow: View
    private var whoBack = false
    private var whoCur = ""
    private var whoSig = ""

    private var lgFields: JSONArray? = null
    private var lgCanCancel = false
    private var lgBusy = false
    private var tabSig = ""
    private var fieldSig = ""
    private val vals = HashMap<String, String>()       // current value per field key
    private val repaint = HashMap<String, Runnable>()

    internal val fieldsCol: LinearLayout
    internal val lgOk: TextView
    /**
     * Values are nullable, so a null from get cannot tell a missing key from a stored null;
     * containsKey separates the two cases.
     */
    private val picCache = HashMap<String, Bitmap?>()

    private val lgTitle: TextView
    private val lgSub: TextView
    private val qr: Qr
    private val qrTitle: TextView
    private val qrText: TextView
    private val qrCode: TextView
    private val qrChip: TextView
    private val qrUrl: TextView
    private val devLab: TextView
    private val devVal: TextView
    private val tabsRow: LinearLayout
    private val lgNote: TextView
    private val lgMsg: TextView
    private val lgCancel: TextView
    private val lgDemo: TextView
    // Progress window
    private val prTitle: TextView
    private val prSub: TextView
    private val prBar: FrameLayout
    private val prFill: View
    private val prPct: TextView
    private val prNums: List<TextView>
    private var shId: String? = null
    private var shCard: LinearLayout? = null
    private var shBox: FrameLayout? = null
    /**
     * TreeMap keeps the Int keys sorted, so iterating visits views in ascending key order, for
     * example 0, 2, 5, whatever order they were inserted in.
     */
    private val shViews = TreeMap<Int, View>()
}
