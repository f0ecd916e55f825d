package tv.brironex.app

import android.view.KeyEvent
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README "Run"): the real app under Robolectric, driven by an optional steps file
 * (-Dsteps=FILE), one step a line: `js <Name> <method> <JSON array>`, `key <KEYCODE_…> [long]`,
 * `wait <ms>`, `get <path>`, `screen`. Each script the app hands to the page prints as "page: …".
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        Harness { println("page: $it") }.use { h ->
            val steps = System.getProperty("steps")?.takeIf { it.isNotBlank() }?.let { File(it).readLines() } ?: emptyList()
            for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
                println("> $line")
                val p = line.split(Regex("\\s+"), 4)
                when (p[0]) {
                    "js" -> h.js(p[1], p[2], p.getOrElse(3) { "[]" })?.let { println("= $it") }
                    "key" -> h.key(KeyEvent.keyCodeFromString(p[1]), p.getOrNull(2) == "long")
                    "wait" -> h.wait(p[1].toInt())
                    "get" -> h.get(p[1]).let { println(it.take(it.indexOf('\n') + 401)) }
                    "screen" -> print(h.screen())
                    else -> println("? unknown step")
                }
            }
            print(h.screen())
        }
    }
}
