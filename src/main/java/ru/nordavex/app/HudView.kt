/*
 * Draws a heads-up layer over a camera preview: an animated scan band, four corner brackets, and a
 * rounded box with an optional label pill for each recognized overlay. show() stores the overlays
 * and the source frame size and asks for a redraw. onDraw maps frame coordinates to view pixels
 * with a center-crop scale. The animator is started on attach and cancelled on detach, and each of
 * its ticks updates scanY and redraws.
 */
package ru.nordavex.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import ru.evnefen.app.Overlay

/** Поверх живого превью: скобки как на лобовом стекле + анимированная линия
 *  сканирования + рамки и подписи распознанных номеров. */
class HudView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    /**
     * Converts dp to pixels; every size in this view is multiplied by it.
     */
    private val density = resources.displayMetrics.density
    private val corner = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 3f * density
        color = 0xCCFFFFFF.toInt(); strokeCap = Paint.Cap.ROUND
        setShadowLayer(10f * density, 0f, 0f, 0xFFA78BFA.toInt())
    }
    private val box = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2.5f * density
    }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 15f * density; color = 0xFF060716.toInt()
    }
    private val labelBg = Paint(Paint.ANTI_ALIAS_FLAG)
    private val scan = Paint()

    /**
     * fw and fh start at 1 so the scale division has a non-zero divisor before show() is first
     * called.
     */
    private var items = listOf<Overlay>(); private var fw = 1; private var fh = 1
    private var scanY = 0f

    fun setTypeface(tf: Typeface) { label.typeface = tf }

    fun show(list: List<Overlay>, frameW: Int, frameH: Int) {
        items = list; fw = frameW; fh = frameH; invalidate()
    }

    /**
     * scanY runs linearly from 0 to 1 over 2.6 s and repeats without end.
     */
    private val anim = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 2600; repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { scanY = it.animatedValue as Float; invalidate() }
    }

    // программный слой, чтобы рисовались тени линий и рамок
    init { setLayerType(LAYER_TYPE_SOFTWARE, null) }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); anim.start() }
    override fun onDetachedFromWindow() { anim.cancel(); super.onDetachedFromWindow() }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()

        // линия сканирования
        val sy = scanY * (h + 160 * density) - 80 * density
        // sy runs from -80dp to h+80dp, so the 70dp band starts and ends fully off-screen; e.g.
        // h=1000px, density 2, scanY 0.5 gives sy=0.5*1320-160=500. The gradient is rebuilt each
        // frame because sy moves, fading from transparent at the top to brightest at the leading
        // edge.
        scan.shader = LinearGradient(0f, sy - 70 * density, 0f, sy,
            intArrayOf(0x00A78BFA, 0x22A78BFA, 0x997CF7E4.toInt()),
            floatArrayOf(0f, 0.85f, 1f), Shader.TileMode.CLAMP)
        c.drawRect(0f, sy - 70 * density, w, sy, scan)

        // скобки углов
        val m = 22 * density; val L = 34 * density
        // The brackets are inset 22dp from the sides, 130dp from the top and 230dp from the
        // bottom, with 34dp arms.
        val top = 130 * density; val bot = h - 230 * density
        // In each Quad, sx and sy give the sign of the arm direction, so every corner's arms point
        // toward the inside of the frame.
        for ((cx, cy, sx, sy2) in listOf(
            Quad(m, top, 1, 1), Quad(w - m, top, -1, 1),
            Quad(m, bot, 1, -1), Quad(w - m, bot, -1, -1))) {
            c.drawLine(cx, cy, cx + sx * L, cy, corner)
            c.drawLine(cx, cy, cx, cy + sy2 * L, corner)
        }

        if (items.isEmpty()) return
        // преобразование кадр → view (центр-кроп)
        val s = maxOf(w / fw, h / fh)
        // s is the larger ratio, so the frame covers the view and the overflow is cropped equally
        // on each side; e.g. a 1080x2000 view and a 720x1280 frame give s=1.5625, offX=-22.5 and
        // offY=0.
        val offX = (w - fw * s) / 2f; val offY = (h - fh * s) / 2f
        for (o in items) {
            val r = RectF(o.box.x1 * s + offX, o.box.y1 * s + offY,
                o.box.x2 * s + offX, o.box.y2 * s + offY)
            // The same colour is used for the box, its glow and the label pill, so accepted
            // overlays stand out as a whole.
            val col = if (o.accepted) 0xFF7CF7E4.toInt() else 0xFFA78BFA.toInt()
            box.color = col; box.setShadowLayer(10f * density, 0f, 0f, col)
            c.drawRoundRect(r, 8f * density, 8f * density, box)
            if (o.label.isNotEmpty()) {
                val tw = label.measureText(o.label)
                labelBg.color = col
                // The pill sits 4–26dp above the box and is 14dp wider than the text.
                val pill = RectF(r.left, r.top - 26 * density, r.left + tw + 14 * density, r.top - 4 * density)
                c.drawRoundRect(pill, 11f * density, 11f * density, labelBg)
                // The text starts 7dp in, which is half of the pill's 14dp extra width, and its
                // baseline sits 6dp above the pill bottom.
                c.drawText(o.label, pill.left + 7 * density, pill.bottom - 6 * density, label)
            }
        }
    }

    private data class Quad(val x: Float, val y: Float, val sx: Int, val sy: Int)
}
