package com.dalrivia.call

import android.media.AudioManager
import android.media.ToneGenerator

/** The ringback tone heard while an outgoing call rings. */
class Ringback(private val audioManager: AudioManager) {
    private var tone: ToneGenerator? = null

    fun start() {
        if (tone != null) return
        tone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80).also {
            it.startTone(ToneGenerator.TONE_SUP_RINGTONE)
        }
    }

    fun stop() {
        val t = tone ?: return
        tone = null
        t.stopTone()
        t.release()
    }
}
