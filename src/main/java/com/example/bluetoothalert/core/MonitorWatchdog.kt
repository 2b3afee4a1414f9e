package com.example.bluetoothalert.core

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

/**
 * Heartbeat bookkeeping plus an alarm that wakes a broadcast receiver
 * via `AlarmManager.setAndAllowWhileIdle`.
 */
object MonitorWatchdog {

    /** Pending-intent action handled by the watchdog receiver. */
    const val ACTION = "com.example.bluetoothalert.action.WATCHDOG"

    private const val PREFS = "BluetoothAlertPrefs"
    /**
     * Holds epoch milliseconds of the last beat; absent or 0 means never beaten.
     */
    private const val KEY_HEARTBEAT = "watchdog_heartbeat"

    /** Delay until the watchdog alarm fires. */
    private const val WAKEUP_INTERVAL_MS = 60_000L

    /** A heartbeat older than this means the monitor is considered dead. */
    const val HEARTBEAT_MAX_AGE_MS = 90_000L

    /**
     * Fixed so schedule and cancel always resolve the same PendingIntent.
     */
    private const val REQUEST_CODE = 23063

    /** Record that the monitor is alive right now. */
    fun beat(context: Context) {
        preferences(context).edit().putLong(KEY_HEARTBEAT, System.currentTimeMillis()).apply()
    }

    /** @return true when a heartbeat has been recorded recently. */
    fun isAlive(context: Context): Boolean {
        val last = preferences(context).getLong(KEY_HEARTBEAT, 0L)
        // A missing key reads as 0, which counts as dead; a clock moved backwards gives a negative
        // age, which counts as alive.
        return last > 0 && System.currentTimeMillis() - last <= HEARTBEAT_MAX_AGE_MS
    }

    /** Forget the last heartbeat. */
    fun forget(context: Context) {
        preferences(context).edit().remove(KEY_HEARTBEAT).apply()
    }

    /** Arm (or re-arm) the watchdog alarm. */
    fun schedule(context: Context, receiver: Class<*>) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val triggerAt = System.currentTimeMillis() + WAKEUP_INTERVAL_MS
        // One-shot alarm: each firing must call schedule again to keep the watchdog running. The
        // 60s delay sits below the 90s heartbeat age, so one missed beat is tolerated.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent(context, receiver))
    }

    /** Cancel the watchdog alarm. */
    fun cancel(context: Context, receiver: Class<*>) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        alarmManager.cancel(pendingIntent(context, receiver))
    }

    private fun pendingIntent(context: Context, receiver: Class<*>): PendingIntent {
        val intent = Intent(context, receiver).apply { action = ACTION }
        // Same request code and action means schedule replaces the pending alarm and cancel
        // matches it, rather than stacking copies.
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
