/*
 * Tests presence and the app update against the lodge process, with a sipp peer for the busy
 * state. Tests start the lodge through Host.lodge or phone(), write an offer and APK into the
 * updates folder, then poll app state with Host.until. offer() writes the version description the
 * lodge serves, and check() keeps asking for an update check until the expected state appears.
 * tearDown resets Host state and deletes both files, so one test's offer never reaches the next.
 */
package com.dalrivia.call

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Presence and the app update, served by the lodge stand-in. */
@RunWith(RobolectricTestRunner::class)
class LodgeServicesTest {
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Version description served by the lodge; offer writes it and tearDown deletes it.
     */
    private val versionFile = File(Host.updates, "malewa-call.json")

    @After
    fun tearDown() {
        Host.reset()
        versionFile.delete()
        File(Host.updates, "app.apk").delete()
    }

    private fun phone(): PhoneActivity {
        // The lodge must be up before the activity launches, since the app checks for an update at
        // start.
        Host.lodge()
        AppLock.open = true
        return Host.launch(PhoneActivity::class.java)
    }

    private fun offer(code: Int) {
        // versionName is the code plus ".0", so offer(4) yields "4.0", matching the "Version 4.0
        // is ready." status the tests wait for.
        versionFile.writeText("""{"versionCode": $code, "versionName": "$code.0", "url": "http://127.0.0.1:8090/app.apk"}""")
    }

    /** The app checks at start; a check asked for while that one still runs is skipped, so ask until [done]. */
    private fun check(done: () -> Boolean) = Host.until { AppUpdate.check(app); done() }

    @Test
    fun bookShowsBusyOnAndOff() {
        // A sipp peer running its built-in uas scenario, which answers calls; -m 1 limits it to
        // one call.
        Host.sipp("-sn", "uas", "-i", "127.0.0.1", "-p", "5203", "-mp", "62030", "-m", "1")
        Host.signIn("701")
        val phone = phone()
        assertTrue(Host.until { PhoneHub.phase == PhoneHub.PHASE_READY })
        // Dials 203 by setting the field and pressing call, then waits for the call to become
        // active.
        phone.findViewById<TextView>(R.id.dial_number).text = "203"
        phone.findViewById<View>(R.id.call_button).performClick()
        assertTrue(Host.until { PhoneHub.phase == PhoneHub.PHASE_ACTIVE })
        // The next poll, 12 s on.
        assertTrue(Host.until {
            // Each round moves the looper clock 13 s, past the 12 s poll interval, so the next
            // presence poll runs without waiting in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13))
            "203" in Presence.busy
        })
        val people = phone.findViewById<RecyclerView>(R.id.people)
        // Measuring and laying out in a tall 1000 x 4000 box makes the list create child views for
        // its rows.
        people.measure(0, 0)
        people.layout(0, 0, 1000, 4000)
        // Only line rows have ext_number, so headers drop out; each number maps to its shown
        // status.
        val shown = (0 until people.childCount).map { people.getChildAt(it) }
            .filter { it.findViewById<View>(R.id.ext_number) != null }
            .associate {
                it.findViewById<TextView>(R.id.ext_number).text.toString() to
                    it.findViewById<TextView>(R.id.ext_status).text.toString()
            }
        // The busy line, one online line and the caller's own offline app line each show their own
        // status.
        assertEquals(listOf("Busy", "On", "Off"), listOf("203", "202", "702").map { shown[it] })
    }

    @Test
    fun aNewerVersionBlocksCallingUntilInstalled() {
        Host.lodge()
        // A 1,000,000-byte file of zeros served as the APK.
        File(Host.updates, "app.apk").writeBytes(ByteArray(1_000_000))
        offer(4)
        val phone = phone()
        assertTrue(check { PhoneHub.updateStatus == "Version 4.0 is ready." })
        // A further pass so views pick up the state change before they are read.
        Host.idle()
        assertEquals(View.VISIBLE, phone.findViewById<View>(R.id.update_panel).visibility)
        assertEquals(View.GONE, phone.findViewById<View>(R.id.dial_number).visibility)
        phone.findViewById<View>(R.id.call_button).performClick()
        assertEquals("Install the update before calling.", phone.findViewById<TextView>(R.id.sign_in_status).text.toString())

        // Lets the package installer accept the install the button starts.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        var installed = false
        // Only onFinished matters: it records whether the session succeeded.
        app.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(id: Int) = Unit
            override fun onBadgingChanged(id: Int) = Unit
            override fun onActiveChanged(id: Int, active: Boolean) = Unit
            override fun onProgressChanged(id: Int, progress: Float) = Unit
            override fun onFinished(id: Int, success: Boolean) { installed = success }
        })
        phone.findViewById<View>(R.id.update_install).performClick()
        // Host.until pumps the looper, which the session callback needs to run.
        assertTrue(Host.until { installed })
    }

    @Test
    fun anUnfinishedDownloadAsksToTryAgain() {
        Host.lodge()
        // A 1,000-byte APK; the test expects the app to report this download as unfinished and
        // still require the update.
        File(Host.updates, "app.apk").writeBytes(ByteArray(1_000))
        offer(4)
        val unfinished = "The download did not finish. Tap Install update to try again."
        assertTrue(check { PhoneHub.updateStatus == unfinished })
        assertTrue(PhoneHub.updateRequired)
        // A download that breaks off (no APK on the host) frees the install button as well.
        File(Host.updates, "app.apk").delete()
        // Clearing the status makes the next check wait for a new message instead of passing on
        // the old one.
        PhoneHub.updateStatus = ""
        assertTrue(check { PhoneHub.updateStatus == unfinished })
        // After the broken download the install is no longer marked busy.
        assertFalse(PhoneHub.updateBusy)
    }

    @Test
    fun theInstallerResultReachesTheUser() {
        // Sends an installer result straight to UpdateInstallReceiver with the given status and
        // extras, then idles so the receiver runs.
        fun result(status: Int, extra: Intent.() -> Unit) = app.sendBroadcast(
            Intent("com.malewa.call.INSTALL").setClass(app, UpdateInstallReceiver::class.java)
                .putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extra),
        ).also { Host.idle() }
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A pending user action makes the receiver start the installer's confirm intent;
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context.
        result(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // A failure puts the installer's message into the status and relabels the button.
        result(PackageInstaller.STATUS_FAILURE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space") }
        assertEquals("The update did not install (no space). Try again.", PhoneHub.updateStatus)
        assertEquals("Try again", PhoneHub.updateButton)
    }

    @Test
    fun aVersionThatIsNoNewerClearsTheUpdate() {
        Host.lodge()
        offer(3)
        // The update is marked required beforehand, so the test shows an offer of version 3
        // clearing it.
        PhoneHub.updateRequired = true
        PhoneHub.updateStatus = "Version 3.0 is ready."
        assertTrue(check { !PhoneHub.updateRequired })
        assertEquals("", PhoneHub.updateStatus)
        assertFalse(PhoneHub.updateBusy)
    }
}
