package com.example.bluetoothalert.core

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.util.Log

/**
 * Keeps the latest BLE signal level (RSSI) per watched device.
 *
 * Two users share one scanner: [start]/[stop] for ongoing monitoring, and
 * [probe], which opens a short listening window of its own and releases the
 * scanner afterwards unless monitoring still wants it.
 */
@SuppressLint("MissingPermission")
object BleRssiCache {

    private const val TAG = "BleRssi"

    /** Readings older than this no longer describe the present. */
    const val TTL_MS = 2 * 60 * 1000L

    /** How long an on-demand probe listens by default. */
    const val PROBE_TIMEOUT_MS = 3_500L

    private class Reading(val rssi: Int, val atMs: Long)

    /**
     * Set only after startScan succeeded, so null means no scan is running and the next start
     * tries again.
     */
    private var scanner: BluetoothLeScanner? = null

    private val readings = mutableMapOf<String, Reading>()

    /** Normalised addresses whose readings are kept. */
    private var watched = emptySet<String>()

    /** Monitoring has asked for the scanner via [start] and not yet released it. */
    private var monitorWantsScanner = false

    /** Number of probes currently listening. */
    private var probesActive = 0

    /** [stop] was called while probes were active, so the last probe to finish releases the scanner. */
    private var stopPending = false

