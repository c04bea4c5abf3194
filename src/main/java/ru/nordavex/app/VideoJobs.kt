/*
 * Re-runs plate recognition over a saved video clip on a background thread and reports progress
 * through the shared listener. analyzeClip loads the clip's metadata, gathers the plates it
 * already lists, and passes them to start as a skip set. start launches one worker thread that
 * decodes frames into a Recognizer, queues each new plate for upload, and reports progress at most
 * about every 500 ms, ending with a done=true call. The volatile stop flag is read once per frame,
 * so cancel only takes effect at the next frame.
 */
package ru.nordavex.app

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import ru.evnefen.app.PlateFormat
import ru.evnefen.app.RecConfig
import ru.evnefen.app.Recognizer
import ru.evnefen.app.VideoDecoder

/**
 * Разбор сохранённых видео в фоне.
 *
 * Задачи идут по одной за раз. Прогресс уходит через [listener].
 */
object VideoJobs {

    /** (тип, данные): тип "clip", JSON с процентом и найденным. */
    @Volatile var listener: ((kind: String, JSONObject) -> Unit)? = null

    /** Идёт ли какое-то распознавание сейчас. */
    val busy get() = worker?.isAlive == true

    /** Повторно прогнать сохранённую запись в подробном режиме. */
    fun analyzeClip(ctx: Context, id: String) {
        val file = Clips.file(ctx, id)
        // A missing file ends at once with done and an error, and no thread is started.
        if (file == null) {
            emit("clip", JSONObject().put("id", id).put("done", true).put("error", "Запись не найдена"))
            return
        }
        val meta = Clips.readMeta(file)
        val have = HashSet<String>()
        // Plates stored by an earlier pass are skipped, so "extra" counts only plates found by
        // this run.
        meta.optJSONArray("plates")?.let { ja -> for (i in 0 until ja.length()) have.add(ja.getString(i)) }
        start(ctx, Uri.fromFile(file), detail = true, src = "clip", skip = have,
            startMs = meta.optLong("t")) { pct, found, plates, done, error ->
            val j = JSONObject().put("id", id).put("pct", pct).put("found", found)
                .put("done", done).put("extra", plates.length())
            if (error != null) j.put("error", error)
            // Итог успешного прогона пишется в метаданные записи.
            if (done && error == null && !stop) {
                meta.put("analyzed", true).put("extra", plates.length())
                Clips.writeMeta(file, meta)
            }
            if (done && stop) j.put("cancelled", true)
            emit("clip", j)
        }
    }

    private fun emit(kind: String, j: JSONObject) { listener?.invoke(kind, j) }

    /**
     * progress: процент, найдено номеров, найденные номера, конец ли, ошибка.
     */
    private fun start(
        ctx: Context, uri: Uri, detail: Boolean, src: String, skip: Set<String>,
        startMs: Long,
        progress: (pct: Int, found: Int, plates: JSONArray, done: Boolean, error: String?) -> Unit,
    ) {
        // This refusal calls progress directly on the caller's thread, not on the worker.
        if (busy) { progress(0, 0, JSONArray(), true, "Уже идёт анализ другого видео"); return }
        stop = false
        val app = ctx.applicationContext
        worker = Thread({
            val settings = GameSettings(app)
            val queue = UploadQueue.get(app)
            val plates = JSONArray()
            val found = HashSet<String>()
            val rc = settings.prefs.recConfig()
                .let { if (detail) it.copy(tiles = "on") else it }
            // closed at the end, whether the clip was read through or not
            var made: Recognizer? = null
            try {
                val rec = Recognizer(app, rc) { ev, ok ->
                    if (ok && ev.plate !in skip && found.add(ev.plate)) {
                        val shot = FindPhotos.of(ev)
                        queue.add(ev.plate, ev.confidence, ev.reads,
                            PlateFormat.formatOf(ev.plate) == null, shot, src, if (startMs > 0) ev.frameMs else 0L)
                        // The same lock guards the snapshot copy taken for progress reports.
                        synchronized(plates) { plates.put(FindPhotos.parts(ev.plate)) }
                    }
                }.also { made = it }
                rec.debugReads = true
                val dec = VideoDecoder(app, uri)
                val rate = if (detail) 30.0 else 15.0
                var lastUi = 0L
                var lastPct = 0
                dec.decode(rate) { frame, ts ->
                    rec.process(frame, startMs + ts / 1000)
                    rec.release(frame)
                    val now = System.currentTimeMillis()
                    if (now - lastUi > 500) {
                        lastUi = now
                        // At 45 s of a 90 s clip this gives 50; the cap at 99 keeps 100 for the
                        // final call.
                        lastPct = if (dec.durationUs > 0) ((ts * 100) / dec.durationUs).toInt().coerceIn(0, 99) else 0
                        // Listeners get a copy, so later additions do not change data they already
                        // hold.
                        val snap = synchronized(plates) { JSONArray(plates.toString()) }
                        progress(lastPct, found.size, snap, false, null)
                    }
                    !stop // false — декодирование останавливается
                }
                rec.flush()
                // При отмене — процент, до которого успели дойти.
                progress(if (stop) lastPct else 100, found.size, plates, true, null)
            } catch (e: Throwable) {
                CrashLog.error("разбор записи охоты", e)
                progress(0, found.size, plates, true, "Не удалось прочитать видео: ${e.message}")
            } finally {
                // made is set only once the constructor returns, so a failed constructor leaves
                // nothing to close.
                made?.close()
            }
        }, "video-analysis").also { it.start() }
    }

    /** Остановить разбор. */
    fun cancel() { stop = true }

    /**
     * start resets this flag, so a cancel before a run does not carry into it.
     */
    @Volatile private var stop = false
    @Volatile private var worker: Thread? = null
}
