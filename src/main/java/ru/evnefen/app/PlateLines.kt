package ru.evnefen.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Геометрия номерной пластины: поиск границы строк двухстрочного номера,
 * склейка строк в одну линию и проверка на синюю EU-полосу.
 */
object PlateLines {

    /** Верхняя граница отношения сторон, при которой число строк номера неоднозначно. */
    const val AMBIGUOUS_MAX = 3.0f

    private const val EU_BAND_MIN = 0.4f
    private const val EU_LETTERS_MIN = 0.04f
    private const val EU_MID_MAX = 0.12f
    private const val EU_STRIP = 0.18f

    /**
     * Строка с наименьшей горизонтальной вариацией яркости в средней части кадра:
     * граница между строками номера.
     */
    fun splitRow(b: Bitmap): Int {
        val w = b.width
        val h = b.height
        // Суммарная горизонтальная вариация каждой строки: межстрочный зазор и есть
        // её минимум.
        val strength = DoubleArray(h)
        val row = IntArray(w)
        for (y in 0 until h) {
            b.getPixels(row, 0, w, 0, y, w, 1)
            var variation = 0
            var prev = luma(row[0])
            for (x in 1 until w) {
                val cur = luma(row[x])
                variation += abs(cur - prev)
                prev = cur
            }
            strength[y] = variation.toDouble()
        }
        // This is the smoothing half-window. For example, h = 96 gives radius 4, so 9 rows are
        // averaged.
        val radius = max(1, h / 24)
        // Разрез ищется только в средней части кадра (35–65% высоты).
        val low = (h * 0.35f).toInt()
        val high = (h * 0.65f).toInt()
        var bestRow = low
        var best = Double.MAX_VALUE
        for (y in low..high) {
            var sum = 0.0
            var count = 0
            // Делитель — полная ширина окна, включая строки за пределами кадра.
            for (k in -radius..radius) {
                val s = y + k
                if (s in 0 until h) {
                    sum += strength[s]
                }
                count++
            }
            val mean = sum / count
            // The strict comparison keeps the topmost row when several rows tie for the minimum.
            if (mean < best) {
                best = mean
                bestRow = y
            }
        }
        return bestRow
    }

    /**
     * Разрезать фото по границе строк и поставить половинки рядом в одну линию.
     */
    fun splice(b: Bitmap): Bitmap {
        val w = b.width
        val h = b.height
        // coerceIn needs h of at least 2, or it throws. It keeps each half at least one row tall.
        val cut = splitRow(b).coerceIn(1, h - 1)
        // Both halves are drawn at the taller half's height, so the shorter one is stretched. For
        // example, h = 40 with cut = 18 gives a band 22 rows high and 2w wide.
        val bandHeight = max(cut, h - cut)
        val out = Bitmap.createBitmap(w * 2, bandHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        canvas.drawBitmap(b, Rect(0, 0, w, cut), Rect(0, 0, w, bandHeight), paint)
        canvas.drawBitmap(b, Rect(0, cut, w, h), Rect(w, 0, w * 2, bandHeight), paint)
        return out
    }

    /** Аспект кадра. */
    fun aspect(b: Bitmap): Float = b.width.toFloat() / b.height

    /**
     * Integer luma with weights 299/587/114 out of 1000, so the result is 0..255. Alpha is
     * ignored.
     */
    internal fun luma(p: Int): Int =
        (((p shr 16) and 0xff) * 299 + ((p shr 8) and 0xff) * 587 + (p and 0xff) * 114) / 1000

    /**
     * Есть ли у левого края кадра синяя полоса EU-номера: синие колонки в левой
     * части, светлые знаки в нижней половине этих колонок и мало синего в середине
     * кадра.
     */
    fun euBand(b: Bitmap): Boolean {
        val w = b.width
        val h = b.height
        if (w < 8 || h < 4) return false
        val bandTop = (h * 0.12f).toInt()
        // baseY always exceeds bandTop, so blueRows below is never zero.
        val baseY = max((h * 0.88f).toInt(), bandTop + 1)
        val mid = (h * 0.50f).toInt()
        // textBottom always exceeds mid, so each counted column adds a positive amount to blueAll.
        val textBottom = max((h * 0.98f).toInt(), mid + 1)
        val m = FloatArray(w)
        val c = IntArray(w)
        val rowPx = IntArray(w)
        val hsv = FloatArray(3)
        for (y in bandTop until max(baseY, textBottom)) {
            b.getPixels(rowPx, 0, w, 0, y, w, 1)
            for (x in 0 until w) {
                Color.colorToHSV(rowPx[x], hsv)
                // Тон в шкале 0..180, насыщенность и яркость в шкале 0..255.
                val hue = hsv[0] / 2f
                val sat = hsv[1] * 255f
                val light = hsv[2] * 255f
                val blue = hue in 95f..135f && sat >= 120f && light >= 50f
                if (blue && y < baseY) m[x] += 1f
                if (!blue && y in mid until textBottom && light >= 130f &&
                    (sat <= 120f || hue in 15f..40f)) {
                    c[x]++
                }
            }
        }
        // Доля синих пикселей в каждой колонке.
        val blueRows = (baseY - bandTop).toFloat()
        for (x in 0 until w) m[x] /= blueRows
        // Самое синее окно колонок в левой части кадра.
        val window = max(1, (w * 0.06f).toInt())
        // This is the last window start that keeps the window inside the left 18%. For example, w
        // = 200 gives a window of 12 and starts 0..24.
        val lastStart = max(0, max(window, (w * EU_STRIP).toInt()) - window)
        var bestStart = 0
        var bestBlue = -1f
        for (sx in 0..lastStart) {
            var s = 0f
            var n = 0
            for (x in sx until min(w, sx + window)) {
                s += m[x]
                n++
            }
            val v = if (n > 0) s / n else 0f
            // On ties, the leftmost window is kept.
            if (v > bestBlue) { bestBlue = v; bestStart = sx }
        }
        val blueEnd = min(w, bestStart + window)
        var blueOk = 0
        var blueAll = 0
        for (x in bestStart until blueEnd) {
            // Columns below the blue threshold add nothing to the letters ratio.
            if (m[x] < EU_BAND_MIN) continue
            blueOk += c[x]
            blueAll += textBottom - mid
        }
        val letters = if (blueAll > 0) blueOk.toFloat() / blueAll else 0f
        // Средняя доля синего в середине кадра.
        val midBlue = run {
            val l = (w * 0.30f).toInt()
            // r is at least l + 1, so the divisor below is never zero.
            val r = max((w * 0.90f).toInt(), l + 1)
            val rr = min(r, w)
            var sum = 0f
            for (x in l until rr) sum += m[x]
            sum / (r - l)
        }
        return bestBlue >= EU_BAND_MIN && letters >= EU_LETTERS_MIN && midBlue <= EU_MID_MAX
    }
}
