/*
 * Runs the real Recognizer with the app's default settings on synthetic frames and records every
 * plate callback. Each test ends with a late frame without a plate before checking what was
 * reported.
 */
package ru.evnefen.app

import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.nordavex.app.GameSettings

/** The engine as the app joins it: settings' RecConfig, detectors, OCR, tracker and votes. */
@RunWith(RobolectricTestRunner::class)
class RecognizerTest {
    private class Seen(val plate: String, val isNew: Boolean, val ev: PlateEvent, val crop: Bitmap?, val frame: Bitmap?, val car: Box?)

    private val seen = ArrayList<Seen>()
    /**
     * Lazy, so the recognizer is built from the test application only when first fed.
     */
    private val rec by lazy {
        val ctx = RuntimeEnvironment.getApplication()
        Recognizer(ctx, GameSettings(ctx).prefs.recConfig()) { ev, isNew ->
            seen += Seen(ev.plate, isNew, ev, ev.plateCrop, ev.frame, ev.carBox)
        }
    }

    /**
     * The shift is the timestamp over 100; t 300 moves the car 3 px, so consecutive frames differ
     * slightly.
     */
    private fun feed(plate: String?, vararg t: Long) = t.forEach { rec.process(Frames.car(plate, dx = (it / 100).toInt()), it) }

    @Test fun framesWithPlateGiveOneAcceptedEvent() {
        feed(null, 0, 100)
        assertTrue(seen.isEmpty())
        feed("A123BC77", 200, 300, 400)
        feed(null, 3000)
        assertEquals(1, seen.size)
        val s = seen[0]
        assertEquals("A123BC77", s.plate)
        assertTrue(s.isNew)
        assertNotNull(s.crop)
        assertNotNull(s.frame)
        val car = s.car!!
        // The car box must contain the plate's centre.
        assertTrue(car.x1 < s.ev.plateBox.cx && s.ev.plateBox.cx < car.x2 && car.y1 < s.ev.plateBox.cy && s.ev.plateBox.cy < car.y2)
        assertEquals("А 123 ВС 77", PlateFormat.pretty(s.plate))
    }

    @Test fun anotherConfidentPlateInTheSameBoxIsANewCar() {
        feed("A123BC77", 0, 100, 200)
        feed("K456MH99", 300, 400, 500)
        feed(null, 3000)
        // A different confident plate in the same place gives a second new find, not a merged one.
        assertEquals(listOf("A123BC77" to true, "K456MH99" to true), seen.map { it.plate to it.isNew })
    }

    @Test fun aVariantSoonAfterIsTheSameFind() {
        feed("A123BC77", 0, 100)
        feed(null, 2000)
        feed("A123BC78", 2500, 2600)
        feed(null, 5000)
        // A one-character variant read 2.4 s after the last frame is reported as a repeat of the
        // first find, and it carries the same event object.
        assertEquals(listOf("A123BC77" to true, "A123BC77" to false), seen.map { it.plate to it.isNew })
        assertSame(seen[0].ev, seen[1].ev)
    }
}
