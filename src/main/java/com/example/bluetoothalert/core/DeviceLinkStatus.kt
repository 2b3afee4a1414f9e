/*
 * Works out each watched device's Bluetooth link status from one shared snapshot of adapter data,
 * recent link signals, profile hints and stored last-known states. sharedPoll gathers the bonded,
 * connected, profile, adapter and direct-query data once, so every device in a pass is judged
 * against the same snapshot. read then checks the evidence in a fixed order of priority and labels
 * each result as fresh and/or authoritative. readAll and readSingle load the watched devices and
 * their stored states from DeviceStore and pass them through read.
 */
package com.example.bluetoothalert.core

import android.bluetooth.BluetoothManager
import android.content.Context

object DeviceLinkStatus {

    /**
     * fresh is false only when the status rests on an assumption or on stored history;
     * authoritative is true for a recent signal, an adapter that is off, or the no-evidence
     * default.
     */
    data class LinkReading(
        val status: LinkStatus,
        val fresh: Boolean,
        val authoritative: Boolean,
    )

    data class SharedPoll(
        val named: Set<String>,
        val profilesUp: Set<Int>,
        val bonded: Set<String>,
        val adapterOn: Boolean,
        val directUp: Set<String> = emptySet(),
    )

    /**
     * directLinks checks only bonded addresses, so with no bonds it makes no per-device queries.
     */
    fun sharedPoll(context: Context): SharedPoll {
        DirectLinkQuery.logAvailability()
        val bonded = BluetoothLinks.bondedAddresses(context)
        val named = BluetoothLinks.connectedAddresses(context).orEmpty()
        val profiles = BluetoothLinks.connectedProfiles(context)
        val adapterOn = BluetoothLinks.isAdapterOn(context)
        val directUp = directLinks(context, bonded)
        return SharedPoll(named, profiles, bonded, adapterOn, directUp)
    }

    fun read(
        address: String,
        poll: SharedPoll,
        lastKnownUp: Boolean?,
        singleWatched: Boolean = false,
    ): LinkReading {
        val key = MonitoredDevice.normaliseAddress(address)
        val isBonded = key in poll.bonded
        // A non-null signal outranks every poll list; a false signal gives DISCONNECTED for a
        // bonded device and NOT_PAIRED otherwise.
        val signal = freshSignal(key)

        if (signal != null)
            return LinkReading(
                if (signal) LinkStatus.CONNECTED
                else if (isBonded) LinkStatus.DISCONNECTED else LinkStatus.NOT_PAIRED,
                fresh = true,
                authoritative = true,
            )

        if (key in poll.named)
            return LinkReading(LinkStatus.CONNECTED, fresh = true, authoritative = false)

        if (key in poll.directUp)
            return LinkReading(LinkStatus.CONNECTED, fresh = true, authoritative = false)

        // This comes after the named and direct checks, so a device found in those sets still
        // reads CONNECTED even when adapterOn is false.
        if (!poll.adapterOn)
            return LinkReading(LinkStatus.DISCONNECTED, fresh = true, authoritative = true)

        // Example: hints {1, 2} with profilesUp {2} gives CONNECTED, not authoritative.
        val suggested = LinkProfileHints.profilesFor(key)
        val upBySuggestion = suggested.any { it in poll.profilesUp }
        if (upBySuggestion)
            return LinkReading(LinkStatus.CONNECTED, fresh = true, authoritative = false)

        // With a single watched bonded device and no history, any live profile is attributed to it.
        val assumed = lastKnownUp == null && singleWatched && isBonded && poll.profilesUp.isNotEmpty()
        if (assumed)
            return LinkReading(LinkStatus.CONNECTED, fresh = false, authoritative = false)

        // Stored history is used only when no current evidence matched; the old status is kept but
        // marked as not fresh.
        if (lastKnownUp != null)
            return LinkReading(
                if (lastKnownUp) LinkStatus.CONNECTED
                else if (isBonded) LinkStatus.DISCONNECTED else LinkStatus.NOT_PAIRED,
                fresh = false,
                authoritative = false,
            )

        // With no evidence and no history, the device is reported as down, as fresh and
        // authoritative.
        return LinkReading(
            if (isBonded) LinkStatus.DISCONNECTED else LinkStatus.NOT_PAIRED,
            fresh = true,
            authoritative = true,
        )
    }

    fun read(
        device: MonitoredDevice,
        poll: SharedPoll,
        lastKnownUp: Boolean?,
        singleWatched: Boolean = false,
    ): LinkReading = read(device.address, poll, lastKnownUp, singleWatched)

    // True when the device has profile hints but none of them is currently reported up.
    fun lacksSupport(
        address: String,
        poll: SharedPoll,
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        val key = MonitoredDevice.normaliseAddress(address)
        // Named or direct evidence means the device is up, so it is never flagged as lacking
        // support.
        if (key in poll.named) return false
        if (key in poll.directUp) return false
        val profiles = LinkProfileHints.profilesFor(key, now)
        // A device with no hints is not flagged, since there is nothing to compare.
        if (profiles.isEmpty()) return false
        return profiles.none { it in poll.profilesUp }
    }

    fun readAll(context: Context): Map<String, LinkReading> {
        val monitored = DeviceStore.devices(context)
        if (monitored.isEmpty()) return emptyMap()

        val poll = sharedPoll(context)
        val lastKnown = DeviceStore.linkStates(context)
        // This counts raw entries, so two entries that normalise to the same key still turn the
        // single-device assumption off.
        val singleWatched = monitored.size == 1
        // Keys are normalised so the lastKnown lookup and the result map use one form; if two
        // entries normalise alike, associate keeps the last one.
        return monitored.associate { device ->
            val key = MonitoredDevice.normaliseAddress(device.address)
            key to read(key, poll, lastKnown[key], singleWatched)
        }
    }

    fun readSingle(
        context: Context,
        address: String,
    ): LinkReading {
        // If the store throws, this is treated as more than one device, which disables the
        // single-device assumption in read.
        val singleWatched = try {
            DeviceStore.devices(context).size == 1
        } catch (_: Exception) {
            false
        }
        return read(
            address = address,
            poll = sharedPoll(context),
            lastKnownUp = DeviceStore.linkState(context, address),
            singleWatched = singleWatched,
        )
    }

    fun readSingle(
        context: Context,
        device: MonitoredDevice,
    ): LinkReading = readSingle(context, device.address)

    private fun freshSignal(key: String): Boolean? =
        AclConnections.state(key, SIGNAL_MAX_AGE_MS)

    private fun directLinks(
        context: Context,
        bonded: Set<String>,
    ): Set<String> {
        if (bonded.isEmpty()) return emptySet()
        // A SecurityException or a missing service gives an empty set rather than an error.
        val adapter = try {
            context.getSystemService(BluetoothManager::class.java)?.adapter
        } catch (_: SecurityException) {
            null
        } ?: return emptySet()

        val up = mutableSetOf<String>()
        for (address in bonded) {
            val device = try {
                adapter.getRemoteDevice(address)
            } catch (_: Exception) {
                null
            } ?: continue
            // A null result means the direct query is unavailable or failed, so the address is
            // skipped instead of being counted as down.
            val live = DirectLinkQuery.isConnected(device) ?: continue
            if (live) up += address
        }
        return up
    }

    /**
     * 30 000 ms, so only signals up to 30 seconds old override the poll.
     */
    const val SIGNAL_MAX_AGE_MS = 30_000L

    const val UNSUPPORTED_PASSES_BEFORE_DOWN = 3
}
