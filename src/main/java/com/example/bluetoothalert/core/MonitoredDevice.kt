package com.example.bluetoothalert.core

import kotlin.math.abs

import org.json.JSONObject

/**
 * A monitored Bluetooth device, identified by its hardware address, with its
 * alert settings. Serialised to and from JSON.
 */
data class MonitoredDevice(
    val address: String,
    val name: String,
    val soundEnabled: Boolean = true,
    val alertSound: AlertSound = AlertSound.ALARM,
    val alertSoundUri: String? = null,
    val vibrationEnabled: Boolean = true,
    val flashlightEnabled: Boolean = false,
    val flashBlink: Boolean = true,
    val checkIntervalSeconds: Int = DEFAULT_CHECK_INTERVAL_SECONDS,
    val monitoring: Boolean = false
) {
    /** The name if it is non-blank and differs from the address, else the address. */
    val label: String
        get() = if (name.isNotBlank() && name != address) name else address

    /**
     * Trims the new name; an all-blank name stores the address instead.
     */
    fun withUpdatedName(newName: String): MonitoredDevice =
        copy(name = newName.trim().ifEmpty { address })

    fun toJson(): JSONObject = JSONObject().apply {
        put(KEY_ADDRESS, address)
        put(KEY_NAME, name)
        put(KEY_SOUND, soundEnabled)
        put(KEY_ALERT_SOUND, alertSound.storageKey)
        // Writes an explicit JSON null so fromJson can tell absence from an empty string.
        put(KEY_ALERT_SOUND_URI, alertSoundUri ?: JSONObject.NULL)
        put(KEY_VIBRATION, vibrationEnabled)
        put(KEY_FLASHLIGHT, flashlightEnabled)
        put(KEY_FLASH_BLINK, flashBlink)
        put(KEY_CHECK_INTERVAL, checkIntervalSeconds)
        put(KEY_MONITORING, monitoring)
    }

    companion object {
        private const val KEY_ADDRESS = "address"
        private const val KEY_NAME = "name"
        private const val KEY_SOUND = "sound"
        private const val KEY_ALERT_SOUND = "alertSound"
        private const val KEY_ALERT_SOUND_URI = "alertSoundUri"
        private const val KEY_VIBRATION = "vibration"
        private const val KEY_FLASHLIGHT = "flashlight"
        private const val KEY_FLASH_BLINK = "flashBlink"
        private const val KEY_CHECK_INTERVAL = "checkIntervalSeconds"
        private const val KEY_MONITORING = "monitoring"

        const val DEFAULT_CHECK_INTERVAL_SECONDS = 5

        /** The discrete check-interval values, in seconds. */
        val CHECK_INTERVAL_STEPS = intArrayOf(5, 10, 15, 30, 60)

        /**
         * Depend on CHECK_INTERVAL_STEPS staying sorted ascending.
         */
        val MIN_CHECK_INTERVAL_SECONDS: Int get() = CHECK_INTERVAL_STEPS.first()
        val MAX_CHECK_INTERVAL_SECONDS: Int get() = CHECK_INTERVAL_STEPS.last()

        /**
         * Anchored and case-insensitive; callers are expected to normalise before storing.
         */
        private val ADDRESS_PATTERN = Regex("^([0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5})$")

        /** True for a well-formed `XX:XX:XX:XX:XX:XX` Bluetooth hardware address. */
        fun isValidAddress(text: String?): Boolean =
            text != null && ADDRESS_PATTERN.matches(text.trim())

        /** Canonical trimmed, upper-case form. */
        fun normaliseAddress(text: String): String = text.trim().uppercase()

        /**
         * The step closest to [seconds]; on a tie the smaller step wins.
         */
        fun nearestCheckIntervalStep(seconds: Int): Int =
            CHECK_INTERVAL_STEPS.minBy { abs(it - seconds) }

        /**
         * A custom sound without a URI falls back to [AlertSound.ALARM]; any other
         * selection is returned untouched.
         */
        fun playableSound(sound: AlertSound, uri: String?): AlertSound =
            if (sound == AlertSound.CUSTOM && uri.isNullOrBlank()) AlertSound.ALARM else sound

        fun fromJson(json: JSONObject): MonitoredDevice {
            // A missing address becomes the empty string here, not null; no validity check is
            // applied.
            val address = normaliseAddress(json.optString(KEY_ADDRESS))
            // A stored JSONObject.NULL would otherwise come back as the text "null".
            val storedUri = json.optString(KEY_ALERT_SOUND_URI)
                .takeUnless { json.isNull(KEY_ALERT_SOUND_URI) || it.isBlank() }
            // Custom without a stored URI is downgraded by playableSound, while the URI field
            // itself is kept as read.
            val selected = AlertSound.fromStorageKey(
                json.optString(KEY_ALERT_SOUND, AlertSound.ALARM.storageKey)
            )
            return MonitoredDevice(
                address = address,
                name = json.optString(KEY_NAME, address).ifBlank { address },
                soundEnabled = json.optBoolean(KEY_SOUND, true),
                alertSound = playableSound(selected, storedUri),
                alertSoundUri = storedUri,
                vibrationEnabled = json.optBoolean(KEY_VIBRATION, true),
                flashlightEnabled = json.optBoolean(KEY_FLASHLIGHT, false),
                flashBlink = json.optBoolean(KEY_FLASH_BLINK, true),
                checkIntervalSeconds = nearestCheckIntervalStep(
                    json.optInt(KEY_CHECK_INTERVAL, DEFAULT_CHECK_INTERVAL_SECONDS)
                ),
                monitoring = json.optBoolean(KEY_MONITORING, false)
            )
        }
    }
}
