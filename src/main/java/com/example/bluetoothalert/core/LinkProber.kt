package com.example.bluetoothalert.core

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

/**
 * On-demand re-check of one device's link.
 *
 * The probe is a plain GATT connect attempt reduced to a single boolean, and the
 * connection is closed as soon as an answer is in. An answer that has not come back
 * by [PROBE_TIMEOUT_MS] is reported as silence, and a probe is skipped while one for
 * the same device is already in flight.
 */
@SuppressLint("MissingPermission") // A SecurityException is caught below.
object LinkProber {

    private const val TAG = "BtLinkProbe"

    /**
     * The answer is reported as silence after this long even if the stack never
     * calls back.
     */
    const val PROBE_TIMEOUT_MS = 8 * 1000L

    /**
     * The shortest interval between probes of the same device.
     */
    const val PROBE_GAP_MS = 30 * 1000L

    private val mainHandler = Handler(Looper.getMainLooper())

    /** Addresses with a probe currently running. */
    private val inFlight = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * GATT handles opened by probes, keyed by address, so [cancelAll] can close them.
     */
    private val openGatts = Collections.synchronizedMap(mutableMapOf<String, BluetoothGatt>())

    /**
     * The pending timeout for each in-flight probe, keyed by address, so [cancelAll]
     * can remove it.
     */
    private val timeoutTags = Collections.synchronizedMap(mutableMapOf<String, Runnable>())

    /** The settled flag of each in-flight probe, keyed by address, so [cancelAll] can settle it. */
    private val settledFlags = Collections.synchronizedMap(mutableMapOf<String, AtomicBoolean>())

    /**
     * Try one connection to [address] and report whether anything answered.
     *
     * [onResult] receives the normalised address and is called at most once per probe;
     * nothing is reported when a probe for the same address is already running.
     * False when Bluetooth is off or unavailable, the address is unusable, or nothing
     * answered within [PROBE_TIMEOUT_MS].
     */
    fun probeBle(context: Context, address: String, onResult: (String, Boolean) -> Unit) {
        val mac = MonitoredDevice.normaliseAddress(address)
        if (!MonitoredDevice.isValidAddress(mac)) {
            onResult(mac, false)
            return
        }
        val adapter = try {
            context.getSystemService(BluetoothManager::class.java)
                ?.adapter
        } catch (e: SecurityException) {
            Log.w(TAG, "No permission to probe $mac", e)
            onResult(mac, false)
            return
        }
        if (adapter == null || !isEnabled(adapter)) {
            onResult(mac, false)
            return
        }
        val device = try {
            adapter.getRemoteDevice(mac)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Cannot probe $mac", e)
            onResult(mac, false)
            return
        }

        // Checked after validation, so invalid or disabled cases always report, while a second
        // probe for a running address reports nothing and leaves the first one's result as the
        // only answer.
        if (!inFlight.add(mac)) return
        val settled = AtomicBoolean(false)
        settledFlags[mac] = settled

        // Shared by the callback, the timeout and the connect failure paths; [settled]
        // makes sure only the first of them tears down and reports.
        var gatt: BluetoothGatt? = null
        var timeout: Runnable? = null
        // Any of the stack callback, the timeout or a connect failure may call this, possibly on
        // different threads; the compare-and-set lets only the first one clear state, close the
        // handle and report.
        fun finish(connected: Boolean) {
            if (!settled.compareAndSet(false, true)) return
            settledFlags.remove(mac)
            inFlight.remove(mac)
            timeoutTags.remove(mac)?.let { mainHandler.removeCallbacks(it) }
            timeout = null
            try {
                // The local handle is used when set; otherwise the mapped one, in case connect
                // returned after the local was cleared.
                val handle = gatt ?: openGatts.remove(mac)
                if (handle != null) {
                    try {
                        // Disconnect and close are tried separately so a failing disconnect still
                        // releases the handle with close.
                        handle.disconnect()
                    } catch (e: Exception) {
                        Log.w(TAG, "Probe disconnect failed for $mac", e)
                    }
                    try {
                        handle.close()
                    } catch (e: Exception) {
                        Log.w(TAG, "Probe close failed for $mac", e)
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Probe teardown failed for $mac", e)
            }
            Log.i(TAG, "Probe for $mac ${if (connected) "answered" else "silent"}")
            onResult(mac, connected)
        }
        // The timeout is posted before connecting so a stack that never calls back still settles
        // the probe.
        timeout = Runnable { finish(false) }
        timeoutTags[mac] = timeout!!
        mainHandler.postDelayed(timeout!!, PROBE_TIMEOUT_MS)

        val callback = object : BluetoothGattCallback() {
            // A single state change settles the probe: STATE_CONNECTED reports true, any other
            // state reports false.
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                // Anything other than a confirmed connection counts as silence.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    finish(true)
                } else {
                    finish(false)
                }
            }
        }
        try {
            // autoConnect is false so the stack makes one direct attempt instead of waiting
            // indefinitely for the device.
            gatt = device.connectGatt(context, false, callback)
            if (gatt == null) {
                finish(false)
            } else if (settled.get()) {
                // A callback settled the probe before connectGatt returned, with no handle to close.
                gatt!!.close()
            } else {
                // Recorded so cancelAll can close the handle if the probe is cancelled before it
                // settles.
                openGatts[mac] = gatt!!
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "No permission to probe $mac", e)
            finish(false)
        } catch (e: Exception) {
            Log.w(TAG, "Cannot probe $mac", e)
            finish(false)
        }
    }

    /**
     * Stop everything in flight, without reporting anything.
     */
    fun cancelAll() {
        val tagged: List<String>
        // Iterating a synchronized set needs its lock; copying under it avoids holding the lock
        // while removing callbacks.
        synchronized(inFlight) { tagged = inFlight.toList() }
        for (mac in tagged) {
            timeoutTags.remove(mac)?.let { mainHandler.removeCallbacks(it) }
        }
        // Cancelled probes count as settled, so a late callback runs no finish for them.
        synchronized(settledFlags) {
            settledFlags.values.forEach { it.set(true) }
            settledFlags.clear()
        }
        inFlight.clear()

        // Taken out of the map under the lock and closed outside it.
        val toClose: List<Pair<String, BluetoothGatt>>
        synchronized(openGatts) {
            toClose = openGatts.entries.map { it.key to it.value }
            openGatts.clear()
        }
        for ((mac, gatt) in toClose) {
            try {
                gatt.disconnect()
            } catch (e: Exception) {
                Log.w(TAG, "Probe disconnect failed for $mac", e)
            }
            try {
                gatt.close()
            } catch (e: Exception) {
                Log.w(TAG, "Probe close failed for $mac", e)
            }
        }
    }

    private fun isEnabled(adapter: BluetoothAdapter): Boolean = try {
        adapter.isEnabled
    } catch (e: SecurityException) {
        false
    }
}
