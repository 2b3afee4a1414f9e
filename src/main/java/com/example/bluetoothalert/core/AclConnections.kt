package com.example.bluetoothalert.core

import java.util.concurrent.ConcurrentHashMap

/**
 * What the system says about the links it is brokering, as reported by
 * [android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED] and its counterpart,
 * kept per normalised device address.
 */
object AclConnections {

    /** Reports older than this are ignored. */
    const val DEFAULT_MAX_AGE_MS = 5 * 60_000L

    /**
     * The time stored is when the report was received, not when the link changed.
     */
    private class Sample(val connected: Boolean, val at: Long)

    private val samples = ConcurrentHashMap<String, Sample>()

    /** Records a system report. Blank addresses are ignored. */
    fun record(address: String?, connected: Boolean) {
        if (address.isNullOrBlank()) return
        /**
         * Addresses are keyed in normalised form, so differently written forms of one address
         * share a single entry.
         */
        samples[MonitoredDevice.normaliseAddress(address)] =
            Sample(connected, System.currentTimeMillis())
    }

    /**
     * The last report within [maxAgeMs], or `null` if none. The caller decides
     * what to read into silence.
     */
    fun state(address: String?, maxAgeMs: Long = DEFAULT_MAX_AGE_MS): Boolean? {
        if (address.isNullOrBlank()) return null
        val sample = samples[MonitoredDevice.normaliseAddress(address)] ?: return null
        // The bound is inclusive. With the default, a report 300000 ms old still counts and one
        // 300001 ms old gives null.
        return if (System.currentTimeMillis() - sample.at <= maxAgeMs) sample.connected else null
    }

    /** True only on a positive report. */
    fun isConnected(address: String?): Boolean = state(address) == true

    fun connectedAddresses(maxAgeMs: Long = DEFAULT_MAX_AGE_MS): Set<String> {
        // Old entries are never removed here, only filtered out. Only clear() empties the map.
        return samples.entries
            .filter { System.currentTimeMillis() - it.value.at <= maxAgeMs && it.value.connected }
            .map { it.key }
            .toSet()
    }

    fun clear() = samples.clear()
}
