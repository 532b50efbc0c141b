/*
 * Application entry point that, on each process start, calls AppLock.restore and then
 * AppUpdate.check with the application context.
 */
package com.dalrivia.call

import android.app.Application

open class BrooksApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppLock.restore(this)
        AppUpdate.check(this)
    }
}
