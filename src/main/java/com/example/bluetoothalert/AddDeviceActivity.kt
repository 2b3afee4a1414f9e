package com.example.bluetoothalert

import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts

import com.example.bluetoothalert.core.BluetoothAccess
import com.example.bluetoothalert.core.DeviceDiscovery
import com.example.bluetoothalert.core.DeviceStore
import com.example.bluetoothalert.core.DeviceTrust
import com.example.bluetoothalert.core.LocaledActivity
import com.example.bluetoothalert.core.MonitoredDevice

/**
 * Adds a device to watch: a paired one, one found nearby (pairing it first
 * when it is not trusted yet), or one typed in by address.
 */
class AddDeviceActivity : LocaledActivity(), DeviceDiscovery.Listener {

    private lateinit var discovery: DeviceDiscovery

    /** Devices reported by the running scan. */
    private var found = 0

    /** The device whose pairing the user is asked to confirm, and the name to store it under. */
    private var pending: BluetoothDevice? = null
    private var pendingName: String? = null

    private val askPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        if (BluetoothAccess.hasScan(this)) scan() else toast(getString(R.string.permission_required))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_device)
        setTitle(R.string.add_device_title)
        discovery = DeviceDiscovery(this)
        findViewById<Button>(R.id.btnScan).setOnClickListener {
            val missing = BluetoothAccess.missing(this)
            if (missing.isEmpty()) scan() else askPermissions.launch(missing.toTypedArray())
        }
        findViewById<Button>(R.id.btnAddManual).setOnClickListener { addManual() }
    }

    override fun onStart() {
        super.onStart()
        discovery.attach(this)
        showPaired()
    }

    override fun onStop() {
        discovery.detach()
        super.onStop()
    }

    /** Paired devices, split into those online now and the rest. */
    private fun showPaired() {
        val trusted = discovery.trustedDevices()
        val online = discovery.onlineDevices(trusted)
        val named = discovery.namedAddresses()
        val rest = trusted.filterNot { it in online }
        fillSection(R.id.txtPairedTitle, R.id.txtPairedHint, R.id.pairedContainer, online) {
            if (MonitoredDevice.normaliseAddress(it.address) in named) R.string.state_connected
            else R.string.state_in_range
        }
        fillSection(R.id.txtPairedRestTitle, R.id.txtPairedRestHint, R.id.pairedRestContainer, rest) {
            R.string.state_offline
        }
        if (trusted.isEmpty()) {
            findViewById<View>(R.id.txtPairedTitle).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtPairedHint).apply {
                visibility = View.VISIBLE
                setText(R.string.no_paired_devices)
            }
        } else {
            findViewById<TextView>(R.id.txtPairedHint).setText(R.string.paired_online_hint)
        }
    }

    private fun fillSection(
        title: Int,
        hint: Int,
        container: Int,
        devices: List<BluetoothDevice>,
        state: (BluetoothDevice) -> Int
    ) {
        val visibility = if (devices.isEmpty()) View.GONE else View.VISIBLE
        findViewById<View>(title).visibility = visibility
        findViewById<View>(hint).visibility = visibility
        val list = findViewById<LinearLayout>(container)
        list.removeAllViews()
        devices.forEach { device ->
            val name = nameOf(device)
            list.addView(row(list, device, name, getString(state(device))) { add(device.address, name) })
        }
    }

    private fun row(
        parent: LinearLayout,
        device: BluetoothDevice,
        name: String?,
        state: String,
        onTap: () -> Unit
    ): View {
        val row = layoutInflater.inflate(R.layout.item_paired_device, parent, false)
        row.findViewById<TextView>(R.id.txtPairedName).text = name ?: getString(R.string.unknown_device)
        row.findViewById<TextView>(R.id.txtPairedAddress).text = device.address
        row.findViewById<TextView>(R.id.txtPairedState).text = state
        row.setOnClickListener { onTap() }
        return row
    }

    /** The device's own or advertised name; null when it has none or it cannot be read. */
    private fun nameOf(device: BluetoothDevice, advertised: String? = null): String? =
        advertised ?: try {
            device.name?.takeIf { it.isNotBlank() }
        } catch (_: SecurityException) {
            null
        }

    private fun scan() {
        found = 0
        findViewById<LinearLayout>(R.id.nearbyContainer).removeAllViews()
        val status = findViewById<TextView>(R.id.txtScanStatus)
        if (!discovery.startScan()) {
            status.setText(R.string.scan_unavailable)
            return
        }
        status.setText(R.string.scanning)
    }

    override fun onDeviceFound(device: BluetoothDevice, advertisedName: String?) {
        found++
        val name = nameOf(device, advertisedName)
        val trusted = discovery.trustOf(device) == DeviceTrust.TRUSTED
        val state = getString(if (trusted) R.string.state_tap_to_add else R.string.state_tap_to_confirm)
        val list = findViewById<LinearLayout>(R.id.nearbyContainer)
        list.addView(row(list, device, name, state) {
            if (discovery.trustOf(device) == DeviceTrust.TRUSTED) add(device.address, name) else confirm(device, name)
        })
    }

    override fun onScanFinished() {
        findViewById<TextView>(R.id.txtScanStatus).text =
            if (found > 0) resources.getQuantityString(R.plurals.scan_finished, found, found)
            else getString(R.string.no_nearby_devices)
        findViewById<Button>(R.id.btnScan).setText(R.string.scan_again)
        // Devices heard by the scan now count as online.
        showPaired()
    }

    /** Asks to pair an untrusted device; it is added once the bond is made. */
    private fun confirm(device: BluetoothDevice, name: String?) {
        if (!discovery.requestConfirmation(device)) {
            toast(getString(R.string.confirmation_failed))
            return
        }
        pending = device
        pendingName = name
        findViewById<TextView>(R.id.txtScanStatus).setText(R.string.waiting_confirmation)
        toast(getString(R.string.confirm_on_device))
    }

    override fun onBondStateChanged(device: BluetoothDevice, previousState: Int, newState: Int) {
        if (pending?.address != device.address || newState == BluetoothDevice.BOND_BONDING) return
        pending = null
        findViewById<TextView>(R.id.txtScanStatus).text = ""
        if (newState == BluetoothDevice.BOND_BONDED) {
            add(device.address, pendingName)
        } else {
            toast(getString(R.string.confirmation_declined))
        }
        showPaired()
    }

    override fun onConfirmationTimedOut(device: BluetoothDevice) {
        if (pending?.address != device.address) return
        pending = null
        findViewById<TextView>(R.id.txtScanStatus).text = ""
        toast(getString(R.string.confirmation_timeout))
    }

    private fun addManual() {
        val address = findViewById<EditText>(R.id.txtManualAddress)
        val name = findViewById<EditText>(R.id.txtManualName)
        if (!MonitoredDevice.isValidAddress(address.text.toString())) {
            toast(getString(R.string.invalid_address))
            return
        }
        if (add(address.text.toString(), name.text.toString())) {
            address.text.clear()
            name.text.clear()
        }
    }

    /** Stores the device under its normalised address, named [name] or else its address. */
    private fun add(address: String, name: String?): Boolean {
        val normalised = MonitoredDevice.normaliseAddress(address)
        if (DeviceStore.find(this, normalised) != null) {
            toast(getString(R.string.already_added))
            return false
        }
        DeviceStore.upsert(this, MonitoredDevice(normalised, name?.trim().orEmpty().ifEmpty { normalised }))
        toast(getString(R.string.device_added))
        return true
    }
}
