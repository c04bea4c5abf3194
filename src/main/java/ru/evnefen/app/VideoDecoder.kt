/*
 * Decodes the first video track of a file or content URI with MediaCodec and passes sampled frames
 * as ARGB bitmaps, rotated by the track's rotation, to a callback. decode feeds and drains the
 * codec in one loop, keeps only frames inside [fromUs, toUs] that are spaced by at least 90% of
 * the target interval, and stops on end of stream or when the callback returns false. yuvToBitmap
 * turns each YUV_420 output Image into a cropped bitmap. durationUs and rotation are filled only
 * once decode has read the track format.
 */
package ru.evnefen.app

import android.content.Context
import android.graphics.Bitmap
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import kotlin.math.max

/**
 * Упрощённый видео-сэмплер через [MediaCodec]. В callback сразу отдаётся [Bitmap].
 *
 * Шаг сэмплирования = интервал целевого fps минус 10%. Кадр поворачивается по
 * метаданным видео ([rotation]).
 */
class VideoDecoder(private val ctx: Context, private val uri: Uri) {

    /**
     * Both stay 0 until decode runs, and also when the format lacks the key.
     */
    var durationUs: Long = 0; private set
    var rotation: Int = 0;    private set

    /**
     * Читает видео и сэмплирует кадры в пределах [fromUs, toUs].
     * onFrame → false = прервать декодирование.
     */
    fun decode(targetFps: Double, fromUs: Long = 0L, toUs: Long = Long.MAX_VALUE,
               onFrame: (bmp: Bitmap, ptsUs: Long) -> Boolean) {
        val ex = MediaExtractor()
        // Set once the decoder is made; the finally below releases it with the extractor.
        var codec: MediaCodec? = null
        try {
            when (uri.scheme) {
                "file" -> ex.setDataSource(uri.path!!)
                else -> ex.setDataSource(ctx, uri, null)
            }

            // Only the first track whose MIME starts with "video/" is used; a file with none fails
            // before any codec is created.
            val videoIdx = (0 until ex.trackCount).firstOrNull {
                ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
            } ?: throw IllegalArgumentException("В файле нет видеодорожки")
            ex.selectTrack(videoIdx)

            val format = ex.getTrackFormat(videoIdx)
            durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
            rotation = if (format.containsKey("rotation-degrees")) format.getInteger("rotation-degrees") else 0
            // переход к ключевому кадру до fromUs — более ранние кадры отбрасываются ниже
            if (fromUs > 0) ex.seekTo(fromUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

            val mime = format.getString(MediaFormat.KEY_MIME)!!
            codec = MediaCodec.createDecoderByType(mime)
            // The flexible YUV format lets getOutputImage return plane-based Images that
            // yuvToBitmap can read.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
            codec.configure(format, null, null, 0)
            codec.start()

            val info = MediaCodec.BufferInfo()
            // With targetFps 5 the interval is 200000 µs and the step is 180000 µs. For a 30 fps
            // source with frames about 33333 µs apart, after a frame at 0 the next one kept is at
            // about 199998, the first at or past 180000.
            val intervalUs = (1_000_000.0 / targetFps).toLong()
            var nextUs = fromUs
            var inputDone = false
            var running = true

            // Each pass tries to queue one input sample and drain one output buffer, each with a
            // 10 ms timeout. Negative output indices, such as a format change or try-again, are
            // simply skipped.
            while (running) {
                if (!inputDone) {
                    val ii = codec.dequeueInputBuffer(10_000L)
                    if (ii >= 0) {
                        val buf = codec.getInputBuffer(ii)!!
                        val size = ex.readSampleData(buf, 0)
                        // Past toUs or at the end of the file, an empty end-of-stream buffer is
                        // queued. The decoder later flags end of stream on output, which ends the
                        // loop.
                        if (size < 0 || ex.sampleTime > toUs) {   // EOS или дошли до toUs
                            codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(ii, 0, size, ex.sampleTime, 0)
                            ex.advance()
                        }
                    }
                }
                val oi = codec.dequeueOutputBuffer(info, 10_000L)
                if (oi >= 0) {
                    val pts = info.presentationTimeUs
                    val eos = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                    // Frames decoded from the earlier sync frame, before fromUs, fail this test
                    // and are released without conversion.
                    if (info.size > 0 && pts >= nextUs && fromUs <= pts && pts <= toUs) {
                        nextUs = pts + intervalUs - intervalUs / 10
                        val img = codec.getOutputImage(oi)
                        val bmp = img?.let { yuvToBitmap(it) }
                        // The Image is closed and its buffer released before the callback, so the
                        // codec gets its buffer back while the bitmap holds its own pixels.
                        img?.close()
                        codec.releaseOutputBuffer(oi, false)

                        bmp?.let {
                            val rotated = Recognizer.rotate(it, rotation)
                            if (rotated !== it) it.recycle()
                            if (!onFrame(rotated, pts)) running = false
                        }
                    } else {
                        codec.releaseOutputBuffer(oi, false)
                    }
                    if (eos) running = false
                }
            }
        } finally {
            // stop can throw if the codec never reached the running state, so it is guarded to
            // make sure release and the extractor release still run.
            runCatching { codec?.stop() }
            codec?.release()
            ex.release()
        }
    }

    companion object {
        /**
         * YUV_420 (любой planar/semi-planar) → ARGB_8888 с конверсией BT.601.
         * Учитывает row/pixel stride и cropRect.
         */
        fun yuvToBitmap(img: Image): Bitmap {
            val w = img.width
            val h = img.height
            val crop = img.cropRect

            // In YUV_420 Images, plane 0 is luma and planes 1 and 2 are U and V.
            val yPlane = img.planes[0]
            val uPlane = img.planes[1]
            val vPlane = img.planes[2]
            val yBuf = yPlane.buffer
            val uBuf = uPlane.buffer
            val vBuf = vPlane.buffer
            val rowStrideY = yPlane.rowStride
            val pixStrideY = yPlane.pixelStride
            val rowStrideUV = uPlane.rowStride
            val pixStrideUV = uPlane.pixelStride

            val cw = crop.width()
            val ch = crop.height()
            val pixels = IntArray(cw * ch)

            // Копируем плоскости в массивы
            val yArr = ByteArray(yBuf.remaining()).also { yBuf.get(it) }
            val uArr = ByteArray(uBuf.remaining()).also { uBuf.get(it) }
            val vArr = ByteArray(vBuf.remaining()).also { vBuf.get(it) }

            for (row in 0 until ch) {
                // Chroma is halved in both directions, so row/2 and col/2 index it. pixelStride
                // covers both planar (1) and interleaved (2) layouts.
                val yRow = (crop.top + row) * rowStrideY
                val uvRow = ((crop.top + row) / 2) * rowStrideUV
                for (col in 0 until cw) {
                    val yVal = yArr[yRow + (crop.left + col) * pixStrideY].toInt() and 0xFF
                    val uvCol = ((crop.left + col) / 2) * pixStrideUV
                    val u = (uArr[uvRow + uvCol].toInt() and 0xFF) - 128
                    val v = (vArr[uvRow + uvCol].toInt() and 0xFF) - 128

                    // BT.601 (fixed-point, /1024)
                    val c = max(yVal - 16, 0)
                    // The coefficients are scaled by 1024. For example, Y=235 with U=V=128 gives
                    // c=219, and 1192·219 >> 10 = 254 for each channel.
                    val r = ((1192 * c +                 1634 * v) shr 10).coerceIn(0, 255)
                    val g = ((1192 * c -  400 * u - 833 * v) shr 10).coerceIn(0, 255)
                    val b = ((1192 * c + 2066 * u          ) shr 10).coerceIn(0, 255)

                    // Pixels are packed as opaque ARGB, with alpha 0xFF in the top byte.
                    pixels[row * cw + col] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
                }
            }
            if (w == 0 || h == 0) throw IllegalStateException("пустой кадр")
            // The bitmap has the crop size, which can be smaller than the Image's width and
            // height.
            return Bitmap.createBitmap(pixels, cw, ch, Bitmap.Config.ARGB_8888)
        }
    }
}
