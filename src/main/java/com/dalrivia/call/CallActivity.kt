package com.dalrivia.call

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * The call screen. While resumed it is PhoneHub.listener and redraws from PhoneHub; it closes
 * itself as soon as no call is left.
 */
class CallActivity : AppCompatActivity(), PhoneHub.PhoneListener {

    private lateinit var state: TextView
    private lateinit var timer: TextView
    private lateinit var answer: View
    private lateinit var decline: View
    private lateinit var hangup: View
    private val main = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            showTimer()
            main.postDelayed(this, 1_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)
        state = findViewById(R.id.call_state)
        timer = findViewById(R.id.call_timer)
        answer = findViewById(R.id.answer)
        decline = findViewById(R.id.decline)
        hangup = findViewById(R.id.hangup)

        answer.setOnClickListener { PhoneHub.client?.answer() }
        decline.setOnClickListener { PhoneHub.client?.decline() }
        hangup.setOnClickListener { PhoneHub.client?.hangup() }
        findViewById<TextView>(R.id.mute).setOnClickListener {
            (it as TextView).text = if (PhoneHub.client?.toggleMute() == true) "Muted" else "Mute"
        }
        findViewById<TextView>(R.id.speaker).setOnClickListener {
            (it as TextView).text = if (PhoneHub.client?.toggleSpeaker() == true) "Speaker on" else "Speaker"
        }
        // Back to the phone screen, which shows the call bar while the call goes on.
        findViewById<View>(R.id.leave_call).setOnClickListener {
            PhoneHub.callMinimized = true
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        PhoneHub.listener = this
        render()
        main.post(tick)
    }

    override fun onPause() {
        main.removeCallbacks(tick)
        if (PhoneHub.listener === this) PhoneHub.listener = null
        super.onPause()
    }

    override fun onStateChanged() = render()

    private fun render() {
        if (!PhoneHub.inCall()) {
            finish()
            return
        }
        val name = PhoneHub.peerName
        findViewById<TextView>(R.id.call_name).text = name
        findViewById<TextView>(R.id.call_ext).text = PhoneHub.peerExt
        // "Reception desk" gives "RD", "Bar" gives "B".
        findViewById<TextView>(R.id.call_initials).text =
            name.split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1) }.uppercase()
        state.text = PhoneHub.statusText
        val ringing = PhoneHub.phase == PhoneHub.PHASE_INCOMING
        answer.visibility = if (ringing) View.VISIBLE else View.GONE
        decline.visibility = if (ringing) View.VISIBLE else View.GONE
        hangup.visibility = if (ringing) View.GONE else View.VISIBLE
        showTimer()
    }

    private fun showTimer() {
        val since = CallService.activeSince
        val active = PhoneHub.phase == PhoneHub.PHASE_ACTIVE && since > 0L
        timer.visibility = if (active) View.VISIBLE else View.GONE
        if (active) {
            val seconds = (SystemClock.elapsedRealtime() - since) / 1000
            timer.text = "%d:%02d".format(seconds / 60, seconds % 60)
        }
    }
}
