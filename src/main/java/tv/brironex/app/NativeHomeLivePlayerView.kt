/*
 * Root view for the live player. While player.on is true, key presses go to the player before its
 * children; otherwise it behaves like a plain FrameLayout.
 */
package tv.brironex.app

import android.app.Activity
import android.view.KeyEvent
import android.widget.FrameLayout

internal class NativeHomeLivePlayerView(private val player: NativeHomeLivePlayer, activity: Activity) : FrameLayout(activity) {
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        if (!player.on) return super.dispatchKeyEvent(e)
        if (e.action == KeyEvent.ACTION_DOWN) {
            // Le lecteur d'abord, puis la vue ; le déplacement n'a lieu que si la vue n'a pas pris la touche.
            if (player.key(e)) { player.wake(); return true }
            val handled = super.dispatchKeyEvent(e)
            if (!handled) player.move(e.keyCode)
            player.wake()
            // The child's result wins, and player.nav gets a chance only when no child consumed
            // the key.
            return handled || player.nav(e.keyCode)
        }
        return super.dispatchKeyEvent(e) || player.nav(e.keyCode)
    }
}
