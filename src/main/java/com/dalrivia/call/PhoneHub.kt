/*
 * Holds one process-wide phone state that the service and the screens read and write, with the
 * call phase kept as one of the string constants below. The fields are volatile so writes on one
 * thread are seen on others, and publish tells the screen listener and the service listener, on
 * the caller's thread, that the state changed.
 */
package com.dalrivia.call

/** Phone state shared across the app. */
object PhoneHub {
    const val PHASE_IDLE = "idle"
    const val PHASE_READY = "ready"
    const val PHASE_OUTGOING = "outgoing"
    const val PHASE_INCOMING = "incoming"
    const val PHASE_ACTIVE = "active"

    @Volatile var client: SipClient? = null
    @Volatile var extension: Extension? = null
    @Volatile var phase: String = PHASE_IDLE
    @Volatile var statusText: String = "Not signed in"
    @Volatile var peerExt: String = ""
    @Volatile var peerName: String = ""
    @Volatile var callMinimized: Boolean = false
    @Volatile var updateRequired: Boolean = false
    @Volatile var updateBusy: Boolean = false
    @Volatile var updateStatus: String = ""
    @Volatile var updateButton: String = "Install update"
    @Volatile var listener: PhoneListener? = null
    @Volatile var serviceListener: PhoneListener? = null

    /**
     * True only while a call is being placed, ringing in or connected; idle and ready count as no
     * call.
     */
    fun inCall(): Boolean =
        phase == PHASE_OUTGOING || phase == PHASE_INCOMING || phase == PHASE_ACTIVE

    fun publish() {
        listener?.onStateChanged()
        serviceListener?.onStateChanged()
    }

    interface PhoneListener {
        fun onStateChanged()
    }
}
