package ru.nordavex.app

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.File

/**
 * Миниатюры распознанных номеров: маленькие JPEG по uuid записи,
 * отдаются как data-url.
 */
object Thumbs {

    private const val SIDE = 240
    /** на кого не хватило места — старьё уходит первым */
    private const val MAX_FILES = 3000

    private fun dir(ctx: Context): File =
        File(ctx.filesDir, "thumbs").also { it.mkdirs() }

    /** сохранить миниатюру по uuid, пережав JPEG до SIDE */
    fun save(ctx: Context, uuid: String, jpg: ByteArray?) {
        if (jpg == null) return
        runCatching {
            // The `return` inside the inline runCatching leaves save itself, so a JPEG that fails
            // to decode writes nothing.
            val bmp = BitmapFactory.decodeByteArray(jpg, 0, jpg.size) ?: return
            File(dir(ctx), "u_$uuid.jpg").writeBytes(FindPhotos.jpeg(bmp, SIDE, 72))
            bmp.recycle()
            // под давлением — грохаем старьё
            dir(ctx).listFiles()?.let { fs ->
                if (fs.size > MAX_FILES) {
                    // Oldest by modification time go first, down to MAX_FILES: with 3005 files,
                    // the 5 oldest are deleted.
                    fs.sortedBy { it.lastModified() }.take(fs.size - MAX_FILES).forEach { it.delete() }
                }
            }
        }
    }

    fun has(ctx: Context, uuid: String) =
        File(dir(ctx), "u_${safe(uuid)}.jpg").exists()

    /** data-url, готовый сунуть в <img src> */
    fun get(ctx: Context, uuid: String): String =
        dataUrl(File(dir(ctx), "u_${safe(uuid)}.jpg"))
}

/**
 * Anything other than 36 lowercase hex or dash characters becomes "-", which never matches a saved
 * file.
 */
internal fun safe(uuid: String) =
    uuid.takeIf { it.matches(Regex("[a-f0-9-]{36}")) } ?: "-"

/**
 * A missing or empty file gives "" rather than a broken data-url.
 */
internal fun dataUrl(f: File) =
    if (f.exists() && f.length() > 0) "data:image/jpeg;base64," +
        Base64.encodeToString(f.readBytes(), Base64.NO_WRAP) else ""
