/*
 * Holds per-frame detection and OCR times in ms, plate count, overlays and frame size.
 */
package ru.evnefen.app

data class FrameStats(val detMs: Long, val ocrMs: Long, val plates: Int, val overlays: List<Overlay>,
                      val frameW: Int, val frameH: Int)
