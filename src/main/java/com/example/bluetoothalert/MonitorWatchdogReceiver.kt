package com.example.bluetoothalert

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.example.bluetoothalert.core.MonitorWatchdog

/**
 * Wakes on the watchdog alarm and puts the monitor back on its feet if it has
 * stopped.
 */
class MonitorWatchdogReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // Only the watchdog action revives. Anything else reaching this receiver is logged and
        // dropped.
        if (intent?.action != MonitorWatchdog.ACTION) {
            Log.w(TAG, "Ignoring unexpected broadcast ${intent?.action}")
            return
        }
        MonitorRevive.recover(context, reason = "watchdog")
    }

    private companion object {
        const val TAG = "BtWatchdog"
    }
}
