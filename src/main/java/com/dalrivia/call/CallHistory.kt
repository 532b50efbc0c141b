package com.dalrivia.call

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** This phone's call log, newest first, kept as JSON in the app's preferences. */
object CallHistory {
    private const val KEY = "call_history"
    private const val LIMIT = 50

    /** kind is one of out, cancelled, failed, answered, declined and missed; at is in ms. */
    data class Call(val number: String, val name: String, val kind: String, val at: Long, val seconds: Int)

    @Synchronized
    fun add(context: Context, number: String, name: String, kind: String, seconds: Int) {
        val old = load(context)
        val calls = JSONArray().put(
            JSONObject().put("number", number).put("name", name).put("kind", kind)
                .put("at", System.currentTimeMillis()).put("seconds", seconds).put("seen", false),
        )
        for (i in 0 until minOf(old.length(), LIMIT - 1)) calls.put(old.get(i))
        save(context, calls)
    }

    fun list(context: Context): List<Call> {
        val calls = load(context)
        return (0 until calls.length()).map { i ->
            val o = calls.getJSONObject(i)
            Call(o.optString("number"), o.optString("name"), o.optString("kind"), o.optLong("at"), o.optInt("seconds"))
        }
    }

    /** For example "Outgoing 1:05, 14:32" or "Missed, 09:10". */
    fun label(call: Call): String {
        val kind = when (call.kind) {
            "out" -> "Outgoing"
            "cancelled" -> "Cancelled"
            "failed" -> "Not connected"
            "answered" -> "Answered"
            "declined" -> "Declined"
            else -> "Missed"
        }
        val talk = if (call.seconds > 0) " ${call.seconds / 60}:%02d".format(call.seconds % 60) else ""
        return "$kind$talk, ${clock(call.at)}"
    }

    fun clock(ms: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

    /** Opening Recents marks every entry seen. */
    @Synchronized
    fun markSeen(context: Context) {
        val calls = load(context)
        for (i in 0 until calls.length()) calls.getJSONObject(i).put("seen", true)
        save(context, calls)
    }

    fun unseenMissed(context: Context): Int {
        val calls = load(context)
        return (0 until calls.length()).count { i ->
            calls.getJSONObject(i).let { it.optString("kind") == "missed" && !it.optBoolean("seen") }
        }
    }

    private fun load(context: Context): JSONArray =
        try { JSONArray(prefs(context).getString(KEY, "[]")) } catch (e: Exception) { JSONArray() }

    private fun save(context: Context, calls: JSONArray) {
        prefs(context).edit().putString(KEY, calls.toString()).apply()
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PhoneSession.PREFS, Context.MODE_PRIVATE)
}
