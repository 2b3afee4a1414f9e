package com.example.bluetoothalert.core

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Keeps an overview of the Bluetooth environment next to the current monitoring: known paired devices,
 * devices active at this moment and a temporary confirmation window for an unknown link.
 *
 * @param context context used for the system services and the broadcast registration.
 */
class DeviceDiscovery(private val context: Context) {

    /** UI callback for discovery and bond status changes. */
    interface Listener {
        /** Reports a device nearby discovered during the currently running scan. */
        fun onDeviceFound(device: BluetoothDevice, advertisedName: String?)

        /** Reports the bond status change of a device. */
        fun onBondStateChanged(device: BluetoothDevice, previousState: Int, newState: Int)

        /** Reports the end of the temporary confirmation window. */
        fun onConfirmationTimedOut(device: BluetoothDevice)

        /** Reports the end of the currently running scan (both link types). */
        fun onScanFinished()
    }

    /**
     * The getter reads the system service on every access, so a local copy is taken where it is
     * used more than once.
     */
    private val adapter: BluetoothAdapter?
        get() = context.getSystemService(BluetoothManager::class.java)?.adapter

    /**
     * Timeouts and posted callbacks run on the main looper, the same thread as the broadcast
     * receiver.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var listener: Listener? = null
    private var registered = false

    /** System bond list cache, upper-case addresses. */
    private val bondedAddresses = mutableSetOf<String>()

    /** The system bond list was readable at the last refresh. */
    private var bondedReadable = false

    /** Advertised names from BLE scan results, keyed by normalised address. */
    private val advertisedNames = mutableMapOf<String, String>()

    /** Addresses that sent any kind of advertising this scan cycle. */
    private val seenInRange = mutableSetOf<String>()

    /** Addresses found in this reference scan (both link types). */
    private val foundInScan = mutableSetOf<String>()

    /** Completion flags for a scan cycle when the two link types are active together. */
    private var classicLegDone = true
    private var bleLegDone = true

    /** Whether the current scan cycle was already reported. */
    private var scanAnnounced = true

    private var scanTimeout: Runnable? = null
    private var confirmationTimeout: Runnable? = null

    /** Address of the device whose confirmation window is open. */
    private var confirmationAddress: String? = null

    /** LE scanner running in parallel with the Classic page scan, or null outside of a scan cycle. */
    private var bleScanner: BluetoothLeScanner? = null
    private var bleCallback: ScanCallback? = null

    /**
     * Receives the discovery, bond state and ACL link broadcasts.
     */
    private val receiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                // Classic results are reported on every broadcast, and their address is added to
                // foundInScan. A later LE result for the same address is then not reported again.
                BluetoothDevice.ACTION_FOUND -> {
                    val device = deviceExtra(intent) ?: return
                    val address = MonitoredDevice.normaliseAddress(device.address)
                    seenInRange += address
                    foundInScan += address
                    // The name comes from an earlier LE result, if one was stored; otherwise it is
                    // null.
                    listener?.onDeviceFound(device, advertisedNames[address])
                }

