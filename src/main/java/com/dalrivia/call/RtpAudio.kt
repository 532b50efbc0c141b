package com.dalrivia.call

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import kotlin.random.Random

/**
 * G.711 audio over RTP on the socket SipClient hands in: payload 0 is µ-law (PCMU), 8 is A-law
 * (PCMA). The socket stays open after stop(), because SipClient reuses it for the next call.
 */
class RtpAudio(
    private val socket: DatagramSocket,
    private val audioManager: AudioManager,
    private val payload: Int
) {
    // Silence goes out while muted; the packets keep their 20 ms pace.
    @Volatile var muted = false

    var speaker: Boolean
        get() = audioManager.isSpeakerphoneOn
        set(value) { audioManager.isSpeakerphoneOn = value }

    @Volatile private var running = false
    private var sender: Thread? = null
    private var player: Thread? = null

    fun start(host: String, port: Int) {
        val target = InetSocketAddress(host, port)
        val record = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 8)
        )
        @Suppress("DEPRECATION")
        val track = AudioTrack(
            AudioManager.STREAM_VOICE_CALL, RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
            maxOf(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 8),
            AudioTrack.MODE_STREAM
        )
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        record.startRecording()
        track.play()
        running = true
        sender = daemon("brooks-rtp-send") { send(record, target) }
        player = daemon("brooks-rtp-play") { play(track) }
    }

    fun stop() {
        running = false
        // Each loop wakes within one receive timeout or one 20 ms frame and releases its own side.
        sender?.join(1_000)
        player?.join(1_000)
        sender = null
        player = null
        audioManager.mode = AudioManager.MODE_NORMAL
    }

    private fun daemon(name: String, body: () -> Unit) =
        Thread(body).apply { this.name = name; isDaemon = true; start() }

    private fun send(record: AudioRecord, target: InetSocketAddress) {
        val pcm = ShortArray(FRAME)
        val packet = ByteArray(12 + FRAME)
        var seq = Random.nextInt(0x10000)
        var stamp = Random.nextInt()
        val ssrc = Random.nextInt()
        packet[0] = 0x80.toByte()
        packet[1] = payload.toByte()
        put32(packet, 8, ssrc)
        var due = System.nanoTime()
        try {
            while (running) {
                var got = 0
                while (got < FRAME && running) {
                    val n = record.read(pcm, got, FRAME - got)
                    if (n <= 0) break
                    got += n
                }
                // A short read is padded with silence.
                for (i in got until FRAME) pcm[i] = 0
                packet[2] = (seq shr 8).toByte()
                packet[3] = seq.toByte()
                put32(packet, 4, stamp)
                for (i in 0 until FRAME) {
                    val s = if (muted) 0 else pcm[i].toInt()
                    packet[12 + i] = (if (payload == 8) alaw(s) else ulaw(s)).toByte()
                }
                socket.send(DatagramPacket(packet, packet.size, target))
                seq = (seq + 1) and 0xFFFF
                stamp += FRAME
                // Paced by the clock, not by the recorder, so a recorder that returns at once
                // still sends one packet per 20 ms.
                due += 20_000_000L
                val wait = (due - System.nanoTime()) / 1_000_000L
                if (wait > 0) Thread.sleep(wait)
            }
        } catch (e: Exception) {
            if (running) Log.w(TAG, "rtp send", e)
        } finally {
            runCatching { record.stop() }
            record.release()
        }
    }

    private fun play(track: AudioTrack) {
        val buf = ByteArray(2048)
        val out = ByteArray(buf.size * 2)
        try {
            // The timeout lets the loop see stop() while no packet arrives.
            socket.soTimeout = 200
            while (running) {
                val p = DatagramPacket(buf, buf.size)
                try {
                    socket.receive(p)
                } catch (_: SocketTimeoutException) {
                    continue
                }
                if (p.length <= 12 || (buf[0].toInt() and 0xC0) != 0x80) continue
                val type = buf[1].toInt() and 0x7F
                // Anything but G.711, such as telephone events or comfort noise, is not played.
                if (type != 0 && type != 8) continue
                val start = 12 + 4 * (buf[0].toInt() and 0x0F)
                var n = 0
                for (i in start until p.length) {
                    val s = if (type == 8) unalaw(buf[i].toInt()) else unulaw(buf[i].toInt())
                    out[n++] = s.toByte()
                    out[n++] = (s shr 8).toByte()
                }
                if (n > 0) track.write(out, 0, n)
            }
        } catch (e: Exception) {
            if (running) Log.w(TAG, "rtp play", e)
        } finally {
            runCatching { track.stop() }
            track.release()
        }
    }

    private fun put32(b: ByteArray, at: Int, v: Int) {
        b[at] = (v shr 24).toByte()
        b[at + 1] = (v shr 16).toByte()
        b[at + 2] = (v shr 8).toByte()
        b[at + 3] = v.toByte()
    }

    companion object {
        private const val TAG = "BrooksCall"
        private const val RATE = 8_000
        // 20 ms of 8 kHz audio.
        private const val FRAME = 160

        /** 16-bit linear sample to G.711 µ-law. */
        private fun ulaw(sample: Int): Int {
            val sign = if (sample < 0) 0x80 else 0
            var m = minOf(if (sample < 0) -sample else sample, 32_635) + 0x84
            var exp = 7
            while (exp > 0 && m and (0x4000 shr (7 - exp)) == 0) exp--
            m = (m shr (exp + 3)) and 0x0F
            return (sign or (exp shl 4) or m).inv() and 0xFF
        }

        /** G.711 µ-law to a 16-bit linear sample. */
        private fun unulaw(code: Int): Int {
            val u = code.inv() and 0xFF
            val exp = (u shr 4) and 0x07
            val s = (((u and 0x0F) shl 3) + 0x84 shl exp) - 0x84
            return if (u and 0x80 != 0) -s else s
        }

        /** 16-bit linear sample to G.711 A-law. */
        private fun alaw(sample: Int): Int {
            val sign = if (sample >= 0) 0x80 else 0
            val m = minOf(if (sample < 0) -sample - 1 else sample, 32_767) shr 3
            var exp = 0
            while (exp < 7 && m >= (32 shl exp)) exp++
            val mant = if (exp == 0) m shr 1 else (m shr exp) and 0x0F
            return (sign or (exp shl 4) or mant) xor 0x55
        }

        /** G.711 A-law to a 16-bit linear sample. */
        private fun unalaw(code: Int): Int {
            val a = (code and 0xFF) xor 0x55
            val exp = (a shr 4) and 0x07
            val mant = a and 0x0F
            val s = if (exp == 0) (mant shl 4) + 8 else ((mant shl 4) + 0x108) shl (exp - 1)
            return if (a and 0x80 != 0) s else -s
        }
    }
}
