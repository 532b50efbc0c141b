/*
 * Runs update checks on daemon threads. check and install each read a JSON version file from the
 * saved server host on port 8090 and compare its versionCode with the installed one. A newer APK
 * is cached by ensureApk and must be at least 1,000,000 bytes before install hands it to a
 * PackageInstaller session, whose result is broadcast to UpdateInstallReceiver. All update UI
 * state lives in PhoneHub fields, which are written only in blocks posted to the main looper,
 * directly or through say, and each change ends with publish.
 */
package com.dalrivia.call

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Reads a version file from the update host, downloads a newer APK into the
 * cache and installs it through the package installer.
 *
 * It only reacts to a version code higher than the installed one, so once the
 * new app is installed there is nothing left to find.
 */
object AppUpdate {

    private const val TAG = "MalewaCall"
    // Version file describing the current build.
    private const val VERSION_URL = "http://%s:8090/malewa-call.json"

    /**
     * Set while a check thread runs; compareAndSet in check drops overlapping calls until the
     * finally block clears it.
     */
    private val checking = AtomicBoolean(false)
    /**
     * Every PhoneHub write in this object is posted here, so the writes happen on the main thread
     * in the order they were posted.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Falls back to the numeric version code as text when the package has no versionName.
     */
    fun versionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: localCode(context).toString()

    /**
     * If the host has something newer, it is downloaded in the background and
     * the front page only has to say so and carry the button. Nothing is
     * installed from here.
     */
    fun check(context: Context) {
        // The worker thread keeps only the application context, not the context that was passed
        // in.
        val app = context.applicationContext
        if (!checking.compareAndSet(false, true)) return
        Thread {
            // Tells the catch block whether a download had started, so the button is reset only in
            // that case.
            var downloading = false
            try {
                val remote = fetch(app)
                // Example: a remote code of 12 against an installed 12 or higher takes this
                // branch; null covers a version file without a positive code or a URL.
                if (remote == null || remote.code <= localCode(app)) {
                    // Nothing newer: drop any cached APK and clear the update state.
                    apkFile(app).delete()
                    main.post {
                        PhoneHub.updateRequired = false
                        PhoneHub.updateStatus = ""
                        PhoneHub.updateBusy = false
                        PhoneHub.updateButton = "Install update"
                        PhoneHub.publish()
                    }
                    return@Thread
                }
                say("Downloading version ${remote.name}.", "Downloading", busy = true)
                downloading = true
                // This block is queued after the block that say posts, so say's block runs first
                // and checks updateRequired before this one sets it.
                main.post { PhoneHub.updateRequired = true }

                val file = ensureApk(app, remote)
                // 1,000,000 bytes is the floor every step uses to count an APK as complete;
                // ensureApk returns the file even when a download fell short of it.
                if (file.length() < 1_000_000) {
                    say("The download did not finish. Tap Install update to try again.", "Install update", busy = false)
                    main.post { PhoneHub.updateRequired = true }
                } else {
                    say("Version ${remote.name} is ready.", "Install update", busy = false)
                    main.post { PhoneHub.updateRequired = true }
                }
            } catch (e: Exception) {
                // Quietly: the app keeps working on the version it has. A download that broke off
                // frees the install button again.
                Log.w(TAG, "update", e)
                if (downloading) say("The download did not finish. Tap Install update to try again.", "Install update", busy = false)
            } finally {
                // Runs on every exit, including the early return, so a later check can start.
                checking.set(false)
            }
        }.apply { name = "malewa-update"; isDaemon = true; start() }
    }

    /**
     * Posts instead of writing directly, so worker threads can call it; statusText copies the text
     * only while an update is marked required.
     */
    fun say(text: String, button: String, busy: Boolean) {
        main.post {
            PhoneHub.updateStatus = text
            PhoneHub.updateButton = button
            PhoneHub.updateBusy = busy
            if (PhoneHub.updateRequired) PhoneHub.statusText = text
            PhoneHub.publish()
        }
    }

    fun install(context: Context) {
        // Never swap the app out from under a call.
        if (PhoneHub.inCall()) {
            say("Finish the call, then install the update.", "Install update", busy = false)
            return
        }
        // A download or install in progress keeps updateBusy true, so repeated taps are ignored.
        if (PhoneHub.updateBusy) return
        val app = context.applicationContext
        // Marks the button busy before the thread starts; each failure path below clears it
        // through say.
        say("Downloading the update.", "Downloading", busy = true)
        Thread {
            try {
                // The version file is read again here, and ensureApk reuses the cached APK only if
                // its marker matches this code.
                val remote = fetch(app)
                if (remote == null || remote.url.isBlank()) {
                    say("Could not reach the update. Try again.", "Try again", busy = false)
                    return@Thread
                }
                val file = ensureApk(app, remote)
                if (file.length() < 1_000_000) {
                    say("The download did not finish. Try again.", "Try again", busy = false)
                    return@Thread
                }
                beginInstall(app, file)
            } catch (e: Exception) {
                Log.w(TAG, "install", e)
                say("Could not download the update. Try again.", "Try again", busy = false)
            }
        }.apply { name = "malewa-install"; isDaemon = true; start() }
    }

