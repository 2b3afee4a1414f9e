package com.example.bluetoothalert.core

/**
 * Pure per-device link-loss tracker with a grace window and a re-send cooldown.
 *
 * Short-lived CONNECTED->DISCONNECTED->CONNECTED flaps are common. A disconnect only
 * becomes alert-worthy once it has persisted for the grace window; a flap that
 * reconnects inside the window is swallowed silently (no alert, no recovery).
 * After alerting, at most one re-send per [resendMs] while the device stays
 * down, so the disconnect reminder repeats instead of firing once.
 *
 * Each outage is identified by the moment this tracker first saw it down.
 * [acknowledge] marks that outage as answered, which suppresses further alerts
 * for it; [restoreAnsweredOutage] brings such an answered outage back.
 *
 * A non-authoritative connected report only clears the outage once it has
 * persisted for [resendMs].
 *
 * Once a device leaves the known set or the service stops, call [reset].
 */
class LinkTracker(
    private val graceMs: Long = DEFAULT_GRACE_MS,
    private val resendMs: Long = DEFAULT_RESEND_MS
) {
    /**
     * All maps are keyed by normalised address and guarded by this tracker's monitor.
     */
    private val everConnected = LinkedHashMap<String, Boolean>()
    private val lostSince = LinkedHashMap<String, Long>()
    private val lastAlertAt = LinkedHashMap<String, Long>()
    private val acknowledgedLoss = LinkedHashMap<String, Long>()
    private val softUpSince = LinkedHashMap<String, Long>()

    /** Records that the device has been linked. */
    @Synchronized
    fun markLinked(address: String) {
        everConnected[MonitoredDevice.normaliseAddress(address)] = true
    }

    @Synchronized
    fun observe(
        address: String,
        connected: Boolean,
        now: Long,
        deviceGraceMs: Long = graceMs,
        authoritative: Boolean = true
    ): LinkEvent {
        val key = MonitoredDevice.normaliseAddress(address)
        if (connected) {
            everConnected[key] = true
            // The first connected report starts the trust clock; an authoritative report clears
            // everything at once regardless.
            val trustedAt = softUpSince.getOrPut(key) { now }
            // A soft report is ignored until it has lasted resendMs, e.g. 120 000 ms by default,
            // leaving the outage intact.
            if (!authoritative && now - trustedAt < resendMs) return LinkEvent.NONE
            softUpSince.remove(key)
            lostSince.remove(key)
            lastAlertAt.remove(key)
            acknowledgedLoss.remove(key)
            return LinkEvent.NONE
        }
        // Any disconnect restarts the soft-up clock, so soft-up time must be continuous.
        softUpSince.remove(key)
        // A device never seen linked cannot lose its link, so no outage is opened for it.
        if (everConnected[key] != true) return LinkEvent.NONE
        // The per-device grace can only lengthen, never shorten, the tracker's own grace.
        val grace = maxOf(graceMs, deviceGraceMs)
        val since = lostSince.getOrPut(key) { now }
        // The outage start is fixed at the first down report; later reports do not move it.
        if (now - since < grace) return LinkEvent.LOST
        // An acknowledged outage keeps reporting LOST but never alerts again until a reconnect
        // clears it.
        if (acknowledgedLoss[key] == since) return LinkEvent.LOST
        val last = lastAlertAt[key] ?: 0L
        // Re-send at most once per resend interval.
        if (last != 0L && now - last < resendMs) return LinkEvent.LOST
        // The first alert fires as soon as grace ends; with defaults, down at 0 alerts at 6 000,
        // then at most once every 120 000.
        lastAlertAt[key] = now
        return LinkEvent.ALERT
    }

    /** Marks the current outage as answered and returns its start time, or 0 if there is none. */
    @Synchronized
    fun acknowledge(address: String): Long {
        val key = MonitoredDevice.normaliseAddress(address)
        // A zero return tells the caller there was no open outage to acknowledge.
        val since = lostSince[key] ?: return 0L
        acknowledgedLoss[key] = since
        return since
    }

    /** Restores an outage that was already answered. */
    @Synchronized
    fun restoreAnsweredOutage(address: String, startedAtMs: Long) {
        // Non-positive starts are ignored since 0 is the tracker's "no outage" value.
        if (startedAtMs <= 0L) return
        val key = MonitoredDevice.normaliseAddress(address)
        everConnected[key] = true
        lostSince[key] = startedAtMs
        acknowledgedLoss[key] = startedAtMs
    }

    @Synchronized
    fun wasEverConnected(address: String): Boolean =
        everConnected[MonitoredDevice.normaliseAddress(address)] == true

    @Synchronized
    fun outageStartedAt(address: String): Long =
        lostSince[MonitoredDevice.normaliseAddress(address)] ?: 0L

    @Synchronized
    fun hasAnsweredOutage(address: String): Boolean {
        val key = MonitoredDevice.normaliseAddress(address)
        val since = lostSince[key] ?: return false
        return acknowledgedLoss[key] == since
    }

    /**
     * Whether the current outage has neither been answered nor alerted yet.
     * Read-only: a caller must not spend a cooldown merely because it reconciled state.
     */
    @Synchronized
    fun hasUnraisedWarning(address: String, now: Long, deviceGraceMs: Long = graceMs): Boolean {
        val key = MonitoredDevice.normaliseAddress(address)
        if (everConnected[key] != true) return false
        val since = lostSince[key] ?: return false
        if (acknowledgedLoss[key] == since) return false
        val last = lastAlertAt[key]
        // An alert stamped before this outage began belongs to an older outage and does not count
        // as raised.
        return last == null || last < since
    }

    /** True while the current outage is still inside its grace window. */
    @Synchronized
    fun isAwaitingAlert(address: String, now: Long, deviceGraceMs: Long = graceMs): Boolean {
        val key = MonitoredDevice.normaliseAddress(address)
        if (everConnected[key] != true) return false
        val since = lostSince[key] ?: return false
        return now - since < maxOf(graceMs, deviceGraceMs)
    }

    @Synchronized
    fun reset() {
        everConnected.clear()
        lostSince.clear()
        lastAlertAt.clear()
        acknowledgedLoss.clear()
        softUpSince.clear()
    }

    companion object {
        /** Default time a disconnect must persist before it alerts. */
        const val DEFAULT_GRACE_MS: Long = 6_000L

        /** At most one disconnect reminder per device per interval. */
        const val DEFAULT_RESEND_MS: Long = 2L * 60L * 1000L
    }
}
