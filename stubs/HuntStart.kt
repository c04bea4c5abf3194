// The host's part of the start command (not a test of the suite): starts the app under Robolectric
// as a phone would (the manifest's NhApp, then its launcher activity), with the game server
// stand-in on 127.0.0.1 and the app's server setting pointed at it, a back camera registered with
// Robolectric's camera shadows, and image files handed to the activity's analyzer as camera frames
// (the sensor's stand-in). Prints what the app did and saves a screenshot of the window.
//   mvn -q test -Dtest=HuntStart [-Dframes=a.png,b.png,...] [-Dshot=target/hunt.png]
package ru.nordavex.host

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.evnefen.app.Overlay
import ru.nordavex.app.Api
import ru.nordavex.app.HudView
import ru.nordavex.app.HuntActivity
import ru.nordavex.app.UploadQueue
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class HuntStart {
    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        // The main looper runs only when idled here, so this drains it every 50 ms for the given
        // wall time; on a phone it runs by itself.
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
    }

    @Test fun start() {
        val server = GameServer().start()
        val app = RuntimeEnvironment.getApplication()
        println("app: ${app.javaClass.name}; uncaught exceptions go to ${Thread.getDefaultUncaughtExceptionHandler()?.javaClass?.name}")
        Api(app).server = server.url
        println("server stand-in: ${server.url}")
        // CAMERA is granted up front here, where on a phone the user grants it at run time.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        CameraHost.register(app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<HuntActivity>
        val controller = Robolectric.buildActivity(cls, launch).setup()
        val act = controller.get()
        idle(3000)
        println("launcher: ${cls.simpleName}; zoom chips: " +
            (0 until act.zoomRow.childCount).joinToString(" ") { (act.zoomRow.getChildAt(it) as android.widget.TextView).text })
        val frames = System.getProperty("frames")?.takeIf { it.isNotBlank() }?.split(",")
            ?: listOf("stubs/frames/street_a.png", "stubs/frames/street_b.png", "stubs/frames/street_c.png")
        val hud = act.findViewById<HudView>(ru.nordavex.app.R.id.hud)
        val items = HudView::class.java.getDeclaredField("items").apply { isAccessible = true }
        var shotTaken = false
        for ((i, path) in frames.withIndex()) {
            val bmp = BitmapFactory.decodeFile(path) ?: error("not an image: $path")
            // Each image file takes the place of a camera frame, its timestamp set to its index
            // times 100_000_000, so the third file gets 200_000_000.
            act.analyzer.analyze(CameraHost.frame(bmp, i * 100_000_000L))
            idle(150)
            @Suppress("UNCHECKED_CAST")
            val ovl = items.get(hud) as List<Overlay>
            println("frame $path ${bmp.width}x${bmp.height}: HUD " +
                ovl.joinToString { "[${it.box.x1.toInt()},${it.box.y1.toInt()} - ${it.box.x2.toInt()},${it.box.y2.toInt()}] " +
                    (if (it.accepted) "«${it.label}» accepted" else "reading") }.ifEmpty { "nothing" })
            if (ovl.isNotEmpty()) { shot(act); shotTaken = true }
        }
        if (!shotTaken) shot(act)
        println("status: ${act.status()}")
        // leaving the hunt finishes the open tracks: their plates go to the upload queue
        controller.pause()
        idle(2000)
        val queue = UploadQueue.get(app)
        val end = System.currentTimeMillis() + 15_000
        while (queue.pending() > 0 && System.currentTimeMillis() < end) idle(200)
        println("still queued: ${queue.pending()}")
        for (p in server.players.values) for (f in p.finds)
            println("server acknowledged plate ${f.optString("plate")} uuid ${f.optString("uuid")} files ${f.optJSONObject("files")}")
        println("server routes asked: ${server.log}")
        controller.stop().destroy()
        server.stop()
    }

    private fun shot(act: HuntActivity) {
        val path = System.getProperty("shot") ?: "target/hunt.png"
        val root = act.window.decorView
        val b = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(b))
        File(path).apply { parentFile?.mkdirs() }.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $path")
    }
}
