package com.dalrivia.call

import android.util.Base64
import android.util.Log

import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.security.SecureRandom

import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

import kotlin.experimental.xor

/**
 * The lodge link: a TLS WebSocket that relays SIP and RTP datagrams.
 *
 * Nothing here speaks SIP or understands audio. It opens one TLS WebSocket, sends a single
 * token, learns the LAN address and ports it was granted, binds two loopback sockets, and
 * copies datagrams between those sockets and the link in frames.
 *
 * Sends from the SIP and RTP threads take [writeLock]; the socket read pump is its own thread
 * and is the only reader; it ends when the socket dies.
 */
object LodgeLink {

    private const val TAG = "BrooksCall"
    private const val HOST = "call.lodge.example"
    private const val PATH = "/brooks-phone-link"
    private const val PORT = 443
    private const val TOKEN = "YOUR_LINK_TOKEN"

    // Frame kinds.
    private const val KIND_SIP = 1
    private const val KIND_RTP = 2

    @Volatile
    private var alive = false

    /** The lodge's LAN address, once the link is up. */
    @Volatile
    var lanAddress: String? = null

    /** SIP port granted by the other end of the link. */
    @Volatile
    var sipPort = 0

    @Volatile
    var rtpPort = 0

    private val random = SecureRandom()
    private var link: SSLSocket? = null
    private var output: OutputStream? = null
    private var sipUdp: DatagramSocket? = null
    private var rtpUdp: DatagramSocket? = null
    /**
     * Serialises whole frames so the SIP, RTP and pong writers never interleave header and payload
     * bytes.
     */
    private val writeLock = Object()

    /**
     * Bring the link up, reusing it if it is already alive. Returns the lodge's LAN address,
     * or null if it could not be had.
     */
    fun ensure(): String? {
        synchronized(this) {
            if (alive && lanAddress != null && link?.isConnected == true) {
                return lanAddress
            }
            stopLocked()
            try {
                return open()
            } catch (e: Exception) {
                Log.e(TAG, "lodge link", e)
                // Clears the output and any other state set before the failure.
                stopLocked()
                return null
            }
        }
    }

    /**
     * Send the client's RTP [host] and [port] over the link. Blank hosts and non-positive
     * ports are ignored.
     */
    fun setRtp(host: String, port: Int) {
        if (host.isBlank() || port <= 0) return
        val body = "$host $port".toByteArray()
        sendFrame(KIND_RTP_CTRL, body)
    }

    private const val KIND_RTP_CTRL = 3

    fun stop() {
        synchronized(this) { stopLocked() }
    }

    private fun open(): String? {
        val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
        val socket = factory.createSocket() as SSLSocket
        socket.connect(InetSocketAddress(HOST, PORT), 12000)
        socket.soTimeout = 12000
        socket.startHandshake()

        val input = socket.inputStream
        val out = socket.outputStream

        val key = ByteArray(16).also { random.nextBytes(it) }
        val keyText = Base64.encodeToString(key, Base64.NO_WRAP)
        val request = "GET $PATH HTTP/1.1\r\n" +
                      "Host: $HOST\r\n" +
                      "Upgrade: websocket\r\n" +
                      "Connection: Upgrade\r\n" +
                      "Sec-WebSocket-Key: $keyText\r\n" +
                      "Sec-WebSocket-Version: 13\r\n\r\n"
        out.write(request.toByteArray())
        out.flush()

        val status = readLine(input)
        // Only a 101 Switching Protocols status line continues the upgrade.
        if (!status.contains("101")) {
            socket.close()
            return null
        }
        // Skip the response headers up to the blank line.
        while (readLine(input).isNotEmpty()) {
        }

        // sendRaw writes through output, so it must be set before the token goes out.
        output = out
        sendRaw("BROOKS $TOKEN\n".toByteArray())

        val reply = readMessage(input) ?: run {
            socket.close()
            output = null
            return null
        }
        val text = String(reply).trim()
        val parts = text.split(" ")
        // The reply is expected as "OK <lan> <sipPort> <rtpPort>".
        if (parts.size < 4 || parts[0] != "OK") {
            socket.close()
            return null
        }
        val lan = parts[1]
        // A non-numeric port throws here, and ensure logs it and returns null.
        val sip = parts[2].toInt()
        val rtp = parts[3].toInt()

        // Loopback sockets on fixed ports.
        val sipSocket = DatagramSocket(null as SocketAddress?)
        sipSocket.reuseAddress = true
        sipSocket.bind(InetSocketAddress("127.0.0.1", BrooksNet.SIP_PORT))
        val rtpSocket = DatagramSocket(null as SocketAddress?)
        rtpSocket.reuseAddress = true
        rtpSocket.bind(InetSocketAddress("127.0.0.1", BrooksNet.RTP_PORT))

        link = socket
        output = out
        sipUdp = sipSocket
        rtpUdp = rtpSocket
        lanAddress = lan
        sipPort = sip
        rtpPort = rtp
        alive = true
        // The 12-second timeout covered only the handshake and token reply; the read pump then
        // blocks with no timeout.
        socket.soTimeout = 0

        Thread { readTcp(input) }.apply { isDaemon = true; name = "brooks-link"; start() }
        Thread { readUdp(sipSocket, KIND_SIP) { sipFrom = it } }
            .apply { isDaemon = true; name = "brooks-link-sip"; start() }
        Thread { readUdp(rtpSocket, KIND_RTP) { rtpFrom = it } }
            .apply { isDaemon = true; name = "brooks-link-rtp"; start() }

        Log.i(TAG, "lodge link $lan sip $sip audio $rtp")
        return lan
    }

    /** Last sender seen on the loopback SIP socket; SIP frames from the link are sent back to it. */
    @Volatile internal var sipFrom: InetSocketAddress? = null

