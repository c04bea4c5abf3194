// Stand-in for the phone's camera sensor (a device): registers a back camera with Robolectric's
// camera shadows and turns pictures into the YUV_420_888 frames that CameraX hands an analyzer.
// Under Robolectric no frame arrives by itself; a run hands these to HuntActivity.analyzer.
package ru.nordavex.host

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.Image
import android.util.Range
import android.util.Size
import android.util.SizeF
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.impl.TagBundle
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.nio.ByteBuffer

object CameraHost {
    /** A back camera "0": 4.25 mm lens on a 5.6 mm wide sensor, zoom 1..8, 1920x1080 and 1280x720 outputs. */
    fun register(ctx: Context) {
        val cc = ShadowCameraCharacteristics.newCameraCharacteristics()
        val s = shadowOf(cc)
        val sizes = listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480), Size(320, 240))
        val map = StreamConfigurationMapBuilder.newBuilder()
        // HAL formats: YCbCr_420_888, IMPLEMENTATION_DEFINED (PRIVATE), BLOB (JPEG)
        for (f in listOf(0x23, 0x22, 0x21)) sizes.forEach { map.addOutputSize(f, it) }
        s.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 0)
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4.25f))
        s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(5.6f, 4.2f))
        s.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(4000, 3000))
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        s.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, 8f))
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f)
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        shadowOf(ctx.getSystemService(CameraManager::class.java)).addCamera("0", cc)
    }

    /** One analysis frame from a picture, as the sensor gives it: YUV 4:2:0 planar, BT.601 limited range. */
    fun frame(bmp: Bitmap, timestampNs: Long): ImageProxy =
        Frame(Yuv(bmp.width and 1.inv(), bmp.height and 1.inv(), i420(bmp), timestampNs))

    /** The picture as I420 bytes (Y plane, then U, then V), cut to even sides. */
    fun i420(bmp: Bitmap): ByteArray {
        val w = bmp.width and 1.inv()
        val h = bmp.height and 1.inv()
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, bmp.width, 0, 0, w, h)
        val out = ByteArray(w * h * 3 / 2)
        for (i in px.indices) {
            val r = px[i] shr 16 and 255; val g = px[i] shr 8 and 255; val b = px[i] and 255
            out[i] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
            val row = i / w; val col = i % w
            if (row % 2 == 0 && col % 2 == 0) {
                val j = row / 2 * (w / 2) + col / 2
                out[w * h + j] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                out[w * h * 5 / 4 + j] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
            }
        }
        return out
    }

    /** An I420 picture as the android.media.Image a camera or a decoder hands out. */
    class Yuv(private val w: Int, private val h: Int, data: ByteArray, private val ts: Long) : Image() {
        private val planes: Array<Plane> = arrayOf(
            YuvPlane(data.copyOfRange(0, w * h), w),
            YuvPlane(data.copyOfRange(w * h, w * h * 5 / 4), w / 2),
            YuvPlane(data.copyOfRange(w * h * 5 / 4, w * h * 3 / 2), w / 2))

        init { mIsImageValid = true }

        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = ts
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = planes
        /**
         * close does nothing here, so the planes stay readable after it. A camera's
         * android.media.Image frees its buffers on close, and a later getPlanes throws
         * IllegalStateException.
         */
        override fun close() {}
    }

    private class YuvPlane(private val data: ByteArray, private val stride: Int) : Image.Plane() {
        override fun getRowStride() = stride
        override fun getPixelStride() = 1
        /**
         * Each call wraps the array anew at position 0, so one reader doesn't move another's
         * position. A real plane returns the same buffer each time.
         */
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(data)
    }

    private class Frame(private val img: Image) : ImageProxy {
        private var crop = Rect(0, 0, img.width, img.height)
        private val info: ImageInfo = ImmutableImageInfo.create(TagBundle.emptyBundle(), img.timestamp, 0, Matrix(), 0)
        override fun close() = img.close()
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, img.width, img.height) }
        override fun getFormat() = img.format
        override fun getHeight() = img.height
        override fun getWidth() = img.width
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = img.planes.map { p ->
            object : ImageProxy.PlaneProxy {
                override fun getRowStride() = p.rowStride
                override fun getPixelStride() = p.pixelStride
                override fun getBuffer() = p.buffer
            }
        }.toTypedArray()
        override fun getImageInfo() = info
        override fun getImage() = img
    }
}
