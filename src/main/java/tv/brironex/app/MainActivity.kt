package tv.brironex.app

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.webkit.WebView
import android.widget.FrameLayout

/**
 * Démarrage : relais local (127.0.0.1:PORT), page web embarquée dans une WebView, moteur vidéo
 * (JavascriptInterface « NativePlayer »), accueil natif (JavascriptInterface « NativeHome ») et
 * splash. Les touches vont d'abord à l'accueil natif.
 */
class MainActivity : Activity() {
    lateinit var home: NativeHome
    lateinit var np: NativePlayer
    private lateinit var relay: Relay

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        countVlcCrash()
        relay = Relay(this, PORT).apply { start() }
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        val web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            setBackgroundColor(Color.TRANSPARENT)
        }
        root.addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setContentView(root)
        np = NativePlayer(this, web, root)
        web.addJavascriptInterface(np, "NativePlayer")
        home = NativeHome(this, root, web)
        home.np = np
        web.addJavascriptInterface(home, "NativeHome")
        home.splash = NativeHomeSplash(this, root, home.accent)
        web.loadUrl("http://127.0.0.1:$PORT/")
    }

    /** VLC marque playEng="vlc" (et playBoot) avant de jouer et l'efface à l'arrêt : une marque restée
     *  depuis ce même démarrage de l'appareil est un plantage. */
    private fun countVlcCrash() {
        val p = getSharedPreferences("nx", MODE_PRIVATE)
        if (p.getString("playEng", "") != "vlc") return
        val boot = Settings.Global.getInt(contentResolver, Settings.Global.BOOT_COUNT, 0)
        p.edit().putString("playEng", "")
            .apply { if (p.getInt("playBoot", -1) == boot) putInt("vlcCrash", p.getInt("vlcCrash", 0) + 1) }
            .apply()
    }

    override fun dispatchKeyEvent(e: KeyEvent): Boolean = home.key(e) || super.dispatchKeyEvent(e)

    override fun onPause() { super.onPause(); np.onPause() }

    override fun onResume() { super.onResume(); np.onResume() }

    override fun onDestroy() {
        np.release()
        relay.stop()
        super.onDestroy()
    }

    companion object {
        /** Port du relais local. */
        const val PORT = 8377
    }
}
