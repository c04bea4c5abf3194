package ru.nordavex.app

import android.Manifest
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.nordavex.host.CameraHost

/** Test helpers: app state that outlives a Robolectric test, and the launcher opened as a phone opens it. */
object TestApp {
    /** UploadQueue is a process singleton; each test gets one over its own files. */
    fun freshQueue() = UploadQueue::class.java.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)

    fun idleUntil(ms: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(30)
        }
        return false
    }

    /** Camera granted and registered, server setting pointed at [server], launcher activity set up. */
    fun launch(server: String): ActivityController<HuntActivity> {
        freshQueue()
        val app = RuntimeEnvironment.getApplication()
        Api(app).server = server
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        CameraHost.register(app)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(HuntActivity::class.java, intent).setup()
    }
}
