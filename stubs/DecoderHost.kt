// Stand-in for the phone's media stack (a device), for the clip re-analysis tests: a clip registered
// here is demuxed into raw I420 samples, and Robolectric's codec shadow hands each back as the
// decoded Image a hardware decoder gives. Only the host's classes are shadowed, never the app's.
package ru.nordavex.host

import android.graphics.Bitmap
import android.media.Image
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import java.io.IOException
import java.nio.ByteBuffer

object DecoderHost {
    const val MIME = "video/raw"

    class Clip(val w: Int, val h: Int, val frames: List<ByteArray>, val frameUs: Long)

    private val clips = HashMap<String, Clip>()
    @Volatile private var size = 0 to 0

    fun add(path: String, fps: Int, frames: List<Bitmap>) {
        clips[path] = Clip(frames[0].width, frames[0].height, frames.map(CameraHost::i420), 1_000_000L / fps)
        val n = frames[0].width * frames[0].height * 3 / 2
        ShadowMediaCodec.addDecoder(MIME, ShadowMediaCodec.CodecConfig(n, n) { in_, out -> out.put(in_) })
    }

    @Implements(MediaExtractor::class)
    class Extractor {
        private var clip: Clip? = null
        private var i = 0

        @Implementation protected fun setDataSource(path: String) {
            clip = clips[path] ?: throw IOException("no such clip $path")
            size = clip!!.w to clip!!.h
        }
        /**
         * Always one track, whatever the clip, where MediaExtractor gives the container's track
         * count.
         */
        @Implementation protected fun getTrackCount() = 1
        @Implementation protected fun getTrackFormat(index: Int): MediaFormat = clip!!.let {
            MediaFormat.createVideoFormat(MIME, it.w, it.h).apply { setLong(MediaFormat.KEY_DURATION, it.frames.size * it.frameUs) }
        }
        @Implementation protected fun selectTrack(index: Int) {}
        /**
         * The mode is ignored, unlike MediaExtractor, which seeks as the mode says.
         */
        @Implementation protected fun seekTo(timeUs: Long, mode: Int) { i = (timeUs / clip!!.frameUs).toInt() }
        @Implementation protected fun readSampleData(buf: ByteBuffer, offset: Int): Int {
            val f = clip!!.frames.getOrNull(i) ?: return -1
            // Leaves the position after the sample, where MediaExtractor sets position and limit
            // around the data read.
            buf.position(offset); buf.put(f)
            return f.size
        }
        @Implementation protected fun getSampleTime(): Long = if (i < clip!!.frames.size) i * clip!!.frameUs else -1
        @Implementation protected fun advance(): Boolean = ++i < clip!!.frames.size
        @Implementation protected fun release() {}
    }

    @Implements(MediaCodec::class)
    class Codec : ShadowMediaCodec() {
        @Implementation protected fun getImage(input: Boolean, index: Int): Image {
            val buf = getBuffer(input, index).duplicate().apply { rewind() }
            val bytes = ByteArray(size.first * size.second * 3 / 2).also { buf.get(it) }
            return CameraHost.Yuv(size.first, size.second, bytes, 0)
        }
    }
}
