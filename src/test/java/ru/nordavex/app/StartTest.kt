package ru.nordavex.app

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun launcherOpensAndCrashLogCatchesUncaught() {
        val app = RuntimeEnvironment.getApplication() as NhApp
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val act = Robolectric.buildActivity(HuntActivity::class.java, launch).setup().get()
        assertTrue(act.zoomRow.parent != null)
        Thread { throw IllegalStateException("boom-42") }.apply { start(); join() }
        assertTrue(File(app.filesDir, "crash.log").readText().contains("boom-42"))
    }
}