    private val callback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            record(result.device.address, result.rssi, System.currentTimeMillis())
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            val now = System.currentTimeMillis()
            for (result in results) record(result.device.address, result.rssi, now)
        }

        override fun onScanFailed(errorCode: Int) {
            Log.w(TAG, "BLE scan failed with code $errorCode, no signal level will be shown")
            // A scan that never started leaves nothing to stop, so the next start or probe tries
            // again; one already running under this callback is still there to stop.
            if (errorCode != SCAN_FAILED_ALREADY_STARTED) synchronized(BleRssiCache) { scanner = null }
        }
    }

    @Synchronized
    internal fun record(address: String, rssi: Int, atMs: Long) {
        val key = MonitoredDevice.normaliseAddress(address)
        // Readings for unwatched devices are dropped, so the map only ever holds watched
        // addresses.
        if (key !in watched) return
        readings[key] = Reading(rssi, atMs)
    }

    fun start(context: Context, addresses: Set<String>) {
        val normalised = addresses.map { MonitoredDevice.normaliseAddress(it) }.toSet()
        synchronized(this) {
            monitorWantsScanner = true
            stopPending = false
            // An unchanged set keeps existing readings; a new set drops readings of devices no
            // longer watched.
            if (normalised != watched) {
                watched = normalised
                readings.keys.retainAll(watched)
            }
        }
        // Called outside the lock because it talks to the Bluetooth stack; startScanner takes the
        // lock only for its own checks.
        startScanner(context)
        Log.i(TAG, "Watching ${watched.size} device(s) for signal level")
    }

    fun stop() {
        synchronized(this) {
            monitorWantsScanner = false
            // A probe may still be listening. It owns the scanner until it lets go, so
            // taking it away here would throw that probe's readings away mid-count.
            stopPending = true
            // The last probe sees stopPending and releases the scanner in its finally block.
            if (probesActive > 0) return
            // Still under the lock, so no probe can register between the check and the teardown.
            tearDownScanner()
            forgetWatching()
        }
    }

    /**
     * Stops the scanner itself. Callers check, under the lock they still hold,
     * that nobody wants it.
     */
    @Synchronized
    private fun tearDownScanner() {
        try {
            scanner?.stopScan(callback)
        } catch (e: SecurityException) {
            Log.w(TAG, "Scanner already gone")
        } catch (e: IllegalStateException) {
            Log.w(TAG, "Bluetooth already off")
        }
        scanner = null
    }

    @Synchronized
    private fun forgetWatching() {
        // No further readings are recorded until something watches again.
        watched = emptySet()
    }

    @Synchronized
    fun rssiOf(address: String, now: Long = System.currentTimeMillis()): Int? {
        val reading = readings[MonitoredDevice.normaliseAddress(address)] ?: return null
        // Readings older than the TTL, or stamped after now, are ignored.
        val age = now - reading.atMs
        // With TTL 120000 ms, a reading 90000 ms old is returned, one 130000 ms old or with a
        // negative age is not.
        return if (age in 0..TTL_MS) reading.rssi else null
    }

    /**
     * Listens for [timeoutMs] and returns the fresh signal level of each given
     * device that was heard, keyed by normalised address.
     */
    fun probe(
        context: Context,
        addresses: Set<String>,
        timeoutMs: Long = PROBE_TIMEOUT_MS,
    ): Map<String, Int> {
        val wanted = addresses.map { MonitoredDevice.normaliseAddress(it) }.toSet()
        if (wanted.isEmpty()) return emptyMap()

        // Register as a probe *before* merging, so a stop() racing it cannot tear
        // the scanner out from under the readings we are about to collect.
        synchronized(this) {
            probesActive++
            watched = watched + wanted
        }
        try {
            startScanner(context)
            // sleep(), not Object.wait(): the lock being free is exactly the point,
            // because every callback this listens for arrives by taking it.
            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(100)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    break
                }
            }
            val result = mutableMapOf<String, Int>()
            val now = System.currentTimeMillis()
            synchronized(this) {
                for (address in wanted) {
                    val reading = readings[address] ?: continue
                    // Same freshness rule as rssiOf, so a reading cached before the probe still
                    // counts if it is within the TTL.
                    if (now - reading.atMs in 0..TTL_MS) result[address] = reading.rssi
                }
            }
            Log.i(TAG, "Probe of ${wanted.size} device(s) answered for ${result.size}")
            return result
        } finally {
            // Only the last probe to leave may take the scanner away, and only if
            // monitoring does not still want it.
            val stillWanted: Boolean
            synchronized(this) {
                probesActive--
                stillWanted = probesActive != 0 || monitorWantsScanner && !stopPending
                // Released under the same lock, so a start() arriving at this moment keeps the
                // scanner and the watched set it asks for.
                if (!stillWanted) {
                    stopPending = false
                    tearDownScanner()
                    forgetWatching()
                }
            }
        }
    }

    private fun startScanner(context: Context) {
        // Returns early if a scan already runs, so repeated start and probe calls share one scan.
        synchronized(this) { if (scanner != null) return }
        val bluetoothAdapter = try {
            context.getSystemService(BluetoothManager::class.java)?.adapter
        } catch (e: SecurityException) {
            Log.w(TAG, "Bluetooth permission missing, no signal level will be shown", e)
            null
        }
        if (bluetoothAdapter == null) return
        if (!bluetoothAdapter.isEnabled) return
        val newScanner = try {
            bluetoothAdapter.bluetoothLeScanner
        } catch (e: SecurityException) {
            Log.w(TAG, "No permission to scan, no signal level will be shown", e)
            null
        } ?: return
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
            .build()
        try {
            // A null filter list means every advertising device is reported; record() then keeps
            // only watched ones.
            newScanner.startScan(null, settings, callback)
        } catch (e: SecurityException) {
            Log.w(TAG, "Scanner refused, no signal level will be shown", e)
            return
        } catch (e: IllegalStateException) {
            // The radio came off between the check and the call.
            Log.w(TAG, "Bluetooth is off, no signal level will be shown", e)
            return
        }
        synchronized(this) { scanner = newScanner }
    }

    /** Whether a Bluetooth adapter exists and is enabled; false if that cannot be asked. */
    fun isAvailable(context: Context): Boolean =
        try {
            val manager = context.getSystemService(BluetoothManager::class.java)
            manager?.adapter?.isEnabled == true
        } catch (e: SecurityException) {
            false
        }
}
