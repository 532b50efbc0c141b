package com.dalrivia.call

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.Collections

/**
 * Reachability of the lodge ([LodgeLink]) and the choice of the web host.
 */
object BrooksNet {
    private const val TAG = "BrooksCall"

    const val SIP_PORT = 15060
    const val RTP_PORT = 40100

    @Volatile var address: String? = null
    @Volatile var proxyWeb = false
    @Volatile private var process: Process? = null
    private const val WEB_PORT = 18080

    private const val CONTROL_PORT = 17951

    /** One round-trip to the lodge's control socket. */
    private fun ask(cmd: String): String? = try {
        // Waits 400 ms to connect and 800 ms for a reply; failure or a closed stream gives null.
        Socket().use { s ->
            s.connect(InetSocketAddress("127.0.0.1", CONTROL_PORT), 400)
            s.soTimeout = 800
            s.getOutputStream().write("$cmd\n".toByteArray(Charsets.UTF_8))
            s.getOutputStream().flush()
            BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8)).readLine()?.trim()
        }
    } catch (e: Exception) { null }

    /** In the background, starts the lodge link if no address is known and the lodge does not answer. */
    fun prepare(context: Context) {
        // Probing can block for seconds, so it runs off the calling thread.
        Thread {
            if (address == null && !lodgeReachable()) ensure(context)
        }.start()
    }

    /** The host web pages are served from; the lodge host goes through the local proxy when it is on. */
    fun web(host: String): String {
        // A blank host falls back to the lodge host; others pass through trimmed.
        val h = host.trim().ifBlank { "203.0.113.10" }
        // The rewrite to the local proxy applies only while the flag is set and an address is
        // known.
        if (proxyWeb && address != null && h == "203.0.113.10") return "127.0.0.1:$WEB_PORT"
        return h
    }

    /** The lodge host if it answers a SIP OPTIONS probe within three tries, else null. */
    fun lodgeSipHost(): String? {
        // Stops at the first reply; each try can block 2.5 s, so an unanswering lodge costs about
        // 7.5 s.
        repeat(3) {
            if (sipOptionsRtt("203.0.113.10") != null) return "203.0.113.10"
        }
        return null
    }

    fun lodgeReachable(): Boolean = lodgeSipHost() != null

    private fun localIpv4(): String? = try {
        (NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) } ?: emptyList())
            .flatMap { Collections.list(it.inetAddresses) }
            .mapNotNull { it.hostAddress?.substringBefore("%") }
            .firstOrNull { it.startsWith("192.168.10.") }
    } catch (e: Exception) { null }

    /** Round trip of one SIP OPTIONS probe in milliseconds, or null without a SIP reply. */
    private fun sipOptionsRtt(host: String): Long? = try {
        DatagramSocket().use { socket ->
            socket.soTimeout = 2500
            // Separate nanoTime calls keep branch, tag and Call-ID distinct per probe; the blank
            // line ends the headers.
            val msg = listOf(
                "OPTIONS sip:$host SIP/2.0",
                "Via: SIP/2.0/UDP 0.0.0.0:5060;branch=z9hG4bK${System.nanoTime()};rport",
                "From: <sip:probe@brooks>;tag=${System.nanoTime()}",
                "To: <sip:$host>",
                "Call-ID: probe-${System.nanoTime()}@brooks",
                "CSeq: 1 OPTIONS",
                "Max-Forwards: 70",
                "Content-Length: 0"
            ).joinToString("\r\n") + "\r\n\r\n"
            val out = msg.toByteArray(Charsets.UTF_8)
            // Timing starts before the send line resolves the host name, so lookup time counts in
            // the result.
            val t0 = System.nanoTime()
            socket.send(DatagramPacket(out, out.size, InetAddress.getByName(host), 5060))
            // A datagram longer than 512 bytes is cut, but only its opening prefix is checked.
            val buf = ByteArray(512); val rx = DatagramPacket(buf, buf.size)
            socket.receive(rx)
            val text = String(rx.data, rx.offset, rx.length, Charsets.UTF_8)
            // Any reply starting with SIP/2.0 counts, whatever its status code; 12,400,000 ns
            // elapsed gives 12 ms.
            if (!text.startsWith("SIP/2.0")) null else (System.nanoTime() - t0) / 1_000_000
        }
    } catch (e: Exception) { null }

    /** Make sure the lodge link is running and report its SIP entry. */
    fun ensure(context: Context): String? = LodgeLink.ensure()

    /** The port the lodge's SIP answers on. */
    val advertisedSip: Int get() = LodgeLink.sipPort
    /** The port the lodge listens for call audio on. */
    val advertisedRtp: Int get() = LodgeLink.rtpPort
    /** Pass the address the lodge should send RTP toward. */
    fun setRtp(host: String, port: Int) { LodgeLink.setRtp(host, port) }

    fun stop() {
        LodgeLink.stop()
        synchronized(this) {
            // Clearing address and proxyWeb stops web() rewriting to the proxy.
            process?.destroy(); process = null; address = null; proxyWeb = false
        }
    }

    /** Probe the lodge public address for a UDP reply (one SIP OPTIONS). */
    fun publicReachable(): Boolean = try {
        // Waits once for 1.5 s and reports only whether a SIP reply came.
        DatagramSocket().use { soc ->
            soc.soTimeout = 1500
            val body = listOf(
                "OPTIONS sip:203.0.113.10 SIP/2.0",
                "Via: SIP/2.0/UDP 0.0.0.0:5060;branch=z9hG4bK${System.nanoTime()};rport",
                "From: <sip:probe@brooks>;tag=${System.nanoTime()}",
                "To: <sip:203.0.113.10>",
                "Call-ID: probe-${System.nanoTime()}@brooks",
                "CSeq: 1 OPTIONS",
                "Max-Forwards: 70",
                "Content-Length: 0"
            ).joinToString("\r\n") + "\r\n\r\n"
            val out = body.toByteArray(Charsets.UTF_8)
            soc.send(DatagramPacket(out, out.size, InetAddress.getByName("203.0.113.10"), 5060))
            val buf = ByteArray(512); val rx = DatagramPacket(buf, buf.size)
            soc.receive(rx)
            String(rx.data, rx.offset, rx.length, Charsets.UTF_8).startsWith("SIP/2.0")
        }
    } catch (e: Exception) { false }

}
