/*
 * Drives NativePlayer.vlcGet through Harness against a MockWebServer that serves a zip of real
 * libvlc libraries taken from the AAR, with the device forced to 32-bit armeabi-v7a. Progress
 * arrives as "vlc " plus JSON lines in Harness.events, and the vlcGet helper polls them until a
 * final ready or error. One test covers a full install and then vlcDrop. The other checks that a
 * tampered library and a 404 both leave no files and record the error.
 */
package tv.brironex.app

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowVMRuntime

/** Téléchargement du moteur VLC (armeabi-v7a) depuis un serveur local, par le pont NativePlayer. */
@RunWith(RobolectricTestRunner::class)
class VlcTest {
    private val up = MockWebServer()
    private val base get() = "http://127.0.0.1:${up.port}/x/"

    @Before fun abi() {
        // A 32-bit runtime with only armeabi-v7a supported makes the download ask for
        // armeabi-v7a.zip.
        ShadowVMRuntime.setIs64Bit(false)
        ShadowBuild.setSupported32BitAbis(arrayOf("armeabi-v7a"))
        up.start()
    }

    @After fun stop() = up.shutdown()

    /** Zip des bibliothèques armeabi-v7a de l'AAR libvlc-all 3.6.5 (copié par le build dans target/aar) ;
     *  `alter` change un octet de la première. */
    private fun zip(names: List<String>, alter: Boolean = false) = Buffer().also { buf ->
        ZipFile("target/aar/libvlc-all-3.6.5.aar").use { aar ->
            ZipOutputStream(buf.outputStream()).use { z ->
                for (n in names) {
                    // Reads each library from jni/armeabi-v7a/ in the AAR and stores it under lib/
                    // in the served zip.
                    val b = aar.getInputStream(aar.getEntry("jni/armeabi-v7a/$n")).readBytes()
                    // Bumping one middle byte of the first library changes its contents, which the
                    // install rejects as "Fichier refusé (empreinte)".
                    if (alter && n == names[0]) b[b.size / 2]++
                    z.putNextEntry(ZipEntry("lib/$n")); z.write(b)
                }
            }
        }
    }

    /** Évènements « vlc » jusqu'au dernier (ready ou error). */
    private fun Harness.vlcGet(): List<JSONObject> {
        // Clears old events so a ready or error from an earlier call cannot end the loop early.
        events.clear()
        js("NativePlayer", "vlcGet", "[\"$base\"]")
        // Up to 600 rounds, each sleeping 50 ms and then letting Harness run for 50 ms, before
        // giving up.
        repeat(600) {
            val ev = events.filter { it.startsWith("vlc ") }.map { JSONObject(it.substring(4)) }
            // The returned list holds every vlc event, the downloading ones plus the final one.
            if (ev.lastOrNull()?.getString("state").let { it == "ready" || it == "error" }) return ev
            Thread.sleep(50); wait(50)
        }
        throw AssertionError("vlc : $events")
    }

    /**
     * vlcState returns a JSON string with have and err fields.
     */
    private fun Harness.state() = JSONObject(js("NativePlayer", "vlcState", "[]") as String)

    @Test fun downloadsChecksInstallsAndDrops(): Unit = Harness().use { h ->
        up.enqueue(MockResponse().setBody(zip(listOf("libc++_shared.so", "libvlc.so", "libvlcjni.so"))))
        val ev = h.vlcGet()
        assertEquals("/x/vendor/vlc/3.6.5/armeabi-v7a.zip", up.takeRequest().path)
        val steps = ev.map { it.getString("state") to it.getInt("pct") }
        assertEquals("ready" to 0, steps.last())
        // All events before the last must be downloading, with pct never going down.
        val pct = steps.dropLast(1).map { (s, p) -> assertEquals("downloading", s); p }
        assertEquals(pct.sorted(), pct)
        // The first step is 0 and the last four are 92, 94, 96 and 98, before ready reports 0.
        assertEquals(listOf(0, 92, 94, 96, 98), listOf(pct.first()) + pct.takeLast(4))
        assertTrue(h.state().getBoolean("have"))
        val dir = File(h.act.filesDir, "vlc/3.6.5-armeabi-v7a")
        // The install directory holds the three libraries plus an "ok" marker file.
        assertEquals(listOf("libc++_shared.so", "libvlc.so", "libvlcjni.so", "ok"), dir.list()!!.sorted())
        h.js("NativePlayer", "vlcDrop", "[]")
        assertFalse(h.state().getBoolean("have"))
        // vlcDrop removes the whole vlc directory.
        assertFalse(File(h.act.filesDir, "vlc").exists())
    }

    @Test fun refusedLibraryAnd404LeaveNothing() = Harness().use { h ->
        up.enqueue(MockResponse().setBody(zip(listOf("libc++_shared.so"), alter = true)))
        up.enqueue(MockResponse().setResponseCode(404))
        // The tampered zip is used first and the 404 second; after each, neither filesDir/vlc nor
        // cacheDir holds any vlc entry.
        for (msg in listOf("Fichier refusé (empreinte)", "Téléchargement refusé (404)")) {
            assertEquals(msg, h.vlcGet().last().getString("msg"))
            assertEquals(emptyList<String>(), File(h.act.filesDir, "vlc").list().orEmpty().toList())
            assertEquals(emptyList<String>(), h.act.cacheDir.list().orEmpty().filter { it.startsWith("vlc") })
        }
        // The state keeps the last error message, and have stays false.
        h.state().let { assertFalse(it.getBoolean("have")); assertEquals("Téléchargement refusé (404)", it.getString("err")) }
    }
}
