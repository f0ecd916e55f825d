/*
 * Click listener that passes its six stored values and the clicked view to a static helper on
 * NativeHomeFront.
 */
package tv.brironex.app

import android.view.View
import android.widget.TextView

import kotlin.jvm.internal.Ref

class NativeHomeFrontClick(
  private val flag: Ref.BooleanRef,
  private val firstText: TextView,
  private val ref: Ref.ObjectRef<*>,
  private val front: NativeHomeFront,
  private val secondText: TextView,
  private val value: String
) : View.OnClickListener {
    override fun onClick(view: View?) {
        NativeHomeFront.`$r8$lambda$uoWwEIjWzFzhex_qlju9VCIyO1I`(flag, firstText, ref, front, secondText, value, view)
    }
}
