/*
 * Holds the accelerator used when none is chosen, and adds the QNN execution provider to ONNX
 * Runtime session options. The provider uses the HTP backend library from the app's native library
 * directory and burst performance mode.
 */
package ru.evnefen.app

import ai.onnxruntime.OrtSession
import android.content.Context
import java.io.File

/** NPU Snapdragon через QNN execution provider. */
object Npu {
    /** Ускоритель по умолчанию, пока в настройках ничего не выбрано. */
    val defaultAccel: Accel = Accel.CPU

    fun configure(ctx: Context, options: OrtSession.SessionOptions) {
        options.addQnn(mapOf(
            "backend_path" to File(ctx.applicationInfo.nativeLibraryDir ?: "", "libQnnHtp.so").path,
            "htp_performance_mode" to "burst",
        ))
    }
}
