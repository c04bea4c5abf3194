package ru.nordavex.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Исходящая очередь: сюда ложится распознанный номер, а отдельный
 * воркер отправляет его на сервер. Если отправка не удалась — попытки с растущей паузой,
 * файлы живут на диске, пока их не примут.
 *
 * На диске: <uuid>.json (метаданные) + <uuid>.* (картинки).
 * Метаданные переименовываются в .json только после полной записи — половинки не попадают в очередь.
 */
class UploadQueue private constructor(ctx: Context) {

    /**
     * The application context is kept because the singleton outlives any activity.
     */
    private val app = ctx.applicationContext
    private val dir = File(app.filesDir, "queue").apply { mkdirs() }
    private val api = Api(app)
    /**
     * One thread, so drain runs one at a time, whether kicked or scheduled.
     */
    private val exec = Executors.newSingleThreadScheduledExecutor()
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var backoffMs = 0L
    @Volatile private var hadFailure = false

    /** срабатывает на главном потоке после каждой отправки (успех/ошибка) */
    var listener: ((plate: String, result: ApiResult) -> Unit)? = null
    /** очередь разобрана после сбоя */
    var onDrained: (() -> Unit)? = null

    /** сколько номеров ждут отправки */
    fun pending(): Int = dir.listFiles { f -> f.name.endsWith(".json") }?.size ?: 0

    /**
     * Что конкретно ждёт отправки. Читаем только .json
     * (мета), картинки не трогаем. Свежие сверху.
     */
    fun pendingList(): JSONArray {
        val arr = JSONArray()
        dir.listFiles { f -> f.name.endsWith(".json") }
            ?.sortedByDescending { it.lastModified() }
            ?.forEach { f ->
                val j = runCatching { JSONObject(f.readText()) }.getOrNull() ?: return@forEach
                val plate = j.optString("plate")
                arr.put(FindPhotos.parts(plate)
                    .put("src", j.optString("src", "camera"))
                    .put("uuid", j.optString("client_uuid"))
                    .put("t", j.optLong("client_ts", j.optLong("queued_ts", f.lastModified()))))
            }
        return arr
    }

    fun add(plate: String, conf: Float, reads: Int, euBand: Boolean, shot: FindShot, src: String, shotMs: Long) {
        val (plateJpg, carJpg) = shot
        val uuid = UUID.randomUUID().toString()
        // Images are written before the metadata, so a .json never appears without its images on
        // disk.
        shot.frame?.let { File(dir, "$uuid.frame.jpg").writeBytes(it) }
        plateJpg?.let { File(dir, "$uuid.plate.jpg").writeBytes(it) }
        carJpg?.let { File(dir, "$uuid.car.jpg").writeBytes(it) }
        // миниатюра под тем же uuid
        Thumbs.save(app, uuid, carJpg ?: plateJpg)
        // локальная копия снимков
        Photos.save(app, uuid, carJpg, plateJpg)
        val meta = JSONObject()
            .put("plate", plate).put("conf", conf).put("reads", reads)
            .put("eu_band", if (euBand) 1 else 0)
            .put("client_uuid", uuid)
            // источник распознавания
            .put("src", src)
            .put("queued_ts", System.currentTimeMillis())
        // момент кадра, а не постановки в очередь
        if (shotMs > 0) meta.put("client_ts", shotMs)
        shot.box?.let { meta.put("box", it) }
        // Written as .tmp and then renamed, so drain and pending only ever see complete .json
        // files.
        val tmp = File(dir, "$uuid.tmp").apply { writeText(meta.toString()) }
        tmp.renameTo(File(dir, "$uuid.json"))
        kick()
    }

    /** Разбудить воркер прямо сейчас, не дожидаясь конца паузы бэкоффа. */
    fun kick() { backoffMs = 0; exec.execute { drain() } }

    private fun drain() {
        val files = dir.listFiles { f -> f.name.endsWith(".json") }
            ?.sortedBy { it.lastModified() } ?: return
        for (meta in files) {
            val uuid = meta.name.removeSuffix(".json")
            val fields = runCatching { JSONObject(meta.readText()) }.getOrNull()
            // Unreadable metadata can never be sent, so it is removed along with its images.
            if (fields == null) { cleanup(uuid); continue }
            // Every field goes to the API as a string, including numbers and box.
            val map = fields.keys().asSequence().associateWith { fields.get(it).toString() }
            val res = api.sendPlate(map,
                File(dir, "$uuid.plate.jpg"), File(dir, "$uuid.car.jpg"), File(dir, "$uuid.frame.jpg"))
            // code 0, 5xx и 401 — повторим позже. Иначе запись списана.
            val transient = res.code == 0 || res.code >= 500 || res.code == 401
            if (transient) {
                hadFailure = true
                // Doubles from the last pause, within 5–120 s: 0 becomes 5 s, then 10, 20, 40, 80,
                // then 120 s. kick resets it to 0.
                backoffMs = (backoffMs * 2).coerceIn(5_000, 120_000)
                exec.schedule({ drain() }, backoffMs, TimeUnit.MILLISECONDS)
                main.post { listener?.invoke(fields.optString("plate"), res) }
                // Stops at the first retryable failure. Newer records wait behind it until the
                // scheduled drain.
                return
            }
            cleanup(uuid)
            main.post { listener?.invoke(fields.optString("plate"), res) }
        }
        // очередь разобрана после сбоя — сообщаем подписчику
        if (hadFailure) { hadFailure = false; main.post { onDrained?.invoke() } }
    }

    private fun cleanup(uuid: String) {
        listOf(".json", ".plate.jpg", ".car.jpg", ".frame.jpg").forEach { File(dir, uuid + it).delete() }
    }

    companion object {
        @Volatile private var inst: UploadQueue? = null
        fun get(ctx: Context): UploadQueue = inst ?: synchronized(this) {
            inst ?: UploadQueue(ctx).also { inst = it }
        }
    }
}
