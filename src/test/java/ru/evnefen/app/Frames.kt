/*
 * Draws synthetic street frames for tests. dx shifts both the car and the plate sideways, so a
 * series of frames can show movement.
 */
package ru.evnefen.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

/** Test frames: a dark street, a car body and, when [plate] is given, a white plate with black text. */
object Frames {
    fun car(plate: String?, w: Int = 1280, h: Int = 720, dx: Int = 0): Bitmap {
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        c.drawColor(Color.rgb(20, 22, 28))
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = Color.rgb(150, 40, 40)
        c.drawRect(w * 0.2f + dx, h * 0.25f, w * 0.8f + dx, h * 0.85f, p)
        if (plate != null) {
            // The plate is 30% of the frame width with a 4.7:1 shape; at 1280 wide that is
            // 384×81.7 px. It is centred horizontally at 60% of the height.
            val pw = w * 0.3f; val ph = pw / 4.7f
            val x = (w - pw) / 2 + dx; val y = h * 0.6f
            p.color = Color.WHITE
            c.drawRect(x, y, x + pw, y + ph, p)
            p.color = Color.BLACK
            p.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            // The text is three quarters of the plate height, with its baseline near the plate's
            // lower edge.
            p.textSize = ph * 0.75f
            p.textAlign = Paint.Align.CENTER
            c.drawText(plate, x + pw / 2, y + ph * 0.78f, p)
        }
        return b
    }
}
