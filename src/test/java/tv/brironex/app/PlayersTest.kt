/*
 * Checks the live and VOD player overlays through bridge calls and remote keys, and the hub's
 * screen stack beneath them. Payloads are built with the o and a JSON helpers, so odd characters
 * are escaped by JSONObject. take() reads and clears the events, so each step asserts exactly what
 * it sent. The player tests show that an overlay hides the screen under it, that its banner hides
 * and comes back, and that after close focus returns to the very view that held it before. The
 * last test checks that BACK and pop each close only the top screen and that an odd id comes back
 * unchanged.
 */
package tv.brironex.app

import android.view.KeyEvent
import android.widget.TextView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Les lecteurs (direct et VOD) par le pont et la télécommande, et les règles du hub sous eux. */
@RunWith(RobolectricTestRunner::class)
class PlayersTest {
    /**
     * Putting values through JSONObject escapes them, which keeps ids with quotes or newlines
     * intact in payloads.
     */
    private fun o(vararg kv: Pair<String, Any>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, v) } }
    private fun a(vararg v: Any) = JSONArray().apply { v.forEach { put(it) } }

    /** Empile la fiche id (titre t) ; le focus va à son bouton ▶. */
    private fun Harness.detail(id: String, t: String) { call("open.detail", o("id" to id, "t" to t).toString()); wait(300) }
    /**
     * Null when focus is not on a TextView.
     */
    private fun Harness.focused() = (act.currentFocus as? TextView)?.text?.toString()
    private fun Harness.sees(vararg s: String) = screen().let { sc -> s.forEach { assertTrue("$it absent:\n$sc", sc.contains(it)) } }
    /**
     * Copies before clearing, so the returned list survives the clear.
     */
    private fun Harness.take(): List<String> = ArrayList(events).also { events.clear() }

    @Test fun livePlayerKeysZapNumberFavouriteWakeAndGiveFocusBack(): Unit = Harness().use { h ->
        h.call("show"); h.detail("d", "Film")
        // Saved so the end of the test can check that the same view gets focus back.
        val before = h.act.currentFocus!!
        val now = System.currentTimeMillis()
        val chan = o("id" to "7", "t" to "France 2", "p" to "Journal")
        h.call("liveplayer.set", o("on" to true, "id" to "7", "n" to "France 2", "full" to 1, "groups" to a("Infos"),
            "strip" to o("g" to "Infos", "chans" to a(chan)), "now" to o("t" to "Journal de 20h", "s" to now - 60000, "e" to now + 600000)).toString())
        h.wait(300)
        h.sees("Infos", "France 2", "Journal de 20h")
        assertFalse(h.screen().contains("Film"))
        h.events.clear()
        // Channel up, the digit 5 and the red key send lzap 1, lnum 5 and an empty lfav.
        for (k in listOf(KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_PROG_RED)) h.key(k)
        // After 6000 ms of clock without keys the banner hides, leaving no text on screen.
        h.wait(6000)
        assertEquals("", h.screen().trim())
        // DOWN with the banner hidden zaps the other way (lzap -1) but shows nothing; OK brings
        // the banner back with the channel focused.
        h.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("", h.screen().trim())
        h.key(KeyEvent.KEYCODE_DPAD_CENTER); h.wait(300)
        h.sees("> France 2", "Journal de 20h")
        assertEquals(listOf("lzap 1", "lnum 5", "lfav ", "lzap -1"), h.take())
        // Erreur persistante : le bandeau se cache, OK relance ; puis Retour remonte jusqu'à lclose.
        h.call("liveplayer.state", o("msg" to "Flux indisponible", "sticky" to true).toString()); h.wait(300)
        h.sees("Flux indisponible / OK pour réessayer")
        h.key(KeyEvent.KEYCODE_DPAD_CENTER)
        h.call("liveplayer.state", o("msg" to "").toString())
        h.key(KeyEvent.KEYCODE_DPAD_CENTER); h.wait(300)
        // With the message cleared, OK shows the banner again; the first BACK hides it and the
        // second sends lclose.
        h.key(KeyEvent.KEYCODE_BACK); h.wait(300)
        assertEquals("", h.screen().trim())
        h.key(KeyEvent.KEYCODE_BACK)
        assertEquals(listOf("lretry ", "lclose "), h.take())
        // Only the page's liveplayer.close removes the player, and focus goes back to the view
        // saved before it opened.
        h.call("liveplayer.close"); h.wait(300)
        assertSame(before, h.act.currentFocus)
        h.sees("Film")
    }

    @Test fun vodPlayerShowsTitleAndItsKeysPauseSeekPlayNextAndCancel(): Unit = MockWebServer().use { up ->
        up.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = PlayersTest::class.java.getResourceAsStream("/media" + request.path)
                ?.use { MockResponse().setBody(Buffer().write(it.readBytes())) } ?: MockResponse().setResponseCode(404)
        }
        Harness().use { h ->
            fun until(ev: String) {
                // Polls like the PlayerTest helper: 400 rounds of a 10 ms sleep plus 100 ms of
                // clock.
                repeat(400) { if (h.events.any { it.startsWith(ev) }) return; Thread.sleep(10); h.wait(100) }
                throw AssertionError("$ev absent : ${h.events}")
            }
            h.call("player.set", o("on" to true, "tok" to 1, "id" to "s1", "t" to "Série X", "sub" to "S1 E2", "next" to o("lab" to "S1 E3")).toString())
            h.js("NativePlayer", "load", "[\"http://127.0.0.1:${up.port}/v.m3u8\",\"hls\",false,0]")
            until("playing")
            h.events.clear()
            // OK while playing pauses and shows the title and subtitle.
            h.key(KeyEvent.KEYCODE_DPAD_CENTER)
            until("pause")
            h.wait(300)
            h.sees("Série X", "S1 E2")
            h.key(KeyEvent.KEYCODE_DPAD_RIGHT)
            h.wait(600)
            // After RIGHT the position reads 1.0 of the 3 s stream, shown as 00:01 elapsed and
            // -00:02 left.
            assertEquals(1.0, h.js("NativePlayer", "position", "[]"))
            h.sees("00:01", "-00:02")
            h.events.clear()
            h.key(KeyEvent.KEYCODE_DPAD_CENTER)
            until("playing")
            h.key(KeyEvent.KEYCODE_MEDIA_NEXT)
            // MEDIA_NEXT sends pnext; with the countdown cd 5 set, LEFT sends pcancel.
            h.call("player.state", o("cd" to 5).toString())
            h.key(KeyEvent.KEYCODE_DPAD_LEFT)
            assertEquals(listOf("pnext ", "pcancel "), h.events.filter { it.startsWith("pnext") || it.startsWith("pcancel") })
        }
    }

    @Test fun vodPlayerRowsSendEpisodeAndPersonThenBackClosesAndFocusReturns(): Unit = Harness().use { h ->
        h.call("show"); h.detail("d", "Film")
        val before = h.act.currentFocus!!
        h.call("player.set", o("on" to true, "tok" to 1, "id" to "s1", "t" to "Série X",
            "eps" to a(o("id" to "e3", "t" to "Épisode 3", "k" to "ep")), "cast" to a(o("id" to "p9", "t" to "Actrice", "p" to "", "k" to "cast"))).toString())
        h.wait(300)
        // player.set alone shows no text until player.state opens a tab.
        assertEquals("", h.screen().trim())
        h.events.clear()
        for (tab in listOf("eps", "cast")) {
            h.call("player.state", o("tab" to tab).toString()); h.wait(300)
            h.key(KeyEvent.KEYCODE_DPAD_DOWN); h.wait(300)
            // For each tab, DOWN enters its row and OK sends the item: ep joins player id and
            // episode id, and pperson joins person id, name and the empty p, hence the trailing |.
            h.key(KeyEvent.KEYCODE_DPAD_CENTER)
        }
        h.sees("Info", "Suivants", "Distribution", "> Actrice")
        assertEquals(listOf("ep s1|e3", "pperson p9|Actrice|"), h.take())
        // The first BACK leaves the rows and sends nothing; the second sends pclose, and only
        // player.close removes the player.
        h.key(KeyEvent.KEYCODE_BACK)
        assertEquals(listOf<String>(), h.take())
        h.key(KeyEvent.KEYCODE_BACK)
        assertEquals(listOf("pclose "), h.take())
        h.call("player.close"); h.wait(300)
        assertSame(before, h.act.currentFocus)
        h.sees("Film", "> ▶   Lecture")
    }

    @Test fun screenStackBackAndPopGiveFocusBelowPayloadsStayIntactUnitsFitTheScreen(): Unit = Harness().use { h ->
        val w = h.act.window.decorView.width
        // u() scales from a width of 960 units: u(960) is the full decor width and u(480) half of
        // it, e.g. 540 for a 1080 px width.
        assertEquals(listOf(w, w / 2), listOf(h.home.u(960f), h.home.u(480f)))
        // Quote, backslash, newline, apostrophe and an accented letter must survive the JSON and
        // bridge round trip unchanged.
        val odd = "a\"b\\c\nd'é"
        h.call("show"); h.detail(odd, "Film A")
        // RIGHT from ▶ focuses "+", the focus that must come back later.
        h.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("+", h.focused())
        h.detail("b", "Film B")
        h.sees("Film B", "> ▶   Lecture")
        assertFalse(h.screen().contains("Film A"))
        h.events.clear()
        // BACK closes only the top screen, sends closed with its id and returns focus to "+" on
        // the screen below.
        h.key(KeyEvent.KEYCODE_BACK); h.wait(300)
        assertEquals(listOf("closed b"), h.take())
        h.sees("Film A")
        assertEquals("+", h.focused())
        h.detail("c", "Film C")
        // The page's pop closes the top screen the same way as BACK.
        h.call("pop"); h.wait(300)
        assertEquals(listOf("closed c"), h.take())
        assertEquals("+", h.focused())
        h.key(KeyEvent.KEYCODE_BACK); h.wait(300)
        // The last BACK closes Film A, whose odd id comes back exactly, and the stack is empty.
        assertEquals(listOf("closed $odd"), h.take())
        assertEquals("", h.screen().trim())
        // Vers la barre d'onglets de la page : la WebView de Robolectric refuse le focus, aucune vue native ne le garde.
        assertTrue(h.act.currentFocus.let { it == null || it === h.web })
        // pop on an empty stack sends no event.
        h.call("pop")
        assertEquals(listOf<String>(), h.take())
    }
}
