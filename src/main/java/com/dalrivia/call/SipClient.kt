/*
 * Runs a SIP user agent over UDP on its own thread: it opens a socket to the server, keeps a
 * registration refreshed, places and answers calls, and hands the negotiated RTP endpoint to
 * RtpAudio. The thread made in start drives runLoop, which reopens the socket after failures or
 * network switches, times out unanswered REGISTERs, and passes each datagram through parse and
 * handle to the request and response handlers. The one LiveCall in `call` holds the dialog state
 * that the INVITE, ACK, CANCEL and BYE builders read; only clearCall and failSocket set it back to
 * null, and both pass the call to rememberCall first. The public call controls run on the caller's
 * thread and share these fields, while every status change goes through setStatus to PhoneHub and
 * is published on the main looper.
 */
package com.dalrivia.call

import android.content.Context
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random

// Minimal SIP over UDP: registration, calls and RTP audio.
class SipClient(
    private val context: Context,
    private var server: String,
    private val account: Extension,
    val secret: String
) {
    /**
     * Posted to the main looper when an INVITE with a new Call-ID creates a ringing call;
     * retransmitted or re-INVITEs of the current call and busy rejections do not fire it.
     */
    var onIncoming: (() -> Unit)? = null

    /**
     * Dialog state of the single call. outbound decides which of fromHeader and toHeader is the
     * local side when sendBye builds its request. inviteCseq and inviteBranch are reused by CANCEL
     * and ACK so they match the INVITE transaction, and nextCseq counts later in-dialog requests.
     * phase takes the values "inviting", "incoming" and "active" in this file. inviteRaw keeps the
     * received INVITE text so that answer, decline and CANCEL handling can still reply to it
     * later.
     */
    private class LiveCall(
        val outbound: Boolean,
        val callId: String,
        var localTag: String,
        var remoteTag: String,
        var remoteUri: String,
        var fromHeader: String,
        var toHeader: String,
        var inviteCseq: Int,
        var inviteBranch: String,
        var nextCseq: Int,
        var phase: String,
        var target: String = "",
        var rtpHost: String? = null,
        var rtpPort: Int = 0,
        var payload: Int = 0,
        var inviteRaw: String? = null
    )

    /**
     * Holds the start line, the headers in arrival order with duplicates kept, and the body.
     * Header names are matched case-insensitively; header gives the first value or an empty
     * string, and headers gives all values, which reply uses to copy every Via.
     */
    private data class SipMsg(val start: String, val headers: List<Pair<String, String>>, val body: String) {
        fun header(name: String): String = headers.firstOrNull { it.first.equals(name, true) }?.second.orEmpty()
        fun headers(name: String): List<String> = headers.filter { it.first.equals(name, true) }.map { it.second }
    }

    /**
     * Remote audio endpoint from parseSdp; payload is only ever 0 or 8.
     */
    private data class Media(val host: String, val port: Int, val payload: Int)

    /**
     * Carries status publishing, the onIncoming callback and the delayed second sends of CANCEL
     * and BYE.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Cleared by stop; every loop and pause checks it to decide whether to keep going.
     */
    private val running = AtomicBoolean(false)
    private var sip: DatagramSocket? = null
    private var rtpSocket: DatagramSocket? = null
    private var rtp: RtpAudio? = null
    private var ringback: Ringback? = null
    private var call: LiveCall? = null
    private var localIp = ""
    private var localPort = 0
    /**
     * Call-ID and from-tag stay fixed for the object's lifetime, so every REGISTER, including the
     * final unregister, belongs to one registration dialog.
     */
    private val regCallId = "reg-${account.number}-${Random.nextInt(1_000_000)}@brooks"
    private val regTag = tag()
    private var regCseq = 1
    /**
     * Digest nonce count shared by REGISTER and INVITE authorizations; nothing resets it.
     */
    private var authNc = 0
    /**
     * Written on the receive thread, set by a 200 to REGISTER and cleared whenever the socket is
     * dropped or reopened, and read by call() on the caller's thread.
     */
    @Volatile
    private var registered = false
    private var recvThread: Thread? = null
    // True when SIP goes through the BrooksNet tunnel.
    private var viaProxy = false
    private var proxyAddress: String? = null
    /**
     * Wall-clock time in milliseconds when the next refresh REGISTER is due; it only matters while
     * registered.
     */
    private var nextReg = 0L
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val networks = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Set on the ConnectivityManager callback thread and consumed by runLoop with getAndSet, so
     * each switch triggers exactly one reconnect.
     */
    private val networkChanged = AtomicBoolean(false)
    /**
     * -1 until the first onAvailable, then the transport code picked in watchNetwork.
     */
    private var lastTransport = -1

    // When the connection went down, 0 while it is up.
    private var downSince = 0L

    /**
     * Last status reason. runLoop compares it with this default text to tell whether openSocket
     * left a more specific reason, and a 200 to REGISTER restores it.
     */
    private var downReason = "Reconnecting."

    /**
     * The loop inside the thread restarts runLoop after any exception: it drops the socket, shows
     * a reason and waits 3 s. It ends when runLoop returns, which happens only after running is
     * cleared or a pause reports a stop.
     */
    fun start() {
        // A second start while the thread is still alive only re-arms the running flag and the
        // network watch that stop removed.
        if (recvThread?.isAlive == true) {
            running.set(true)
            watchNetwork()
            return
        }
        // The flag must be set before the thread starts, or its loop condition would end it at
        // once.
        running.set(true)
        watchNetwork()
        recvThread = Thread {
            // runLoop returns normally only when the client is stopping, so the loop condition
            // then fails and the thread ends.
            while (running.get()) {
                try {
                    runLoop()
                } catch (e: Exception) {
                    Log.e(TAG, "sip stopped", e)
                    failSocket()
                    if (running.get()) {
                        val reason = stoppedReason(e)
                        showDown(reason)
                        // A false result means stop ran during the wait, so the thread exits
                        // without another attempt.
                        if (!pause(3_000)) return@Thread
                        continue
                    }
                    return@Thread
                }
            }
        }.apply { name = "brooks-sip"; start() }
    }

    /**
     * Right after stop this is already false, even though the thread may still be finishing its
     * current pass.
     */
    fun alive(): Boolean = running.get() && (recvThread?.isAlive == true)

    /**
     * The order matters. Clearing running first makes the loops exit instead of reconnecting.
     * hangup and unregister need the socket still open so their BYE, CANCEL or REGISTER can go
     * out. Closing sip makes a blocked receive throw, which runLoop treats as an exit because
     * running is false, and interrupt cuts short a sleep in pause. rtpSocket is closed but kept,
     * and openSocket replaces it when it is closed.
     */
    fun stop() {
        running.set(false)
        unwatchNetwork()
        hangup()
        try { unregister() } catch (_: Exception) {}
        sip?.close()
        sip = null
        rtpSocket?.close()
        recvThread?.interrupt()
        stopRingback()
    }

    /**
     * Non-digits are stripped, so "+1 (20) 3" dials "1203". The call is refused when nothing is
     * left, when not registered, or while a call exists. The PhoneHub peer fields are set before
     * setStatus so the status text shows the name, and sendInvite creates and stores the LiveCall.
     * The return value only says that an INVITE was sent, not that the call was answered.
     */
    fun call(number: String): Boolean {
        val target = number.filter { it.isDigit() }
        if (target.isEmpty() || !registered || call != null) return false
        val contact = Directory.find(target)
        PhoneHub.peerExt = target
        PhoneHub.peerName = contact?.name ?: "Extension $target"
        setStatus(PhoneHub.PHASE_OUTGOING, "Calling ${PhoneHub.peerName}")
        beginLog(outbound = true)
        startRingback()
        sendInvite(target, null)
        return true
    }

    /**
     * Works only on a ringing incoming call whose INVITE was kept. The stored INVITE is parsed
     * again so the 200 OK copies its Via, From, Call-ID and CSeq and carries our SDP answer.
     */
    fun answer() {
        val c = call ?: return
        if (c.phase != "incoming") return
        val invite = c.inviteRaw ?: return
        val msg = parse(invite)
        val sdp = localSdp()

        // Only the value before the first ";" is echoed, so "900;refresher=uac" becomes "900", and
        // the default is 1800 when the header is absent; the reply names this side as the
        // refresher.
        val timer = msg.header("Session-Expires").substringBefore(";").ifBlank { "1800" }
        reply(msg, "200 OK", listOf(
            "Contact: <sip:${account.number}@$localIp:$localPort>",
            "Allow: INVITE, ACK, CANCEL, BYE, OPTIONS, UPDATE",
            "Supported: replaces, timer, 100rel",
            "Session-Expires: $timer;refresher=uas"
        ), sdp, c.localTag)

        // When the offer has no usable SDP, no audio starts, but the call still becomes active.
        parseSdp(msg.body)?.let { media ->
            c.rtpHost = media.host
            c.rtpPort = media.port
            c.payload = media.payload
            startMedia(media)
        }
        c.phase = "active"
        markAnswered()
        // For an incoming call the remote side is in fromHeader, and toHeader gets our local tag,
        // because sendBye sends From=toHeader and To=fromHeader for inbound calls.
        c.remoteTag = tagValue(msg.header("From"))
        c.fromHeader = msg.header("From")
        c.toHeader = withTag(msg.header("To"), c.localTag)
        setStatus(PhoneHub.PHASE_ACTIVE, "In call with ${PhoneHub.peerName}")
    }

    /**
     * The reply is a 603 to the stored INVITE. The reason "Call declined" is the exact text
     * rememberCall checks to log an inbound call as declined.
     */
    fun decline() {
        val c = call ?: return
        val invite = c.inviteRaw ?: return
        reply(parse(invite), "603 Decline", emptyList(), "", c.localTag)
        clearCall("Call declined")
    }

    /**
     * Without a LiveCall, the call is still cleared if PhoneHub says one is in progress, so the UI
     * cannot stay stuck in a call. A ringing incoming call is declined, an active one gets a BYE,
     * and anything else, meaning an unanswered outgoing INVITE, is cancelled.
     */
    fun hangup() {
        val c = call ?: run {
            if (PhoneHub.inCall()) clearCall("Call ended")
            return
        }
        if (c.phase == "incoming") { decline(); return }
        if (c.phase == "active") sendBye(c) else sendCancel(c)
        clearCall("Call ended")
    }

    /**
     * Returns the new mute state, or false when no audio is running.
     */
    fun toggleMute(): Boolean {
        val r = rtp ?: return false
        r.muted = !r.muted
        return r.muted
    }

    /**
     * Without RtpAudio, the AudioManager speakerphone setting is flipped directly; either way the
     * new state is returned.
     */
    fun toggleSpeaker(): Boolean {
        val r = rtp
        val next = !(r?.speaker ?: audioManager.isSpeakerphoneOn)
        if (r != null) r.speaker = next else audioManager.isSpeakerphoneOn = next
        return next
    }

    /**
     * Each pass does the following in order: handles a network switch, makes sure a socket exists,
     * checks the REGISTER timeout, sends a REGISTER if one is due, waits for one datagram of up to
     * 8192 bytes, and handles it. The receive timeout therefore sets how often the timers are
     * checked.
     */
    private fun runLoop() {
        val buf = ByteArray(8192)
        while (running.get()) {
            // Dropping the socket here also drops any call in progress, and the next pass reopens
            // the socket on the new network.
            if (networkChanged.getAndSet(false)) {
                // Start over on the new network
                pathChosen = false
                downSince = 0
                failSocket()
                showDown("Network changed. Reconnecting.")
                continue
            }
            // A fresh socket resets the registration flags, and lastRegAt = 0 makes the 4 s check
            // below send a REGISTER on the same pass.
            if (sip == null || sip?.isClosed == true) {
                setStatus(PhoneHub.PHASE_IDLE, if (downSince == 0L) "Connecting ${account.name}." else downReason)
                if (openSocket()) {
                    registered = false
                    waitingForReg = false
                    lastRegAt = 0
                } else {
                    failSocket()
                    // Keep the specific reason from openSocket when there is one.
                    if (downReason == "Reconnecting.") downReason = "Cannot reach the Larkspur phone server."
                    showDown(downReason)
                    if (!pause(3_000)) return
                    continue
                }
            }
            // Reached with a null socket only if it was dropped in between; continue then retries
            // the open.
            val s = sip ?: continue
            val now = System.currentTimeMillis()
            // Example on the direct path: a REGISTER sent at t=0 with no reply counts as a miss on
            // the first pass after t=6000. When never registered, lastRegAt is moved to now-5000
            // so the 4 s retry fires at once; when registered, nextReg=now forces an immediate
            // refresh. Four misses in a row close the socket and reconnect after 2 s.
            if (waitingForReg && now - lastRegAt > regWaitLimit()) {
                waitingForReg = false
                val neverRegistered = !registered
                regMisses += 1
                // regMisses goes back to 0 on a 200 to REGISTER and in failSocket, so only
                // consecutive timeouts count.
                val exhausted = regMisses >= 4
                if (exhausted) {
                    val reason = when {
                        viaProxy && LodgeLink.lanAddress == null -> "Office link dropped. Reconnecting."
                        neverRegistered && !viaProxy && server != "203.0.113.10" ->
                            "The phone server did not answer. Trying again."
                        neverRegistered && server == "203.0.113.10" ->
                            "Public phone line did not answer."
                        neverRegistered && viaProxy -> "Office link is up, but the lodge phone did not answer."
                        else -> "The phone server stopped answering. Reconnecting."
                    }
                    pathChosen = false
                    failSocket()
                    showDown(reason)
                    if (!pause(2_000)) return
                    continue
                }
                if (registered) nextReg = now else lastRegAt = now - 5_000
                showDown(
                    if (neverRegistered) "No answer from the phone server yet. Trying again."
                    else "No reply from the phone server. Trying again.",
                    keepReady = registered
                )
            }
            // Before registration a REGISTER goes out every 4 s. Once registered, a refresh goes
            // out every regInterval, which is well inside the 120 s Expires the REGISTER asks for.
            if (!registered && now - lastRegAt > 4_000) {
                register(null)
            } else if (registered && now > nextReg) {
                register(null)
                nextReg = now + regInterval()
            }
            // A shorter timeout during a call keeps the loop checking its timers more often.
            s.soTimeout = if (call == null) 2_000 else 400
            val packet = DatagramPacket(buf, buf.size)
            val incoming = try {
                s.receive(packet)
                // Decoded with the platform default charset.
                String(packet.data, packet.offset, packet.length)
            } catch (_: SocketTimeoutException) {
                continue
            } catch (e: Exception) {
                // stop closes the socket, and the resulting exception lands here; with running
                // cleared, the loop ends quietly.
                if (!running.get()) return
                Log.w(TAG, "sip socket", e)
                failSocket()
                showDown(
                    if (viaProxy && LodgeLink.lanAddress == null)
                        "Office link dropped. Reconnecting."
                    else "Phone connection dropped. Reconnecting."
                )
                if (!pause(2_000)) return
                continue
            }
            // A packet that fails to parse or handle is only logged, so one malformed datagram
            // does not drop the connection.
            try {
                handle(incoming)
            } catch (e: Exception) {
                Log.e(TAG, "bad packet", e)
            }
        }
    }

    // Opens the connected SIP socket. Returns false when it could not be opened.
    private fun openSocket(): Boolean {
        if (!selectPath()) return false
        return try {
            // The socket is connected, so send needs no address, and the platform only delivers
            // datagrams from that peer.
            val ds = DatagramSocket()
            if (viaProxy) {
                val lan = BrooksNet.ensure(context)
                if (lan.isNullOrBlank()) {
                    ds.close()
                    downReason = "Office link did not connect."
                    return false
                }
                proxyAddress = lan
                // send into the local BrooksNet relay and advertise the tunnel address
                ds.connect(InetAddress.getByName("127.0.0.1"), BrooksNet.SIP_PORT)
                // The tunnel address and port are advertised in Contact, Via and SDP instead of
                // the socket's own.
                localIp = lan
                localPort = BrooksNet.advertisedSip
            } else {
                // For UDP, connect sends nothing; it fixes the peer and lets the system pick the
                // local route.
                ds.connect(InetAddress.getByName(server), 5060)
                // Removes an IPv6 scope suffix such as "%wlan0". A wildcard or empty result falls
                // back to localAddress(), which probes with a second socket.
                val bound = ds.localAddress?.hostAddress?.substringBefore("%").orEmpty()
                localIp = if (bound.isBlank() || bound == "0.0.0.0" || bound == "::") localAddress() else bound
                localPort = ds.localPort
            }
            sip = ds
            // The RTP socket is created once and kept across SIP reconnects, and it is replaced
            // only when closed, so localSdp advertises its port.
            if (rtpSocket == null || rtpSocket!!.isClosed) rtpSocket = DatagramSocket()
            Log.i(TAG, "sip $localIp:$localPort as ${account.number}")
            true
        } catch (e: Exception) {
            Log.w(TAG, "sip open", e)
            // The message is derived from the exception before the socket is discarded, and
            // runLoop shows it.
            downReason = openFailReason(e)
            runCatching { sip?.close() }
            sip = null
            false
        }
    }

    private var pathChosen = false
    /**
     * True from each register call until a 200 arrives or runLoop counts a timeout.
     */
    private var waitingForReg = false

    private var regMisses = 0

    // Whether the last REGISTER carried an Authorization header.
    private var regAuthSent = false

    /**
     * Start of the current REGISTER wait; runLoop also sets it back in time to force a retry.
     */
    private var lastRegAt = 0L

    /**
     * The allowed time for a REGISTER reply is 8 s through the proxy and 6 s direct.
     */
    private fun regWaitLimit(): Long = if (viaProxy) 8_000L else 6_000L

    private fun selectPath(): Boolean {
        // Only the direct server path is used.
        viaProxy = false
        pathChosen = true
        return true
    }

    // Watch for the default network changing.
    private fun watchNetwork() {
        // Registers at most once: stop clears networkCallback, and a later start registers again.
        if (networkCallback != null) return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val caps = networks.getNetworkCapabilities(network) ?: return
                // Codes: 1 Wi-Fi, 2 cellular, 3 Ethernet, 4 anything else. Moving from one Wi-Fi
                // network to another keeps code 1 and does not trigger a reconnect; moving from
                // Wi-Fi (1) to cellular (2) does.
                val kind = when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 1
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 2
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 3
                    else -> 4
                }
                // Flag a switch between transport types.
                if (lastTransport != -1 && kind != lastTransport) networkChanged.set(true)
                lastTransport = kind
            }
        }
        networkCallback = cb
        try {
            networks.registerDefaultNetworkCallback(cb)
        } catch (e: Exception) {
            Log.w(TAG, "network watch", e)
            // When registration throws, networkCallback is cleared so that a later start tries
            // again.
            networkCallback = null
        }
    }

    private fun unwatchNetwork() {
        val cb = networkCallback ?: return
        // The field is cleared before unregistering so a failed unregister still lets watchNetwork
        // register anew.
        networkCallback = null
        try { networks.unregisterNetworkCallback(cb) } catch (_: Exception) {}
    }

    // Drop the socket and every call in flight, keep registration state honest.
    private fun failSocket() {
        runCatching { sip?.close() }
        sip = null
        registered = false
        waitingForReg = false
        regMisses = 0
        // Keeps the time of the first failure only. A 200 to REGISTER or a network switch sets it
        // back to 0, and runLoop then shows "Connecting" instead of the last reason.
        if (downSince == 0L) downSince = System.currentTimeMillis()
        runCatching { rtp?.stop() }
        rtp = null
        stopRingback()
        // Unlike clearCall, this neither sends any message to the peer nor adds the Call-ID to
        // endedCalls.
        if (call != null) {
            // The dropped call still goes into the history, before its peer is cleared.
            rememberCall("Call dropped")
            call = null
            PhoneHub.peerExt = ""
            PhoneHub.peerName = ""
        }
    }

    // Sleep before the next connection attempt. False means the client was stopped meanwhile.
    private fun pause(ms: Long): Boolean {
        // An interrupt from stop returns the running flag, which stop has already cleared, so
        // callers exit.
        return try { Thread.sleep(ms); running.get() } catch (_: InterruptedException) { running.get() }
    }

    /**
     * Dispatches on the start line. The Call-ID check sits before the BYE and CANCEL branches, so
     * a stray request gets a 481 and cannot end the current call. ACKs are ignored, and requests
     * that match no branch get no reply. Responses go to onResponse.
     */
    private fun handle(raw: String) {
        val msg = parse(raw)
        val start = msg.start
        when {
            // These get a 200 with a fresh to-tag, with no dialog state involved.
            start.startsWith("OPTIONS ") ||
            start.startsWith("NOTIFY ") ||
            start.startsWith("MESSAGE ") -> reply(msg, "200 OK", emptyList(), "", tag())
            start.startsWith("INVITE ") -> onInvite(msg, raw)
            start.startsWith("ACK ") -> Unit
            (start.startsWith("BYE ") || start.startsWith("CANCEL ")) && !belongsToCall(msg) ->
                reply(msg, "481 Call/Transaction Does Not Exist", emptyList(), "", tag())
            // With no call, belongsToCall returns true, so the BYE is still answered with a 200.
            start.startsWith("BYE ") -> {
                reply(msg, "200 OK", emptyList(), "", call?.localTag ?: tag())
                clearCall("Call ended")
            }
            start.startsWith("CANCEL ") -> {
                reply(msg, "200 OK", emptyList(), "", call?.localTag ?: tag())
                // For a ringing incoming call, the CANCEL gets its own 200, then the original
                // INVITE is finished with a 487. The reason "Call cancelled" makes rememberCall
                // log an inbound call as missed.
                call?.inviteRaw?.takeIf { call?.phase == "incoming" }?.let { invite ->
                    reply(parse(invite), "487 Request Terminated", emptyList(), "", call?.localTag ?: tag())
                }
                clearCall("Call cancelled")
            }
            // UPDATE is accepted without an SDP answer.
            start.startsWith("UPDATE ") -> reply(msg, "200 OK", emptyList(), "", call?.localTag ?: tag())
            start.startsWith("SIP/2.0") -> onResponse(msg)
        }
    }

    // A request within a dialog only applies to the call whose Call-ID it carries.
    private fun belongsToCall(msg: SipMsg): Boolean {
        // With no call, every request counts as belonging.
        val c = call ?: return true
        return c.callId == msg.header("Call-ID")
    }

    private fun onInvite(msg: SipMsg, raw: String) {
        val existing = call
        // The same Call-ID means a retransmitted or re-INVITE. The stored INVITE is replaced; an
        // active call answers 200 with fresh SDP on the same RTP port, and a ringing one repeats
        // 180.
        if (existing != null && existing.callId == msg.header("Call-ID")) {
            existing.inviteRaw = raw
            if (existing.phase == "active") {
                reply(msg, "200 OK", listOf("Contact: <sip:${account.number}@$localIp:$localPort>"), localSdp(), existing.localTag)
            } else {
                reply(msg, "180 Ringing", listOf("Contact: <sip:${account.number}@$localIp:$localPort>"), "", existing.localTag)
            }
            return
        }
        if (existing != null) {
            reply(msg, "486 Busy Here", emptyList(), "", tag())
            return
        }
        // Example: From "\"Desk\" <sip:204@host>;tag=ab" gives number "204", display name "Desk"
        // and remote tag "ab"; a From without a quoted name falls back to the directory entry,
        // then "Extension 204".
        val from = msg.header("From")
        val number = user(from)
        val contact = Directory.find(number)
        val name = displayName(from).ifBlank { contact?.name ?: "Extension $number" }
        val live = LiveCall(
            outbound = false,
            callId = msg.header("Call-ID"),
            localTag = tag(),
            remoteTag = tagValue(from),
            remoteUri = uri(msg.header("Contact")),
            fromHeader = from,
            toHeader = msg.header("To"),
            inviteCseq = msg.header("CSeq").substringBefore(" ").toIntOrNull() ?: 1,
            inviteBranch = msg.header("Via").substringAfter("branch=", "").substringBefore(";"),
            nextCseq = 1,
            phase = "incoming",
            inviteRaw = raw
        )
        call = live
        beginLog(outbound = false)
        PhoneHub.peerExt = number
        PhoneHub.peerName = name
        // The 180 goes out before the status change and the callback, so the caller hears ringing
        // even if the UI is slow.
        reply(msg, "180 Ringing", listOf("Contact: <sip:${account.number}@$localIp:$localPort>"), "", live.localTag)
        setStatus(PhoneHub.PHASE_INCOMING, "$name is calling")
        main.post { onIncoming?.invoke() }
    }

    private fun onResponse(msg: SipMsg) {
        val cseq = msg.header("CSeq")
        // "SIP/2.0 180 Ringing" yields 180; a start line without a numeric code is ignored.
        val code = msg.start.substringAfter(" ").substringBefore(" ").toIntOrNull() ?: return
        val existing = call
        when {
            cseq.endsWith("REGISTER") -> onRegisterResponse(msg, code)
            // INVITE responses count only when their Call-ID is the current call's. Responses to
            // BYE and CANCEL are consumed without action.
            existing != null && cseq.endsWith("INVITE") && msg.header("Call-ID") == existing.callId -> onInviteResponse(msg, code, existing)
            existing != null && cseq.endsWith("BYE") && code >= 200 -> Unit
            existing != null && cseq.endsWith("CANCEL") -> Unit
        }
    }

    private fun onRegisterResponse(msg: SipMsg, code: Int) {
        when (code) {
            // A success clears every failure counter and schedules the next refresh regInterval
            // ahead.
            200 -> {
                registered = true
                waitingForReg = false
                regMisses = 0
                downSince = 0
                downReason = "Reconnecting."
                pathChosen = true
                nextReg = System.currentTimeMillis() + regInterval()
                setStatus(PhoneHub.PHASE_READY, readyText())
            }
            401, 407 -> {
                // 401 carries WWW-Authenticate and 407 Proxy-Authenticate. Either challenge is
                // answered with a new REGISTER, unless that one already carried credentials: then
                // the password was refused, as with 403.
                val challenge = msg.header("WWW-Authenticate").ifBlank { msg.header("Proxy-Authenticate") }
                if (regAuthSent) setStatus(PhoneHub.PHASE_IDLE, "Password changed. Sign out from Profile.") else register(challenge)
            }
            // Any other code leaves waitingForReg set, so runLoop's timeout counts it as a miss
            // and retries.
            403 -> setStatus(PhoneHub.PHASE_IDLE, "Password changed. Sign out from Profile.")
            else -> setStatus(PhoneHub.PHASE_IDLE, "Could not sign in ($code)")
        }
    }

    /**
     * Refresh period in milliseconds.
     */
    private fun regInterval(): Long = 25_000
    /**
     * The last Call-IDs cleared by clearCall, at most 8. Late INVITE responses for these calls are
     * ignored instead of reviving them.
     */
    private val endedCalls = ArrayDeque<String>()

    private fun onInviteResponse(msg: SipMsg, code: Int, liveCall: LiveCall) {
        val existing = call ?: return
        // onResponse already matched the Call-ID; this also drops responses that arrive for a call
        // already ended.
        if (existing !== liveCall || endedCalls.contains(existing.callId)) return
        when (code) {
            100 -> {
                startRingback()
                setStatus(PhoneHub.PHASE_OUTGOING, "Calling ${PhoneHub.peerName}")
            }
            180, 183 -> {
                startRingback()
                setStatus(PhoneHub.PHASE_OUTGOING, "Ringing ${PhoneHub.peerName}")
            }
            401, 407 -> {
                // The challenge is acknowledged before the INVITE is resent with credentials on
                // the same Call-ID. A challenge to an INVITE that carried them (CSeq above 1) ends
                // the call instead.
                ackNon2xx(msg, existing)
                val challenge = msg.header("WWW-Authenticate").ifBlank { msg.header("Proxy-Authenticate") }
                // The first INVITE has CSeq 1 and the authorized retry has CSeq 2, so a second
                // challenge ends the call.
                if (existing.inviteCseq > 1) clearCall("Call failed ($code)") else sendInvite(existing.target, challenge, existing)
            }
            else -> {
                // The To header of the response carries the callee's tag, and it becomes the
                // dialog's To. remoteUri comes from Contact, or the request URI when Contact is
                // missing. The ACK goes out before media starts; an answer without usable SDP is
                // ended with a BYE.
                if (code in 200..299) {
                    stopRingback()
                    existing.remoteTag = tagValue(msg.header("To"))
                    existing.toHeader = msg.header("To")
                    existing.fromHeader = msg.header("From")
                    existing.remoteUri = uri(msg.header("Contact")).ifBlank { "sip:${existing.target}@${server}" }
                    ack2xx(existing)
                    parseSdp(msg.body)?.let { media ->
                        existing.rtpHost = media.host
                        existing.rtpPort = media.port
                        existing.payload = media.payload
                        startMedia(media)
                        existing.phase = "active"
                        markAnswered()
                        setStatus(PhoneHub.PHASE_ACTIVE, "In call with ${PhoneHub.peerName}")
                    } ?: run {
                        sendBye(existing)
                        clearCall("No audio path")
                    }
                } else {
                    // Each final failure is ACKed with the INVITE's branch, then mapped to the
                    // text that clearCall shows and records.
                    ackNon2xx(msg, existing)
                    stopRingback()
                    val reason = when (code) {
                        486, 600 -> "Line is busy"
                        603 -> "Call declined"
                        487 -> "Call ended"
                        404, 604 -> "That extension is not available"
                        408, 480 -> "No answer"
                        else -> "Call failed ($code)"
                    }
                    clearCall(reason)
                }
            }
        }
    }

    private fun register(challenge: String?) {
        waitingForReg = true
        // The timeout clock runs from here, not from the previous send.
        lastRegAt = System.currentTimeMillis()
        // Incremented before use, so the first REGISTER carries CSeq 2.
        regCseq++
        val target = "sip:$server"
        // The digest uri must equal the request URI, so both use target. regAuthSent records
        // whether credentials went out, and onRegisterResponse reads a further challenge as a
        // refused password.
        val auth = challenge?.takeIf { it.isNotBlank() }?.let { authorization("REGISTER", target, it) }
        regAuthSent = auth != null
        send(request(
            start = "REGISTER $target SIP/2.0",
            headers = listOf(
                "From: \"${account.name}\" <sip:${account.number}@$server>;tag=$regTag",
                "To: <sip:${account.number}@$server>",
                "Call-ID: $regCallId",
                "CSeq: $regCseq REGISTER",
                "Contact: <sip:${account.number}@$localIp:$localPort>",
                "Expires: 120",
                "Allow: INVITE, ACK, CANCEL, BYE, OPTIONS, UPDATE, NOTIFY",
                "Supported: replaces, timer, 100rel",
                "User-Agent: LarkspurCall/1.0"
            ) + listOfNotNull(auth?.let { "Authorization: $it" })
        ))
    }

    private fun unregister() {
        // Skipped when not registered and no socket is open. "Contact: *" with Expires 0 removes
        // every binding for the number.
        if (!registered && sip == null) return
        regCseq++
        send(request(
            start = "REGISTER sip:$server SIP/2.0",
            headers = listOf(
                "From: <sip:${account.number}@$server>;tag=$regTag",
                "To: <sip:${account.number}@$server>",
                "Call-ID: $regCallId",
                "CSeq: $regCseq REGISTER",
                "Contact: *",
                "Expires: 0"
            )
        ))
    }

    private fun sendInvite(target: String, challenge: String?, existing: LiveCall? = null) {
        // The first attempt creates the LiveCall. The authorized retry reuses it, so the Call-ID
        // and from-tag stay the same, the CSeq goes from 1 to 2, and the branch is new because it
        // is a new transaction.
        val c = existing ?: LiveCall(
            outbound = true,
            callId = "call-${Random.nextInt(1_000_000_000)}@$localIp",
            localTag = tag(),
            remoteTag = "",
            remoteUri = "sip:$target@$server",
            fromHeader = "",
            toHeader = "",
            inviteCseq = 0,
            inviteBranch = "",
            nextCseq = 1,
            phase = "inviting",
            target = target
        )
        c.target = target
        c.inviteCseq = if (existing == null) 1 else c.inviteCseq + 1
        // sendBye increments before use, so the BYE follows the INVITE's CSeq.
        c.nextCseq = c.inviteCseq
        c.inviteBranch = branch()
        val fromHeader = "\"${account.name}\" <sip:${account.number}@$server>;tag=${c.localTag}"
        val toHeader = if (c.remoteTag.isBlank()) "<sip:$target@$server>" else "<sip:$target@$server>;tag=${c.remoteTag}"
        c.fromHeader = fromHeader
        c.toHeader = toHeader
        // Stored before sending so that a response arriving at once finds its call.
        call = c
        val requestUri = "sip:$target@$server"
        val sdp = localSdp()
        // Digest uri and request URI are the same string.
        val auth = challenge?.takeIf { it.isNotBlank() }?.let { authorization("INVITE", requestUri, it) }
        send(request(
            start = "INVITE $requestUri SIP/2.0",
            headers = mutableListOf(
                "From: $fromHeader",
                "To: $toHeader",
                "Call-ID: ${c.callId}",
                "CSeq: ${c.inviteCseq} INVITE",
                "Contact: <sip:${account.number}@$localIp:$localPort>",
                "Allow: INVITE, ACK, CANCEL, BYE, OPTIONS, UPDATE",
                "Supported: replaces, timer, 100rel"
            ).also { headers -> auth?.let { headers.add("Authorization: $it") } },
            body = sdp,
            branch = c.inviteBranch
        ))
    }

    private fun sendCancel(existing: LiveCall) {
        val requestUri = "sip:${existing.target}@$server"
        // A CANCEL must repeat the INVITE's branch and CSeq number, with method CANCEL, for the
        // server to match it to the pending INVITE.
        val canceling = request(
            start = "CANCEL $requestUri SIP/2.0",
            headers = listOf(
                "From: ${existing.fromHeader}",
                "To: <sip:${existing.target}@$server>",
                "Call-ID: ${existing.callId}",
                "CSeq: ${existing.inviteCseq} CANCEL"
            ),
            branch = existing.inviteBranch
        )
        // Hangup sends on the main thread, where a socket error is dropped instead of crashing the
        // app.
        runCatching { send(canceling) }
        // Nothing here retransmits over UDP, so the same CANCEL is sent a second time 350 ms later
        // on the main looper.
        main.postDelayed({ runCatching { send(canceling) } }, 350)
    }

    private fun sendBye(existing: LiveCall) {
        existing.nextCseq += 1
        val remote = existing.remoteUri.ifBlank { "sip:${existing.target}@$server" }
        // For an inbound call, fromHeader is the caller's From and toHeader is our To with our
        // tag, so the two swap roles. Example: inbound From "<sip:204@h>;tag=ab" becomes the BYE's
        // To.
        val from = if (existing.outbound) existing.fromHeader else existing.toHeader
        val to = if (existing.outbound) existing.toHeader else existing.fromHeader
        val bye = request(
            start = "BYE $remote SIP/2.0",
            headers = listOf(
                "From: $from",
                "To: $to",
                "Call-ID: ${existing.callId}",
                "CSeq: ${existing.nextCseq} BYE"
            )
        )
        runCatching { send(bye) }
        // As with CANCEL, the BYE is sent twice with no wait for its 200.
        main.postDelayed({ runCatching { send(bye) } }, 350)
    }

    /**
     * An ACK for a non-2xx response belongs to the INVITE transaction, so it reuses the INVITE's
     * branch and CSeq number and copies From and To from the response, whose To has the remote
     * tag.
     */
    private fun ackNon2xx(msg: SipMsg, existing: LiveCall) {
        val requestUri = "sip:${existing.target}@$server"
        send(request(
            start = "ACK $requestUri SIP/2.0",
            headers = listOf(
                "From: ${msg.header("From")}",
                "To: ${msg.header("To")}",
                "Call-ID: ${existing.callId}",
                "CSeq: ${existing.inviteCseq} ACK"
            ),
            branch = existing.inviteBranch
        ))
    }

    /**
     * An ACK for a 2xx response is its own transaction with a fresh branch, addressed to the
     * remote Contact URI. It still leaves through the connected socket to the server.
     */
    private fun ack2xx(existing: LiveCall) {
        send(request(
            start = "ACK ${existing.remoteUri} SIP/2.0",
            headers = listOf(
                "From: ${existing.fromHeader}",
                "To: ${existing.toHeader}",
                "Call-ID: ${existing.callId}",
                "CSeq: ${existing.inviteCseq} ACK"
            )
        ))
    }

    /**
     * Copies every Via, From, Call-ID and CSeq from the request. toTag is added only when To has
     * none, so a request that already carries a To tag keeps it. Content-Length counts bytes, not
     * characters.
     */
    private fun reply(msg: SipMsg, status: String, extra: List<String>, body: String, toTag: String) {
        val vias = msg.headers("Via").map { "Via: $it" }
        val to = withTag(msg.header("To"), toTag)
        val lines = mutableListOf("SIP/2.0 $status")
        lines.addAll(vias)
        lines.add("From: ${msg.header("From")}")
        lines.add("To: $to")
        lines.add("Call-ID: ${msg.header("Call-ID")}")
        lines.add("CSeq: ${msg.header("CSeq")}")
        lines.addAll(extra)
        if (body.isNotEmpty()) {
            lines.add("Content-Type: application/sdp")
            val bytes = body.toByteArray().size
            lines.add("Content-Length: $bytes")
            send(lines.joinToString("\r\n") + "\r\n\r\n" + body)
        } else {
            lines.add("Content-Length: 0")
            send(lines.joinToString("\r\n") + "\r\n\r\n")
        }
    }

    private fun request(
        start: String,
        headers: List<String>,
        body: String = "",
        contentType: String = "application/sdp",
        branch: String = branch()
    ): String {
        // rport asks the server to answer to the source port it sees. When no branch is passed,
        // each call of request draws a new one.
        val via = "Via: SIP/2.0/UDP $localIp:$localPort;branch=$branch;rport"
        val lines = mutableListOf(start)
        lines.add(via)
        lines.add("Max-Forwards: 70")
        lines.addAll(headers)
        if (body.isNotEmpty()) {
            lines.add("Content-Type: $contentType")
            val bytes = body.toByteArray().size
            lines.add("Content-Length: $bytes")
            // The empty entries produce the blank line after the headers: with no body, the
            // message ends in "Content-Length: 0\r\n\r\n".
            lines.add("")
            lines.add(body)
        } else {
            lines.add("Content-Length: 0")
            lines.add("")
            lines.add("")
        }
        return lines.joinToString("\r\n")
    }

    private fun send(packet: String) {
        // Does nothing without a socket. Send errors propagate: from runLoop they reach the
        // thread's restart handling, while the hangup paths wrap sends in runCatching.
        val s = sip ?: return
        val bytes = packet.toByteArray()
        val out = if (s.isConnected) {
            DatagramPacket(bytes, bytes.size)
        } else {
            // Used only with an unconnected socket; the server name is resolved again on each
            // send.
            DatagramPacket(bytes, bytes.size, InetAddress.getByName(server), 5060)
        }
        s.send(out)
    }

    private fun authorization(method: String, uri: String, challenge: String): String {
        fun param(name: String): String {
            // Accepts quoted or bare values, so qop="auth,auth-int" yields "auth,auth-int", which
            // contains "auth" and selects qop=auth. A missing parameter yields an empty string.
            val match = Regex("""$name=(?:"([^"]*)"|([^,\s]+))""", RegexOption.IGNORE_CASE).find(challenge)
            return match?.groupValues?.get(1)?.ifBlank { match.groupValues[2] }.orEmpty()
        }
        val realm = param("realm")
        val nonce = param("nonce")
        val opaque = param("opaque")
        val qop = param("qop")
        // nc counts up with every authorization, cnonce is fresh each time.
        authNc += 1
        // Eight zero-padded digits, so the third authorization sends nc=00000003.
        val nc = "%08d".format(authNc)
        val cnonce = md5(Random.nextLong().toString()).take(16)
        // HA1 hashes the number, realm and secret, and HA2 hashes the method and uri; with qop,
        // the nonce count and cnonce enter the final hash.
        val ha1 = md5("${account.number}:$realm:$secret")
        val ha2 = md5("$method:$uri")
        val response = if (qop.contains("auth")) {
            md5("$ha1:$nonce:$nc:$cnonce:auth:$ha2")
        } else {
            md5("$ha1:$nonce:$ha2")
        }
        val opaquePart = if (opaque.isNotEmpty()) ", opaque=\"$opaque\"" else ""
        val qopPart = if (qop.contains("auth")) ", qop=auth, nc=$nc, cnonce=\"$cnonce\"" else ""
        return "Digest username=\"${account.number}\", realm=\"$realm\", nonce=\"$nonce\", " +
            "uri=\"$uri\", response=\"$response\", algorithm=MD5$opaquePart$qopPart"
    }

    private fun md5(value: String): String {
        val bytes = MessageDigest.getInstance("MD5").digest(value.toByteArray())
        // Two lowercase hex digits per byte, 32 characters in all.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun localSdp(): String {
        // The port advertised is the RTP socket's own; it is 0 when no RTP socket exists.
        val port = if (viaProxy) BrooksNet.advertisedRtp else (rtpSocket?.localPort ?: 0)
        val session = Random.nextInt(1_000_000)
        // Offers PCMU (0) and PCMA (8) at 20 ms. The session id and version come from one random
        // number drawn for each offer or answer.
        return "v=0\r\n" +
            "o=- $session $session IN IP4 $localIp\r\n" +
            "s=Larkspur Call\r\n" +
            "c=IN IP4 $localIp\r\n" +
            "t=0 0\r\n" +
            "m=audio $port RTP/AVP 0 8\r\n" +
            "a=rtpmap:0 PCMU/8000\r\n" +
            "a=rtpmap:8 PCMA/8000\r\n" +
            "a=ptime:20\r\n" +
            "a=sendrecv\r\n"
    }

    private fun parseSdp(sdp: String): Media? {
        if (sdp.isBlank()) return null
        var host = ""
        var port = 0
        var payload = -1
        // When a line repeats, the last c= and last m=audio line win, and only IPv4 connection
        // lines are read.
        for (line in sdp.replace("\r\n", "\n").split("\n")) {
            when {
                line.startsWith("c=IN IP4 ") -> host = line.removePrefix("c=IN IP4 ").trim()
                line.startsWith("m=audio ") -> {
                    val parts = line.removePrefix("m=audio ").split(" ")
                    port = parts.getOrNull(0)?.toIntOrNull() ?: 0
                    // Skips the port and the profile. Example: "m=audio 40000 RTP/AVP 8 0 101"
                    // gives port 40000 and payload 0, because 0 is preferred over 8 whatever the
                    // remote order.
                    val payloads = parts.drop(2).mapNotNull { it.toIntOrNull() }
                    payload = when {
                        payloads.contains(0) -> 0
                        payloads.contains(8) -> 8
                        else -> -1
                    }
                }
            }
        }
        // Returns null when the host is missing, the port is not positive, or neither codec is
        // offered.
        if (host.isBlank() || port <= 0 || payload < 0) return null
        return Media(host, port, payload)
    }

    private fun startMedia(media: Media) {
        try {
            // Any earlier RtpAudio is stopped before a new one takes over the shared RTP socket.
            // Errors are only logged, and the call still counts as active.
            rtp?.stop()
            val s = rtpSocket ?: return
            val audio = RtpAudio(s, audioManager, media.payload)
            rtp = audio
            if (viaProxy) {
                // audio goes through the local BrooksNet relay.
                BrooksNet.setRtp(media.host, media.port)
                audio.start("127.0.0.1", BrooksNet.RTP_PORT)
            } else {
                audio.start(media.host, media.port)
            }
        } catch (e: Exception) {
            Log.e(TAG, "audio", e)
        }
    }

    private var logOutbound = false

    /**
     * A zero logStarted means no history entry is pending, so rememberCall writes each call at
     * most once.
     */
    private var logStarted = 0L
    private var logAnswered = 0L

    private fun beginLog(outbound: Boolean) {
        logOutbound = outbound
        logStarted = System.currentTimeMillis()
        logAnswered = 0L
    }

    private fun markAnswered() {
        // Only the first answer counts, so an answer that is sent again does not restart the
        // duration.
        if (logAnswered == 0L) logAnswered = System.currentTimeMillis()
    }

    /**
     * Example: an outbound call that was never answered and ended by hangup ("Call ended") is
     * logged "cancelled"; an outbound busy result is "failed"; an inbound call cancelled by the
     * caller is "missed". Seconds run from the answer and are truncated, and unanswered calls
     * record 0. The PhoneHub peer fields must still be set, which is why failSocket calls this
     * before clearing them.
     */
    private fun rememberCall(reason: String) {
        if (logStarted == 0L) return
        val talked = logAnswered > 0L
        val seconds = if (talked) ((System.currentTimeMillis() - logAnswered) / 1000).toInt() else 0
        val kind = when {
            logOutbound && talked -> "out"
            logOutbound && reason == "Call ended" -> "cancelled"
            logOutbound -> "failed"
            talked -> "answered"
            reason == "Call declined" -> "declined"
            else -> "missed"
        }
        CallHistory.add(context, PhoneHub.peerExt, PhoneHub.peerName, kind, seconds)
        logStarted = 0L
    }

    private fun clearCall(reason: String) {
        call?.let {
            // Remembers the Call-ID so late responses are ignored, keeping at most 8 by dropping
            // the oldest.
            endedCalls.addLast(it.callId)
            while (endedCalls.size > 8) endedCalls.removeFirst()
        }
        rememberCall(reason)
        stopRingback()
        rtp?.stop()
        rtp = null
        // call is cleared before setStatus, whose guard would otherwise drop the READY status.
        call = null
        // The reason shows for 2.5 s, then gives way to the ready text if nothing else changed the
        // phase. When not registered, runLoop sets the status instead.
        if (registered) {
            setStatus(PhoneHub.PHASE_READY, reason)
            main.postDelayed({ if (PhoneHub.phase == PhoneHub.PHASE_READY) setStatus(PhoneHub.PHASE_READY, readyText()) }, 2_500)
        }
    }

    // Status text shown once registered.
    private fun readyText(): String =
        if (viaProxy || server == "203.0.113.10") "Mobile" else ""

    /**
     * keepReady keeps the READY phase only while still registered, so a missed refresh does not
     * show the line as down.
     */
    private fun showDown(reason: String, keepReady: Boolean = false) {
        downReason = reason
        Log.i(TAG, reason)
        setStatus(if (keepReady && registered) PhoneHub.PHASE_READY else PhoneHub.PHASE_IDLE, reason)
    }

    private fun stoppedReason(e: Exception): String {
        // Whitespace is collapsed and the text cut to 48 characters. Example: SocketException
        // "Socket closed" gives "Phone stopped (Socket: Socket closed). Reconnecting.".
        val detail = e.message?.trim()?.replace(Regex("\\s+"), " ")?.take(48).orEmpty()
        val type = e.javaClass.simpleName.removeSuffix("Exception")
        return if (detail.isBlank()) "Phone stopped ($type). Reconnecting."
        else "Phone stopped ($type: $detail). Reconnecting."
    }

    private fun openFailReason(e: Exception): String {
        // Matched against the lowercased exception message.
        val m = e.message?.lowercase().orEmpty()
        return when {
            e is UnknownHostException -> "Cannot find the Larkspur phone server."
            m.contains("unreachable") -> "This network cannot reach the phone server."
            m.contains("permission") || m.contains("eacces") -> "This phone blocked the call connection."
            else -> if (viaProxy && LodgeLink.lanAddress == null)
                "Office link dropped. Reconnecting."
            else "Could not open the phone line. Reconnecting."
        }
    }

    private fun setStatus(phase: String, text: String) {
        // Real call phases vs background phone phases. Never let a background phase clobber a live call.
        val inCall = phase == PhoneHub.PHASE_OUTGOING || phase == PhoneHub.PHASE_INCOMING || phase == PhoneHub.PHASE_ACTIVE
        // Background statuses are dropped while a call exists; clearCall and failSocket clear the
        // call first so their statuses still go through.
        if (call != null && !inCall) return
        if (!inCall) PhoneHub.callMinimized = false
        PhoneHub.phase = phase
        PhoneHub.statusText = text
        // Fields are set on this thread, but the publish runs on the main looper.
        main.post { PhoneHub.publish() }
    }

    private fun startRingback() {
        // Only one Ringback runs at a time, so repeated 100 or 180 responses do not restart the
        // tone.
        if (ringback != null) return
        ringback = Ringback(audioManager).also { it.start() }
    }

    private fun stopRingback() {
        ringback?.stop()
        ringback = null
    }

    private fun localAddress(): String {
        // The source address of a socket connected to the server is our local address.
        return DatagramSocket().use { ds ->
            ds.connect(InetAddress.getByName(server), 5060)
            ds.localAddress.hostAddress ?: "0.0.0.0"
        }
    }

    /**
     * A "t" followed by up to eight random digits, used for both from-tags and to-tags.
     */
    private fun tag(): String = "t${Random.nextInt(100_000_000)}"
    /**
     * Branches start with the RFC 3261 magic cookie "z9hG4bK" so peers treat them as unique
     * transaction ids.
     */
    private fun branch(): String = "z9hG4bK${Random.nextLong(1_000_000_000_000)}"

    /**
     * The check ignores case, and an existing tag is never replaced.
     */
    private fun withTag(to: String, tag: String): String =
        if (to.contains("tag=", true)) to else "$to;tag=$tag"

    /**
     * "<sip:204@host>;tag=x" gives "204"; a user part without digits gives an empty string.
     */
    private fun user(from: String): String =
        from.substringAfter("sip:", "").substringBefore("@").substringBefore(";").filter { it.isDigit() }

    /**
     * Empty when the header starts with "<"; surrounding quotes are removed.
     */
    private fun displayName(from: String): String =
        from.substringBefore("<").trim().trim('"')

    /**
     * "<sip:204@h>;tag=ab;x=1" gives "ab"; a header without a tag gives an empty string.
     */
    private fun tagValue(header: String): String =
        header.substringAfter("tag=", "").substringBefore(";").substringBefore(">").trim()

    /**
     * "<sip:204@host:5062;transport=udp>" gives "sip:204@host:5062"; without angle brackets, the
     * whole trimmed header up to the first ";" is used.
     */
    private fun uri(header: String): String {
        val inside = header.substringAfter("<", "").substringBefore(">")
        return inside.ifBlank { header.trim() }.substringBefore(";")
    }

    /**
     * Normalizes every line ending to "\n" and splits off the body at the first blank line. Header
     * lines with no colon, or a colon at position 0, are dropped. The body is trimmed and
     * Content-Length is not consulted.
     */
    private fun parse(raw: String): SipMsg {
        val normalized = raw.replace("\r\n", "\n").replace('\r', '\n')
        val split = normalized.split("\n\n", limit = 2)
        val headLines = split[0].split("\n").filter { it.isNotBlank() }
        val headers = headLines.drop(1).mapNotNull { line ->
            val colon = line.indexOf(':')
            if (colon <= 0) null else line.substring(0, colon).trim() to line.substring(colon + 1).trim()
        }
        return SipMsg(headLines.firstOrNull().orEmpty(), headers, split.getOrNull(1).orEmpty().trim())
    }

    companion object {
        /**
         * Log tag for every message this client writes.
         */
        private const val TAG = "BrooksCall"
    }
}
