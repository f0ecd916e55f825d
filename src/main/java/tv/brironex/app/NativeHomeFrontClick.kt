/*
 * Click listener that passes its six stored values and the clicked view to a static helper on
 * NativeHomeFront.
 */
package tv.brironex.app

import android.view.View
import android.widget.TextView

import kotlin.jvm.internal.Ref

class NativeHomeFrontClick(
  private val shown: Ref.BooleanRef,
  private val eye: TextView,
  private val text: Ref.ObjectRef<*>,
  private val front: NativeHomeFront,
  private val output: TextView,
  private val ph: String
) : View.OnClickListener {
    override fun onClick(view: View?) {
        NativeHomeFront.toggleShown(shown, eye, text, front, output, ph, view)
    }
}
