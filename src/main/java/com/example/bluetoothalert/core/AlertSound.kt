package com.example.bluetoothalert.core

import android.media.RingtoneManager

/** Which sound an alert plays. The storage key is the stored preference value. */
enum class AlertSound(val storageKey: String, val ringtoneType: Int) {
    ALARM("alarm", RingtoneManager.TYPE_ALARM),
    NOTIFICATION("notification", RingtoneManager.TYPE_NOTIFICATION),
    RINGTONE("ringtone", RingtoneManager.TYPE_RINGTONE),
    /** A sound the user picked from the system picker. */
    CUSTOM("custom", RingtoneManager.TYPE_RINGTONE);

    companion object {
        /**
         * Unknown or null keys fall back to ALARM, so renaming a storage key resets stored
         * choices.
         */
        fun fromStorageKey(key: String?) = entries.firstOrNull { it.storageKey == key } ?: ALARM
    }
}
