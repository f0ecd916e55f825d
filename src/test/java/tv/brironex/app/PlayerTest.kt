/*
 * Calls the NativePlayer bridge through Harness.js as the page does, on an HLS playlist and a TS
 * file served from /media test resources by a local MockWebServer. Each test polls the event list
 * while advancing the clock until the wanted player event arrives. The tests then check event
 * order to the end of playback, pause, seek and the accessors, track listing, and the error and
 * engine value after asking for VLC.
 */
package tv.brironex.app

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** NativePlayer comme la page l'appelle, sur un HLS (3 segments d'1 s) et un TS servis en local. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * Every request path maps to a classpath resource under /media, and a missing resource answers
     * 404.
     */
    private val up = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                PlayerTest::class.java.getResourceAsStream("/media" + request.path)
                    ?.use { MockResponse().setBody(Buffer().write(it.readBytes())) } ?: MockResponse().setResponseCode(404)
        }
        // start() binds a local port, read later as up.port.
        start()
    }

    @After fun stop() = up.shutdown()

    private fun Harness.load(file: String, kind: String) =
        js("NativePlayer", "load", "[\"http://127.0.0.1:${up.port}/$file\",\"$kind\",false,0]")

    /** Fait tourner l'horloge jusqu'à l'évènement `ev` envoyé à la page. */
    private fun Harness.until(ev: String): String {
        // Up to 400 rounds of a 10 ms sleep plus 100 ms of clock, about 40 s of clock; returns the
        // first matching event so callers can compare its full text.
        repeat(400) { events.firstOrNull { it.startsWith(ev) }?.let { return it }; Thread.sleep(10); wait(100) }
        throw AssertionError("$ev absent : $events")
    }

    @Test fun hlsAndTsPlayToTheEnd(): Unit = Harness().use { h ->
        for ((file, kind) in listOf("v.m3u8" to "hls", "v0.ts" to "ts")) {
            // Cleared per file so each run's order is checked on its own events.
            h.events.clear()
            h.load(file, kind)
            h.until("state {\"state\":\"ended\"")
            // Only the part before the first comma is kept, so a state event compares as e.g.
            // state {"state":"ready" whatever fields follow.
            val seen = h.events.map { it.substringBefore(",") }
            val order = listOf("state {\"state\":\"ready\"", "playing {}", "state {\"state\":\"ended\"").map { seen.indexOf(it) }
            // indexOf gives the first occurrence, so all three must occur, in ready, playing,
            // ended order.
            assertTrue("$kind $seen", order.none { it < 0 } && order == order.sorted())
        }
    }

    @Test fun controlsAndAccessors(): Unit = Harness().use { h ->
        h.load("v.m3u8", "hls")
        h.until("playing")
        h.js("NativePlayer", "pause", "[]")
        h.js("NativePlayer", "seek", "[1.5]")
        h.wait(300)
        // Three 1 s segments give a duration of 3.0; after pause and a seek to 1.5 the position
        // holds at 1.5 and isPlaying is false.
        assertEquals(listOf(1.5, 3.0, false), listOf("position", "duration", "isPlaying").map { h.js("NativePlayer", it, "[]") })
        assertTrue(h.events.any { it == "pause {}" })
        assertEquals(1, JSONObject(h.js("NativePlayer", "tracks", "[]") as String).getJSONArray("audio").length())
        // Selecting an out-of-range index must leave the player running.
        h.js("NativePlayer", "selectTrack", "[\"audio\",0,9]")   // an index from an older list: no change, no crash
        h.events.clear()
        h.js("NativePlayer", "play", "[]")
        h.until("state {\"state\":\"ended\"")
        h.wait(300)
        // Once ended, position stays at the full 3.0.
        assertEquals(3.0, h.js("NativePlayer", "position", "[]"))
    }

    @Test fun vlcWithoutEngineReportsError(): Unit = Harness().use { h ->
        h.js("NativePlayer", "setEngine", "[\"vlc\"]")
        h.load("v.m3u8", "hls")
        assertEquals("error {\"code\":\"VLC\",\"msg\":\"moteur indisponible\",\"http\":0}", h.until("error"))
        assertEquals("exo", h.js("NativePlayer", "engine", "[]"))
    }
}
