package tv.brironex.app

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Runs the real MainActivity under Robolectric (create, start, resume, window focused, out of touch mode) and stands in
 * for what this machine lacks: the embedded page's script (calls of the registered JavaScript
 * interfaces, from a background thread) and the remote control (keys through the window).
 */
class Harness(echo: ((String) -> Unit)? = null) : AutoCloseable {
    private val ctl: ActivityController<MainActivity>
    val act: MainActivity
    val home get() = act.home
    val np get() = act.np
    val web: WebView get() = find(root(), WebView::class.java)!!
    /** Events the app sent to the page, "name payload" (payload text or JSON). */
    val events = ArrayList<String>()

    init {
        PageWebView.sink = { s -> echo?.invoke(s); decode(s)?.let { events.add(it) } }
        // A TV is never in touch mode: the window starts out of it, so focus asked for before the first key holds.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        ctl.windowFocusChanged(true)
        act = ctl.get()
        // Robolectric's Activity reports the focused view only when told: keep it the window's, as on a device.
        act.window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, v -> shadowOf(act).setCurrentFocus(v) }
        // The splash draws on a SurfaceView, whose holder never calls back on its own here.
        val until = System.currentTimeMillis() + 5000
        var sv: SurfaceView? = null
        while (sv == null && System.currentTimeMillis() < until) { Thread.sleep(20); idle(); sv = find(root(), SurfaceView::class.java) }
        sv?.let { v -> shadowOf(v).fakeSurfaceHolder.let { fh -> fh.callbacks.forEach { it.surfaceCreated(fh) } } }
        wait(13000)
    }

    private fun root(): View = act.window.decorView

    private fun <T> find(v: View, c: Class<T>): T? {
        if (c.isInstance(v)) return c.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), c)?.let { return it }
        return null
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun wait(ms: Int) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms.toLong()))

    /** Calls the @JavascriptInterface method of the object registered under [name], as the page would. */
    fun js(name: String, method: String, args: String): Any? {
        val obj = shadowOf(web).getJavascriptInterface(name) ?: error("no interface $name")
        val a = JSONArray(args)
        val m = obj.javaClass.methods.first { it.name == method && it.parameterCount == a.length() && it.isAnnotationPresent(JavascriptInterface::class.java) }
        val v: List<Any> = m.parameterTypes.mapIndexed { i, t ->
            when (t) {
                String::class.java -> a.get(i).toString()
                java.lang.Boolean.TYPE -> a.getBoolean(i)
                Integer.TYPE -> a.getInt(i)
                java.lang.Long.TYPE -> a.getLong(i)
                java.lang.Float.TYPE -> a.getDouble(i).toFloat()
                else -> a.getDouble(i)
            }
        }
        var out: Any? = null
        var err: Throwable? = null
        Thread { try { out = m.invoke(obj, *v.toTypedArray()) } catch (t: Throwable) { err = t } }.apply { start(); join() }
        err?.let { throw it }
        idle()
        return out
    }

    /** A command of the page to the hub, as the page sends it: NativeHome.call(cmd, json). */
    fun call(cmd: String, json: String = "{}") = js("NativeHome", "call", JSONArray().put(cmd).put(json).toString())

    /** A remote key press through the window; [long] holds it past the long-press delay. */
    fun key(code: Int, long: Boolean = false) {
        val t = SystemClock.uptimeMillis()
        send(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))
        if (long) { wait(600); send(KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, 1, 0, -1, 0, KeyEvent.FLAG_LONG_PRESS)) }
        send(KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
        idle()
    }

    private fun send(e: KeyEvent) = root().viewRootImpl.dispatchInputEvent(e)

    /** GET on the running relay: "status content-type" then the body. */
    fun get(path: String): String {
        val c = URL("http://127.0.0.1:${MainActivity.PORT}$path").openConnection() as HttpURLConnection
        val body = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
        return "${c.responseCode} ${c.contentType}\n$body"
    }

    /** Texts of the views shown, in drawing order; those inside the focused view are marked ">". */
    fun screen(): String {
        val out = StringBuilder()
        fun walk(v: View, focused: Boolean) {
            if (v.visibility != View.VISIBLE || v.alpha == 0f) return
            val f = focused || v.isFocused
            if (v is TextView && v.text.isNotBlank()) out.append(if (f) "> " else "  ").append(v.text.toString().replace("\n", " / ")).append('\n')
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), f)
        }
        walk(root(), false)
        return out.toString()
    }

    override fun close() {
        ctl.pause().stop().destroy()
        PageWebView.sink = null
    }

    companion object {
        /** "name payload" for a script that calls window.Brironex._on, else null. */
        fun decode(script: String): String? {
            val i = script.indexOf("._on(")
            if (i < 0 || !script.endsWith(")")) return null
            val a = JSONArray("[" + script.substring(i + 5, script.length - 1) + "]")
            return a.getString(0) + " " + a.get(1)
        }
    }
}

/** Records each script the app hands to a WebView (Robolectric's WebView runs none). */
@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        sink?.invoke(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        @JvmStatic var sink: ((String) -> Unit)? = null
    }
}
