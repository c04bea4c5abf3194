/*
 * Computes a box overlap measure and uses it for greedy non-maximum suppression of detections.
 */
package ru.evnefen.app

import kotlin.math.max
import kotlin.math.min

/** Пересечение над объединением двух рамок; 0 без пересечения. */
fun iou(a: Box, b: Box): Float {
    val inter = max(0f, min(a.x2, b.x2) - max(a.x1, b.x1)) * max(0f, min(a.y2, b.y2) - max(a.y1, b.y1))
    val union = a.w * a.h + b.w * b.h - inter
    return if (union > 0f) inter / union else 0f
}

/** Подавление немаксимумов: от самой уверенной рамки, перекрытие больше [iouThreshold] отбрасывается. */
fun nms(dets: List<Det>, iouThreshold: Float): List<Det> {
    val out = ArrayList<Det>()
    // Detections are taken best-confidence first, and each is kept only if it overlaps no kept box
    // above the threshold. The sort is stable, so equal confidences keep their input order.
    for (d in dets.sortedByDescending { it.conf }) if (out.none { iou(it.box, d.box) > iouThreshold }) out.add(d)
    return out
}
