package com.example.bluetoothalert

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import com.example.bluetoothalert.core.AppLog
import com.example.bluetoothalert.core.DeviceStore
import com.example.bluetoothalert.core.License
import com.example.bluetoothalert.core.MonitorWatchdog

/**
 * Puts a monitoring that has gone quiet back on its feet. Wake-ups such as the
 * screen being unlocked, power being plugged or removed, a Bluetooth link
 * changing and the watchdog alarm all funnel through here.
 */
object MonitorRevive {

    private const val TAG = "BtRevive"

    /**
     * Resume the service if monitoring is switched on but nothing is running it.
     *
     * Does nothing when monitoring is off, so call sites do not have to check
     * whether monitoring is on.
     *
     * @param reason what woke us, for the logs
     */
    fun recover(context: Context, reason: String) {
        // The licence check comes first, so an unlicensed install also loses any pending watchdog
        // alarm.
        if (!License.isLicensed(context)) {
            // Without a licence there is nothing to watch over.
            MonitorWatchdog.cancel(context, MonitorWatchdogReceiver::class.java)
            return
        }
        if (!DeviceStore.isMonitoring(context)) {
            // Monitoring is off: clear the watchdog's state and its alarm so nothing tries to
            // revive it later.
            MonitorWatchdog.forget(context)
            MonitorWatchdog.cancel(context, MonitorWatchdogReceiver::class.java)
            return
        }

        // Re-arm the watchdog too, so this wake-up always leaves one pending.
        MonitorWatchdog.schedule(context, MonitorWatchdogReceiver::class.java)

        // The heartbeat and the system's service list must both agree it is running. If either
        // says no, a restart follows.
        if (MonitorWatchdog.isAlive(context) && isServiceRunning(context)) return

        Log.i(TAG, "Monitor not reporting at $reason, starting it again")
        AppLog.log(context, TAG, "Monitor not reporting at $reason, starting it again")

        // A false return means the start was refused here, so the user is asked to resume instead.
        if (!BluetoothMonitorService.start(context)) {
            // The service could not be started from here; ask the user to resume it.
            BluetoothMonitorService.notifyResumeNeeded(context)
        }
    }

    /**
     * Whether our own service is still running, according to the system rather
     * than our own heartbeat. Assumes it is when the system cannot tell.
     */
    private fun isServiceRunning(context: Context): Boolean {
        // Any doubt counts as running, so the decision then rests on the heartbeat alone.
        return try {
            val activityManager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                    ?: return true
            @Suppress("DEPRECATION")
            val running = activityManager.getRunningServices(Int.MAX_VALUE)
            val name = BluetoothMonitorService::class.java.name
            // A null list is treated as running.
            running?.any { it.service.className == name } ?: true
        } catch (e: SecurityException) {
            // Lose this check rather than the recovery itself.
            Log.w(TAG, "Cannot list services, trusting the heartbeat", e)
            true
        }
    }
}
