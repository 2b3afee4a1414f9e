package com.example.bluetoothalert.core

/**
 * The alerts waiting to be answered, at most one per device address.
 * A new alert for a device already waiting replaces it at the end of the queue,
 * unless the caller asks to keep its position.
 */
class AlertQueue {

    private val queued = mutableListOf<Alert>()

    /**
     * @param keepPosition If this device is already waiting, leave it where it is.
     */
    @Synchronized
    fun add(alert: Alert, keepPosition: Boolean = false) {
        // At most one alert per address. Any earlier one is found and replaced or kept.
        val index = queued.indexOfFirst { it.address == alert.address }
        if (index >= 0) {
            // Keeping position also keeps the old alert's text. The new alert is discarded.
            if (keepPosition) return
            queued.removeAt(index)
        }
        queued.add(alert)
    }

    /** Forget a waiting alert. True if there was one. */
    @Synchronized
    fun drop(address: String): Boolean {
        val normalised = MonitoredDevice.normaliseAddress(address)
        return queued.removeAll { it.address == normalised }
    }

    @Synchronized
    fun isQueued(address: String): Boolean {
        val normalised = MonitoredDevice.normaliseAddress(address)
        return queued.any { it.address == normalised }
    }

    /** The most recently queued alert, or null if none is waiting. */
    @Synchronized
    fun current(): Alert? = queued.lastOrNull()

    @Synchronized
    fun find(address: String): Alert? {
        val normalised = MonitoredDevice.normaliseAddress(address)
        return queued.firstOrNull { it.address == normalised }
    }

    @Synchronized
    fun all(): List<Alert> = queued.toList()
}
