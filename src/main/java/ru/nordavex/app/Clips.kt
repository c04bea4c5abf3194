package ru.nordavex.app

import android.content.Context
import android.media.MediaMetadataRetriever
import android.util.Base64
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Хранилище видеоклипов. mp4 лежат в getExternalFilesDir(null)/clips (или в filesDir),
 * рядом с каждым роликом — .jpg-превью и .json с метаданными (время, длительность,
 * список номеров, секунды движения). Объём корзины ограничивается в enforce().
 */
object Clips {
    const val TAG = "NordaVexClips"

    /**
     * Falls back to internal storage when external storage is unavailable. Creates the directory
     * on every call, so callers can list or write without checking.
     */
    fun dir(ctx: Context): File = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "clips").apply { mkdirs() }

    private fun meta(f: File) = File(f.parentFile, f.name.removeSuffix(".mp4") + ".json")

    /** Безопасно отдаёт файл клипа по id (без traversal); null, если id чужой или файла нет. */
    fun file(ctx: Context, id: String): File? =
        File(dir(ctx), "$id.mp4").takeIf { id.matches(Regex("clip_[0-9_]+")) && it.exists() }

    /**
     * A missing or unparsable sidecar gives an empty object, so list() falls back to file mtime
     * and zero defaults.
     */
    fun readMeta(f: File): JSONObject = runCatching { JSONObject(meta(f).readText()) }.getOrDefault(JSONObject())

    fun writeMeta(f: File, j: JSONObject) = meta(f).writeText(j.toString())

    /** Список mp4 с метаданными и превью-кадром — JSON для рендера корзины. */
    fun list(ctx: Context, limitGb: Int): String {
        // Newest name first; enforce() treats ascending name order as oldest first, so the two
        // orders agree.
        val items = dir(ctx).listFiles { f -> f.name.endsWith(".mp4") }
            ?.sortedByDescending { it.name }.orEmpty()
        val arr = JSONArray()
        for (f in items) {
            val mj = readMeta(f)
            val thumb = File(f.parentFile, f.name.removeSuffix(".mp4") + ".jpg")
            arr.put(JSONObject()
                .put("id", f.name.removeSuffix(".mp4"))
                .put("t", mj.optLong("t", f.lastModified()))          // epoch-ms
                .put("durMs", mj.optLong("durMs"))
                .put("bytes", f.length())
                .put("plates", mj.optJSONArray("plates")?.length() ?: 0)
                .put("analyzed", mj.optBoolean("analyzed"))
                .put("extra", mj.optInt("extra"))
                // превью inline как data-URI
                .put("thumb", if (thumb.exists())
                    "data:image/jpeg;base64," + Base64.encodeToString(thumb.readBytes(), Base64.NO_WRAP) else ""))
        }
        // 1024L forces Long arithmetic; 4 GB is 4294967296, which would overflow Int.
        return JSONObject().put("usedBytes", items.sumOf { it.length() })
            .put("limitBytes", limitGb * 1024L * 1024 * 1024)
            .put("items", arr).toString()
    }

    /** Удалить ролик целиком (mp4+превью+json). */
    fun delete(ctx: Context, id: String) {
        // Going through file() validates the id, so unknown or malformed ids delete nothing.
        val f = file(ctx, id) ?: return
        for (x in listOf(".mp4", ".jpg", ".json")) File(f.parentFile, id + x).delete()
    }

    /**
     * Оборачивает уже записанный ролик: вынимает длительность и превью-кадр,
     * пишет метаданные и чистит корзину.
     * Короткие/битые файлы и ролики без движения (если keepStill выключен) выкидываем.
     */
    fun finish(ctx: Context, file: File, start: Long, plates: Collection<String>, motionSec: Int, keepStill: Boolean, maxBytes: Long) {
        // Files under 1 KB count as broken. Clips with zero motion are kept only when keepStill is
        // set.
        if (!file.exists() || file.length() < 1024L || (!keepStill && motionSec == 0)) {
            file.delete(); return
        }
        var durMs = 0L
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.path)
            val d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0
            // Time is in microseconds: d ms * 500 is half the duration, capped at 1 s. A 1400 ms
            // clip gives 700000; a 10 s clip gives 1000000.
            retriever.getFrameAtTime(minOf(1_000_000L, d * 500), MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?.let { File(file.parentFile, file.name.removeSuffix(".mp4") + ".jpg").writeBytes(FindPhotos.jpeg(it, 320, 75)); it.recycle() }
            durMs = d
        } catch (e: Exception) {
            // при сбое длительность остаётся 0
            Log.w(TAG, "clip thumb", e)
        } finally {
            // A failing release() must not throw out of finally and discard the real outcome.
            runCatching { retriever.release() }
        }
        // Metadata is written even when extraction failed. "analyzed" and "extra" are not set
        // here, so list() reports false and 0.
        writeMeta(file, JSONObject().put("t", start).put("durMs", durMs)
            .put("plates", JSONArray(plates.toList())).put("motionSec", motionSec))
        // Cleanup runs after the metadata write, so the new clip counts toward the used size.
        enforce(ctx, maxBytes)
    }

    /** Чистка корзины: удаляет самые старые ролики, пока объём больше maxBytes или свободно меньше 1 ГБ. */
    fun enforce(ctx: Context, maxBytes: Long) {
        val clipsDir = dir(ctx)
        val files = clipsDir.listFiles { f -> f.name.endsWith(".mp4") }.orEmpty().sortedBy { it.name }.toMutableList()
        var used = files.sumOf { it.length() }
        // >1: самый новый ролик не удаляем даже при переполнении.
        while (files.size > 1 && (used > maxBytes || clipsDir.usableSpace < 1024L * 1024 * 1024)) {
            // The smallest name is treated as the oldest.
            val f = files.removeAt(0); used -= f.length(); delete(ctx, f.name.removeSuffix(".mp4"))
        }
    }
}
