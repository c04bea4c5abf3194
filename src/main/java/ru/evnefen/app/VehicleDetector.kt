/*
 * Finds vehicles in a bitmap so that a plate box can be tied to the car that holds it. detect
 * letterboxes the frame into a 640×640 tensor and runs the ONNX session. It keeps each candidate
 * whose best score over classes 2, 3, 5 and 7 reaches conf, maps the box back to bitmap pixels and
 * merges overlaps with NMS at 0.5. findOwner calls detect with no score floor and picks the
 * smallest box that contains the plate centre.
 */
package ru.evnefen.app

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import kotlin.math.max

/**
 * Авто-детекция класса vehicle (COCO 2/3/5/7) — используется для привязки
 * номерной площадки к автомобилю.
 */
class VehicleDetector(ctx: Context, threads: Int) {
    private val size = 640
    private val session: OrtSession = Ort.session(ctx, "car_yolov8n.onnx", Accel.CPU, threads)
    private val lb = Letterbox(size)
    private val shape = longArrayOf(1, 3, size.toLong(), size.toLong())
    private val vehicles = intArrayOf(2, 3, 5, 7)

    fun detect(bmp: Bitmap, conf: Float = 0.25f): List<Det> {
        lb.fill(bmp)
        val out = mutableListOf<Det>()
        OnnxTensor.createTensor(Ort.env, lb.input, shape).use { t ->
            session.run(mapOf("images" to t)).use { res ->
                @Suppress("UNCHECKED_CAST")
                val d = res[0].value as Array<Array<FloatArray>>
                val dd = d[0]
                // The output is read as [1][4+classes][N]: rows 0–3 hold centre x, centre y, width
                // and height, row 4+c holds class c's score, and each column i is one candidate.
                for (i in 0 until dd[0].size) {
                    var best = 0f
                    for (c in vehicles) best = max(best, dd[4 + c][i])
                    if (best < conf) continue
                    val cx = dd[0][i]; val cy = dd[1][i]; val bw = dd[2][i]; val bh = dd[3][i]
                    // Centre and size become corners in letterbox space, for example cx=320,
                    // bw=100 gives x 270..370, before unmap converts them to bitmap pixels.
                    out += Det(lb.unmap(cx - bw / 2, cy - bh / 2, cx + bw / 2, cy + bh / 2, bmp.width, bmp.height), best)
                }
            }
        }
        return nms(out, 0.5f)
    }

    /** Наименьший по площади автомобиль, содержащий центр площадки. */
    fun findOwner(bmp: Bitmap, plate: Box): Box? =
        detect(bmp, 0f)
            .map { it.box }
            .filter { it.x1 <= plate.cx && plate.cx <= it.x2 && it.y1 <= plate.cy && plate.cy <= it.y2 }
            .minByOrNull { it.w * it.h }

    /** Releases the native session; detect can't run after this. */
    fun close() = session.close()
}
