package com.example.bluetoothalert

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.example.bluetoothalert.core.BleRssiCache
import com.example.bluetoothalert.core.DeviceLinkStatus
import com.example.bluetoothalert.core.DeviceStore
import com.example.bluetoothalert.core.License
import com.example.bluetoothalert.core.LinkIndicator
import com.example.bluetoothalert.core.LinkStatus
import com.example.bluetoothalert.core.LocaledActivity
import com.example.bluetoothalert.core.MonitoredDevice

/**
 * The main screen: one row per device with its link lamp, and the way to
 * every other screen and dialog.
 */
class MainActivity : LocaledActivity() {

    private lateinit var dialogs: MainDialogs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        dialogs = MainDialogs(this)
        findViewById<Button>(R.id.btnAdd).setOnClickListener {
            startActivity(Intent(this, AddDeviceActivity::class.java))
        }
        findViewById<Button>(R.id.btnRefresh).setOnClickListener { refresh() }
        findViewById<Button>(R.id.btnTest).setOnClickListener { dialogs.testAlert() }
        findViewById<Button>(R.id.btnPermissions).setOnClickListener { dialogs.permissions() }
        findViewById<Button>(R.id.btnLogs).setOnClickListener { dialogs.logs() }
        findViewById<TextView>(R.id.txtLicense).setOnClickListener { dialogs.license() }
    }

    override fun onResume() {
        super.onResume()
        MonitorRevive.recover(this, "main screen")
        BluetoothMonitorService.followLinkChanges { runOnUiThread { render() } }
        render()
    }

    override fun onPause() {
        BluetoothMonitorService.followLinkChanges {}
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_LANGUAGE, Menu.NONE, R.string.language_title)
        menu.add(Menu.NONE, MENU_DIAGNOSTICS, Menu.NONE, R.string.diagnostics_title)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_LANGUAGE -> dialogs.language()
            MENU_DIAGNOSTICS -> dialogs.diagnostics()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /** Redraws the status line, the licence line and one row per device. */
    fun render() {
        if (isFinishing || isDestroyed) return
        val devices = DeviceStore.devices(this)
        val watched = devices.count { it.monitoring }
        findViewById<TextView>(R.id.txtStatus).text = when {
            devices.isEmpty() -> getString(R.string.status_no_devices)
            watched > 0 -> resources.getQuantityString(R.plurals.status_monitoring, watched, watched)
            else -> resources.getQuantityString(R.plurals.status_stopped, devices.size, devices.size)
        }
        findViewById<TextView>(R.id.txtLicense).text = dialogs.licenseStatus()
        val readings = DeviceLinkStatus.readAll(this)
        val container = findViewById<LinearLayout>(R.id.deviceContainer)
        container.removeAllViews()
        devices.forEach { device ->
            val status = readings[MonitoredDevice.normaliseAddress(device.address)]?.status
            container.addView(row(container, device, status ?: LinkStatus.DISCONNECTED))
        }
    }

    private fun row(parent: ViewGroup, device: MonitoredDevice, status: LinkStatus): View {
        val row = layoutInflater.inflate(R.layout.item_device, parent, false)
        row.findViewById<TextView>(R.id.txtDeviceName).text = device.label
        row.findViewById<TextView>(R.id.txtDeviceAddress).text = device.address
        val lamp = when (LinkIndicator.resolve(status, device.monitoring)) {
            LinkIndicator.GREEN -> R.color.lamp_ok
            LinkIndicator.YELLOW -> R.color.lamp_warn
            LinkIndicator.RED -> R.color.lamp_lost
        }
        row.findViewById<View>(R.id.viewIndicator).backgroundTintList = ColorStateList.valueOf(getColor(lamp))
        val rssi = BleRssiCache.rssiOf(device.address)
        row.findViewById<TextView>(R.id.txtRssi).apply {
            visibility = if (rssi == null) View.GONE else View.VISIBLE
            if (rssi != null) text = getString(R.string.rssi_value, rssi)
        }
        row.findViewById<Button>(R.id.btnRowStart).apply {
            setText(if (device.monitoring) R.string.monitor_stop else R.string.monitor_start)
            setOnClickListener {
                val started = MonitorSwitch.set(this@MainActivity, device, !device.monitoring)
                if (!started && !License.isLicensed(this@MainActivity)) dialogs.license()
                render()
            }
        }
        row.findViewById<Button>(R.id.btnOpenSettings).setOnClickListener {
            startActivity(DeviceSettingsActivity.intent(this, device.address))
        }
        return row
    }

    /** Re-reads the links now, and the signal levels from a short scan off the main thread. */
    private fun refresh() {
        render()
        val addresses = DeviceStore.devices(this).map { it.address }.toSet()
        if (addresses.isEmpty()) return
        val context = applicationContext
        Thread {
            BleRssiCache.probe(context, addresses)
            runOnUiThread { render() }
        }.start()
    }

    private companion object {
        const val MENU_LANGUAGE = 1
        const val MENU_DIAGNOSTICS = 2
    }
}
