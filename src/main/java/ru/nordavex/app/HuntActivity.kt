/*
 * Runs a hunt. It binds preview, frame analysis and optional clip recording to the activity
 * lifecycle. It passes each analysis frame through the recognizer on one background thread and
 * draws the results on the HUD. Found plates come back through onPlate, which queues them and
 * informs the clip recorder. status gathers live figures for the page. onPause flushes and drops
 * the recognizer on the same thread, so the next resume creates a new one from current settings.
 */
package ru.nordavex.app

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.VibrationEffect
import android.util.Size
import android.os.Vibrator
import android.view.WindowManager
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import org.json.JSONObject
import ru.evnefen.app.CameraCatalog
import ru.evnefen.app.FrameStats
import ru.evnefen.app.Ort
import ru.evnefen.app.PlateEvent
import ru.evnefen.app.PlateFormat
import ru.evnefen.app.Recognizer
import ru.evnefen.app.VideoDecoder
import java.util.concurrent.Executors
import kotlin.math.abs

/**
 * Экран охоты: превью камеры, HUD с рамками номеров, чипы зума и страница поверх.
 * Кадры анализа идут в [Recognizer]; найденный номер — снимки и очередь отправки.
 */
class HuntActivity : ComponentActivity() {
    lateinit var zoomRow: LinearLayout
    private lateinit var page: WebView
    private lateinit var hud: HudView
    private lateinit var preview: PreviewView
    private lateinit var settings: GameSettings
    /**
     * This is the only thread that runs the recognizer. Analysis, flush and close all happen here,
     * so they never overlap.
     */
    private val exec = Executors.newSingleThreadExecutor()
    private var camera: Camera? = null
    private var clips: ClipRecorder? = null
    /**
     * Volatile because it is set on exec and read by status from other threads.
     */
    @Volatile private var rec: Recognizer? = null
    private var fovDeg = 0f
    private var lastFrameMs = 0L
    @Volatile private var last: FrameStats? = null
    @Volatile private var found = 0
    private var huntStart = 0L
    private val tone by lazy { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80) }

    /** Анализатор кадров камеры; CameraX отдаёт ему каждый кадр ImageAnalysis. */
    val analyzer = ImageAnalysis.Analyzer { analyze(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = GameSettings(this)
        setContentView(R.layout.hunt)
        zoomRow = findViewById(R.id.zoomRow)
        hud = findViewById(R.id.hud)
        preview = findViewById(R.id.preview)
        page = findViewById(R.id.page)
        if (settings.prefs.keepScreenOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val api = Api(this)
        // A value read from the installed APK becomes pendingRef only when neither token nor
        // pendingRef is set, so an existing value is never replaced.
        if (api.token == null && api.pendingRef == null) ApkRef.read(applicationInfo.sourceDir)?.let { api.pendingRef = it }
        PageBridge(this, settings).attach(page)
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
    }

    /** Каждая охота — с текущими настройками: камера привязывается заново, распознаватель создаётся с первого кадра. */
    override fun onResume() {
        super.onResume()
        // Counters restart on each resume, so found and minutes cover only the current hunt.
        huntStart = System.currentTimeMillis(); found = 0
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startCamera()
    }

    /** Пауза охоты: живые показатели — в «прошлую смену», номера и минуты — в сравнение сетапов. */
    override fun onPause() {
        // the open tracks are finished first, after the frame in hand, so their plates count for
        // this hunt's clip and statistics, and the next hunt starts from 0
        val st = exec.submit<JSONObject> { rec?.flush(); status().also { rec?.close(); rec = null } }.get()
        val p = settings.prefs
        // The key uses the accelerator actually reported, or the configured one when status has
        // none. The key then adds the resolution and tile count.
        val setup = "${st.optString("accel", p.accel.name)} · ${p.resolution} · тайлы ${p.tiles}"
        val minutes = (System.currentTimeMillis() - huntStart) / 60_000.0
        GameSettings.savePerf(this, st)
        clips?.stop()
        GameSettings.addCmp(this, setup, found, minutes)
        super.onPause()
    }

    override fun onDestroy() {
        exec.shutdown()
        super.onDestroy()
    }

    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        // Binding failures are logged rather than thrown, so the activity stays open without a
        // camera.
        future.addListener({ runCatching { bind(future.get()) }.onFailure { CrashLog.error("камера", it) } }, mainExecutor)
    }

    private fun bind(provider: ProcessCameraProvider) {
        val p = settings.prefs
        val lenses = CameraCatalog.lenses(this)
        // Picks the lens with the saved id, else the first back-facing logical camera, else any
        // lens. With no lens at all, the selector stays unfiltered.
        val lens = lenses.firstOrNull { it.id == p.cameraId }
            ?: lenses.firstOrNull { it.back && it.physicalId == null } ?: lenses.firstOrNull()
        fovDeg = lens?.hFovDeg ?: 0f
        val selector = CameraSelector.Builder().apply {
            if (lens != null) {
                // Matches the Camera2 id to the lens's logical id; a physical id then picks one
                // sensor inside that logical camera.
                addCameraFilter { infos -> infos.filter { Camera2CameraInfo.from(it).cameraId == lens.logicalId } }
                lens.physicalId?.let { setPhysicalCameraId(it) }
            }
        }.build()
        // An unparsable resolution falls back to 1920×1080. The closest higher size is preferred,
        // then the closest lower.
        val size = CameraCatalog.parseSize(p.resolution) ?: Size(1920, 1080)
        val resolution = ResolutionSelector.Builder().setResolutionStrategy(
            ResolutionStrategy(size, ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER)).build()
        val cases = mutableListOf<UseCase>(
            Preview.Builder().build().also { it.surfaceProvider = preview.surfaceProvider },
            ImageAnalysis.Builder().setResolutionSelector(resolution)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
                .also { it.setAnalyzer(exec, analyzer) },
        )
        clips = ClipRecorder.create(this, p)?.also { cases += it.capture }
        // Everything is unbound, and old zoom observers and chips removed, because every resume
        // binds again.
        provider.unbindAll()
        camera?.cameraInfo?.zoomState?.removeObservers(this)
        zoomRow.removeAllViews()
        val cam = provider.bindToLifecycle(this, selector, *cases.toTypedArray())
        camera = cam
        cam.cameraControl.setZoomRatio(p.zoom)
        cam.cameraInfo.zoomState.observe(this, ZoomStateCallback(this)::invoke)
    }

    private fun analyze(img: ImageProxy) {
        try {
            val now = System.currentTimeMillis()
            val fps = settings.prefs.maxFps
            // Caps the frame rate. With maxFps 10, frames within 100 ms of the last accepted one
            // are skipped; 0 means no cap. The early return still reaches finally, so the image is
            // closed.
            if (fps > 0 && now - lastFrameMs < 1000 / fps) return
            lastFrameMs = now
            // A proxy without an image is skipped. The YUV bitmap is recycled unless rotation
            // returned that same bitmap.
            val yuv = VideoDecoder.yuvToBitmap(img.image ?: return)
            val frame = Recognizer.rotate(yuv, img.imageInfo.rotationDegrees)
            if (frame !== yuv) yuv.recycle()
            val r = rec ?: Recognizer(this, settings.prefs.recConfig(), PlateEventCallback(this)).also { rec = it }
            val stats = r.process(frame, now)
            last = stats
            // The clip recorder gets the same upright frame and treats any plate count above zero
            // as an event.
            clips?.frame(frame, stats.plates > 0, now)
            // Only the overlays and frame size go to the UI thread, not the bitmap, which is
            // released on the next line.
            runOnUiThread { hud.show(stats.overlays, stats.frameW, stats.frameH) }
            r.release(frame)
        } catch (e: Exception) {
            CrashLog.error("кадр охоты", e)
        } finally {
            // Closing in finally lets CameraX deliver the next frame after errors and early
            // returns too.
            img.close()
        }
    }

    /** Найденный номер: снимки в очередь отправки, звук и вибро по настройкам. */
    fun onPlate(ev: PlateEvent) {
        val shot = FindPhotos.of(ev)
        // The fourth argument is true when formatOf finds no format for the plate.
        UploadQueue.get(this).add(ev.plate, ev.confidence, ev.reads, PlateFormat.formatOf(ev.plate) == null,
            shot, "camera", ev.frameMs)
        found++
        clips?.plate(ev.plate)
        if (settings.prefs.sound) runCatching { tone.startTone(ToneGenerator.TONE_PROP_ACK, 150) }
        if (settings.vibro) getSystemService(Vibrator::class.java)
            ?.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    fun buildZoom(min: Float, max: Float) {
        // Only preset ratios inside the camera's range get a chip. For example, a range of 1..10
        // gives 1×, 2×, 3×, 5× and 10×. Each chip keeps its ratio in tag for markZoom.
        for (z in listOf(0.5f, 1f, 2f, 3f, 5f, 10f).filter { it in min..max }) {
            zoomRow.addView(TextView(this).apply {
                text = if (z < 1f) "${z}×" else "${z.toInt()}×"
                tag = z
                setTextColor(Color.WHITE)
                setPadding(28, 14, 28, 14)
                setOnClickListener { camera?.cameraControl?.setZoomRatio(z); settings.prefs.zoom = z }
            })
        }
    }

    fun markZoom(ratio: Float) {
        // Highlights the chip nearest the current ratio; at 2.6×, 3× wins over 2×. Every child
        // needs a Float tag set by buildZoom.
        val near = (0 until zoomRow.childCount).map { zoomRow.getChildAt(it) }
            .minByOrNull { abs((it.tag as Float) - ratio) }
        for (i in 0 until zoomRow.childCount) zoomRow.getChildAt(i).let {
            it.isSelected = it === near
            it.setBackgroundColor(if (it === near) 0xFF7C3AED.toInt() else 0x99202030.toInt())
        }
    }

    /** Живые показатели охоты одним JSON: ускоритель, тайминги, номера, дистанция, OCR, память. */
    fun status(): JSONObject {
        val r = rec
        val s = last
        // A null value leaves its key out, because put with null removes the entry.
        val w = r?.medianPlateWidth()
        return JSONObject()
            .put("accel", r?.activeAccel?.name)
            .put("fallback", Ort.fallbackNote)
            .put("accelError", Ort.accelError)
            .put("detMs", s?.detMs).put("ocrMs", s?.ocrMs).put("plates", s?.plates)
            .put("frame", s?.let { "${it.frameW}x${it.frameH}" })
            .put("found", found)
            .put("minutes", (System.currentTimeMillis() - huntStart) / 60_000.0)
            .put("plateW", w)
            .put("distanceM", if (w != null && s != null)
                CameraCatalog.distanceFor(w, s.frameW, fovDeg, camera?.cameraInfo?.zoomState?.value?.zoomRatio ?: 1f).toDouble() else null)
            .put("ocr", r?.ocr?.name)
            .put("memory", r?.memoryState())
    }
}
