package ru.nordavex.app

import androidx.camera.core.ZoomState

/** Чипы зума строятся один раз по диапазону камеры, затем отмечается текущий зум. */
class ZoomStateCallback(private val activity: HuntActivity) : (ZoomState) -> Unit {
    override fun invoke(zs: ZoomState) {
        // Chips are built only while the row is empty; later updates just mark.
        if (activity.zoomRow.childCount == 0) activity.buildZoom(zs.minZoomRatio, zs.maxZoomRatio)
        activity.markZoom(zs.zoomRatio)
    }
}
