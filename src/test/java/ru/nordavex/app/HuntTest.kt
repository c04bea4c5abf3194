/*
 * Tests HuntActivity's hunting path by handing CameraHost frames straight to act.analyzer. It
 * checks that zoom chips save Prefs.zoom, that HudView draws an accepted box, and that a find
 * reaches UploadQueue. It also checks that a pause closes the Recognizer, so the resume opens a
 * new one with the current Prefs.
 */
package ru.nordavex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.evnefen.app.Frames
import ru.evnefen.app.Prefs
import ru.evnefen.app.Recognizer
import ru.nordavex.host.CameraHost
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HuntTest {
    @Test fun framesGiveOverlaysAndAQueuedFindAndChipsZoom() {
        // nothing listens on port 9: the find stays in the queue
        val act = TestApp.launch("http://127.0.0.1:9/api.php").get()
        assertTrue(TestApp.idleUntil { act.zoomRow.childCount > 0 })
        val chips = (0 until act.zoomRow.childCount).map { act.zoomRow.getChildAt(it) as TextView }
        assertEquals(listOf("1×", "2×", "3×", "5×"), chips.map { it.text.toString() })
        chips[1].performClick()
        assertTrue(TestApp.idleUntil { chips[1].isSelected })
        assertEquals(2f, Prefs(act).zoom)

        // Three frames 100 ms apart by timestamp (i * 100_000_000 ns), with the plate moved 4 px
        // each time and 70 ms of wall time between them.
        for (i in 0 until 3) {
            act.analyzer.analyze(CameraHost.frame(Frames.car("A123BC77", dx = i * 4), i * 100_000_000L))
            Thread.sleep(70)
        }
        // The condition is never true, so this call only runs the main looper for 500 ms.
        TestApp.idleUntil(500) { false }
        val hud = act.findViewById<HudView>(R.id.hud)
        val b = Bitmap.createBitmap(hud.width, hud.height, Bitmap.Config.ARGB_8888)
        hud.draw(Canvas(b))
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        // Counts pixels of exactly ARGB 0xFF7CF7E4, the colour the test takes for an accepted box.
        assertTrue("accepted box drawn", px.count { it == 0xFF7CF7E4.toInt() } > 50)

        // After 1.6 s without the plate comes one plate-less frame. The test then expects the find
        // queued with src camera and its plate crop saved under filesDir/queue.
        Thread.sleep(1600)
        act.analyzer.analyze(CameraHost.frame(Frames.car(null), 0))
        val queue = UploadQueue.get(act)
        assertTrue(TestApp.idleUntil { queue.pending() == 1 })
        val rec = queue.pendingList().getJSONObject(0)
        assertEquals("A123BC77", rec.getString("plate"))
        assertEquals("camera", rec.getString("src"))
        assertTrue(File(act.filesDir, "queue/${rec.getString("uuid")}.plate.jpg").length() > 0)
    }

    /** A pause lets go of the hunt's models; the next hunt, here with the INT8 detector, opens its own. */
    @Test fun aPausedHuntClosesItsModelsAndTheNextOneOpensNew() {
        val controller = TestApp.launch("http://127.0.0.1:9/api.php")
        val act = controller.get()
        // rec is private, so reflection is used to read which Recognizer the activity holds.
        val rec = HuntActivity::class.java.getDeclaredField("rec").apply { isAccessible = true }
        act.analyzer.analyze(CameraHost.frame(Frames.car("A123BC77"), 0))
        val old = rec.get(act) as Recognizer
        controller.pause()
        Prefs(act).detInt8 = true
        controller.resume()
        val frame = Frames.car("A123BC77")
        // The old Recognizer and its ocr are expected to throw IllegalStateException once the
        // pause has closed them.
        assertThrows(IllegalStateException::class.java) { old.process(frame, 0) }
        assertThrows(IllegalStateException::class.java) { old.ocr.read(listOf(frame)) }
        Thread.sleep(70)
        act.analyzer.analyze(CameraHost.frame(Frames.car("A123BC77"), 0))
        assertTrue((rec.get(act) as Recognizer).cfg.int8)
        assertEquals(1, act.status().getInt("plates"))
    }
}
