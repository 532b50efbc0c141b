/*
 * Tests RtpAudio against a plain DatagramSocket acting as the remote side. Robolectric's audio
 * record shadow feeds a constant microphone sample, and the packets reaching the peer are checked
 * for their RTP header fields and payload, muted and unmuted. The peer then sends a telephone
 * event and an A-law packet, and the test checks that only the A-law samples reach the audio
 * track. The played buffer is filled by the audio track listener and read by the test, so every
 * use holds its lock.
 */
package com.dalrivia.call

import android.media.AudioManager
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/** RTP framing and G.711 in both directions, against a plain UDP peer. */
@RunWith(RobolectricTestRunner::class)
class RtpAudioTest {
    private val loopback = InetAddress.getLoopbackAddress()

    @After
    fun tearDown() = ShadowAudioRecord.clearSource()

    @Test
    fun sendsMicrophoneAsMuLawAndPlaysALaw() {
        // The microphone hears a steady 1000, which is 0xCE in µ-law; silence is 0xFF.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                data.fill(1000, offset, offset + size)
                return size
            }
        })
        val played = ByteArrayOutputStream()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(played) { played.write(data) } }
        // The 2 s timeout makes receive fail instead of hanging when no packet comes.
        val peer = DatagramSocket(0, loopback).apply { soTimeout = 2_000 }
        val socket = DatagramSocket(0, loopback)
        val manager = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)
        val rtp = RtpAudio(socket, manager, 0)
        rtp.start("127.0.0.1", peer.localPort)
        // A 400-byte buffer comfortably holds the 172-byte packets expected.
        fun next() = DatagramPacket(ByteArray(400), 400).also { peer.receive(it) }
        // Reads size bytes from at as one unsigned big-endian number.
        fun word(p: DatagramPacket, at: Int, size: Int) = (at until at + size).fold(0L) { v, i -> (v shl 8) or (p.data[i].toLong() and 0xFF) }
        val a = next()
        val b = next()
        // A 12-byte RTP header plus 160 payload bytes; first byte 0x80 is version 2 with no
        // padding, extension or CSRCs, and second byte 0 is no marker with payload type 0, which
        // is PCMU.
        assertEquals(listOf(12 + 160, 0x80, 0), listOf(a.length, a.data[0].toInt() and 0xFF, a.data[1].toInt()))
        // Consecutive packets raise the sequence number by 1 modulo 2^16 and the timestamp by 160
        // modulo 2^32, and keep the same SSRC.
        assertEquals((word(a, 2, 2) + 1) and 0xFFFF, word(b, 2, 2))
        assertEquals((word(a, 4, 4) + 160) and 0xFFFFFFFF, word(b, 4, 4))
        assertEquals(word(a, 8, 4), word(b, 8, 4))
        assertTrue(a.data.copyOfRange(12, 172).all { it == 0xCE.toByte() })
        rtp.muted = true
        Thread.sleep(100)
        assertTrue(next().data.copyOfRange(12, 172).all { it == 0xFF.toByte() })

        // A-law 0xAA and 0x2A are +32256 and -32256, played as little-endian 16-bit samples; a
        // telephone event (type 101) is not played.
        val header = byteArrayOf(0x80.toByte(), 101, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1)
        socket.let { peer.send(DatagramPacket(header + byteArrayOf(1, 2), 14, loopback, it.localPort)) }
        // The same header, switched to payload type 8, which is PCMA.
        header[1] = 8
        peer.send(DatagramPacket(header + byteArrayOf(0xAA.toByte(), 0x2A), 14, loopback, socket.localPort))
        val end = System.currentTimeMillis() + 2_000
        // Waits up to 2 s for 4 bytes, the two samples at 2 bytes each.
        while (synchronized(played) { played.size() } < 4 && System.currentTimeMillis() < end) Thread.sleep(20)
        rtp.stop()
        // Exactly the two A-law samples were played, so the event packet added nothing.
        assertEquals(listOf(0x00, 0x7E, 0x00, 0x82), synchronized(played) { played.toByteArray() }.map { it.toInt() and 0xFF })
        // stop() leaves the socket open; the caller that made it still holds it.
        assertTrue(!socket.isClosed)
    }
}
