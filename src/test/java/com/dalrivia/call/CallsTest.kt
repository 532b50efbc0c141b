package com.dalrivia.call

import android.media.ToneGenerator
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToneGenerator

/** Calls with desk phones (SIPp) through the lodge stand-in, driven on the app's screens. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = Host.reset()

    private fun signedIn(ext: String): PhoneActivity {
        Host.lodge()
        Host.signIn(ext)
        AppLock.open = true
        return Host.launch(PhoneActivity::class.java).also {
            assertTrue(Host.until { PhoneHub.phase == PhoneHub.PHASE_READY })
        }
    }

    /** A desk phone that answers and echoes the RTP it gets. */
    private fun answeringDesk(number: String) = Host.sipp(
        "-sn", "uas", "-i", "127.0.0.1", "-p", "5$number", "-mp", "6${number}0", "-rtp_echo", "-m", "1",
    )

    private fun callingDesk(number: String) = Host.sipp(
        "-sf", "stubs/caller.xml", "-key", "caller", number, "-s", "701", "-i", "127.0.0.1",
        "-p", "5$number", "-mp", "6${number}0", "-m", "1", "-d", "1000", "127.0.0.1:5060",
    )

    /** The call screen the app brought up, opened with the intent it used. */
    private fun callScreen(): CallActivity {
        val intent = generateSequence { shadowOf(app).nextStartedActivity }
            .first { it.component?.className == CallActivity::class.java.name }
        return Host.launch(CallActivity::class.java, intent)
    }

    private fun ended(desk: Process) = desk.waitFor(10, TimeUnit.SECONDS) && desk.exitValue() == 0

    private fun dial(phone: PhoneActivity, number: String) {
        phone.findViewById<TextView>(R.id.dial_number).text = number
        phone.findViewById<View>(R.id.call_button).performClick()
    }

    private fun click(screen: CallActivity, id: Int) = screen.findViewById<View>(id).performClick()

    /** A server on 127.0.0.2 that answers REGISTER with [register] and INVITE with a challenge, always. */
    private fun challenging(register: Int, run: (Map<String, AtomicInteger>) -> Unit) {
        val sent = mapOf("REGISTER" to AtomicInteger(), "INVITE" to AtomicInteger())
        val server = DatagramSocket(InetSocketAddress("127.0.0.2", 5060))
        val worker = thread(isDaemon = true) {
            val buf = ByteArray(8192)
            while (true) {
                val packet = DatagramPacket(buf, buf.size)
                runCatching { server.receive(packet) }.onFailure { return@thread }
                val request = String(buf, 0, packet.length).lines()
                val method = request[0].substringBefore(" ")
                val code = if (method == "INVITE") 401 else if (method == "REGISTER") register else continue
                sent.getValue(method).incrementAndGet()
                val reply = "SIP/2.0 $code Reply\r\n" +
                    request.filter { it.startsWith("Call-ID:") || it.startsWith("CSeq:") }.joinToString("") { "$it\r\n" } +
                    "WWW-Authenticate: Digest realm=\"lodge\", nonce=\"n\"\r\nContent-Length: 0\r\n\r\n"
                server.send(DatagramPacket(reply.toByteArray(), reply.length, packet.socketAddress))
            }
        }
        // The port is free only once the receive in progress has returned.
        try { run(sent) } finally { server.close(); worker.join() }
    }

    @Test
    fun outgoingCallRingsTalksAndHangsUp() {
        val desk = answeringDesk("201")
        val heard = AtomicInteger()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> heard.addAndGet(data.size) }
        val phone = signedIn("701")
        dial(phone, "201")
        val call = callScreen()
        assertTrue(ShadowToneGenerator.getPlayedTones().any { it.type() == ToneGenerator.TONE_SUP_RINGTONE })
        // Active, and the desk's echo of our RTP is played back.
        assertTrue(Host.until { PhoneHub.phase == PhoneHub.PHASE_ACTIVE && heard.get() > 0 })
        assertEquals("Reception desk", call.findViewById<TextView>(R.id.call_name).text)
        assertEquals("RD", call.findViewById<TextView>(R.id.call_initials).text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(call.findViewById<TextView>(R.id.call_timer).text.startsWith("0:0"))
        click(call, R.id.mute)
        assertEquals("Muted", call.findViewById<TextView>(R.id.mute).text)
        click(call, R.id.hangup)
        assertTrue(ended(desk))
        assertTrue(Host.until { call.isFinishing })
        assertEquals("out", CallHistory.list(app).first().kind)
    }

    @Test
    fun theCallBarReopensAndEndsALeftCall() {
        val desk = answeringDesk("402")
        val phone = signedIn("701")
        dial(phone, "402")
        assertTrue(Host.until { PhoneHub.phase == PhoneHub.PHASE_ACTIVE })
        // As Android does: the phone screen pauses under the call screen and resumes when it closes.
        val host = InstrumentationRegistry.getInstrumentation()
        host.callActivityOnPause(phone)
        val call = callScreen()
        click(call, R.id.leave_call)
        assertTrue(call.isFinishing)
        host.callActivityOnResume(phone)
        assertEquals(View.VISIBLE, phone.findViewById<View>(R.id.call_bar).visibility)
        assertEquals("On a call with Staff house", phone.findViewById<TextView>(R.id.call_bar_text).text)
        while (shadowOf(app).nextStartedActivity != null) Unit
        phone.findViewById<View>(R.id.call_bar_open).performClick()
        assertEquals(CallActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        phone.findViewById<View>(R.id.call_bar_end).performClick()
        assertTrue(ended(desk))
        assertTrue(Host.until { PhoneHub.phase == PhoneHub.PHASE_READY })
        assertEquals(View.GONE, phone.findViewById<View>(R.id.call_bar).visibility)
    }

    @Test
    fun incomingCallIsAnsweredAndTheCallerEndsIt() {
        signedIn("701")
        val desk = callingDesk("202")
        assertTrue(Host.until { PhoneHub.phase == PhoneHub.PHASE_INCOMING })
        val call = callScreen()
        assertEquals(View.VISIBLE, call.findViewById<View>(R.id.answer).visibility)
        assertEquals(View.VISIBLE, call.findViewById<View>(R.id.decline).visibility)
        assertEquals(View.GONE, call.findViewById<View>(R.id.hangup).visibility)
        // Speaker can be turned on while the call still rings.
        click(call, R.id.speaker)
        assertEquals("Speaker on", call.findViewById<TextView>(R.id.speaker).text)
        click(call, R.id.answer)
        assertEquals(PhoneHub.PHASE_ACTIVE, PhoneHub.phase)
        Host.idle()
        assertEquals(View.VISIBLE, call.findViewById<View>(R.id.hangup).visibility)
        assertTrue(Host.until { PhoneHub.phase == PhoneHub.PHASE_READY })
        assertTrue(call.isFinishing)
        assertTrue(ended(desk))
        assertEquals("answered", CallHistory.list(app).first().kind)
    }

    @Test
    fun declinedCallIsLoggedAsDeclined() {
        signedIn("701")
        val desk = callingDesk("502")
        assertTrue(Host.until { PhoneHub.phase == PhoneHub.PHASE_INCOMING })
        click(callScreen(), R.id.decline)
        assertTrue(ended(desk))
        assertEquals("declined", CallHistory.list(app).first().kind)
    }

    @Test
    fun signingOutDuringACallEndsItWithoutACrash() {
        val desk = answeringDesk("401")
        val phone = signedIn("701")
        dial(phone, "401")
        assertTrue(Host.until { PhoneHub.phase == PhoneHub.PHASE_ACTIVE })
        Host.launch(ProfileActivity::class.java).findViewById<View>(R.id.profile_sign_out).performClick()
        Host.services()
        // The BYE is sent again 350 ms later, after the socket is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Not signed in", PhoneHub.statusText)
        assertTrue(ended(desk))
    }

    @Test
    fun aWrongLinePasswordIsReported() {
        Host.lodge()
        Host.signIn("702")
        LineSecrets.save(app, Directory.find("702")!!, "old")
        AppLock.open = true
        val phone = Host.launch(PhoneActivity::class.java)
        val text = "Password changed. Sign out from Profile."
        assertTrue(Host.until { phone.findViewById<TextView>(R.id.sign_in_status).text.toString() == text })
        // A server that challenges the request that answered its challenge gets no third one:
        // neither a REGISTER nor, once registered, an INVITE.
        challenging(register = 401) { sent ->
            PhoneSession.connect(app, "702", "127.0.0.2")
            assertTrue(Host.until { sent.getValue("REGISTER").get() >= 2 && PhoneHub.statusText == text })
            Host.settle(1_000)
            assertEquals(2, sent.getValue("REGISTER").get())
        }
        challenging(register = 200) { sent ->
            PhoneSession.connect(app, "702", "127.0.0.2")
            assertTrue(Host.until { PhoneHub.phase == PhoneHub.PHASE_READY })
            dial(phone, "201")
            assertTrue(Host.until { PhoneHub.statusText == "Call failed (401)" })
            Host.settle(1_000)
            assertEquals(2, sent.getValue("INVITE").get())
        }
    }
}
