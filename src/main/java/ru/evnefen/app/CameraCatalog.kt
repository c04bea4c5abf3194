/*
 * Queries camera2 for each logical camera and, on API 28 and above, its physical sub-cameras,
 * turning their characteristics into Lens records with focal length, horizontal field of view,
 * zoom range and YUV output sizes. Helpers then pick the main back lens's field of view, format
 * sizes as megapixels, parse "WxH" strings and estimate distance from a pixel width using the
 * field of view.
 */
package ru.evnefen.app

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.util.Size

object CameraCatalog {

    val PRESETS = listOf(
        Size(3840, 2160), Size(4000, 3000), Size(3264, 2448), Size(2560, 1440),
        Size(2592, 1944), Size(2560, 1920), Size(1920, 1440), Size(1920, 1080),
        Size(1600, 1200), Size(1440, 1080), Size(1280, 960), Size(1280, 720),
        Size(1024, 768), Size(960, 540), Size(800, 600), Size(640, 480)
    )

    fun lenses(ctx: Context): List<Lens> {
        val mgr = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val out = mutableListOf<Lens>()
        for (id in mgr.cameraIdList) {
            // Cameras whose characteristics cannot be read are skipped instead of failing the
            // whole list.
            val ch = runCatching { mgr.getCameraCharacteristics(id) }.getOrNull() ?: continue
            out += lens(ch, id, id, null)
            if (Build.VERSION.SDK_INT >= 28) {
                for (phId in ch.physicalCameraIds) {
                    val pch = runCatching { mgr.getCameraCharacteristics(phId) }.getOrNull() ?: continue
                    // Physical lenses get the id "logical/physical" and take their stream sizes
                    // from the logical camera's map.
                    out += lens(pch, "$id/$phId", id, phId, ch)
                }
            }
        }
        return out
    }

    private fun lens(ch: CameraCharacteristics, id: String, logical: String, physical: String?,
                     sizesFrom: CameraCharacteristics = ch): Lens {
        // The shortest focal length is used; 0 means unknown and turns off the field-of-view
        // calculation.
        val focal = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.minOrNull() ?: 0f
        val phys = ch.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
        // Example: a sensor 6.4 mm wide with a 4 mm focal length gives 2·atan(0.8) ≈ 77.3°.
        val hfov = if (phys != null && focal > 0f)
            Math.toDegrees(2 * Math.atan(phys.width / (focal * 2.0))).toFloat() else 0f
        val zr = if (Build.VERSION.SDK_INT >= 30)
            ch.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) else null
        val map = sizesFrom.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val std = map?.getOutputSizes(ImageFormat.YUV_420_888)?.toList() ?: emptyList()
        val high = map?.getHighResolutionOutputSizes(ImageFormat.YUV_420_888)?.toList() ?: emptyList()
        // Sizes narrower than 320 are dropped and duplicates removed, with the largest area first.
        val all = (std + high)
            .filter { it.width >= 320 }
            .distinct()
            .sortedByDescending { it.width * it.height }
        val pixelArray = ch.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE)?.let { Size(it.width, it.height) }
        val facing = ch.get(CameraCharacteristics.LENS_FACING) ?: -1
        return Lens(id, logical, physical, facing, focal, hfov,
            zr?.let { it.lower..it.upper }, all, (high.toSet() - std.toSet()), pixelArray)
    }

    /**
     * The main lens is the first logical lens flagged back; the result is null if there is none.
     */
    fun mainFov(lenses: List<Lens>): Float? =
        lenses.firstOrNull { it.back && it.physicalId == null }?.hFovDeg

    fun megapixels(s: Size) = "%.1f МП".format(s.width * s.height / 1e6)

    /**
     * Example: 100 px in a 1920-wide frame at a 70° field of view and zoom 1 gives a width at 1 m
     * of 2·tan(35°) ≈ 1.40, so the result is 0.52·1920/(100·1.40) ≈ 7.1; zoom divides that width.
     */
    fun distanceFor(px: Int, frameW: Int, fovDeg: Float, zoom: Float = 1f): Float {
        if (fovDeg <= 0f) return 0f
        val widthAt1m = (2 * Math.tan(Math.toRadians(fovDeg / 2.0)) / zoom)
        return (0.52 * frameW / (px * widthAt1m)).toFloat()
    }

    fun parseSize(s: String): Size? {
        // Only "WxH" with exactly two parts is accepted; non-numeric parts yield null.
        val p = s.split("x"); if (p.size != 2) return null
        return runCatching { Size(p[0].toInt(), p[1].toInt()) }.getOrNull()
    }
}
