/*
 * Root layout that keeps D-pad focus inside the open dialog, or inside the screens when no dialog
 * is open, and gives an active typing handler each key-down first.
 */
package tv.brironex.app

import android.app.Activity
import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout

class NativeHomeFrontFocusLayout(
    private val front: NativeHomeFront,
    activity: Activity
) : FrameLayout(activity) {

    /**
     * On the login screen with no dialog, Up from the first field goes to the shown tab and Down
     * from the last field goes to lgOk. If no target is found, focus stays where it is.
     */
    override fun focusSearch(focused: View?, direction: Int): View? {
        if (front.dlg == null && front.scr == "login" && direction == View.FOCUS_UP &&
            focused != null && focused.parent === front.fieldsCol &&
            front.fieldsCol.indexOfChild(focused) == 0) {
            front.curTab?.let { t -> if (t.isShown) return t }
        }
        if (front.dlg == null && front.scr == "login" && direction == View.FOCUS_DOWN &&
            focused != null && focused.parent === front.fieldsCol &&
            front.fieldsCol.indexOfChild(focused) == front.fieldsCol.childCount - 1) {
            return front.lgOk
        }
        return FocusFinder.getInstance().findNextFocus(front.dlg ?: front.screens, focused, direction) ?: focused
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // A typing handler that returns true consumes the key.
        front.typing?.takeIf { event.action == KeyEvent.ACTION_DOWN && it(event) }?.let { return true }
        return super.dispatchKeyEvent(event)
    }
}
