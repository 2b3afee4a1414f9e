package com.example.bluetoothalert.core

/**
 * One request to speak over another device's audio.
 *
 * @param address The device to speak over.
 * @param label The label to speak.
 * @param message The full sentence.
 */
class Alert(
    val address: String,
    val label: String,
    val message: String,
)
