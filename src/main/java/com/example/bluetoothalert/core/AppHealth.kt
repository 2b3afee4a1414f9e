/*
 * Builds the readiness checks the app reports, each with an id, a pass flag and the action that
 * would resolve it, null when it passes. Which checks appear depends on the Android version:
 * notifications from 13, location below 12, full-screen intents from 14, while Bluetooth and
 * battery appear on every version. Service queries that throw count as passing, but a missing
 * manager is handled differently per check.
 */
package com.example.bluetoothalert.core

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * Checks that the platform can actually enforce monitoring: runtime grants,
 * notifications, the battery exemption and full-screen intents.
 */
object AppHealth {

    const val ID_BLUETOOTH = "bluetooth"
    const val ID_NOTIFICATIONS = "notifications"
    const val ID_LOCATION = "location"
    const val ID_BATTERY = "battery"
    const val ID_FULLSCREEN = "fullscreen"

    /** How a check proposes to be resolved. */
    enum class Action { GRANT_RUNTIME, OPEN_BATTERY, OPEN_FULLSCREEN }

    /**
     * action is null exactly when ok is true, for every check built in checks.
     */
    data class Check(val id: String, val ok: Boolean, val action: Action?)

    fun checks(context: Context): List<Check> {
        val missing = BluetoothAccess.missing(context)
        /**
         * ok and action test the same permissions, so action is GRANT_RUNTIME exactly when one
         * Bluetooth runtime permission is missing.
         */
        val bluetooth = Check(
            ID_BLUETOOTH,
            ok = BluetoothAccess.runtimePermissions().none(missing::contains),
            action = if (BluetoothAccess.runtimePermissions().any(missing::contains)) Action.GRANT_RUNTIME else null
        )

        return buildList {
            add(bluetooth)
            // Notification access is a runtime grant only from Android 13, so older versions get
            // no such check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val notifications = areNotificationsEnabled(context)
                add(Check(ID_NOTIFICATIONS, notifications, if (notifications) null else Action.GRANT_RUNTIME))
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                // Below Android 12 the fine-location grant is read from the same missing list.
                val location = Manifest.permission.ACCESS_FINE_LOCATION !in missing
                add(Check(ID_LOCATION, location, if (location) null else Action.GRANT_RUNTIME))
            }
            val exempt = isBatteryExempt(context)
            add(Check(ID_BATTERY, exempt, if (exempt) null else Action.OPEN_BATTERY))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val fullscreen = canUseFullScreenIntent(context)
                add(Check(ID_FULLSCREEN, fullscreen, if (fullscreen) null else Action.OPEN_FULLSCREEN))
            }
        }
    }

    /**
     * Returns the same list checks reads, without building any Check.
     */
    fun missingRuntimePermissions(context: Context): List<String> = BluetoothAccess.missing(context)

    /** A missing manager or a failing query counts as enabled. */
    fun areNotificationsEnabled(context: Context): Boolean = runCatching {
        // != false makes a null manager count as enabled, not only a true answer.
        context.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() != false
    }.getOrDefault(true)

    fun isBatteryExempt(context: Context): Boolean = runCatching {
        // == true makes a missing PowerManager count as not exempt, while a query that throws
        // counts as exempt.
        context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(context.packageName) == true
    }.getOrDefault(true)

    /** The settings screen that asks the user directly for the per-app exemption. */
    fun batterySettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))

    /**
     * Full-screen intents launch an activity over the lock screen.
     *
     * Below Android 14 this is always allowed.
     */
    fun canUseFullScreenIntent(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
        return runCatching {
            // Unlike the notification check, a null manager gives false here; only a throwing
            // query gives true.
            context.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() == true
        }.getOrDefault(true)
    }

    fun fullScreenSettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:${context.packageName}"))
}
