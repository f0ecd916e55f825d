/*
 * Base contract for natively drawn home pages. Subclasses supply a view and first focus, and may
 * override the back and shown hooks.
 */
package tv.brironex.app

import android.view.View

/** Page de l'accueil dessinée en natif. */
abstract class NativeHomePage(val h: NativeHome) {
    abstract val view: View
    /** Donne le focus au premier élément de la page. */
    abstract fun focusFirst(): Boolean
    /** Intercepte le retour ; false si la page ne le traite pas. */
    open fun back(): Boolean = false
    /** Réagit à son affichage / à son masquage. */
    open fun shown(on: Boolean) {}
}
