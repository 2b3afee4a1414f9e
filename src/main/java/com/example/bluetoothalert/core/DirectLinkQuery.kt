/*
 * Asks a single BluetoothDevice whether it is connected, through an isConnected method looked up
 * by reflection. It returns null when the method is absent, the call throws, or the result is not
 * a Boolean, so callers fall back to the adapter lists.
 */
package com.example.bluetoothalert.core

import android.bluetooth.BluetoothDevice
import android.util.Log
import java.lang.reflect.Method

object DirectLinkQuery {

    private const val TAG = "BtDirectQuery"

    private var availabilityLogged = false

    // Looked up by reflection; null when the platform does not expose it.
    private val isConnectedMethod: Method? = runCatching {
        BluetoothDevice::class.java.getMethod("isConnected")
    }.getOrNull().also {
        // This runs once, when the object is first initialised.
        if (it != null) Log.i(TAG, "Direct per-device link query available")
        else Log.i(TAG, "Direct per-device link query unavailable, lists only")
    }

    @Synchronized
    fun logAvailability() {
        if (availabilityLogged) return
        availabilityLogged = true
        runCatching {
            isConnectedMethod?.toString()
        }
    }

    fun isConnected(device: BluetoothDevice): Boolean? {
        val method = isConnectedMethod ?: return null
        return try {
            method.invoke(device) as? Boolean
        } catch (e: Exception) {
            Log.w(TAG, "Direct link query failed", e)
            null
        }
    }
}
