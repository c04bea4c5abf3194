/*
 * Tests GameSettings over Prefs. Constructing GameSettings runs one-time migrations and resets
 * thresholds, and set takes JSON text, clamping, ignoring or rejecting it by type. device() reads
 * CameraHost's registered camera, and addCmp and cmp add statistics up per setup string.
 */
package ru.nordavex.app

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.evnefen.app.Prefs
import ru.nordavex.host.CameraHost

/** GameSettings' rules: one-time migrations, set's type and range checks, reset, device, statistics. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun migrationsRunOnceAndThresholdsAtEveryStart() {
        val p = Prefs(app)
        p.recordMode = "always"; p.detConf = 0.6f
        // The first GameSettings turns recordMode always into off and detConf 0.6 into 0.30. The
        // second keeps motion, so the migration ran once, but it resets detConf again.
        val gs = GameSettings(app)
        assertEquals("off", p.recordMode)
        assertEquals(0.30f, p.detConf)
        gs.set("recordMode", "\"motion\""); gs.set("vibro", "true"); p.detConf = 0.6f
        val again = GameSettings(app)
        assertEquals("motion", p.recordMode)
        assertEquals(true, again.vibro)
        assertEquals(0.30f, p.detConf)
    }

    @Test fun setNarrowsTypesAndClamps() {
        CameraHost.register(app)
        val gs = GameSettings(app)
        val p = gs.prefs
        // zoom 50 is clamped to 30. The JSON string "2" is refused, so 30 stays.
        gs.set("zoom", "50"); assertEquals(30f, p.zoom)
        gs.set("zoom", "\"2\""); assertEquals(30f, p.zoom)
        gs.set("threads", "0"); assertEquals(1, p.threads)
        // Camera 9 isn't registered, so the id becomes empty; 0 is the camera that
        // CameraHost.register adds.
        gs.set("camera", "\"9\""); assertEquals("", p.cameraId)
        gs.set("camera", "\"0\""); assertEquals("0", p.cameraId)
        gs.set("resolution", "\"big\""); gs.set("resolution", "\"1280x720\""); assertEquals("1280x720", p.resolution)
        gs.set("recordQuality", "\"8K\""); assertEquals("FHD", p.recordQuality)
        // Malformed JSON leaves maxFps at 15. quickReads 1 is raised to 2 while 0 is kept, and
        // sound accepts 1 as true.
        gs.set("maxFps", "{"); assertEquals(15, p.maxFps)
        gs.set("quickReads", "1"); assertEquals(2, p.quickReads)
        gs.set("quickReads", "0"); assertEquals(0, p.quickReads)
        gs.set("sound", "1"); assertEquals(true, p.sound)
        gs.set("sound", "false"); assertEquals(false, p.sound)
        gs.reset()
        assertEquals(15, p.maxFps); assertEquals(true, p.sound); assertEquals(2, p.quickReads); assertEquals(1f, p.zoom)
    }

    @Test fun deviceListsLensesWithTheirSizesAndTheAccelerators() {
        CameraHost.register(app)
        val d = GameSettings(app).device()
        val lens = d.getJSONArray("lenses").getJSONObject(0)
        assertEquals("0", lens.getString("id"))
        assertEquals("Задняя · 1.0×", lens.getString("title"))
        // These values come from CameraHost's lens. 4.25 mm rounds to 4.3, 2 × atan(5.6 / (2 ×
        // 4.25)) ≈ 66.8°, and 4000 × 3000 = 12.0 MP. Its 320x240 output is not listed.
        assertEquals("4.3 мм · 67° · 12.0 МП", lens.getString("sub"))
        assertEquals(listOf("1920x1080", "1280x720", "640x480"), lens.getJSONArray("sizes").let { a -> (0 until a.length()).map(a::getString) })
        assertEquals("[1,8]", lens.getJSONArray("zoom").toString())
        assertEquals(66.8, d.getDouble("mainFov"), 0.1)
        assertEquals("[\"CPU\",\"XNNPACK\",\"NNAPI\"]", d.getJSONArray("accels").toString())
    }

    @Test fun statisticsAddUpPerSetup() {
        GameSettings.addCmp(app, "CPU · 1920x1080", 3, 10.4)
        GameSettings.addCmp(app, "NNAPI · 1280x720", 1, 2.0)
        GameSettings.addCmp(app, "CPU · 1920x1080", 2, 2.2)
        val cmp = JSONArray(GameSettings.cmp(app))
        assertEquals("CPU · 1920x1080", cmp.getJSONObject(0).getString("setup"))
        assertEquals(5, cmp.getJSONObject(0).getInt("n"))
        // CPU · 1920x1080 adds up to n 3 + 2 = 5 and 10.4 + 2.2 = 12.6 minutes, which is expected
        // as 13.
        assertEquals(13, cmp.getJSONObject(0).getInt("minutes"))
        assertEquals(2, cmp.length())
        assertEquals("{}", GameSettings.perf(app))
    }
}
