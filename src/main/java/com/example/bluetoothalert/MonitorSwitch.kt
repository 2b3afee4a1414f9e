package com.example.bluetoothalert

import android.content.Context
import android.widget.Toast

import com.example.bluetoothalert.core.DeviceStore
import com.example.bluetoothalert.core.License
import com.example.bluetoothalert.core.MonitoredDevice

/**
 * Turns the watching of one device on or off, as its row on the main screen
 * and its settings screen both do.
 */
object MonitorSwitch {

    /**
     * Starts the monitor once [device] is watched, or stops it when no device
     * is left watched. Returns false when the start was refused (no licence, or
     * the platform said no); the device is then left unwatched.
     */
    fun set(context: Context, device: MonitoredDevice, on: Boolean): Boolean {
        // Stored before the start is tried, so a refused start below has to undo it.
        DeviceStore.setDeviceMonitoring(context, device.address, on)
        if (!on) {
            // The monitor keeps running while any other device is still watched.
            if (!DeviceStore.isMonitoring(context)) BluetoothMonitorService.stop(context)
            context.toast(context.getString(R.string.monitoring_stopped_one, device.label))
            return true
        }
        if (BluetoothMonitorService.start(context)) {
            context.toast(context.getString(R.string.monitoring_started_one, device.label))
            return true
        }
        // Undo the flag set above, so a refused start always leaves this device unwatched.
        DeviceStore.setDeviceMonitoring(context, device.address, false)
        // The licence toast shows only when the licence is the cause. A refusal by the platform
        // adds no toast here.
        if (!License.isLicensed(context)) context.toast(context.getString(R.string.license_expired))
        return false
    }
}

/** A short toast, as every screen of the app tells its results. */
fun Context.toast(text: CharSequence) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
