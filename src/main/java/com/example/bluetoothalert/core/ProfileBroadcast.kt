package com.example.bluetoothalert.core

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile

/**
 * Pure helpers for decoding Bluetooth profile-state broadcasts and mapping
 * service uuids to profile ids.
 */
object ProfileBroadcast {

    const val ACTION_A2DP_STATE_CHANGED = BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED
    const val ACTION_HEADSET_STATE_CHANGED = BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED

    const val EXTRA_STATE_PROFILE = "android.bluetooth.profile.extra.STATE"
    const val EXTRA_STATE_ADAPTER_CONNECTION = "android.bluetooth.adapter.extra.CONNECTION_STATE"

    /** Service uuid bases: the first 8 hex digits of a base-UUID service uuid. */
    private const val HEADSET_BASE = "00001108"
    private const val A2DP_BASE = "0000110A"
    private const val A2DP_SINK_BASE = "0000110B"
    private const val HEADSET_HF_BASE = "0000111E"
    private const val HEADSET_AG_BASE = "0000111F"
    private const val HID_BASE = "00001124"
    private const val PANU_BASE = "00001115"
    private const val NAP_BASE = "00001116"
    private const val HEARING_AID_BASE = "0000FDF0"
    private const val LE_PACS_BASE = "00001850"

    /** Generic Access service. */
    private const val GATT_BASE = "00001800"

    /**
     * The profile a receiver action corresponds to, or null.
     */
    fun profileForAction(action: String?): Int? = when (action) {
        ACTION_A2DP_STATE_CHANGED -> BluetoothProfile.A2DP
        ACTION_HEADSET_STATE_CHANGED -> BluetoothProfile.HEADSET
        else -> null
    }

    /**
     * Decodes the first present state of [profileState], [adapterState] and
     * [adapterConnectionState]. Returns null when none is present or the value
     * is neither connected nor disconnected.
     */
    fun connectedFromExtras(
        profileState: Int?,
        adapterState: Int?,
        adapterConnectionState: Int?
    ): Boolean? = when (profileState ?: adapterState ?: adapterConnectionState) {
        // Intermediate states such as connecting or disconnecting fall to null rather than a
        // boolean.
        BluetoothProfile.STATE_CONNECTED -> true
        BluetoothProfile.STATE_DISCONNECTED -> false
        else -> null
    }

    /**
     * The profile a service uuid belongs to, or null for an unrecognised uuid.
     */
    fun profileOf(uuid: String?): Int? = when (baseOf(uuid) ?: return null) {
        HEADSET_BASE -> BluetoothProfile.HEADSET
        // Each uuid names the remote's role, so it maps to the local profile of the other role.
        A2DP_BASE -> LinkProfileHints.PROFILE_A2DP_SINK // for a remote audio source
        A2DP_SINK_BASE -> BluetoothProfile.A2DP
        // The hands-free uuid is also reported as HEADSET, the same as 1108.
        HEADSET_HF_BASE -> BluetoothProfile.HEADSET
        HEADSET_AG_BASE -> LinkProfileHints.PROFILE_HEADSET_CLIENT // for a remote audio gateway
        HID_BASE -> LinkProfileHints.PROFILE_HID_HOST
        // Both the PAN user and network access point uuids map to the single PAN profile.
        PANU_BASE, NAP_BASE -> LinkProfileHints.PROFILE_PAN
        HEARING_AID_BASE -> BluetoothProfile.HEARING_AID
        LE_PACS_BASE -> BluetoothProfile.LE_AUDIO
        GATT_BASE -> BluetoothProfile.GATT
        else -> null
    }

    /**
     * The part of [uuid] before the first '-', upper-cased, or null when it is
     * not exactly 8 hex digits.
     */
    private fun baseOf(uuid: String?): String? {
        // Null and whitespace-only inputs both end up empty and yield null.
        val raw = uuid?.trim().orEmpty()
        if (raw.isEmpty()) return null
        val base = raw.substringBefore('-').uppercase()
        // Requires exactly 8 upper-case hex digits after uppercasing, so lower-case input is
        // accepted while short or 16-bit forms are rejected.
        if (base.length != 8 || !base.all { it.isDigit() || it in 'A'..'F' }) return null
        return base
    }
}
