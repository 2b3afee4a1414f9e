package com.example.bluetoothalert.core

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Reads which devices currently have a live link on the watched Bluetooth
 * profiles, and which devices are paired.
 */
object BluetoothLinks {

    private const val TAG = "BtLinks"

    /**
     * Profile proxies the system has handed over, and the profiles asked for, each under the
     * application context it was bound through.
     */
    private val proxies = ConcurrentHashMap<Pair<Context, Int>, BluetoothProfile>()
    private val requested = ConcurrentHashMap.newKeySet<Pair<Context, Int>>()

    /**
     * Addresses the framework names as connected right now on the watched
     * profiles, or null when they cannot be queried.
     */
    fun connectedAddresses(context: Context): Set<String>? {
        // Below Android S this returns null, never an empty set, so callers report the query as
        // unavailable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        val manager = context.getSystemService(BluetoothManager::class.java) ?: return null
        val out = mutableSetOf<String>()
        for (profile in LinkProfileHints.WATCHED_PROFILES) {
            val devices = try {
                devicesOn(context, manager, profile)
            } catch (_: IllegalArgumentException) {
                null
            } catch (error: Exception) {
                Log.w(TAG, "Connected devices unavailable for profile $profile", error)
                null
            }
            // Addresses are normalised so they compare equal to the stored watched addresses
            // regardless of letter case or format.
            devices?.forEach { out.add(MonitoredDevice.normaliseAddress(it.address)) }
        }
        return out
    }

    /**
     * Devices connected on [profile]. The manager answers for GATT alone; any other profile is
     * read through its proxy, which is asked for on first use and answers once the system has
     * handed it over.
     */
    fun devicesOn(context: Context, manager: BluetoothManager, profile: Int): List<BluetoothDevice> {
        if (profile == BluetoothProfile.GATT || profile == BluetoothProfile.GATT_SERVER) {
            return manager.getConnectedDevices(profile)
        }
        val key = context.applicationContext to profile
        if (requested.add(key)) {
            manager.adapter?.getProfileProxy(key.first, object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                    proxies[key] = proxy
                }

                override fun onServiceDisconnected(profile: Int) {
                    proxies.remove(key)
                    requested.remove(key)
                }
            }, profile)
        }
        return proxies[key]?.connectedDevices.orEmpty()
    }

    /** Profiles on which any device is currently connected, on this API level. */
    fun connectedProfiles(context: Context): Set<Int> {
        val manager = context.getSystemService(BluetoothManager::class.java)
        // Reading the adapter can itself throw without Bluetooth permission, so it is guarded
        // separately from the per-profile reads.
        val adapter = try {
            manager?.adapter
        } catch (error: SecurityException) {
            Log.w(TAG, "Bluetooth permission missing, no profile states", error)
            null
        } ?: return emptySet()
        // With the adapter off, no profile can be connected, so the per-profile queries are
        // skipped.
        if (!isEnabled(adapter)) return emptySet()
        return buildSet {
            for (profile in LinkProfileHints.WATCHED_PROFILES) {
                try {
                    if (adapter.getProfileConnectionState(profile) == BluetoothAdapter.STATE_CONNECTED) {
                        add(profile)
                    }
                } catch (error: SecurityException) {
                    Log.w(TAG, "No permission to read profile state $profile", error)
                } catch (_: IllegalArgumentException) {
                    // Profile not recognised; skip it.
                }
            }
        }
    }

    /** Whether the Bluetooth adapter is switched on; false when it cannot be reached. */
    fun isAdapterOn(context: Context): Boolean = try {
        context.getSystemService(BluetoothManager::class.java)
            ?.adapter
            ?.isEnabled == true
    } catch (_: SecurityException) {
        false
    }

    /**
     * Every address the system has paired, or empty when the adapter is off,
     * unreachable or the permission is missing.
     */
    fun bondedAddresses(context: Context): Set<String> {
        val manager = context.getSystemService(BluetoothManager::class.java)
        val adapter = try {
            manager?.adapter
        } catch (error: SecurityException) {
            Log.w(TAG, "Bluetooth permission missing, no paired list", error)
            null
        } ?: return emptySet()
        // Unlike connectedProfiles, this reads isEnabled unguarded, so a SecurityException here
        // reaches the caller.
        if (!adapter.isEnabled) return emptySet()
        return try {
            // orEmpty guards against a null paired list; duplicates that normalise to the same
            // address collapse in the set.
            adapter.bondedDevices.orEmpty().map { MonitoredDevice.normaliseAddress(it.address) }.toSet()
        } catch (error: SecurityException) {
            Log.w(TAG, "Bluetooth permission missing, no paired list", error)
            emptySet()
        }
    }

    /**
     * Whether [address] is among the paired devices; false when the adapter
     * is off, unreachable or the permission is missing.
     */
    fun isBonded(context: Context, address: String): Boolean {
        val manager = context.getSystemService(BluetoothManager::class.java)
        val adapter = try {
            manager?.adapter
        } catch (_: SecurityException) {
            null
        } ?: return false
        if (!adapter.isEnabled) return false
        // Both sides are normalised, so a differently formatted input still matches the paired
        // entry.
        val wanted = MonitoredDevice.normaliseAddress(address)
        return try {
            adapter.bondedDevices.orEmpty().any { MonitoredDevice.normaliseAddress(it.address) == wanted }
        } catch (_: SecurityException) {
            false
        }
    }

    private fun isEnabled(adapter: BluetoothAdapter): Boolean = try {
        adapter.isEnabled
    } catch (_: SecurityException) {
        false
    }
}
