package ru.nordavex.app

import android.content.Context
import org.json.JSONObject
import java.io.File

/** Снимки находки: фон машины и кроп госномера, под uuid находки. */
object Photos {
    private fun dir(ctx: Context) = File(ctx.filesDir, "photos").apply { mkdirs() }

    fun save(ctx: Context, uuid: String, carJpg: ByteArray?, plateJpg: ByteArray?) {
        // Saving is best effort: any file error is swallowed, leaving whatever was already
        // written.
        runCatching {
            val d = dir(ctx)
            carJpg?.let { File(d, "u_${uuid}_car.jpg").writeBytes(it) }
            plateJpg?.let { File(d, "u_${uuid}_plate.jpg").writeBytes(it) }
            // храним не больше MAX_FINDS * 2 файлов, самые старые удаляем
            d.listFiles()?.let { files ->
                if (files.size > MAX_FINDS * 2) files.sortedBy { it.lastModified() }
                    .take(files.size - MAX_FINDS * 2).forEach { it.delete() }
            }
        }
    }

    /** data-URL снимков машины и номера */
    fun get(ctx: Context, uuid: String): JSONObject {
        val id = safe(uuid)
        return JSONObject()
            .put("car", dataUrl(File(dir(ctx), "u_${id}_car.jpg")))
            .put("plate", dataUrl(File(dir(ctx), "u_${id}_plate.jpg")))
    }

    /**
     * Each find has two files, so up to 600 files are kept.
     */
    private const val MAX_FINDS = 300
}
