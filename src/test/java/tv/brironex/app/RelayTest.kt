/*
 * Runs the Relay HTTP server on a free local port in front of a MockWebServer upstream. It sends
 * real OkHttp requests and checks both the relay's reply and the request it forwarded upstream.
 * Upstream responses are queued with enqueue and used in order, so each test's relay calls must
 * match its queue, and takeRequest reads the forwarded requests in that same order. The tests
 * cover Xtream proxying, M3U-to-JSON conversion, XMLTV, probing, playlist rewriting with range
 * passthrough, image resizing with a disk cache, the message log and static assets.
 */
package tv.brironex.app

import android.graphics.BitmapFactory
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import javax.imageio.ImageIO
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Le relais sur un port local, face à un portail local (MockWebServer). */
@RunWith(RobolectricTestRunner::class)
class RelayTest {
    private val up = MockWebServer()
    private val http = OkHttpClient()
    private lateinit var relay: Relay
    private var port = 0
    private val srv get() = "127.0.0.1:${up.port}"

    @Before fun start() {
        up.start()
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so the relay
        // can bind that port itself.
        port = ServerSocket(0).use { it.localPort }
        relay = Relay(RuntimeEnvironment.getApplication(), port).apply { start() }
    }

    /**
     * The relay is stopped before the upstream it talks to is shut down.
     */
    @After fun stop() { relay.stop(); up.shutdown() }

    /**
     * Holds code, type, body and headers copied out inside use, because the response body cannot
     * be read once the response is closed.
     */
    private class Got(val code: Int, val type: String, val body: ByteArray, val hdr: okhttp3.Headers) {
        val text get() = String(body)
    }

    private fun get(path: String, range: String? = null, post: String? = null): Got {
        val b = Request.Builder().url("http://127.0.0.1:$port$path")
        range?.let { b.header("Range", it) }
        post?.let { b.post(it.toRequestBody("application/json".toMediaType())) }
        // A missing Content-Type becomes "" so later startsWith checks fail as assertions instead
        // of throwing on null.
        return http.newCall(b.build()).execute().use { Got(it.code, it.header("Content-Type") ?: "", it.body!!.bytes(), it.headers) }
    }

    private fun body(s: String) = MockResponse().setBody(s)

    @Test fun xtream() {
        val json = """[{"category_id":"1","category_name":"Info"}]"""
        up.enqueue(body(json))
        // The user value "a b" stays percent-encoded, the trailing slash after the server is not
        // doubled, category_id is passed on and the unknown foo parameter is dropped, as the next
        // assertion shows.
        val r = get("/api/xtream?server=$srv/&user=a%20b&pass=p&action=get_live_categories&category_id=3&foo=x")
        assertEquals(200, r.code)
        assertEquals(json, r.text)
        assertEquals("/player_api.php?username=a%20b&password=p&action=get_live_categories&category_id=3", up.takeRequest().path)
        // A missing user or a missing server is expected to give 400.
        assertEquals(400, get("/api/xtream?server=$srv").code)
        assertEquals(400, get("/api/xtream?user=u").code)
        // An upstream 403 and a non-JSON body each give 502, with "répond 403" or "pas du JSON" in
        // the text.
        up.enqueue(body("{}").setResponseCode(403))
        up.enqueue(body("<html>erreur</html>"))
        for (msg in listOf("répond 403", "pas du JSON")) get("/api/xtream?server=$srv&user=u").let {
            assertEquals(502, it.code); assertTrue(it.text, msg in it.text)
        }
    }

    @Test fun m3u() {
        up.enqueue(body("#EXTM3U\n#EXTINF:-1 tvg-id=\"a.fr\" tvg-logo=\"http://l/a.png\" group-title=\"Info\" catchup=\"xc\",Chaîne A\n" +
            "http://s/a.ts\n#EXTINF:-1,B\nhttp://s/b.ts\n"))
        // Tag attributes map to logo, group, tvg and catchup, and the name is the text after the
        // comma; for the bare "#EXTINF:-1,B" entry the group falls back to "Autres" and the other
        // fields are empty.
        assertEquals("""{"channels":[{"name":"Chaîne A","url":"http://s/a.ts","logo":"http://l/a.png","group":"Info","tvg":"a.fr","catchup":"xc"},""" +
            """{"name":"B","url":"http://s/b.ts","logo":"","group":"Autres","tvg":"","catchup":""}]}""",
            get("/api/m3u?url=http://$srv/get.php").text)
    }

    @Test fun xmltv() {
        val xml = "<tv><channel id=\"a\"/></tv>"
        up.enqueue(body(xml)); up.enqueue(body(xml)); up.enqueue(body("").setResponseCode(404))
        assertEquals(xml, get("/api/xmltv?url=http://$srv/epg.xml").text)
        // The url form fetches the given path unchanged; the server form builds /xmltv.php with
        // username and password.
        assertEquals("/epg.xml", up.takeRequest().path)
        get("/api/xmltv?server=$srv&user=u&pass=p").let { assertEquals(xml, it.text); assertTrue(it.type.startsWith("application/xml")) }
        assertEquals("/xmltv.php?username=u&password=p", up.takeRequest().path)
        // With no pass, the 404 queued for this call is expected to come back as 502.
        assertEquals(502, get("/api/xmltv?server=$srv&user=u").code)
    }

