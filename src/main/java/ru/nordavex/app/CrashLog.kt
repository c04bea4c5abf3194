/*
 * Records failures both to logcat and to a file in app storage. install must run first; before it
 * the file is unset and writes do nothing.
 */
package ru.nordavex.app

import android.content.Context
import android.util.Log
import java.io.File
import java.util.Date

/** Журнал сбоев: необработанные исключения и ошибки фоновых задач дописываются в files/crash.log. */
object CrashLog {
    private const val TAG = "NordaVex"
    @Volatile private var file: File? = null

    fun install(ctx: Context) {
        file = File(ctx.filesDir, "crash.log")
        // Keeps the previous handler and calls it after writing, so the platform's usual crash
        // handling still happens.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            write("сбой в потоке ${t.name}", e)
            prev?.uncaughtException(t, e)
        }
    }

    fun error(what: String, e: Throwable) {
        Log.e(TAG, what, e)
        write(what, e)
    }

    private fun write(what: String, e: Throwable) {
        runCatching { file?.appendText("${Date()} $what\n${e.stackTraceToString()}\n") }
    }
}
