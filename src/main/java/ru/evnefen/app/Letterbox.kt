/*
 * Prepares the square detector input from a bitmap and maps detector boxes back to that bitmap.
 * fill must run before unmap for each frame, because fill stores the scale and padding that unmap
 * inverts. The input buffer is overwritten on every fill, so one instance serves one frame at a
 * time.
 */
package ru.evnefen.app

import android.graphics.Bitmap
import java.nio.FloatBuffer
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Вход детектора size×size: кадр вписывается с сохранением пропорций по центру, остальное —
 * серая рамка (114). [input] — NCHW RGB 0..1 для тензора "images"; [unmap] возвращает рамку из
 * пикселей вписанного кадра в пиксели исходного.
 */
class Letterbox(private val size: Int) {
    val input: FloatBuffer = FloatBuffer.allocate(3 * size * size)
    private var scale = 1f
    private var padX = 0
    private var padY = 0

    fun fill(bmp: Bitmap) {
        // The smaller ratio keeps the whole frame inside the square. For example, 1280×720 into
        // 640 gives scale 0.5, a 640×360 image, padX 0 and padY 140.
        scale = min(size.toFloat() / bmp.width, size.toFloat() / bmp.height)
        val w = max(1, (bmp.width * scale).roundToInt())
        val h = max(1, (bmp.height * scale).roundToInt())
        padX = (size - w) / 2
        padY = (size - h) / 2
        val src = if (w == bmp.width && h == bmp.height) bmp else Bitmap.createScaledBitmap(bmp, w, h, true)
        val px = IntArray(w * h)
        src.getPixels(px, 0, w, 0, 0, w, h)
        if (src !== bmp) src.recycle()
        val a = input.array()
        val plane = size * size
        // The whole buffer is reset to the pad value first, so bands left by an earlier frame of
        // another shape never survive.
        a.fill(PAD)
        for (y in 0 until h) for (x in 0 until w) {
            val c = px[y * w + x]
            val i = (y + padY) * size + x + padX
            a[i] = ((c shr 16) and 255) / 255f
            a[plane + i] = ((c shr 8) and 255) / 255f
            a[2 * plane + i] = (c and 255) / 255f
        }
        input.rewind()
    }

    /**
     * Reverses fill by subtracting the padding, dividing by the scale and clamping to the source
     * size. For example, y 240 with padY 140 and scale 0.5 maps back to 200.
     */
    fun unmap(x1: Float, y1: Float, x2: Float, y2: Float, w: Int, h: Int): Box = Box(
        ((x1 - padX) / scale).coerceIn(0f, w.toFloat()), ((y1 - padY) / scale).coerceIn(0f, h.toFloat()),
        ((x2 - padX) / scale).coerceIn(0f, w.toFloat()), ((y2 - padY) / scale).coerceIn(0f, h.toFloat()),
    )

    private companion object {
        const val PAD = 114 / 255f
    }
}
