/*
 * Tests the NH bridge that HuntActivity adds to its WebView, against a local GameServer. set
 * parses JSON-encoded values and clamps or replaces bad ones, and request forwards calls to the
 * server after registering. perf, status and cmp report hunt statistics across a pause, while
 * thumb and photos return find pictures as JPEG data URLs. JUnit builds a new instance for each
 * test, so each test gets its own server and activity.
 */
package ru.nordavex.app

import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.evnefen.app.Frames
import ru.evnefen.app.Prefs
import ru.nordavex.host.CameraHost
import ru.nordavex.host.GameServer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The page's bridge as HuntActivity hands it to its WebView. */
@RunWith(RobolectricTestRunner::class)
class PageTest {
    private val server = GameServer().start()
    private val controller = TestApp.launch(server.url)
    private val act = controller.get()
    private val web = act.findViewById<WebView>(R.id.page)
    private val nh = shadowOf(web).getJavascriptInterface("NH") as PageBridge

    /** The value an asynchronous call hands back to window.onNative(id, value). */
    private fun answer(id: Int): String {
        val head = "window.onNative&&onNative($id,"
        assertTrue(TestApp.idleUntil { shadowOf(web).lastEvaluatedJavascript?.startsWith(head) == true })
        // Returns the value's raw JavaScript text, so a string comes back with its quotes.
        return shadowOf(web).lastEvaluatedJavascript.removePrefix(head).removeSuffix(")")
    }

    @Test fun settingsAndStateThroughTheBridge() {
        assertEquals("file:///android_asset/index.html", shadowOf(web).lastLoadedUrl)
        val s = JSONObject(nh.settings())
        assertEquals("0", s.getString("camera"))
        assertEquals("off", s.getString("recordMode"))
        // Each set call returns the settings as JSON. Here maxFps 100 comes back as 60, an unknown
        // accel as CPU, unknown tiles as auto and quickReads 1 as 2.
        assertEquals(60, JSONObject(nh.set("maxFps", "100")).getInt("maxFps"))
        assertEquals("CPU", JSONObject(nh.set("accel", "\"NPU\"")).getString("accel"))
        assertEquals("auto", JSONObject(nh.set("tiles", "\"sideways\"")).getString("tiles"))
        assertEquals(2, JSONObject(nh.set("quickReads", "1")).getInt("quickReads"))

        nh.request(7, "GET", "state", null)
        val st = JSONObject(answer(7))
        assertEquals(200, st.getInt("code"))
        assertEquals(false, st.getJSONObject("body").getBoolean("offline"))
        // The bridge registers before the first request it forwards.
        assertEquals(listOf("register", "state"), server.log)
        server.stop()
    }

    /** The plate's track is still open at the pause: its flush counts for the hunt's clip and statistics, then a quick resume starts from 0. */
    @Test fun huntStatisticsAndFindPictures() {
        // the recorder a hunt with recordMode "always" binds; the sensor's encoder can't run here
        val prefs = Prefs(act).apply { recordMode = "always" }
        // clips is private; reflection puts in a recorder created for these prefs.
        HuntActivity::class.java.getDeclaredField("clips").apply { isAccessible = true }.set(act, ClipRecorder.create(act, prefs))
        val t0 = System.currentTimeMillis()
        for (i in 0 until 2) { act.analyzer.analyze(CameraHost.frame(Frames.car("A123BC77"), 0)); Thread.sleep(70) }
        // the file the encoder writes, named for the clip's first frame
        for (t in t0..t0 + 1000 step 1000) File(Clips.dir(act), "clip_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(t)) + ".mp4").writeBytes(ByteArray(4096))
        prefs.recordMode = "off"
        controller.pause().resume()
        val perf = JSONObject(nh.perf())
        assertEquals("CPU", perf.getString("accel"))
        assertEquals("PP-OCRv4 (stand-in)", perf.getString("ocr"))
        assertEquals(1, perf.getInt("found"))
        assertTrue(TestApp.idleUntil { JSONArray(nh.cmp()).length() == 1 })
        assertEquals(0, JSONObject(nh.status()).getInt("found"))
        val cmp = JSONArray(nh.cmp()).getJSONObject(0)
        assertEquals("CPU · 1920x1080 · тайлы auto", cmp.getString("setup"))
        assertEquals(1, cmp.getInt("n"))
        assertTrue(TestApp.idleUntil { Clips.dir(act).list()!!.any { it.endsWith(".json") } })
        val clip = Clips.dir(act).listFiles()!!.first { it.name.endsWith(".json") }
        assertEquals("[\"A123BC77\"]", JSONObject(clip.readText()).getJSONArray("plates").toString())
        // The upload result reaches the page as an onEvent call with the server's code 200.
        assertTrue(TestApp.idleUntil { shadowOf(web).lastEvaluatedJavascript?.contains("onEvent(\"upload\",{\"plate\":\"A123BC77\",\"code\":200,\"ok\":true})") == true })
        val uuid = server.players.values.single().finds.single().getString("uuid")
        nh.thumb(1, uuid)
        // Wrapping the answer in brackets lets JSONArray unquote the JavaScript string. /9j/ is
        // how the base64 of a JPEG's FF D8 FF start begins.
        assertTrue(JSONArray("[${answer(1)}]").getString(0).startsWith("data:image/jpeg;base64,/9j/"))
        nh.photos(2, uuid)
        val ph = JSONObject(answer(2))
        assertTrue(ph.getString("car").startsWith("data:image/jpeg;base64,"))
        assertTrue(ph.getString("plate").startsWith("data:image/jpeg;base64,"))
        // An id containing ../ is expected to get an empty string rather than a file.
        nh.thumb(3, "../$uuid")
        assertEquals("\"\"", answer(3))
        server.stop()
    }
}
