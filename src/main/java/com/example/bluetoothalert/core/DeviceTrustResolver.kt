/*
 * Maps bonded-list membership and an optional bond state to a trust level: list membership wins,
 * and a null state gives UNKNOWN.
 */
package com.example.bluetoothalert.core

import android.bluetooth.BluetoothDevice

object DeviceTrustResolver {

    fun trustOf(inBondedList: Boolean, bondState: Int?): DeviceTrust = when {
        inBondedList -> DeviceTrust.TRUSTED
        bondState == null -> DeviceTrust.UNKNOWN
        bondState == BluetoothDevice.BOND_BONDED -> DeviceTrust.TRUSTED
        else -> DeviceTrust.UNTRUSTED
    }
}
