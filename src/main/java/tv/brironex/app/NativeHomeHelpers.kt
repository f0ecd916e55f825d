/*
 * Two standalone helpers. One reduces an image to a dark, moderately saturated color, and the
 * other measures how far the current time lies between two timestamps.
 */
package tv.brironex.app

import android.graphics.Bitmap
import android.graphics.Color

// Teinte dominante d'une image (pondérée par la saturation et la luminosité des pixels),
// ramenée à une saturation modérée et assombrie ; couleur neutre si l'image est absente ou trop grise.
fun nhTint(b: Bitmap?): Int {
    val fallback = Color.parseColor("#232738")
    if (b == null) return fallback
    return try {
        // Filtered scaling to 8×8 averages the image into 64 samples, so the loop costs the same
        // for any size.
        val s = Bitmap.createScaledBitmap(b, 8, 8, true)
        var r = 0f; var g = 0f; var bl = 0f; var w = 0f
        val hsv = FloatArray(3)
        for (y in 0 until 8) for (x in 0 until 8) {
            val c = s.getPixel(x, y); if (Color.alpha(c) < 120) continue
            Color.colorToHSV(c, hsv)
            // A gray pixel (saturation 0) still weighs 0.04, while a vivid, bright one weighs
            // 1.04, so colorful areas dominate the average.
            val ww = 0.04f + hsv[1] * hsv[2]
            r += Color.red(c) * ww; g += Color.green(c) * ww; bl += Color.blue(c) * ww; w += ww
        }
        if (w <= 0) return fallback
        val avg = Color.rgb((r / w).toInt().coerceIn(0, 255), (g / w).toInt().coerceIn(0, 255),
            (bl / w).toInt().coerceIn(0, 255))
        Color.colorToHSV(avg, hsv)
        if (hsv[1] < 0.16f) return fallback
        // Example: an average with saturation 0.9 becomes 0.68 at brightness 0.30; below 0.16 it
        // counts as gray.
        hsv[1] = hsv[1].coerceIn(0.38f, 0.68f); hsv[2] = 0.30f
        Color.HSVToColor(hsv)
    } catch (_: Throwable) { fallback }
}

// Avancement (0..1) de l'instant présent entre le début s et la fin e.
fun nhPct(s: Long, e: Long) = if (e <= s) 0f else ((System.currentTimeMillis() - s).toFloat() / (e - s)).coerceIn(0f, 1f)
