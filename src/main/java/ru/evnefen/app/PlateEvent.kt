package ru.evnefen.app

import android.graphics.Bitmap

/**
 * Одна встреча номера. Накапливается по кадрам (plate/confidence/firstMs/lastMs/reads/
 * plateBox/carBox); frame/plateCrop — кадр и вырезка плашки. score/replaces — оценка события
 * и номер, который оно заменяет; frameMs — время кадра; dbId — строка в БД.
 */
class PlateEvent(
    var plate: String,
    var confidence: Float,
    var reads: Int,
    var firstMs: Long,
    var lastMs: Long,
    var frame: Bitmap?,
    var plateBox: Box,
    var plateCrop: Bitmap?,
    var carBox: Box? = null,
    var score: Float = 0f,
    var replaces: String? = null,
    var dbId: Long = 0L,
    var frameMs: Long = 0L,
) {
    /** Номер с русскими буквами — для показа. */
    val plateRu: String get() = PlateFormat.toCyrillic(plate)
}
