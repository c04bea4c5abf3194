/*
 * Robolectric tests of recorded clips. They cover Clips.finish writing a JSON sidecar and a JPEG
 * still, dropping clips that have no plates and no motion, and trimming to a byte budget. They
 * also cover the page listing and deleting clips through the NH bridge, and VideoJobs reanalysing
 * or cancelling a clip decoded by DecoderHost. Page answers are read back from the last JavaScript
 * the WebView evaluated, of the form window.onNative&&onNative(id,value).
 */
package ru.nordavex.app

import android.media.MediaMetadataRetriever
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import ru.evnefen.app.Frames
import ru.nordavex.host.DecoderHost
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DecoderHost.Extractor::class, DecoderHost.Codec::class])
class ClipsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Writes a zero-filled .mp4 into Clips.dir. Only when durMs is given does it register a
     * duration and one plate frame with ShadowMediaMetadataRetriever for that path, so a clip made
     * without it has nothing a retriever can read.
     */
    private fun clip(name: String, bytes: Int, durMs: Long? = null) = File(Clips.dir(app), "$name.mp4").apply {
        writeBytes(ByteArray(bytes))
        if (durMs != null) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, durMs.toString())
            // The frame time is in microseconds: half the clip, capped at one second. For 10_000
            // ms this gives min(1_000_000, 5_000_000) = 1_000_000.
            ShadowMediaMetadataRetriever.addFrame(path, minOf(1_000_000L, durMs * 500), Frames.car("A123BC77"))
        }
    }

    @Test fun finishedClipsAreWrappedThenListedAndDeletedThroughThePage() {
        val gb = 1024L * 1024 * 1024
        val a = clip("clip_20261216_100000", 4096, 10_000)
        Clips.finish(app, a, 1_000L, listOf("A123BC77"), 3, false, gb)
        // The test expects durMs from the retriever metadata and motionSec from the call, and it
        // compares the exact JSON text, so key order matters.
        assertEquals("""{"t":1000,"durMs":10000,"plates":["A123BC77"],"motionSec":3}""", Clips.readMeta(a).toString())
        assertTrue(File(a.parentFile, "clip_20261216_100000.jpg").length() > 0)
        val still = clip("clip_20261216_100100", 4096)
        // With no plates, zero motion seconds and false, the test expects finish to delete the
        // file.
        Clips.finish(app, still, 2_000L, emptyList(), 0, false, gb)
        assertFalse(still.exists())
        val kept = clip("clip_20261216_100200", 4096)
        // Passing true keeps a clip that has no plates. A 6000-byte budget can't hold two
        // 4096-byte clips, so the oldest one, a, is expected to go.
        Clips.finish(app, kept, 3_000L, emptyList(), 0, true, 6000)
        assertFalse("over budget: the oldest goes", a.exists())
        assertTrue(kept.exists())

        val act = TestApp.launch("http://127.0.0.1:9/api.php").get()
        val web = act.findViewById<WebView>(R.id.page)
        val nh = shadowOf(web).getJavascriptInterface("NH") as PageBridge
        nh.clips(1)
        assertTrue(TestApp.idleUntil { shadowOf(web).lastEvaluatedJavascript?.startsWith("window.onNative&&onNative(1,") == true })
        // substringAfter keeps the text after the first comma, the one behind the id, so any
        // commas inside the JSON value stay.
        val list = JSONObject(shadowOf(web).lastEvaluatedJavascript.substringAfter(",").removeSuffix(")"))
        assertEquals("clip_20261216_100200", list.getJSONArray("items").getJSONObject(0).getString("id"))
        assertEquals(1, list.getJSONArray("items").length())
        nh.deleteClip(2, "clip_20261216_100200")
        assertTrue(TestApp.idleUntil { shadowOf(web).lastEvaluatedJavascript?.startsWith("window.onNative&&onNative(2,") == true })
        assertFalse(kept.exists())
    }

    @Test fun reanalysisQueuesTheNewPlateAndRefusesASecondJob() {
        // Nothing listens on port 9, so the new find stays in the queue where pendingList can see
        // it.
        TestApp.freshQueue()
        Api(app).server = "http://127.0.0.1:9/api.php"
        val f = clip("clip_20261216_110000", 4096)
        Clips.writeMeta(f, JSONObject().put("t", 1_700_000_000_000).put("plates", org.json.JSONArray()))
        DecoderHost.add(f.path, 10, List(6) { Frames.car("K456MH99", dx = it * 3) } + List(4) { Frames.car(null) })
        val events = LinkedBlockingQueue<JSONObject>()
        VideoJobs.listener = { _, j -> events.add(j) }
        // Two calls are made back to back; the second is expected to end with a done event that
        // carries an error while the first job runs.
        VideoJobs.analyzeClip(app, "clip_20261216_110000")
        VideoJobs.analyzeClip(app, "clip_20261216_110000")
        val seen = ArrayList<JSONObject>()
        // Polls until a done event arrives without an error. A 60 s timeout yields null, and the
        // !! then fails the test.
        do { seen += events.poll(60, TimeUnit.SECONDS)!! } while (!seen.last().getBoolean("done") || seen.last().has("error"))
        assertEquals(1, seen.count { it.getBoolean("done") && it.has("error") })
        val last = seen.last()
        assertEquals(100, last.getInt("pct"))
        // The test expects extra to be 1 for K456MH99, which the clip's empty plates array didn't
        // hold.
        assertEquals(1, last.getInt("extra"))
        val meta = Clips.readMeta(f)
        assertTrue(meta.getBoolean("analyzed"))
        assertEquals(1, meta.getInt("extra"))
        val queued = UploadQueue.get(app).pendingList().getJSONObject(0)
        assertEquals("K456MH99", queued.getString("plate"))
        assertEquals("clip", queued.getString("src"))
    }

    @Test fun cancelStopsTheJobWithoutMarkingTheClip() {
        val f = clip("clip_20261216_120000", 4096)
        DecoderHost.add(f.path, 10, List(40) { Frames.car(null, dx = it) })
        val events = LinkedBlockingQueue<JSONObject>()
        // The listener cancels on the first event it hears, so the job stops before it reaches
        // 100%.
        VideoJobs.listener = { _, j -> events.add(j); VideoJobs.cancel() }
        VideoJobs.analyzeClip(app, "clip_20261216_120000")
        var last: JSONObject
        do { last = events.poll(60, TimeUnit.SECONDS)!! } while (!last.getBoolean("done"))
        assertTrue(last.getBoolean("cancelled"))
        assertTrue(last.getInt("pct") < 100)
        assertFalse(Clips.readMeta(f).has("analyzed"))
    }
}