    /**
     * Four probes of the same URL use the four queued replies in turn: playlist text gives hls, a
     * 188-byte body starting with 0x47 gives ts, plain text gives unknown, and an upstream 500
     * gives error with its status.
     */
    @Test fun probe() {
        up.enqueue(body("#EXTM3U\n#EXTINF:2,\na.ts\n"))
        up.enqueue(MockResponse().setBody(Buffer().write(ByteArray(188) { if (it == 0) 0x47 else 0 })))
        up.enqueue(body("bonjour").setHeader("Content-Type", "text/plain"))
        up.enqueue(body("").setResponseCode(500))
        for (kind in listOf("\"hls\"", "\"ts\"", "\"unknown\"", "\"error\",\"status\":500"))
            assertTrue(get("/api/probe?u=http://$srv/x").text.startsWith("{\"kind\":$kind"))
    }

    @Test fun stream() {
        up.enqueue(body("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k.bin\"\n#EXTINF:2,\nseg1.ts\n#EXTINF:2,\nhttp://cdn/seg2.ts\n")
            .setHeader("Content-Type", "application/vnd.apple.mpegurl"))
        val base = "http%3A%2F%2F127.0.0.1%3A${up.port}%2Flive%2F"
        // Relative key and segment URIs are resolved against the playlist's /live/ directory and
        // wrapped as /stream?u= with the full URL encoded, while the absolute cdn URL is only
        // encoded.
        assertEquals("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"/stream?u=${base}k.bin\"\n#EXTINF:2,\n/stream?u=${base}seg1.ts\n" +
            "#EXTINF:2,\n/stream?u=http%3A%2F%2Fcdn%2Fseg2.ts\n", get("/stream?u=http://$srv/live/a.m3u8").text)
        // Drops the playlist request so the next takeRequest returns the segment request.
        up.takeRequest()
        val ts = byteArrayOf(0x47, 1, 2, 3)
        up.enqueue(MockResponse().setResponseCode(206).setHeader("Content-Type", "video/mp2t")
            .setHeader("Content-Range", "bytes 4-7/100").setHeader("Accept-Ranges", "bytes").setBody(Buffer().write(ts)))
        // The Range header goes upstream unchanged, and the 206 status, Content-Range and body
        // bytes come back as sent.
        val r = get("/stream?u=http://$srv/live/seg1.ts", range = "bytes=4-7")
        assertEquals("bytes=4-7", up.takeRequest().getHeader("Range"))
        assertEquals(206, r.code)
        assertEquals("bytes 4-7/100", r.hdr["Content-Range"])
        assertArrayEquals(ts, r.body)
    }

    @Test fun img() {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", it) }
        up.enqueue(MockResponse().setBody(Buffer().write(png.toByteArray())))
        val u = "/img?u=http://$srv/p.png&w=120"
        val first = get(u).body
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(first, 0, first.size, bounds)
        // At w=120 the 400×200 source is scaled by 120/400 = 0.3, so the height is 200 × 0.3 = 60
        // and the aspect ratio holds.
        assertEquals(120 to 60, bounds.outWidth to bounds.outHeight)
        assertEquals(1, File(RuntimeEnvironment.getApplication().cacheDir, "img").list()!!.size)
        // The second request must give the same bytes from the cache, so upstream sees only one
        // request.
        assertArrayEquals(first, get(u).body)
        assertEquals(1, up.requestCount)
    }

    @Test fun messages() {
        // Posts m0 to m40, 41 messages, and the ids must be strictly increasing.
        val ids = (0..40).map { JSONObject(get("/api/message", post = """{"text":"m$it"}""").text).getLong("id") }
        assertEquals(ids.sorted().distinct(), ids)
        val all = JSONObject(get("/api/messages").text).getJSONArray("msgs")
        // Only 40 come back and the first is m1, so the oldest message, m0, was dropped.
        assertEquals(40, all.length())
        assertEquals("m1", all.getJSONObject(0).getString("text"))
        // since returns only messages with a larger id, so since=ids[39] leaves just m40.
        val last = JSONObject(get("/api/messages?since=${ids[39]}").text).getJSONArray("msgs")
        assertEquals(listOf(ids[40] to "m40"), (0 until last.length()).map { last.getJSONObject(it).let { m -> m.getLong("id") to m.getString("text") } })
    }

    @Test fun pingAssetsAnd404() {
        relay.tmdbKey = "k"
        // The ping echoes the tmdbKey set on the relay just above.
        assertEquals("""{"ok":true,"version":"5.8-android","tmdb":"k","native":true}""", get("/api/ping").text)
        for (p in listOf("/", "/index.html", "/m")) get(p).let { assertEquals(200, it.code); assertTrue(it.type.startsWith("text/html")) }
        for (p in listOf("/logo.png", "/icon-192.png")) get(p).let { assertEquals(200, it.code); assertEquals("image/png", it.type) }
        // Other asset paths and an unknown path all give 404.
        for (p in listOf("/icon-512.png", "/fonts/a.woff2", "/vendor/x.js", "/avatars/a.svg", "/a.webmanifest", "/nope"))
            assertEquals(p, 404, get(p).code)
    }
}
