package com.example.bluetoothalert.core

import java.util.concurrent.ConcurrentHashMap

/**
 * Remembers the devices whose observed link state is asserted but not yet confirmed,
 * and reports when that has lasted for the full timeout.
 */
class LinkSuspicion(
    private val timeoutMs: Long = CONFIRM_TIMEOUT_MS
) {
    /** normalised address -> moment the link was first seen unconfirmed. */
    private val unconfirmedSince = ConcurrentHashMap<String, Long>()

    /** Records an unconfirmed link the first time it is seen and returns that moment. */
    fun noteUnconfirmed(address: String, now: Long): Long =
        unconfirmedSince.computeIfAbsent(MonitoredDevice.normaliseAddress(address)) { now }

    /** Clears the unconfirmed state, so a later one is treated as fresh. */
    fun noteConfirmed(address: String) {
        // Without this removal a later unconfirmed spell would inherit the old start and time out
        // early.
        unconfirmedSince.remove(MonitoredDevice.normaliseAddress(address))
    }

    fun isUnconfirmed(address: String): Boolean =
        unconfirmedSince.containsKey(MonitoredDevice.normaliseAddress(address))

    /** True when any address is still unconfirmed. */
    fun hasAny(): Boolean = unconfirmedSince.isNotEmpty()

    /** True once the link has been unconfirmed for the full timeout. */
    fun hasTimedOut(address: String, now: Long): Boolean {
        val since = unconfirmedSince[MonitoredDevice.normaliseAddress(address)] ?: return false
        // With the default 10 000 ms, first seen at 1 000 means timed out from 11 000 on,
        // inclusive.
        return now - since >= timeoutMs
    }

    /** Drops confirmation state for every address that is no longer monitored. */
    fun retain(addresses: Set<String>) {
        // Keys are normalised addresses, so the given set must hold normalised addresses or
        // matching entries are dropped.
        unconfirmedSince.keys.retainAll(addresses)
    }

    fun clearAll() = unconfirmedSince.clear()

    companion object {
        /**
         * How long an observed-but-unconfirmed link may go on being reported before
         * it is treated as gone anyway.
         */
        const val CONFIRM_TIMEOUT_MS = 10_000L
    }
}
