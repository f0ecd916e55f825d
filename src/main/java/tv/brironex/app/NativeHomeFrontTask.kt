/*
 * Runnable that keeps eight values and, when run, passes them in constructor order to a static
 * helper on NativeHomeFront.
 */
package tv.brironex.app

import android.widget.LinearLayout
import android.widget.TextView

import org.json.JSONObject

class NativeHomeFrontTask(
  private val layout: LinearLayout,
  private val flag: Boolean,
  private val item: JSONObject,
  private val front: NativeHomeFront,
  private val value: String,
  private val firstText: TextView,
  private val secondText: TextView,
  private val thirdText: TextView
) : Runnable {
    override fun run() {
        NativeHomeFront.`$r8$lambda$fxJy4MFGYjJm96_EVnz4MWuprKk`(layout, flag, item, front, value, firstText, secondText, thirdText)
    }
}
