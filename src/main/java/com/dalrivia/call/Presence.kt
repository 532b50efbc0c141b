/*
 * Polls an HTTP presence endpoint every twelve seconds while any listener is registered, keeping
 * the last good answer as the online, busy and missed-call snapshots read by the list rows. Each
 * tick fetches on a new thread, then applies the result and reschedules on the main looper, so
 * fields and listeners change only there. A failed poll keeps the old snapshot.
 */
package com.dalrivia.call

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Presence {
    var server: String = "203.0.113.10"
    @Volatile var online: Set<String> = emptySet()
    @Volatile var busy: Set<String> = emptySet()
    @Volatile var missed: List<Missed> = emptyList()
    data class Missed(val callee: String, val caller: String, val at: Long, val reason: String)
    private val listeners = mutableSetOf<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())
    private var running = false

    fun watch(host: String, listener: () -> Unit) {
        // A blank host falls back to the default address; a new host takes effect on the next
        // tick, and only the first watcher starts the loop.
        server = host.trim().ifBlank { "203.0.113.10" }
        listeners.add(listener)
        if (!running) { running = true; main.post(tick) }
    }

    fun unwatch(listener: () -> Unit) {
        listeners.remove(listener)
        // Removing the last listener stops the loop; a fetch already in flight still applies its
        // result but does not reschedule.
        if (listeners.isEmpty()) { running = false; main.removeCallbacks(tick) }
    }

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            val host = server
            Thread {
                val result = fetch(host)
                main.post {
                    if (result != null) {
                        online = result.first
                        busy = result.second
                        missed = result.third
                        for (l in listeners) l()
                    }
                    // The next poll is scheduled 12 seconds after this one finishes, whether it
                    // failed or not.
                    if (running) main.postDelayed(this, 12_000)
                }
            }.start()
        }
    }

    /** Busy first, then online, then offline. */
    fun rank(number: String): Int = when (number) {
        in busy -> 0
        in online -> 1
        else -> 2
    }

    private fun fetch(host: String) =
        readJson("http://${host.trim().substringBefore(":").ifBlank { "203.0.113.10" }}:8088/presence")

    /**
     * Returns null on a non-2xx status, an ok flag that is not true, or any exception; the
     * connection is closed in every case.
     */
    private fun readJson(url: String): Triple<Set<String>, Set<String>, List<Missed>>? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 6_000; readTimeout = 6_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "BrooksCall/3.0")
            }
            if (conn.responseCode !in 200..299) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            if (!json.optBoolean("ok")) return null
            // Numeric entries become whole-number strings, so 1001.0 turns into "1001", and empty
            // or "null" entries are dropped.
            fun set(key: String) = json.optJSONArray(key).let { arr ->
                if (arr == null) emptySet() else (0 until arr.length()).mapNotNull { arr.opt(it) }
                    .map { (if (it is Number) it.toLong().toString() else it.toString()).trim() }
                    .filter { it.isNotEmpty() && it != "null" }.toSet()
            }
            val arr = json.optJSONArray("missed")
            val miss = if (arr == null) emptyList() else (0 until arr.length()).mapNotNull {
                val o = arr.optJSONObject(it) ?: return@mapNotNull null
                val callee = o.optString("callee"); val caller = o.optString("caller")
                // Entries lacking a callee or caller are skipped, and a blank reason becomes
                // "missed".
                if (callee.isBlank() || caller.isBlank()) null
                else Missed(callee, caller, o.optLong("at"), o.optString("reason").ifBlank { "missed" })
            }
            Triple(set("online"), set("busy"), miss)
        } catch (e: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }
}
