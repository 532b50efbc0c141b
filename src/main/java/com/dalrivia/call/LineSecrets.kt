package com.dalrivia.call

import android.content.Context

/** The line password of each extension, kept in the app's preferences. */
object LineSecrets {
    private fun key(extension: Extension) = "line_pass_${extension.number}"

    /** The saved password of the line, or "" when none is saved. */
    fun current(context: Context, extension: Extension): String =
        prefs(context).getString(key(extension), "") ?: ""

    fun save(context: Context, extension: Extension, password: String) {
        prefs(context).edit().putString(key(extension), password).apply()
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PhoneSession.PREFS, Context.MODE_PRIVATE)
}
