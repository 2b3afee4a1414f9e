/*
 * Turns a Snapshot of adapter, permission, monitor and per-device state into plain report lines.
 * report writes a fixed header block, then a blank separator, then the watched devices. The
 * private helpers only format values and keep no state. The scan permission label is chosen from
 * the running API level.
 */
package com.example.bluetoothalert.core

import android.bluetooth.BluetoothProfile
import android.os.Build

/**
 * Formats a snapshot of what the monitor currently believes into report lines.
 */
object BluetoothDiagnostics {

    /**
     * Holds one watched device's row. Here namedConnected is a plain Boolean, unlike the Snapshot
     * field of the same name.
     */
    data class Device(
        val label: String,
        val address: String,
        val bonded: Boolean,
        val namedConnected: Boolean,
        val seenProfiles: Set<Int>,
        val status: LinkStatus,
    )

    /**
     * namedConnected is null when the query refused rather than answered
     * empty; the formatter has to tell those apart.
     */
    data class Snapshot(
        val adapterEnabled: Boolean,
        val connectGranted: Boolean,
        val scanGranted: Boolean,
        val monitoring: Boolean,
        val namedConnected: Set<String>?,
        val bonded: Set<String>,
        val profilesUp: Set<Int>,
        val devices: List<Device>,
    )

    /**
     * The header is always seven lines plus a blank one. With no devices, a single explanatory
     * line ends the report. Otherwise each device adds an address line and an indented detail
     * line, so two devices give 8 + 4 = 12 lines.
     */
    fun report(snapshot: Snapshot): List<String> = buildList {
        add("Bluetooth adapter: ${if (snapshot.adapterEnabled) "on" else "off or unreachable"}")
        add(permissionLine(BluetoothAccess.connectPermission(), snapshot.connectGranted))
        add(permissionLine(scanPermissionLabel(), snapshot.scanGranted))
        add("Monitor: ${if (snapshot.monitoring) "running" else "stopped"}")
        add("Paired devices visible: ${snapshot.bonded.size}")
        add(namedLine(snapshot))
        add("Adapter profiles up: ${profiles(snapshot.profilesUp)}")
        add("")

        if (snapshot.devices.isEmpty()) {
            add("No devices are being watched.")
            return@buildList
        }

        snapshot.devices.forEach { device ->
            add("${device.label}  ${device.address}")
            add(
                "  paired: ${yesNo(device.bonded)}   " +
                    "named connected: ${yesNo(device.namedConnected)}   " +
                    "seen on: ${profiles(device.seenProfiles)}   " +
                    "shown as: ${statusName(device.status)}",
            )
        }
    }

    private fun namedLine(snapshot: Snapshot): String {
        // A null set means the query refused and is reported as unavailable. An empty set is a
        // real empty answer and gets its own wording.
        val named = snapshot.namedConnected ?: return "Named as connected: query unavailable"
        if (named.isEmpty()) return "Named as connected: none (the query answered nothing)"
        return "Named as connected: ${named.size} (${named.joinToString(", ")})"
    }

    private fun permissionLine(permission: String, granted: Boolean): String =
        "$permission: ${if (granted) "granted" else "MISSING"}"

    /**
     * Sorting keeps a set's output order stable; {A2DP, HEADSET} prints "HEADSET, A2DP" because
     * HEADSET's constant is lower.
     */
    private fun profiles(profiles: Set<Int>): String =
        if (profiles.isEmpty()) "none" else profiles.sorted().joinToString(", ") { profileName(it) }

    /**
     * The when has no else branch, so it must cover every LinkStatus value.
     */
    private fun statusName(status: LinkStatus): String = when (status) {
        LinkStatus.CONNECTED -> "connected"
        LinkStatus.DISCONNECTED -> "disconnected"
        LinkStatus.NOT_PAIRED -> "not paired"
    }

    /**
     * Any profile without a branch falls back to "profile N", so the report still shows it.
     */
    fun profileName(profile: Int): String = when (profile) {
        BluetoothProfile.HEADSET -> "HEADSET"
        BluetoothProfile.A2DP -> "A2DP"
        BluetoothProfile.GATT -> "GATT"
        else -> "profile $profile"
    }

    /**
     * Only the label changes: BLUETOOTH_SCAN from Android 12 on, location permission before it.
     */
    private fun scanPermissionLabel(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "BLUETOOTH_SCAN" else "ACCESS_FINE_LOCATION"

    private fun yesNo(value: Boolean) = if (value) "yes" else "no"
}