    @Volatile internal var rtpFrom: InetSocketAddress? = null

    private fun readTcp(input: InputStream) {
        try {
            while (alive) {
                val msg = readMessage(input) ?: break
                if (msg.size < 3) continue
                val kind = msg[0].toInt() and 0xFF
                // Rebuilds the big-endian length from the frame header, e.g. 0x01 0x2C gives 300.
                val len = ((msg[1].toInt() and 0xFF) shl 8) or (msg[2].toInt() and 0xFF)
                // Empty or truncated frames are dropped without ending the pump.
                if (len <= 0 || msg.size < len + 3) continue
                val payload = msg.copyOfRange(3, 3 + len)
                val sock = when (kind) {
                    KIND_SIP -> sipUdp
                    KIND_RTP -> rtpUdp
                    else -> null
                }
                val dst = when (kind) {
                    KIND_SIP -> sipFrom
                    KIND_RTP -> rtpFrom
                    else -> null
                }
                // Until the loopback socket has received a datagram there is no sender to reply
                // to, so frames of that kind are dropped.
                if (sock != null && dst != null) {
                    sock.send(DatagramPacket(payload, payload.size, dst))
                }
            }
        } catch (e: Exception) {
            // The link is gone; cleanup follows.
        } finally {
            // Cleans up only if the link died on its own; after stopLocked has run, alive is
            // already false and nothing is closed twice.
            if (alive) {
                alive = false
                lanAddress = null
                try { sipUdp?.close() } catch (ignored: Exception) {}
                try { rtpUdp?.close() } catch (ignored: Exception) {}
            }
        }
    }

    private fun readUdp(socket: DatagramSocket, kind: Int, remember: (InetSocketAddress) -> Unit) {
        val buf = ByteArray(65535)
        while (alive) {
            try {
                val p = DatagramPacket(buf, buf.size)
                socket.receive(p)
                (p.socketAddress as? InetSocketAddress)?.let(remember)
                // The receive buffer is reused, so the datagram is copied before framing.
                val data = p.data.copyOfRange(p.offset, p.offset + p.length)
                // A failed send ends this thread.
                if (!sendFrame(kind, data)) return
            } catch (e: Exception) {
                return
            }
        }
    }

    private fun sendFrame(kind: Int, payload: ByteArray): Boolean {
        val frame = ByteArray(3 + payload.size)
        frame[0] = kind.toByte()
        // Two-byte big-endian payload length, e.g. 300 bytes gives 0x01 then 0x2C.
        frame[1] = (payload.size shr 8).toByte()
        frame[2] = payload.size.toByte()
        payload.copyInto(frame, 3)
        return sendRaw(frame)
    }

    /** Writes one masked client frame; returns false if there is no link or the write fails. */
    private fun sendRaw(payload: ByteArray, opcode: Int = 0x2): Boolean {
        val out = output ?: return false
        val mask = ByteArray(4).also { random.nextBytes(it) }
        // Client-to-server WebSocket frames must be masked: each payload byte is XORed with mask
        // byte (index mod 4), using a fresh random key per frame.
        val masked = ByteArray(payload.size) { payload[it] xor mask[it % 4] }
        return try {
            synchronized(writeLock) {
                // 0x80 sets FIN, so every message goes out as a single unfragmented frame; the
                // default opcode 0x2 marks it binary.
                out.write(0x80 or opcode)
                if (payload.size < 126) {
                    // The 0x80 here is the mask bit, required on client frames.
                    out.write(0x80 or payload.size)
                } else {
                    // Length 126 means the next two bytes carry a 16-bit big-endian length, e.g.
                    // 300 is written as 0x01 0x2C.
                    out.write(0x80 or 126)
                    out.write(payload.size shr 8)
                    out.write(payload.size)
                }
                out.write(mask)
                out.write(masked)
                out.flush()
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun readMessage(input: InputStream): ByteArray? {
        while (true) {
            val b0 = input.read()
            val b1 = input.read()
            if (b0 < 0 || b1 < 0) return null
            val opcode = b0 and 0x0F
            // Server frames are unmasked, so no mask key is read after the length.
            var len = (b1 and 0x7F).toLong()
            if (len == 126L) {
                val hi = input.read(); val lo = input.read()
                if (hi < 0 || lo < 0) return null
                len = ((hi shl 8) or lo).toLong()
            } else if (len == 127L) {
                // 64-bit lengths are not accepted and end the read as if the link closed.
                return null
            }
            val payload = ByteArray(len.toInt())
            var got = 0
            while (got < payload.size) {
                val n = input.read(payload, got, payload.size - got)
                if (n < 0) return null
                got += n
            }
            when (opcode) {
                // A close frame ends the read with null.
                0x8 -> return null
                // A ping is answered with a pong carrying the same payload, then reading
                // continues.
                0x9 -> { sendRaw(payload, 0xA); continue }
                0x1, 0x2 -> return payload
                else -> continue
            }
        }
    }

    private fun readLine(input: InputStream): String {
        val sb = StringBuilder()
        // Lines are capped at 200 characters; longer lines are split across calls.
        while (sb.length < 200) {
            val c = input.read()
            if (c < 0 || c == '\n'.code) break
            if (c != '\r'.code) sb.append(c.toChar())
        }
        return sb.toString()
    }

    /**
     * Callers hold the lock on this object.
     */
    private fun stopLocked() {
        alive = false
        lanAddress = null
        sipPort = 0
        rtpPort = 0
        sipFrom = null
        rtpFrom = null
        try { link?.close() } catch (ignored: Exception) {}
        try { sipUdp?.close() } catch (ignored: Exception) {}
        try { rtpUdp?.close() } catch (ignored: Exception) {}
        link = null
        output = null
        sipUdp = null
        rtpUdp = null
    }
}
