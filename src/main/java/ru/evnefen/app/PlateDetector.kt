/*
 * Detects plates on a bitmap with a 640-pixel model opened through Ort.open, which may fall back
 * to CPU; activeAccel reports what really runs. detect letterboxes the bitmap into one reused
 * buffer, runs it as "images", and decodes one of two output layouts, mapping boxes back to the
 * bitmap's size.
 */
package ru.evnefen.app

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap

class PlateDetector(
    ctx: Context,
    accel: Accel,
    threads: Int,
    int8: Boolean = false,
) {
    private val size = 640
    /**
     * int8 selects only the CPU asset, which is also the fallback; NPU and NNAPI always load their
     * own files.
     */
    private val cpuAsset = if (int8) "plate_yolov9t_640_int8.onnx" else "plate_yolov9t_640.onnx"
    private val opened = Ort.open(ctx, cpuAsset, accel, threads) { a ->
        when (a) {
            Accel.NPU -> "plate_yolov9t_640_qdq.onnx"
            Accel.NNAPI -> "plate_yolov9t_640_raw.onnx"
            else -> cpuAsset
        }
    }
    private val session: OrtSession = opened.first
    val activeAccel: Accel = opened.second
    /**
     * A "boxes" output selects decodeRaw; otherwise rows are read directly.
     */
    private val raw = "boxes" in session.outputNames
    private val lb = Letterbox(size)
    private val shape = longArrayOf(1, 3, size.toLong(), size.toLong())

    @Suppress("UNCHECKED_CAST")
    fun detect(bmp: Bitmap, conf: Float): List<Det> {
        lb.fill(bmp)
        return OnnxTensor.createTensor(Ort.env, lb.input, shape).use { t ->
            session.run(mapOf("images" to t)).use { res ->
                if (raw) decodeRaw(res, conf, bmp.width, bmp.height)
                else {
                    val v = res.get(0).value as Array<FloatArray>
                    // Each row gives box values at indices 1 to 4 and the score at 6; a score
                    // equal to conf is kept.
                    v.filter { it[6] >= conf }.map {
                        Det(lb.unmap(it[1], it[2], it[3], it[4], bmp.width, bmp.height), it[6])
                    }
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun decodeRaw(res: OrtSession.Result, conf: Float, w: Int, h: Int): List<Det> {
        val boxes = res.get("boxes").get().value as Array<Array<FloatArray>>
        val scores = res.get("scores").get().value as Array<Array<FloatArray>>
        // Boxes are read as [1][4][N] and scores as [1][1][N]; column i holds centre x, centre y,
        // width, height.
        val b = boxes[0]; val s = scores[0][0]
        val cand = ArrayList<Det>()
        for (i in s.indices) {
            if (s[i] < conf) continue
            val cx = b[0][i]; val cy = b[1][i]; val bw = b[2][i]; val bh = b[3][i]
            // Centre to corners: cx 100 with width 40 spans 80 to 120.
            cand.add(
                Det(lb.unmap(cx - bw / 2, cy - bh / 2, cx + bw / 2, cy + bh / 2, w, h), s[i])
            )
        }
        // Only this raw path passes its candidates through nms, with 0.45.
        return nms(cand, 0.45f)
    }

    /** Releases the native session; detect can't run after this. */
    fun close() = session.close()
}
