/*
 * Describes one selectable camera lens with its optics and output sizes, and builds its caption
 * for the picker. The caller passes the main camera's horizontal angle, and the caption's zoom
 * factor is computed against it.
 */
package ru.evnefen.app

import android.hardware.camera2.CameraCharacteristics
import android.util.Size
import kotlin.math.tan

/**
 * Объектив из [CameraCatalog]: id для выбора ("логический" или "логический/физический"), оптика,
 * диапазон зума и размеры кадра (highRes — только в режиме высокого разрешения).
 */
data class Lens(
    val id: String,
    val logicalId: String,
    val physicalId: String?,
    val facing: Int,
    val focalMm: Float,
    val hFovDeg: Float,
    val zoomRange: ClosedFloatingPointRange<Float>?,
    val sizes: List<Size>,
    val highRes: Set<Size>,
    val pixelArray: Size?,
) {
    val back: Boolean get() = facing == CameraCharacteristics.LENS_FACING_BACK

    /** Подпись через « · »: сторона, кратность к основной камере, фокус, угол, мегапиксели. */
    fun title(mainFov: Float?): String {
        val side = when (facing) {
            CameraCharacteristics.LENS_FACING_BACK -> "Задняя"
            CameraCharacteristics.LENS_FACING_FRONT -> "Фронтальная"
            else -> "Внешняя"
        }
        // The factor is the ratio of the tangents of the two half-angles. For example, a main
        // camera at 80° and this lens at 40° give tan 40° / tan 20° ≈ 0.839 / 0.364 ≈ 2.3×. If
        // either angle is unknown, the caption shows the camera id instead.
        val k = if (mainFov != null && mainFov > 0f && hFovDeg > 0f)
            tan(Math.toRadians(mainFov / 2.0)) / tan(Math.toRadians(hFovDeg / 2.0)) else null
        // Unknown parts, such as a zero focal length or angle or an empty size list, become null
        // and are dropped before joining.
        return listOfNotNull(
            side, k?.let { "%.1f×".format(it) } ?: "камера $id",
            "%.1f мм".format(focalMm).takeIf { focalMm > 0f },
            "%.0f°".format(hFovDeg).takeIf { hFovDeg > 0f },
            (pixelArray ?: sizes.firstOrNull())?.let(CameraCatalog::megapixels),
        ).joinToString(" · ")
    }
}
