package ru.evnefen.app

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.nordavex.app.GameSettings

@RunWith(RobolectricTestRunner::class)
class RecognizerTest {
    @Test fun probe() {
        val ctx = RuntimeEnvironment.getApplication()
        println("ABIS " + Build.SUPPORTED_ABIS.toList())
        val cfg = GameSettings(ctx).prefs.recConfig()
        val events = ArrayList<PlateEvent>()
        val rec = Recognizer(ctx, cfg) { ev, ok -> println("EVENT ${ev.plate} $ok ${ev.carBox}"); events.add(ev) }
        println("OCR " + rec.ocr.name)
        for (i in 0 until 4) {
            val st = rec.process(Frames.car("A123BC77", dx = i * 4), 1000L + i * 100)
            println("STATS ${st.plates} ${st.overlays}")
        }
        val f = Frames.car("A123BC77")
        println(rec.ocr.read(listOf(Recognizer.cropPad(f, Box(448f,432f,832f,514f), 0.04f, 0.08f))))
        rec.flush()
        println("EVENTS $events")
    }
}
