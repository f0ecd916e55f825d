/*
 * Runnable that keeps eight values and, when run, passes them in constructor order to a static
 * helper on NativeHomeFront.
 */
package tv.brironex.app

import android.widget.LinearLayout
import android.widget.TextView

import org.json.JSONObject

class NativeHomeFrontTask(
  private val row: LinearLayout,
  private val sel: Boolean,
  private val f: JSONObject,
  private val front: NativeHomeFront,
  private val id: String,
  private val valView: TextView,
  private val labelView: TextView,
  private val chev: TextView
) : Runnable {
    override fun run() {
        NativeHomeFront.repaintField(row, sel, f, front, id, valView, labelView, chev)
    }
}
