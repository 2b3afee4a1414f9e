package com.example.bluetoothalert.core

/**
 * One alert waiting to be answered.
 *
 * @param address The device whose alert it is.
 * @param label The device's name as shown.
 * @param message The alert's text.
 */
class Alert(
    val address: String,
    val label: String,
    val message: String,
)
