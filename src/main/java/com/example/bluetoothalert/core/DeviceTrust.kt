/*
 * Three trust levels for a device, including UNKNOWN when the bond state is unavailable.
 */
package com.example.bluetoothalert.core

enum class DeviceTrust {
    TRUSTED,

    UNTRUSTED,

    UNKNOWN,
}
