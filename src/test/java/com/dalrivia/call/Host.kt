/*
 * Test harness shared by the Robolectric tests: it pumps the main looper, hands recorded service
 * starts to CallService, launches and tracks activities, starts the lodge Python script and sipp
 * peers, and saves a sign-in. until() is the core loop, alternating a looper pass and service
 * delivery with a condition check. The lodge process lives for the whole JVM. Service, activity
 * and app state must be cleared by reset() after each test, which closes launched activities,
 * stops the phone client and puts PhoneHub and Presence back to their defaults.
 */
package com.dalrivia.call

import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * Does the host's part that Robolectric leaves out (running the main looper, delivering service
 * starts) and runs the lodge stand-in and SIPp peers on this machine.
 */
object Host {
    /**
     * Folder passed to the lodge script as --updates; tests write version files and APKs into it.
     */
    val updates = File("target/lodge-updates")
    /**
     * Line passwords keyed by extension; signIn reads them with getValue, so an extension not
     * listed here throws.
     */
    private val passwords = mapOf("701" to "reception1", "702" to "manager1", "703" to "guides1")
    private var lodge: Process? = null
    /**
     * The single CallService kept across start commands, or null after it stopped itself or reset
     * ran.
     */
    private var service: ServiceController<CallService>? = null
    /**
     * Counter giving each sipp process its own log, sipp-1.log, sipp-2.log and so on.
     */
    private var logs = 0
    /**
     * Every controller launch built, so reset can pause, stop and destroy them.
     */
    private val launched = mutableListOf<ActivityController<*>>()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the looper and the service starts until [cond] holds or [ms] pass. */
    fun until(ms: Long = 10_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (true) {
            idle()
            services()
            // The condition is read only after a looper pass and service delivery, so work those
            // cause is visible. The deadline is checked after it, so a condition that holds is
            // still reported true on the last round.
            if (cond()) return true
            if (System.currentTimeMillis() > end) return false
            // Pause between rounds, giving other threads and the external processes time to act.
            Thread.sleep(20)
        }
    }

    fun settle(ms: Long) {
        // The condition never holds, so this just pumps the looper and service starts for ms and
        // drops the false result.
        until(ms) { false }
    }

    /** Delivers each recorded service start to CallService, as Android would. */
    fun services() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            // Takes the oldest recorded start; the loop ends once none are left.
            val intent = app.nextStartedService ?: return
            // The service is built only for the first start; later starts reuse the controller and
            // reach the same instance.
            val controller = service ?: Robolectric.buildService(CallService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, 1)
            // A service that called stopSelf during this start is destroyed and forgotten, so the
            // next start creates a new one.
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                service = null
            }
        }
    }

    /** Creates, starts and resumes an activity; reset() closes it again. */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { launched += it }.setup().get()

    /** Starts the lodge stand-in once for this JVM. */
    fun lodge() {
        // Returns while the process runs, so calls from many tests start it once; a process that
        // died is started again.
        if (lodge?.isAlive == true) return
        updates.mkdirs()
        val log = File("target/lodge.log")
        val process = ProcessBuilder("python3", "stubs/lodge.py", "--host", "127.0.0.1", "--updates", updates.path)
            .redirectErrorStream(true).redirectOutput(log).start()
        lodge = process
        // Ends the process when the JVM exits; nothing else stops it.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val end = System.currentTimeMillis() + 10_000
        // Polls the log every 50 ms for the ready line; fails with the log text if the process
        // dies or 10 s pass.
        while (!log.readText().contains("lodge ready")) {
            check(process.isAlive && System.currentTimeMillis() < end) { "lodge stand-in did not start: ${log.readText()}" }
            Thread.sleep(50)
        }
    }

    /**
     * Starts a sipp process with the given arguments and returns at once without waiting; output
     * goes to a fresh numbered log and a shutdown hook ends it.
     */
    fun sipp(vararg args: String): Process =
        ProcessBuilder("sipp", "-nostdin", *args).redirectErrorStream(true)
            .redirectOutput(File("target/sipp-${++logs}.log")).start()
            .also { process -> Runtime.getRuntime().addShutdownHook(Thread { process.destroy() }) }

    /** Saves the line and its password as the sign-in does. */
    fun signIn(ext: String) {
        val app = RuntimeEnvironment.getApplication()
        // commit writes synchronously, so the line is stored before a test launches an activity.
        app.getSharedPreferences(PhoneSession.PREFS, 0).edit()
            .putString("ext", ext).putString("server", "127.0.0.1").commit()
        // Directory.find(ext)!! throws for an extension the directory lacks.
        LineSecrets.save(app, Directory.find(ext)!!, passwords.getValue(ext))
    }

    fun reset() {
        // runCatching keeps one controller that throws on the way down from stopping the cleanup
        // of the rest.
        for (controller in launched) runCatching { controller.pause().stop().destroy() }
        launched.clear()
        PhoneHub.client?.stop()
        // The controller is dropped, not destroyed, so the next test's first start builds a new
        // service.
        service = null
        PhoneHub.client = null
        PhoneHub.extension = null
        PhoneHub.phase = PhoneHub.PHASE_IDLE
        PhoneHub.statusText = "Not signed in"
        PhoneHub.peerExt = ""
        PhoneHub.peerName = ""
        PhoneHub.callMinimized = false
        PhoneHub.updateRequired = false
        PhoneHub.updateBusy = false
        PhoneHub.updateStatus = ""
        PhoneHub.updateButton = "Install update"
        PhoneHub.listener = null
        PhoneHub.serviceListener = null
        Presence.online = emptySet()
        Presence.busy = emptySet()
        Presence.missed = emptyList()
    }
}