    private fun beginInstall(context: Context, file: File) {
        // Without the per-app grant to install packages, the settings screen for this package is
        // opened instead.
        if (!context.packageManager.canRequestPackageInstalls()) {
            // Install still needs one-time permission; say it, do not fail quietly.
            say(
                "Allow Malewa Call to install updates, then tap Install update again.",
                "Install update",
                busy = false,
            )
            // Posted because this runs on the worker thread; NEW_TASK is needed to start an
            // activity from a non-activity context.
            main.post {
                context.startActivity(
                    Intent(
                        android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            return
        }
        // In this method the busy state is cleared only by the catch below.
        say("Updating. Confirm the install on the next screen.", "Updating", busy = true)
        try {
            val installer = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            val sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                FileInputStream(file).use { input ->
                    session.openWrite("malewa.apk", 0, file.length()).use { out ->
                        input.copyTo(out)
                        // Flushes the written bytes to the session before commit.
                        session.fsync(out)
                    }
                }
                // On Android 12 and later FLAG_MUTABLE lets the installer add its status extras to
                // the broadcast intent.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                // The session id is used as the request code, so each session gets its own
                // PendingIntent instead of updating an earlier one.
                val result = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    Intent(context, UpdateInstallReceiver::class.java).setAction("com.malewa.call.INSTALL"),
                    flags,
                )
                // The outcome arrives later as a broadcast to UpdateInstallReceiver, not as a
                // return value.
                session.commit(result.intentSender)
            }
        } catch (e: Exception) {
            Log.w(TAG, "installer", e)
            say("Could not open the installer. Try again.", "Try again", busy = false)
        }
    }

    // --- fetching and caching ---------------------------------------------

    private data class Remote(val code: Int, val name: String, val url: String)

    /**
     * Returns null when the file has no positive versionCode or no URL; network and JSON errors
     * are thrown to the caller's catch.
     */
    private fun fetch(context: Context): Remote? {
        // The update host is the saved phone server, as for presence.
        val host = context.getSharedPreferences(PhoneSession.PREFS, Context.MODE_PRIVATE)
            .getString("server", null).orEmpty().trim().substringBefore(":").ifBlank { "203.0.113.10" }
        val connection = URL(VERSION_URL.format(host)).openConnection() as HttpURLConnection
        connection.connectTimeout = 8_000
        connection.readTimeout = 8_000
        connection.useCaches = false
        connection.setRequestProperty("Cache-Control", "no-cache")
        connection.inputStream.use { input ->
            val json = JSONObject(input.bufferedReader().readText())
            val code = json.optInt("versionCode", 0)
            val url = json.optString("url")
            // Example: code 12 with no versionName gives the name "12".
            val name = json.optString("versionName").ifBlank { code.toString() }
            return if (code <= 0 || url.isBlank()) null else Remote(code, name, url)
        }
    }

    /** The APK stays cached against its version code and is only downloaded again when the code changes or the file is incomplete. */
    private fun ensureApk(context: Context, remote: Remote): File {
        val file = apkFile(context)
        // The marker next to the APK holds the version code that the cached file was downloaded
        // for.
        val marker = File(file.parentFile, "malewa-call.code")
        // A missing or unreadable marker counts as 0, which never equals a code that fetch
        // accepts, so a download follows.
        val have = if (marker.exists()) marker.readText().trim().toIntOrNull() ?: 0 else 0
        if (have == remote.code && file.length() >= 1_000_000) return file
        download(remote.url, file)
        // After a short download the previous APK and marker stay as they were, so the next call
        // tries again.
        if (file.length() >= 1_000_000) marker.writeText(remote.code.toString())
        return file
    }

    private fun download(url: String, out: File) {
        out.parentFile?.mkdirs()
        // Bytes go to a .part file first, so a broken-off copy never replaces the existing APK.
        val part = File(out.parentFile, "malewa-call.part")
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 120_000
        connection.useCaches = false
        connection.setRequestProperty("Cache-Control", "no-cache")
        connection.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
        if (part.length() < 1_000_000) {
            part.delete()
            return
        }
        // The old APK is removed first, so the rename can take its place.
        if (out.exists()) out.delete()
        part.renameTo(out)
    }

    /**
     * The file lives under cacheDir, so the system may clear it; ensureApk then finds a short or
     * missing file and downloads again.
     */
    private fun apkFile(context: Context) = File(context.cacheDir, "updates/malewa-call.apk")

    private fun localCode(context: Context): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode from API 28 on and the deprecated int code before that, both as Long for
        // the comparison with remote.code.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    }
}
