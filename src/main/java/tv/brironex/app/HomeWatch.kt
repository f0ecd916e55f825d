package tv.brironex.app

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent

/**
 * Service d'accessibilité « HomeWatch » : tant que la préférence keepHome (nx, défaut oui) tient,
 * l'accueil d'origine qui passe au premier plan (touche Accueil, démarrage de la clé) ramène ici ;
 * sur non, il laisse l'interface d'origine tranquille.
 */
class HomeWatch : AccessibilityService() {
    override fun onAccessibilityEvent(e: AccessibilityEvent) {
        if (e.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = e.packageName?.toString() ?: return
        if (pkg == packageName || !getSharedPreferences("nx", MODE_PRIVATE).getBoolean("keepHome", true)) return
        val homes = packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
        if (homes.none { it.activityInfo.packageName == pkg }) return
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    override fun onInterrupt() {}

    companion object {
        /** Le service est-il activé dans les réglages d'accessibilité du système ? */
        fun enabled(ctx: Context): Boolean {
            val me = ComponentName(ctx, HomeWatch::class.java)
            val on = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
            return on.split(':').any { ComponentName.unflattenFromString(it) == me }
        }
    }
}
