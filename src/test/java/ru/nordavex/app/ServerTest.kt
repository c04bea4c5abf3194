/*
 * Tests UploadQueue, Api and Offline against a local GameServer. setUp resets the queue singleton,
 * points Api at the server and collects each (plate, code) the queue reports. find builds a
 * PlateEvent from a synthetic frame and queues it with its FindPhotos. The tests read server.log
 * for the order of calls, covering uploads, a 400 drop, a 401 retry after re-registering, the
 * server's debugFrames rule, offline answers with the profile replayed, and a stale token renewed.
 */
package ru.nordavex.app

import android.graphics.Bitmap
import android.os.Looper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.evnefen.app.Box
import ru.evnefen.app.Frames
import ru.evnefen.app.PlateEvent
import ru.nordavex.host.GameServer

/** Upload queue and server requests through Api's sealed packets, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ServerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = GameServer().start()
    private lateinit var queue: UploadQueue
    private val heard = ArrayList<Pair<String, Int>>()

    @Before fun setUp() {
        TestApp.freshQueue()
        Api(app).server = server.url
        queue = UploadQueue.get(app)
        // The listener is expected on the main thread. heard only fills as idleUntil runs the main
        // looper.
        queue.listener = { plate, r ->
            assertEquals(Looper.getMainLooper(), Looper.myLooper())
            heard += plate to r.code
        }
    }

    @After fun tearDown() { server.stop() }

    private fun find(plate: String) {
        val frame = Frames.car(plate)
        // The crop matches the plate box: 832 - 448 = 384 wide and 514 - 432 = 82 high.
        val crop = Bitmap.createBitmap(frame, 448, 432, 384, 82)
        val ev = PlateEvent(plate, 0.97f, 3, 0, 100, frame, Box(448f, 432f, 832f, 514f), crop, Box(256f, 180f, 1024f, 612f), frameMs = 1_700_000_000_000)
        queue.add(plate, ev.confidence, ev.reads, false, FindPhotos.of(ev), "camera", ev.frameMs)
    }

    @Test fun foundPlateReachesTheServerWithItsFilesAndLeavesTheQueue() {
        // sendFrames is a global flag, so this test sets it back to false at its end.
        FindPhotos.sendFrames = true
        find("A123BC77")
        assertTrue(TestApp.idleUntil { heard.isNotEmpty() })
        assertEquals(listOf("A123BC77" to 200), heard)
        assertEquals(0, queue.pending())
        val f = server.players.values.single().finds.single()
        assertEquals("A123BC77", f.getString("plate"))
        assertEquals("camera", f.getString("src"))
        assertEquals("1700000000000", f.getString("client_ts"))
        // The box's corners followed by 1280,720, which the test expects as the frame's size.
        assertEquals("448,432,832,514,1280,720", f.getString("box"))
        val files = f.getJSONObject("files")
        assertEquals(listOf("car_jpg", "frame_jpg", "plate_jpg"), files.keys().asSequence().sorted().toList())
        assertTrue(Thumbs.has(app, f.getString("uuid")))
        FindPhotos.sendFrames = false
    }

    @Test fun aRefusedRecordIsDroppedAndOnlyTransientFailuresStay() {
        // For an empty plate the server answers 400 and the queue drops the find. server.log then
        // shows a single plate call, with no retry.
        find("")
        assertTrue(TestApp.idleUntil { heard.isNotEmpty() })
        assertEquals(listOf("" to 400), heard)
        assertEquals(0, queue.pending())
        assertEquals(listOf("register", "plate"), server.log)
    }

    @Test fun aFindQueuedAfterTheServerForgotItsTokensGetsThroughOnTheQueuesRetry() {
        find("A123BC77")
        assertTrue(TestApp.idleUntil { heard.isNotEmpty() })
        server.forgetTokens()
        find("K456MH99")
        assertTrue(TestApp.idleUntil(15_000) { queue.pending() == 0 })
        // Trace: K456MH99 gets 401 with the forgotten token, the queue registers again, and its
        // retry gets 200. The 15 s wait leaves room for that retry.
        assertEquals(listOf("A123BC77" to 200, "K456MH99" to 401, "K456MH99" to 200), heard)
        assertEquals(listOf("A123BC77", "K456MH99"), server.players.values.single().finds.map { it.getString("plate") })
        assertEquals(listOf("register", "plate", "plate", "register", "plate"), server.log)
    }

    @Test fun serverRulesAskForFullFramesAndTheRuleIsKept() {
        val rules = GameServer(debugFrames = true).start()
        Api(app).server = rules.url
        FindPhotos.sendFrames = false
        // A state answer from the debugFrames server turns sendFrames on. A new Offline is
        // expected to turn it on again without any request, so the rule is kept.
        Offline(app, Api(app)).request("GET", "state", null)
        assertTrue(FindPhotos.sendFrames)
        FindPhotos.sendFrames = false
        Offline(app, Api(app))
        assertTrue(FindPhotos.sendFrames)
        rules.stop()
        FindPhotos.sendFrames = false
    }

    @Test fun offlineKeepsTheFindAnswersFromCacheAndReplaysTheProfile() {
        val off = Offline(app, Api(app))
        assertEquals(200, off.request("GET", "state", null).first)
        server.stop()
        find("K456MH99")
        assertTrue(TestApp.idleUntil { heard.isNotEmpty() })
        // With the server down, the upload reports code 0 and the find stays queued.
        assertEquals(listOf("K456MH99" to 0), heard)
        assertEquals(1, queue.pending())

        val profile = off.request("POST", "profile", """{"name":"Лиса","city":"Тверь"}""")
        assertEquals(200, profile.first)
        val st = JSONObject(off.request("GET", "state", null).second)
        assertTrue(st.getBoolean("offline"))
        assertTrue(st.getBoolean("profileQueued"))
        assertEquals("Лиса", st.getString("name"))
        assertEquals("K456MH99", st.getJSONArray("pending").getJSONObject(0).getString("plate"))
        // The offline state carries the queued profile and the pending finds. claim gets 503 while
        // offline.
        assertEquals(503, off.request("POST", "claim", "{}").first)

        server.start()
        val back = JSONObject(off.request("GET", "state", null).second)
        assertEquals(false, back.getBoolean("offline"))
        assertEquals("Лиса", back.getString("name"))
        assertEquals("Тверь", back.getString("city"))
        // The queued profile is replayed before the state request that finds the server back.
        assertEquals(listOf("register", "state", "profile", "state"), server.log.take(4))
        assertTrue(TestApp.idleUntil { queue.pending() == 0 })
        assertEquals("K456MH99", server.players.values.single().finds.single().getString("plate"))
    }

    @Test fun staleTokenRegistersAgainAndTheRequestAndTheQueuedProfileAreRepeated() {
        val api = Api(app)
        val off = Offline(app, api)
        assertEquals(200, off.request("GET", "state", null).first)
        val first = api.token
        server.forgetTokens()
        assertEquals(200, off.request("GET", "state", null).first)
        assertNotEquals(first, api.token)
        server.stop()
        off.request("POST", "profile", """{"name":"Ёж"}""")
        server.forgetTokens()
        server.start()
        assertEquals("Ёж", JSONObject(off.request("GET", "state", null).second).getString("name"))
        // Trace of the log: register and state; then state refused with the forgotten token,
        // register, and state again. After the restart, the queued profile is refused, the client
        // registers again, and the profile is resent before state.
        assertEquals(listOf("register", "state", "state", "register", "state", "profile", "register", "profile", "state"), server.log)
    }
}
