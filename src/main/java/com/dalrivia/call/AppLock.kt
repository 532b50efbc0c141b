/*
 * Gates the app behind a password: check hashes the trimmed input with SHA-256 and compares the
 * lowercase hex with a fixed digest. On a match it sets open and saves it in the "brooks"
 * preferences, so restore can bring the flag back on a later start, and lock clears both.
 */
package com.dalrivia.call

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

object AppLock {
    private const val KEY = "unlocked"

    // SHA-256 of the unlock password, compared against the hash of what is typed.
    private const val EXPECTED = "bc21c8c15448d00693afc29d283d72f33127ff86014f219be8d05b52e8520432"

    /**
     * Volatile, so a value written on one thread is seen by readers on other threads.
     */
    @Volatile
    var open: Boolean = false

    fun restore(context: Context) {
        open = prefs(context).getBoolean(KEY, false)
    }

    fun check(context: Context, password: String): Boolean {
        if (sha256(password.trim()) != EXPECTED) return false
        open = true
        prefs(context).edit().putBoolean(KEY, true).apply()
        return true
    }

    fun lock(context: Context) {
        open = false
        prefs(context).edit().putBoolean(KEY, false).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences("brooks", Context.MODE_PRIVATE)

    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
