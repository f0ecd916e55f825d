/*
 * While the player is on, player.key gets each key-down first, and if it takes the key the
 * children never see it. Otherwise the children get it, player.move gets unhandled keys,
 * player.wake always runs and player.nav is the last fallback.
 */
package tv.brironex.app

import android.app.Activity
import android.view.KeyEvent
import android.widget.FrameLayout

/**
 * Racine du player — elle reçoit les touches avant les vues enfants pendant la lecture.
 */
class NativeHomePlayerView internal constructor(
    private val player: NativeHomePlayer,
    act: Activity
) : FrameLayout(act) {

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // Lecteur fermé : comportement normal.
        if (!player.on) return super.dispatchKeyEvent(e)
        if (e.action == KeyEvent.ACTION_DOWN) {
            if (player.key(e)) { player.wake(); return true }
            val handled = super.dispatchKeyEvent(e)
            if (!handled) player.move(e.keyCode)
            player.wake()
            return handled || player.nav(e.keyCode)
        }
        // Key-up and other actions skip key, move and wake.
        return super.dispatchKeyEvent(e) || player.nav(e.keyCode)
    }
}
