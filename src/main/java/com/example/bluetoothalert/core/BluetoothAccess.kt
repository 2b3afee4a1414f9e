package com.example.bluetoothalert.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Checked once so nothing else has to reason about Android's permission history.
 *
 * Everything here is a *runtime* permission: declaring it in the manifest only
 * makes it requestable.
 */
object BluetoothAccess {

    fun runtimePermissions(): Array<String> =
        when {
            // From Android 12 the Bluetooth permissions are runtime permissions; earlier the
            // legacy ones are granted at install, so nothing is requested here.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
            )

            else -> emptyArray()
        }

    fun isGranted(context: Context, permission: String): Boolean =
        context.packageManager.checkPermission(permission, context.packageName) ==
            PackageManager.PERMISSION_GRANTED

    fun hasConnect(context: Context): Boolean = isGranted(context, connectPermission())

    fun hasScan(context: Context): Boolean =
        isGranted(
            context,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Manifest.permission.BLUETOOTH_SCAN
            } else {
                // Before Android 12, BLE scan results require fine location permission.
                Manifest.permission.ACCESS_FINE_LOCATION
            },
        )

    /** What the screen still owes the user, in a fixed order. */
    fun missing(context: Context): List<String> {
        // Order is fixed: Bluetooth permissions, then notifications, then location, whichever
        // apply on this version.
        val needed = buildList {
            addAll(runtimePermissions())
            // From Android 13 notifications need their own permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
            // Before Android 12 scanning needs location permission.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }
        // An empty list means everything is granted.
        return needed.filterNot { isGranted(context, it) }
    }

    /** The permission needed to talk to Bluetooth devices on this Android version. */
    fun connectPermission(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_CONNECT
        } else {
            // The legacy BLUETOOTH permission is install-time, so on older versions this check
            // normally passes.
            Manifest.permission.BLUETOOTH
        }
}
