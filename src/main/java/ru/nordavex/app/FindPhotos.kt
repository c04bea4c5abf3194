package ru.nordavex.app

import android.graphics.Bitmap
import org.json.JSONObject
import ru.evnefen.app.Box
import ru.evnefen.app.PlateEvent
import ru.evnefen.app.PlateFormat
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/**
 * Снимки по событию номера: кроп номера, кадр машины и (при sendFrames) полный кадр.
 */
object FindPhotos {
    /** Собирает снимки события; box — "x1,y1,x2,y2,w,h": рамка номера в пикселях
     *  и размер кадра, null без кадра. Кадр машины null, если обрезка вышла не больше 8 px. */
    fun of(ev: PlateEvent): FindShot {
        val plateJpg = ev.plateCrop?.let { jpeg(it, 640, 85) }
        val carJpg = ev.frame?.let { frame ->
            // без carBox — область вокруг номера: по 1.5 ширины по бокам, 6 высот сверху, 2 снизу
            val box = ev.carBox ?: Box(ev.plateBox.x1 - ev.plateBox.w * 1.5f, ev.plateBox.y1 - ev.plateBox.h * 6f, ev.plateBox.x2 + ev.plateBox.w * 1.5f, ev.plateBox.y2 + ev.plateBox.h * 2f)
            // The box is clamped to the frame. Plate x1=100, w=100 gives 100-150=-50, which
            // becomes 0.
            val x1 = maxOf(0, box.x1.roundToInt())
            val y1 = maxOf(0, box.y1.roundToInt())
            val x2 = minOf(frame.width, box.x2.roundToInt())
            val y2 = minOf(frame.height, box.y2.roundToInt())
            // Both sides must exceed 8 px, otherwise the car shot is null.
            if (x2 - x1 > 8 && y2 - y1 > 8) {
                val c = Bitmap.createBitmap(frame, x1, y1, x2 - x1, y2 - y1)
                // createBitmap can return the source itself for a full-frame crop, so that case is
                // not recycled.
                jpeg(c, 960, 80).also { if (c !== frame) c.recycle() }
            } else null
        }
        // полный кадр — только при включённом sendFrames
        val big = ev.frame?.let { if (sendFrames) jpeg(it, 1920, 85) else null }
        // For example "120,340,260,380,1920,1080".
        val box = ev.frame?.let { f ->
            listOf(ev.plateBox.x1, ev.plateBox.y1, ev.plateBox.x2, ev.plateBox.y2)
                .joinToString(",") { it.roundToInt().toString() } + "," + f.width + "," + f.height
        }
        return FindShot(plateJpg, carJpg, big, box)
    }

    /**
     * Volatile so a toggle from another thread is seen by of().
     */
    @Volatile var sendFrames = false

    /** Уменьшает до maxSide по большей стороне и кодирует в JPEG качества q. */
    fun jpeg(b: Bitmap, maxSide: Int, q: Int): ByteArray {
        // Never upscales. 4000x3000 with maxSide 1920 gives k=0.48, so 1920x1440.
        val k = minOf(1f, maxSide.toFloat() / maxOf(b.width, b.height))
        val s = if (k < 1f) Bitmap.createScaledBitmap(b, (b.width * k).roundToInt(), (b.height * k).roundToInt(), true) else b
        val out = ByteArrayOutputStream()
        s.compress(Bitmap.CompressFormat.JPEG, q, out)
        // Only the scaled copy is recycled; the caller still owns b.
        if (s !== b) s.recycle()
        return out.toByteArray()
    }

    /** Делит номер на основную часть (main) и региональный хвост (reg) по PlateFormat;
     *  без хвоста reg — пустая строка. kind — код формата, по умолчанию "eu". */
    fun parts(plate: String): JSONObject {
        val style = PlateFormat.formatOf(plate)
        val full = PlateFormat.pretty(plate)
        val t = style?.first?.id ?: "eu"
        // Police and moto formats collapse into "ru".
        val kind = if (t in setOf("ru_police", "ru_police_moto", "ru_moto")) "ru" else t
        val cut = if (style != null && style.first.region == PlateFormat.Region.RU_TAIL && kind != "ru_diplomatic") {
            // A pattern ending in " ddd" means a three-character region tail; otherwise the tail
            // is two.
            if (style.second.endsWith(" ddd")) 3 else 2
        } else null
        val main = if (cut != null) full.dropLast(cut).trim() else full
        val region = if (cut != null) plate.takeLast(cut) else ""
        // plate — номер как есть
        return JSONObject().put("plate", plate).put("main", main).put("reg", region).put("kind", kind)
    }
}
