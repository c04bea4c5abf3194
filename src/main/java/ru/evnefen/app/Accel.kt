/*
 * Lists the acceleration backends with a display title and short label; available() offers every
 * one except NPU.
 */
package ru.evnefen.app

enum class Accel(val title: String, val short: String) {
    CPU("Процессор", "процессор"),
    XNNPACK("Процессор (XNNPACK)", "XNNPACK"),
    NNAPI("NNAPI — GPU/NPU", "NNAPI"),
    NPU("NPU Snapdragon (QNN)", "NPU");

    companion object {
        fun available(): List<Accel> = values().filter { it != NPU }
    }
}
