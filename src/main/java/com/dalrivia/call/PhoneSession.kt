/*
 * Builds the intents for CallService: connect passes the extension, server and a password, and
 * disconnect sends a STOP action.
 */
package com.dalrivia.call

import android.content.Context
import android.content.Intent

/** Starts and stops the SIP foreground service. */
object PhoneSession {
    const val EXTRA_EXT = "ext"
    const val EXTRA_SERVER = "server"
    const val EXTRA_PASS = "pass"
    const val PREFS = "brooks"

    /**
     * The password is an empty string when Directory has no match for the extension; otherwise
     * LineSecrets supplies it.
     */
    fun connect(context: Context, extension: String, server: String) {
        val account = Directory.find(extension)
        val intent = Intent(context, CallService::class.java)
            .putExtra(EXTRA_EXT, extension)
            .putExtra(EXTRA_SERVER, server)
            .putExtra(EXTRA_PASS, account?.let { LineSecrets.current(context, it) } ?: "")
        context.startForegroundService(intent)
    }

    fun disconnect(context: Context) {
        context.startService(
            Intent(context, CallService::class.java)
                .setAction("com.dalrivia.call.STOP"),
        )
    }
}
