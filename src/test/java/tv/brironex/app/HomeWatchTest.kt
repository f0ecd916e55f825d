/*
 * Tests the accessibility service that watches which window comes to the front. Its enabled check
 * is driven only by the secure accessibility-services setting. A window-state event brings
 * MainActivity back only when the event's package resolves for the HOME intent and the "keepHome"
 * flag in the "nx" preferences has not been set to false.
 */
package tv.brironex.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeWatchTest {
    @Test
    fun enabledFollowsTheAccessibilitySettings() {
        // Robolectric creates the service without the system enabling it, so the setting alone
        // decides what enabled returns.
        val svc = Robolectric.buildService(HomeWatch::class.java).create().get()
        assertFalse(HomeWatch.enabled(svc))
        // The setting is a colon-separated list of flattened component names, and this service's
        // entry comes second, so the check has to read past the first entry.
        Settings.Secure.putString(svc.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "other/.X:tv.brironex.app/.HomeWatch")
        assertTrue(HomeWatch.enabled(svc))
    }

    @Test
    fun anotherHomeInFrontBringsTheAppBackOnlyWhileKept() {
        val svc = Robolectric.buildService(HomeWatch::class.java).create().get()
        val home = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.other.home"; name = "Home" } }
        // Makes com.other.home resolve for the MAIN + HOME intent, so it counts as another home
        // app.
        shadowOf(svc.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home)
        fun front(pkg: String) = svc.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })
        front("com.some.app")
        // A front window from a package that is not a home app starts nothing.
        assertNull(shadowOf(svc).nextStartedActivity)
        front("com.other.home")
        assertEquals(MainActivity::class.java.name, shadowOf(svc).nextStartedActivity.component!!.className)
        // commit() writes synchronously, so the next event already sees keepHome as false and
        // starts nothing.
        svc.getSharedPreferences("nx", 0).edit().putBoolean("keepHome", false).commit()
        front("com.other.home")
        assertNull(shadowOf(svc).nextStartedActivity)
    }
}
