/*
 * Axis-aligned rectangle given by two corners, with derived center, width and height.
 */
package ru.evnefen.app

data class Box(val x1: Float, val y1: Float, val x2: Float, val y2: Float) {
    val cx get() = (x1 + x2) / 2
    val cy get() = (y1 + y2) / 2
    val w get() = (x2 - x1)
    val h get() = (y2 - y1)
}
