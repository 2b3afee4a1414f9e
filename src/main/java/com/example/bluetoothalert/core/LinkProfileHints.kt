package com.example.bluetoothalert.core

import android.bluetooth.BluetoothProfile
import java.util.concurrent.ConcurrentHashMap

/**
 * Memory of precise Bluetooth profiles observed while a device was linked.
 */
object LinkProfileHints {

    /** BluetoothProfile.HEADSET_CLIENT; it and the three below are not in the app SDK. */
    const val PROFILE_HEADSET_CLIENT: Int = 16

    const val PROFILE_HID_HOST: Int = 4
    const val PROFILE_A2DP_SINK: Int = 11   // BluetoothProfile.A2DP_SINK
    const val PROFILE_PAN: Int = 5

    /** Thirty days. */
    const val HINT_TTL_MS: Long = 30L * 24L * 60L * 60L * 1000L

    /** Bluetooth profile ids watched for link evidence. */
    val WATCHED_PROFILES = intArrayOf(
        BluetoothProfile.GATT,
        BluetoothProfile.GATT_SERVER,
        BluetoothProfile.A2DP,
        PROFILE_A2DP_SINK,
        BluetoothProfile.HEADSET,
        PROFILE_HEADSET_CLIENT,
        PROFILE_HID_HOST,
        BluetoothProfile.HID_DEVICE,
        PROFILE_PAN,
        BluetoothProfile.HEARING_AID,
        BluetoothProfile.LE_AUDIO,
    )

    /** A profile evidence set and the latest positive observation of each profile. */
    data class Hint(
        val preciseProfiles: Set<Int> = emptySet(),
        val lastSeenAt: Map<Int, Long> = emptyMap(),
        /** True when the link was observed but no precise profile could be read yet. */
        val profileUnknown: Boolean = false,
        val lastLinkedAt: Long = 0L
    )

    /** Persistence seam for the hints. */
    interface Store {
        fun load(): Map<String, Hint>?

        fun save(hints: Map<String, Hint>)
    }

    private val hints = ConcurrentHashMap<String, Hint>()

    @Volatile
    private var store: Store? = null

    /**
     * Loaded entries are merged into, not swapped for, hints learned before the store was
     * attached; a null store only detaches saving.
     */
    fun attachStore(store: Store?) {
        this.store = store
        if (store == null) return
        store.load()?.forEach { (address, incoming) ->
            val normalised = MonitoredDevice.normaliseAddress(address)
            // Entries whose address normalises to empty are dropped instead of being keyed under
            // an empty string.
            if (normalised.isNotEmpty()) {
                hints.merge(normalised, incoming, ::merge)
            }
        }
    }

    /**
     * Learns the profiles visible for [address]. A positive profile set refreshes every
     * reported profile. Link-up with no reported profile records an unresolved link.
     */
    fun learn(address: String?, profiles: Set<Int>, at: Long = System.currentTimeMillis()) {
        val owner = address?.takeIf { it.isNotBlank() }
            ?.let { MonitoredDevice.normaliseAddress(it) } ?: return
        // An empty profile set still counts as a link-up, so it refreshes lastLinkedAt without
        // touching any profile timestamps.
        val incoming = if (profiles.isEmpty()) {
            Hint(profileUnknown = true, lastLinkedAt = at)
        } else {
            Hint(
                preciseProfiles = profiles,
                lastSeenAt = profiles.associateWith { at },
                lastLinkedAt = at
            )
        }
        hints.merge(owner, incoming, ::merge)
        // Every learn writes the whole map, so the store always receives a full copy rather than a
        // delta.
        store?.save(hints.toMap())
    }

    /** Returns profiles whose last observation remains within the rolling TTL. */
    fun profilesFor(address: String, now: Long = System.currentTimeMillis()): Set<Int> {
        val current = hints[MonitoredDevice.normaliseAddress(address)] ?: return emptySet()
        return current.preciseProfiles.filter { profile ->
            val seenAt = current.lastSeenAt[profile] ?: 0L
            // A profile with no recorded timestamp is never returned. The TTL bound is inclusive:
            // seen exactly HINT_TTL_MS ago still counts.
            seenAt > 0L && now - seenAt <= HINT_TTL_MS
        }.toSet()
    }

    fun snapshot(): Map<String, Hint> = hints.toMap()

    fun clear() = hints.clear()

    /**
     * Profiles only accumulate; each timestamp is overwritten by the incoming one even if it is
     * older. profileUnknown survives only while no precise profile was ever seen, so one positive
     * read clears it for good.
     */
    internal fun merge(current: Hint?, incoming: Hint): Hint {
        val existing = current ?: Hint()
        val mergedLastSeen = existing.lastSeenAt.toMutableMap()
        incoming.lastSeenAt.forEach { (profile, at) -> mergedLastSeen[profile] = at }
        val precise = existing.preciseProfiles + incoming.preciseProfiles
        return Hint(
            preciseProfiles = precise,
            lastSeenAt = mergedLastSeen,
            profileUnknown = precise.isEmpty() &&
                (existing.profileUnknown || incoming.profileUnknown),
            lastLinkedAt = maxOf(existing.lastLinkedAt, incoming.lastLinkedAt)
        )
    }
}
