/*
 * Base of the full-screen pages the hub pushes on its stack over the tab pages. The hub finds an
 * open screen by id to update it, asks back() first on Back, and calls closed() when it pops it.
 */
package tv.brironex.app

import android.graphics.Color
import android.widget.FrameLayout

/** Écran plein cadre empilé par NativeHome au-dessus des pages. */
abstract class NhScreen(val h: NativeHome) {
    /** Opaque, so the page below neither shows nor takes touches. */
    val view: FrameLayout = FrameLayout(h.act).apply { setBackgroundColor(Color.BLACK); isClickable = true }
    abstract val id: String
    abstract fun focusFirst()
    /** Intercepte le retour ; false laisse le hub dépiler l'écran. */
    open fun back(): Boolean = false
    /** Appelé quand le hub dépile l'écran. */
    open fun closed() {}
}
