/*
 * Tests app start from the launcher intent. It checks that uncaught exceptions are written to
 * crash.log. It also checks that ApkRef reads a referral code from the APK Signing Block of the
 * file applicationInfo.sourceDir names, and that the code is kept as Api.pendingRef until
 * registration uses it.
 */
package ru.nordavex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.nordavex.host.GameServer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication() as NhApp

    /** A zip whose APK Signing Block holds the pair [id] -> [value], then an empty central directory. */
    private fun apk(id: Int, value: String): File {
        val v = value.toByteArray()
        // One pair: a uint64 length covering id and value, then the id, then the bytes. The 14
        // bytes of NH-REF:ab-12cd give a 26-byte pair.
        val pairs = ByteBuffer.allocate(12 + v.size).order(ByteOrder.LITTLE_ENDIAN).putLong(4L + v.size).putInt(id).put(v).array()
        val size = pairs.size + 24L
        // The size fields count the pairs, the second size field and the 16-byte magic, but not
        // the first size field: 26 + 24 = 50, and 58 bytes in all.
        val block = ByteBuffer.allocate(8 + pairs.size + 24).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(size).put(pairs).putLong(size).put("APK Sig Block 42".toByteArray()).array()
        val head = ByteArray(30)
        // End of central directory: zero disks and zero entries, and an empty directory whose
        // offset, 30 + block size, falls right after the block.
        val eocd = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN).putInt(0x06054b50)
            .putShort(0).putShort(0).putShort(0).putShort(0).putInt(0).putInt(head.size + block.size).putShort(0).array()
        return File(app.cacheDir, "base.apk").apply { writeBytes(head + block + eocd) }
    }

    private fun launch() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        Robolectric.buildActivity(HuntActivity::class.java, launch).setup()
    }

    @Test fun launcherOpensAndCrashLogCatchesUncaught() {
        launch()
        Thread { throw IllegalStateException("boom-42") }.apply { start(); join() }
        assertTrue(File(app.filesDir, "crash.log").readText().contains("boom-42"))
    }

    @Test fun referralFromTheApkIsKeptForRegistrationWhileNoneIsStored() {
        app.applicationInfo.sourceDir = apk(0x4E485246, "NH-REF:ab-12cd").path
        launch()
        assertEquals("AB12CD", Api(app).pendingRef)
        // A second code from a new APK doesn't replace the stored one.
        app.applicationInfo.sourceDir = apk(0x4E485246, "NH-REF:OTHER").path
        launch()
        assertEquals("AB12CD", Api(app).pendingRef)
        // registration uses the code; a later start doesn't bring it back
        val server = GameServer().start()
        Api(app).server = server.url
        Api(app).ensureToken()
        assertEquals("AB12CD", server.players.values.single().refCode)
        launch()
        assertNull(Api(app).pendingRef)
        server.stop()
        // Another id in the block, or a file with no zip end record, gives null.
        assertNull(ApkRef.read(apk(0x7109871a, "signature").path))
        assertNull(ApkRef.read(File(app.filesDir, "crash.log").path))
    }
}
