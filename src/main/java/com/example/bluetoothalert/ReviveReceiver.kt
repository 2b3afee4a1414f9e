package com.example.bluetoothalert

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.bluetoothalert.core.AclConnections

/**
 * Broadcasts that should get the monitor running again if it has stopped.
 * Bluetooth link changes are also recorded in [AclConnections].
 */
class ReviveReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent has a null action, which is not in ACTIONS, so it returns here.
        if (intent?.action !in ACTIONS) return

        // Record the link change with its device address.
        if (intent?.action == BluetoothDevice.ACTION_ACL_CONNECTED ||
            intent?.action == BluetoothDevice.ACTION_ACL_DISCONNECTED
        ) {
            // A missing or blank address skips recording, but the revival below still runs.
            @Suppress("DEPRECATION")
            (intent?.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)?.address
                ?: intent?.getStringExtra(EXTRA_ADDRESS_KEY))
                ?.takeIf { it.isNotBlank() }
                ?.let { address -> AclConnections.record(address, intent?.action == BluetoothDevice.ACTION_ACL_CONNECTED) }
        }

        // Keeps only the last segment for the logs, e.g. "android.intent.action.USER_PRESENT"
        // becomes "USER_PRESENT".
        val trigger = intent?.action?.substringAfterLast('.') ?: "revive"
        MonitorRevive.recover(context, trigger)
    }

    private companion object {

        /** A plain address extra, read when a link broadcast carries no device. */
        const val EXTRA_ADDRESS_KEY = "android.bluetooth.device.extra.ADDRESS"

        val ACTIONS = setOf(
            Intent.ACTION_USER_PRESENT,
            Intent.ACTION_POWER_CONNECTED,
            Intent.ACTION_POWER_DISCONNECTED,
            BluetoothDevice.ACTION_ACL_CONNECTED,
            BluetoothDevice.ACTION_ACL_DISCONNECTED,
        )
    }
}
