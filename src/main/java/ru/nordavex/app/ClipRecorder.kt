/*
 * Decides on every analysis frame whether a video clip should be recording, and starts or stops a
 * CameraX recording to match. frame is the driver: it records motion or plate events, checks the
 * post-roll and clip length limits, and moves plates reported through plate into the current clip.
 * The caller must bind capture as a use case. All state changes happen under the object lock, and
 * the finalize thread reads clip data under the same lock.
 */
package ru.nordavex.app

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import ru.evnefen.app.PlateLines
import ru.evnefen.app.Prefs
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * Запись клипов во время охоты (CameraX VideoCapture): "always" — всё время охоты, "motion" — от
 * движения в кадре или номера до postRollSec после последнего; клип не длиннее maxClipMin.
 * Готовый файл уходит в [Clips.finish].
 */
class ClipRecorder private constructor(
    private val ctx: Context,
    private val prefs: Prefs,
    val capture: VideoCapture<Recorder>,
) {
    /**
     * Holds one recording's data. plates keeps first-seen order. motionSec keeps the distinct
     * whole seconds since start that had an event, and its size goes to Clips.finish.
     */
    private class Clip(val file: File, val start: Long) {
        val plates = LinkedHashSet<String>()
        val motionSec = HashSet<Long>()
    }

    private var recording: Recording? = null
    private var clip: Clip? = null
    /**
     * Starting far in the past keeps now - lastEventMs large, so motion mode records nothing until
     * the first event. Using half of MIN_VALUE keeps that subtraction from overflowing.
     */
    private var lastEventMs = Long.MIN_VALUE / 2
    private var prevLuma: IntArray? = null
    private val seenPlates = LinkedHashSet<String>()
    /** Порог средней разницы яркости соседних кадров: motionSens 0 — грубо, 2 — чутко. */
    private val threshold = intArrayOf(12, 6, 3)[prefs.motionSens.coerceIn(0, 2)]

    /** Кадр анализа: движение или номер продлевают событие; запись стартует и останавливается по режиму. */
    @Synchronized fun frame(bmp: Bitmap, plate: Boolean, now: Long) {
        val event = motion(bmp) || plate
        if (event) lastEventMs = now
        val want = prefs.recordMode == "always" ||
            (prefs.recordMode == "motion" && now - lastEventMs <= prefs.postRollSec * 1000L)
        // A clip is cut when it is no longer wanted or has reached maxClipMin. If it is still
        // wanted, the next line starts a new clip on the same frame, so a long event becomes
        // consecutive clips.
        clip?.let { if (!want || now - it.start >= prefs.maxClipMin * 60_000L) stop() }
        if (clip == null && want) start(now)
        clip?.let { c ->
            if (event) c.motionSec.add((now - c.start) / 1000)
            c.plates.addAll(seenPlates)
        }
        seenPlates.clear()
    }

    @Synchronized fun plate(p: String) { seenPlates.add(p) }

    /** Конец клипа; номера, дочитанные к остановке (пауза охоты), входят в него. */
    @Synchronized fun stop() {
        clip?.plates?.addAll(seenPlates)
        seenPlates.clear()
        recording?.stop()
        recording = null
        clip = null
    }

    private fun start(now: Long) {
        val name = "clip_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(now)) + ".mp4"
        val c = Clip(File(Clips.dir(ctx), name), now)
        clip = c
        // The finalize event arrives on the main executor, and the file hand-off runs on a new
        // thread. That thread copies the plates and motion count under this object's lock, and
        // converts clipsMaxGb to bytes.
        recording = capture.output.prepareRecording(ctx, FileOutputOptions.Builder(c.file).build())
            .start(ctx.mainExecutor) { ev ->
                if (ev is VideoRecordEvent.Finalize) Thread {
                    Clips.finish(ctx, c.file, c.start, synchronized(this) { c.plates.toList() },
                        synchronized(this) { c.motionSec.size }, !prefs.dropStill, prefs.clipsMaxGb * 1024L * 1024 * 1024)
                }.start()
            }
    }

    /** Средняя разница яркости с прошлым кадром на сетке 32×18 выше порога. */
    private fun motion(bmp: Bitmap): Boolean {
        // Downscaling to 32×18 smooths noise and fixes the cost of the comparison. The first frame
        // only stores its luma and reports no motion.
        val small = Bitmap.createScaledBitmap(bmp, 32, 18, true)
        val px = IntArray(32 * 18)
        small.getPixels(px, 0, 32, 0, 0, 32, 18)
        if (small !== bmp) small.recycle()
        val luma = IntArray(px.size) { PlateLines.luma(px[it]) }
        val prev = prevLuma
        prevLuma = luma
        // Uses the integer mean of absolute luma differences. For example, a total of 2000 over
        // 576 cells gives 3, which passes only the most sensitive threshold.
        return prev != null && luma.indices.sumOf { abs(luma[it] - prev[it]) } / luma.size >= threshold
    }

    companion object {
        fun create(ctx: Context, prefs: Prefs): ClipRecorder? {
            // Returns null when recording is off, so no capture use case is bound. If the camera
            // lacks the chosen quality, the next lower one is tried, or else a higher one.
            if (prefs.recordMode == "off") return null
            val q = when (prefs.recordQuality) {
                "SD" -> Quality.SD
                "HD" -> Quality.HD
                "UHD" -> Quality.UHD
                else -> Quality.FHD
            }
            val recorder = Recorder.Builder()
                .setQualitySelector(QualitySelector.from(q, FallbackStrategy.lowerQualityOrHigherThan(q))).build()
            return ClipRecorder(ctx, prefs, VideoCapture.withOutput(recorder))
        }
    }
}
