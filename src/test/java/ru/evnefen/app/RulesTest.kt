/*
 * Unit checks of the engine's building blocks, run under Robolectric because they use Android
 * bitmaps and the app context. Each test pins one rule to concrete numbers, so changes to
 * thresholds, scaling or fallback show up here.
 */
package ru.evnefen.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the engine rests on: acceptance, votes, letterbox, nms, plate lines, accelerator fallback. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun acceptsStableAndQuickPaths() {
        val c = RecConfig()
        assertTrue(c.accepts(3, 0.35f, 0.70f))
        assertFalse(c.accepts(3, 0.20f, 0.70f))
        assertTrue(c.accepts(3, 0.20f, 0.95f))
        assertFalse(c.accepts(2, 0.10f, 0.95f))
        // A single read at 0.92 passes through the quick path, and setting quickReads to 0 turns
        // that path off.
        assertTrue(c.accepts(1, 0.15f, 0.92f))
        assertFalse(c.copy(quickReads = 0).accepts(1, 0.15f, 0.92f))
    }

    @Test fun verdictGoesToHighestSumThenMoreReads() {
        val t = Track(1, Box(0f, 0f, 1f, 1f), 0)
        // A sums to 1.7 against B's 0.7, so A wins. The third value holds A's share of the reads,
        // 2 of 3 ≈ 0.667, and A's mean of 0.85.
        t.reads["A"] = mutableListOf(0.9f, 0.8f); t.reads["B"] = mutableListOf(0.7f)
        val v = t.verdict()!!
        assertEquals("A", v.first); assertEquals(2, v.second)
        assertEquals(0.667f, v.third.first, 0.01f); assertEquals(0.85f, v.third.second, 0.001f)
        // Equal sums of 1.0 are decided by read count, so A, with two reads, wins.
        t.reads.clear(); t.reads["A"] = mutableListOf(0.5f, 0.5f); t.reads["B"] = mutableListOf(1.0f)
        assertEquals("A", t.verdict()!!.first)
    }

    @Test fun letterboxCentresAndMapsBack() {
        val b = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
        Canvas(b).drawRect(100f, 200f, 300f, 260f, Paint().apply { color = Color.WHITE })
        val lb = Letterbox(640)
        // 1280×720 into 640 gives scale 0.5 and padY 140. The white rectangle therefore lands at
        // rows 240..270 and columns 50..150 of the input.
        lb.fill(b)
        val a = lb.input.array()
        // A corner pixel is pad grey. Row 255 at column 100 maps back to source (200, 230), inside
        // the rectangle, so its red value is 1. Row 190 maps to source row 100, where the bitmap
        // is empty, so its value is 0.
        assertEquals(114 / 255f, a[10 * 640 + 10], 1e-6f)
        assertEquals(1f, a[(140 + 115) * 640 + 100], 1e-6f)
        assertEquals(0f, a[(140 + 50) * 640 + 100], 1e-6f)
        assertEquals(Box(100f, 200f, 300f, 260f), lb.unmap(50f, 240f, 150f, 270f, 1280, 720))
        // Coordinates outside the frame clamp to its edges.
        assertEquals(Box(0f, 0f, 1280f, 720f), lb.unmap(-5f, 0f, 700f, 700f, 1280, 720))
    }

    @Test fun nmsKeepsTheBestOfOverlaps() {
        val a = Det(Box(0f, 0f, 100f, 50f), 0.6f)
        val b = Det(Box(10f, 0f, 110f, 50f), 0.9f)
        val c = Det(Box(300f, 0f, 400f, 50f), 0.5f)
        // The overlap is 90×50 = 4500 and the union 5000 + 5000 − 4500 = 5500, giving 90/110.
        assertEquals(90f / 110f, iou(a.box, b.box), 1e-5f)
        // At 0.45 the weaker a is suppressed by b. At 0.9 nothing is suppressed, and the output is
        // ordered by confidence.
        assertEquals(listOf(b, c), nms(listOf(a, b, c), 0.45f))
        assertEquals(listOf(b, a, c), nms(listOf(a, b, c), 0.9f))
    }

    @Test fun twoLinePlateIsSplicedIntoOneLine() {
        val b = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888)
        val c = Canvas(b); c.drawColor(Color.WHITE)
        val p = Paint().apply { color = Color.BLACK }
        for (x in 0 until 120 step 12) { c.drawRect(x + 2f, 4f, x + 8f, 30f, p); c.drawRect(x + 2f, 46f, x + 8f, 76f, p) }
        // Bars fill rows 4..30 and 46..76, so the split row must fall in the white gap between
        // them. The two halves are then placed side by side, doubling the width to 240.
        assertTrue(PlateLines.splitRow(b) in 30..46)
        val s = PlateLines.splice(b)
        assertEquals(240, s.width)
        assertEquals(maxOf(PlateLines.splitRow(b), 80 - PlateLines.splitRow(b)), s.height)
        // Column 124 lies 4 px past the join, inside a bar of the right half, so it must be dark.
        assertTrue(Color.red(s.getPixel(124, s.height / 2)) < 64)
    }

    @Test fun euBandIsABlueStripWithLightLettersOnTheLeft() {
        val b = Bitmap.createBitmap(200, 44, Bitmap.Config.ARGB_8888)
        val c = Canvas(b); c.drawColor(Color.WHITE)
        assertFalse(PlateLines.euBand(b))
        // A plain white plate has no band. With a blue strip and a yellow mark on the left, the
        // band is found.
        c.drawRect(0f, 0f, 22f, 44f, Paint().apply { color = Color.rgb(0, 51, 153) })
        c.drawRect(6f, 30f, 16f, 40f, Paint().apply { color = Color.rgb(255, 204, 0) })
        assertTrue(PlateLines.euBand(b))
    }

    @Test fun acceleratorFailureFallsBackToCpu() {
        val ctx = RuntimeEnvironment.getApplication()
        // Under the test runner, the NNAPI session does not open, so the model opens on CPU. The
        // fallback note starts with the NNAPI title and the error is recorded. A missing model
        // throws even on CPU.
        val (session, accel) = Ort.open(ctx, "plate_yolov9t_640.onnx", Accel.NNAPI, 1)
        assertEquals(Accel.CPU, accel)
        assertNotNull(session)
        assertTrue(Ort.fallbackNote!!.startsWith(Accel.NNAPI.title))
        assertNotNull(Ort.accelError)
        assertThrows(Exception::class.java) { Ort.open(ctx, "missing.onnx", Accel.CPU, 1) }
    }
}
