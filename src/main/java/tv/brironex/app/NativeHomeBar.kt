/*
 * Thin progress bar: a translucent track with rounded ends, filled to f (0..1) in color. Callers
 * invalidate it after changing f.
 */
package tv.brironex.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

class NativeHomeBar(c: Context) : View(c) {
    var color = Color.WHITE
    var f = 0f
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(cv: Canvas) {
        val r = height / 2f
        p.color = 0x33FFFFFF
        cv.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), r, r, p)
        p.color = color
        cv.drawRoundRect(0f, 0f, width * f.coerceIn(0f, 1f), height.toFloat(), r, r, p)
    }
}
