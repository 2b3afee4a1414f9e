/*
 * Decides which addresses count as reachable from named connections and live profile hints, then
 * splits a list of addresses into reachable and unreachable, all in normalised form.
 */
package com.example.bluetoothalert.core

object DeviceReachability {

    fun reachable(
        hints: Map<String, Set<Int>>,
        namedAddresses: Set<String>,
        profilesUp: Set<Int>,
    ): Set<String> {
        // With no hints the result is empty, even when named addresses are present.
        if (hints.isEmpty()) return emptySet()
        val named = namedAddresses.mapTo(mutableSetOf()) { MonitoredDevice.normaliseAddress(it) }
        val out = mutableSetOf<String>().apply { addAll(named) }
        for ((rawAddress, suggested) in hints) {
            val hasLiveProfile = suggested.any { it in profilesUp }
            if (hasLiveProfile) out += MonitoredDevice.normaliseAddress(rawAddress)
        }
        return out
    }

    fun split(
        addresses: List<String>,
        reachable: Set<String>,
    ): Pair<List<String>, List<String>> {
        val reachNorm = reachable.mapTo(mutableSetOf()) { MonitoredDevice.normaliseAddress(it) }
        val live = mutableListOf<String>()
        val blind = mutableListOf<String>()
        for (raw in addresses) {
            val key = MonitoredDevice.normaliseAddress(raw)
            // Duplicates after normalisation are kept once, in first-seen order.
            if (key in live || key in blind) continue
            if (key in reachNorm) live += key else blind += key
        }
        return live to blind
    }
}
