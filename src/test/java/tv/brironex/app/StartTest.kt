/*
 * Checks startup of the app through Harness under Robolectric: the relay answers ping, the WebView
 * loads the relay's root on MainActivity.PORT with both bridges attached, and the splash is not
 * active. The second test plants a leftover playEng=vlc mark and compares its playBoot with
 * Settings.Global.BOOT_COUNT across two starts.
 */
package tv.brironex.app

import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsRelayPageEngineAndSplash() = Harness().use { h ->
        val ping = h.get("/api/ping")
        // h.get returns the status code followed by the body text, hence the "200" prefix.
        assertTrue(ping, ping.startsWith("200") && ping.contains("\"native\":true"))
        assertEquals("http://127.0.0.1:${MainActivity.PORT}/", shadowOf(h.web).lastLoadedUrl)
        assertSame(h.np, shadowOf(h.web).getJavascriptInterface("NativePlayer"))
        assertSame(h.home, shadowOf(h.web).getJavascriptInterface("NativeHome"))
        assertFalse(h.home.splash!!.active)
    }

    @Test
    fun leftoverVlcMarkCountsACrashOnlyFromTheSameBoot() {
        val app = RuntimeEnvironment.getApplication()
        val p = app.getSharedPreferences("nx", 0)
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 7)
        // playBoot 7 equals the boot count, so the start counts one VLC crash and clears playEng
        // to "".
        p.edit().putString("playEng", "vlc").putInt("playBoot", 7).commit()
        Harness().close()
        assertEquals(1, p.getInt("vlcCrash", 0))
        assertEquals("", p.getString("playEng", null))
        // playBoot 6 differs from boot 7, so the counter stays at 1, yet the mark is still
        // cleared.
        p.edit().putString("playEng", "vlc").putInt("playBoot", 6).commit()
        Harness().close()
        assertEquals(1, p.getInt("vlcCrash", 0))
        assertEquals("", p.getString("playEng", null))
    }
}
