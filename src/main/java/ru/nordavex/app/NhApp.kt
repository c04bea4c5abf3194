/*
 * Installs CrashLog as soon as the application is created.
 */
package ru.nordavex.app

import android.app.Application

class NhApp : Application() {
    override fun onCreate() { super.onCreate(); CrashLog.install(this) }
}