                // Free the confirmation window once the bonding is no longer in progress.
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    val device = deviceExtra(intent) ?: return
                    // A missing extra reads as BOND_NONE.
                    val previousState =
                        intent.getIntExtra(
                            BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                            BluetoothDevice.BOND_NONE,
                        )
                    val newState =
                        intent.getIntExtra(
                            BluetoothDevice.EXTRA_BOND_STATE,
                            BluetoothDevice.BOND_NONE,
                        )
                    // Any state other than BONDING (bonded or back to none) ends the confirmation
                    // window of that device, whether the pairing succeeded or failed.
                    if (newState != BluetoothDevice.BOND_BONDING && device.address == confirmationAddress) {
                        stopConfirmationWatch()
                    }
                    listener?.onBondStateChanged(device, previousState, newState)
                }

                // ACL link events feed the connection cache.
                BluetoothDevice.ACTION_ACL_CONNECTED -> AclConnections.record(deviceExtra(intent)?.address, true)
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> AclConnections.record(deviceExtra(intent)?.address, false)

                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    classicLegDone = true
                    announceScanIfBothLegsDone()
                }
            }
        }
    }

    /**
     * Connects the UI listener and registers the broadcast receiver once.
     *
     * @param listener the screen-level listener.
     */
    fun attach(listener: Listener) {
        this.listener = listener
        // The listener is always replaced, but the receiver is registered only once per
        // attach/detach pair.
        if (registered) {
            return
        }
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        // From Android 13 on the receiver has to declare its export state; it is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED requires the three-argument overload, which exists from
            // Android 13.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter)
        }
        registered = true
    }

    /**
     * Releases the broadcast listeners and the scan state.
     */
    fun detach() {
        // Scan and confirmation state are cleared even when the receiver was never registered.
        listener = null
        stopConfirmationWatch()
        stopScan()
        advertisedNames.clear()
        if (!registered) {
            return
        }
        try {
            context.unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Receiver was already unregistered")
        }
        registered = false
    }

    /**
     * Collects the selectable devices: bonded ones, connected ones, cached links and learned hints.
     *
     * @return the list of devices; empty on failure.
     */
    fun trustedDevices(): List<BluetoothDevice> {
        // Insertion order is kept: bonded devices first, then connected devices, cached links and
        // hints.
        val devices = linkedMapOf<String, BluetoothDevice>()
        val adapter = adapter
        refreshBonded()
        bondedAddresses.forEach { address ->
            val device = try {
                adapter?.getRemoteDevice(address)
            } catch (e: IllegalArgumentException) {
                // Invalid address in the system list, not possible in practice.
                Log.w(TAG, "Unknown address in the bond list: $address")
                null
            }
            if (device != null) {
                devices[address] = device
            }
        }
        // Connected entries overwrite bonded ones with the same key. The two later sources only
        // add addresses that are not yet present.
        connectedDevices().forEach { device ->
            devices[device.address.uppercase()] = device
        }
        // Links known from the ACL event cache but missing from the lists above.
        if (adapter != null) {
            AclConnections.connectedAddresses().forEach { address ->
                if (address !in devices) {
                    try {
                        devices[address] = adapter.getRemoteDevice(address)
                    } catch (e: IllegalArgumentException) {
                        Log.w(TAG, "Unknown address in the link cache: $address")
                    }
                }
            }
        }
        // Devices known only from the learned profile hints are selectable as well.
        if (adapter != null) {
            LinkProfileHints.snapshot().keys.forEach { address ->
                val normalised = MonitoredDevice.normaliseAddress(address)
                // Addresses that normalise to an empty string are skipped.
                if (normalised.isEmpty() || normalised in devices) {
                    return@forEach
                }
                try {
                    devices[normalised] = adapter.getRemoteDevice(normalised)
                } catch (e: IllegalArgumentException) {
                    Log.w(TAG, "Unknown address in the learned hints: $normalised")
                }
            }
        }
        return devices.values.toList()
    }

    /**
     * Updates the bond list cache from the system list.
     */
    private fun refreshBonded() {
        // The set is cleared first, so after a refused read it is empty and bondedReadable is
        // false.
        bondedAddresses.clear()
        bondedReadable = try {
            // A missing adapter still counts as readable, with an empty list.
            adapter?.bondedDevices?.forEach { device ->
                bondedAddresses += device.address.uppercase()
            }
            true
        } catch (e: SecurityException) {
            // A dropped permission makes the trust status unknown instead of only empty.
            Log.w(TAG, "Bonded device list unavailable, trust becomes unknown", e)
            false
        }
    }

    /**
     * Reads the currently connected Bluetooth devices of the relevant profiles, without discovery.
     *
     * @return the merged and deduplicated list of devices active at this moment; empty on failure.
     */
    fun connectedDevices(): List<BluetoothDevice> {
        // Below Android 12 no connected devices are reported, so namedAddresses then depends on
        // the ACL cache alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return emptyList()
        }
        val manager = context.getSystemService(BluetoothManager::class.java) ?: return emptyList()
        val devices = linkedMapOf<String, BluetoothDevice>()
        MONITORED_PROFILES.forEach { profile ->
            val connected = try {
                // Each profile is read on its own. A failure skips only that profile.
                BluetoothLinks.devicesOn(context, manager, profile)
            } catch (e: IllegalArgumentException) {
                // Profile not accepted by this call.
                emptyList()
            } catch (e: Exception) {
                // A dropped permission or a broken stack: this profile is skipped.
                Log.w(TAG, "Connected devices unavailable for profile $profile", e)
                emptyList()
            }
            connected.forEach { device ->
                devices[device.address.uppercase()] = device
            }
        }
        return devices.values.toList()
    }

    /**
     * Splits the paired sources into actually reachable and offline ones. A device counts as online
     * when it is reachable or was seen by the nearby scan on this screen.
     *
     * @param pool the trusted sources of the current selectable list.
     */
    fun onlineDevices(pool: List<BluetoothDevice>): List<BluetoothDevice> {
        val reachable = reachableAddresses(pool)
        val online = pool.filter { device ->
            val normalised = MonitoredDevice.normaliseAddress(device.address)
            // A device counts if either source has it. A device seen in the scan needs no active
            // link.
            normalised in seenInRange || normalised in reachable
        }
        Log.i(TAG, "${online.size} of ${pool.size} paired device(s) reachable")
        return online
    }

    /**
     * Collects the normalised addresses of the links known to be active at this moment. The filter of the
     * selectable lists needs the same address set for all devices at once.
     *
     * @return the set of the active devices normalised addresses.
     */
    fun namedAddresses(): Set<String> =
        (connectedDevices().map { MonitoredDevice.normaliseAddress(it.address) } +
                AclConnections.connectedAddresses().map { MonitoredDevice.normaliseAddress(it) }).toSet()

    /**
     * Collects the reachable sources of a given device pool from the learned profile hints,
     * the active links and the connected profiles.
     *
     * @param pool the sources to be checked.
     * @return normalised addresses reachable through any of the channels.
     */
    fun reachableAddresses(pool: List<BluetoothDevice>): Set<String> {
        // An empty pool returns before any connected-profile or link lookups are made.
        if (pool.isEmpty()) return emptySet()
        val profiles = pool.associate { device ->
            val address = MonitoredDevice.normaliseAddress(device.address)
            address to LinkProfileHints.profilesFor(address)
        }
        return DeviceReachability.reachable(
            profiles,
            namedAddresses(),
            BluetoothLinks.connectedProfiles(context),
        )
    }

    /**
     * The devices found in the currently running scan cycle.
     *
     * @return the reference set of the scan's presence rule.
     */
    fun foundAddresses(): Set<String> = foundInScan.toSet()

    /**
     * Reports whether the device was detected in the current scan cycle.
     *
     * @param address MAC address of the device.
     * @return true if the scan already saw the device, false otherwise.
     */
    fun wasSeenInRange(address: String): Boolean =
        MonitoredDevice.normaliseAddress(address) in seenInRange

    /**
     * Calculates the trust state of a device from the cached bond list and the live bond state.
     * The bond list is re-read only when the last read was refused.
     *
     * @param device the examined device.
     * @return the resolved trust state.
     */
    fun trustOf(device: BluetoothDevice): DeviceTrust {
        val address = MonitoredDevice.normaliseAddress(device.address)
        // The list is re-read only after a refused read. A readable cache stays until
        // trustedDevices refreshes it.
        if (!bondedReadable) {
            // The last read was refused (dropped permission), try again.
            refreshBonded()
        }
        return DeviceTrustResolver.trustOf(
            inBondedList = address in bondedAddresses,
            bondState = try {
                device.bondState
            } catch (e: SecurityException) {
                null
            },
        )
    }

    /**
     * Reports whether the device is already in the phone's trust list.
     *
     * @param device the examined device.
     * @return true if paired, false otherwise.
     */
    fun isTrusted(device: BluetoothDevice): Boolean = trustOf(device) == DeviceTrust.TRUSTED

    /**
     * Reads the live pairing state of a device.
     *
     * @param device the examined device.
     * @return BOND_NONE, BOND_BONDING or BOND_BONDED.
     */
    fun bondState(device: BluetoothDevice): Int =
        try {
            device.bondState
        } catch (e: SecurityException) {
            // Here a refused read and an unpaired device both give BOND_NONE.
            BluetoothDevice.BOND_NONE
        }

    /**
     * Starts a fresh scan cycle on the two link types.
     *
     * @return true if the scan was ordered, false on a missing permission or adapter failure.
     */
    fun startScan(): Boolean {
        seenInRange.clear()
        foundInScan.clear()
        // This is reset before either leg starts, so a leg that finishes early can already report
        // this cycle.
        scanAnnounced = false
        val classicStarted = try {
            adapter?.startDiscovery() == true
        } catch (e: SecurityException) {
            false
        }
        val bleStarted = startBleScan()
        // A leg that failed to start counts as already done, so the finish report waits only for
        // the legs that are actually running.
        classicLegDone = !classicStarted
        // Same rule for LE: with only Classic running, ACTION_DISCOVERY_FINISHED alone can
        // complete the cycle.
        bleLegDone = !bleStarted
        // When neither leg starts, no timeout is posted and onScanFinished is never called for
        // this cycle. The caller gets only the false result.
        if (!classicStarted && !bleStarted) {
            return false
        }
        // A timeout still pending from an earlier cycle is removed, so it cannot close this new
        // cycle early.
        scanTimeout?.let(handler::removeCallbacks)
        // At the end of the window the Classic leg is treated as done even if no
        // DISCOVERY_FINISHED has arrived. A later DISCOVERY_FINISHED then finds scanAnnounced set
        // and reports nothing.
        scanTimeout = Runnable {
            // The scan window is over: close both legs.
            scanTimeout = null
            classicLegDone = true
            // stopBleScan also sets bleLegDone, so after this both flags are true and the announce
            // below goes through once.
            stopBleScan()
            announceScanIfBothLegsDone()
        }.also { handler.postDelayed(it, SCAN_WINDOW_MS) }
        return true
    }

    /**
     * Stops the currently running scan.
     */
    fun stopScan() {
        scanTimeout?.let(handler::removeCallbacks)
        scanTimeout = null
        stopBleScan()
        // Stopping does not report onScanFinished. The flags are set so that a late
        // DISCOVERY_FINISHED cannot announce a cycle.
        classicLegDone = true
        bleLegDone = true
        try {
            adapter?.cancelDiscovery()
        } catch (e: SecurityException) {
            Log.w(TAG, "Unable to stop discovery", e)
        }
    }

    /**
     * Triggers an onScanFinished when both link types of the scan cycle are finished.
     */
    private fun announceScanIfBothLegsDone() {
        // This guard limits onScanFinished to once per cycle, whichever path gets here first: the
        // timeout, DISCOVERY_FINISHED or a failed LE scan.
        if (scanAnnounced || !classicLegDone || !bleLegDone) {
            return
        }
        scanAnnounced = true
        // When the legs finish before the window ends, the pending timeout is dropped so it cannot
        // fire into the next cycle.
        scanTimeout?.let(handler::removeCallbacks)
        scanTimeout = null
        listener?.onScanFinished()
    }

    /**
     * Starts the LE scan in parallel with the Classic page scan.
     *
     * @return true if the LE scan was ordered, false otherwise (no LE radio or lack of permission).
     */
    @SuppressLint("MissingPermission")
    private fun startBleScan(): Boolean {
        // A scan of the previous cycle is stopped before its scanner and callback are replaced.
        stopBleScan()
        val scanner = adapter?.bluetoothLeScanner ?: return false
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                onBleResult(result)
            }

            override fun onBatchScanResults(results: List<ScanResult>) {
                results.forEach(::onBleResult)
            }

            override fun onScanFailed(errorCode: Int) {
                // A refused scan would otherwise leave the cycle open, so its leg is closed here.
                Log.w(TAG, "BLE scan refused with code $errorCode")
                // The flag is set before posting, so the announce check on the handler already
                // sees the closed LE leg.
                bleLegDone = true
                // The announce runs through the main-looper handler, like the rest of the scan
                // state changes.
                handler.post { announceScanIfBothLegsDone() }
            }
        }
        return try {
            scanner.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback)
            // The scanner and callback are kept only after startScan succeeded, so stopBleScan
            // stops only a scan that was started.
            bleScanner = scanner
            bleCallback = callback
            true
        } catch (e: SecurityException) {
            Log.w(TAG, "BLE scan needs BLUETOOTH_SCAN or a location permission", e)
            false
        }
    }

    /**
     * Stops a running LE scan (idempotent).
     */
    @SuppressLint("MissingPermission")
    private fun stopBleScan() {
        val scanner = bleScanner
        val callback = bleCallback
        bleScanner = null
        bleCallback = null
        // The leg is marked done even when no LE scan was running, so this call is safe to repeat.
        bleLegDone = true
        if (scanner == null || callback == null) {
            return
        }
        try {
            scanner.stopScan(callback)
        } catch (e: SecurityException) {
            Log.w(TAG, "Unable to stop the BLE scan", e)
        }
    }

    /**
     * Processes a BLE scan result: records its advertised name and reports the device once per cycle.
     */
    private fun onBleResult(result: ScanResult) {
        val device = result.device ?: return
        val address = MonitoredDevice.normaliseAddress(device.address)
        // Blank names are ignored, so a later result without a name cannot erase a stored name.
        val advertisedName = result.scanRecord?.deviceName?.takeIf { it.isNotBlank() }
        if (advertisedName != null) {
            // The name is stored on every result, including repeats, so a name that arrives in a
            // later packet is still kept.
            advertisedNames[address] = advertisedName
        }
        // add returns false for an address already found in this cycle by either link type. Each
        // device is then reported once, even though LE results repeat.
        if (!foundInScan.add(address)) {
            return
        }
        seenInRange += address
        // The listener is called from the main-looper handler and not from inside the scan
        // callback.
        handler.post { listener?.onDeviceFound(device, advertisedName) }
    }

    /**
     * Starts a fresh pairing attempt for a device and watches its confirmation window.
     * The system dialog appears automatically when createBond is called, no other action is needed here.
     *
     * @param device the device to be paired.
     * @return true if the bond process was properly ordered, false on a permission error
     * or when the device is already trusted or its trust is unknown.
     */
    fun requestConfirmation(device: BluetoothDevice): Boolean {
        when (trustOf(device)) {
            // UNKNOWN also refuses, so no pairing is started while the bond list cannot be read.
            DeviceTrust.TRUSTED, DeviceTrust.UNKNOWN -> return false
            else -> Unit
        }
        try {
            if (!device.createBond()) {
                return false
            }
        } catch (e: SecurityException) {
            return false
        }
        // An earlier window is cancelled only after createBond succeeds. A refused attempt leaves
        // a running window as it was.
        stopConfirmationWatch()
        confirmationAddress = device.address
        confirmationTimeout = Runnable {
            confirmationTimeout = null
            // The device captured here is the one passed to this call, not one read again from the
            // bond state.
            listener?.onConfirmationTimedOut(device)
        }.also { handler.postDelayed(it, CONFIRM_WINDOW_MS) }
        return true
    }

    /**
     * Resolves a MAC address to a remote device object with no network activity
     *
     * @param address the device address.
     * @return the device object, or null on an invalid address.
     */
    fun remoteDevice(address: String): BluetoothDevice? =
        try {
            adapter?.getRemoteDevice(address)
        } catch (e: IllegalArgumentException) {
            null
        }

    /**
     * Cancels a running confirmation window.
     */
    fun stopConfirmationWatch() {
        confirmationTimeout?.let(handler::removeCallbacks)
        confirmationTimeout = null
    }

    /**
     * Uncovers the device object from a system intent, with a type-safe extra on every API versions.
     */
    private fun deviceExtra(intent: Intent): BluetoothDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The typed overload exists from Android 13; earlier versions use the deprecated
            // untyped one.
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }

    private companion object {
        const val TAG = "BtDeviceDiscovery"

        /** Foreground scan duration in ms. */
        const val SCAN_WINDOW_MS = 15_000L

        /** Confirmation window duration in ms. */
        const val CONFIRM_WINDOW_MS = 15_000L

        /** The profiles included in the detection of an existing connection: GATT, A2DP, HEADSET. */
        val MONITORED_PROFILES = intArrayOf(
            BluetoothProfile.GATT,
            BluetoothProfile.A2DP,
            BluetoothProfile.HEADSET,
        )
    }
}
