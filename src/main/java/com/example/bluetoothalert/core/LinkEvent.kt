package com.example.bluetoothalert.core

/**
 * Kinds of link event.
 */
enum class LinkEvent {
    /**
     * No event to report.
     */
    NONE,

    LOST,

    ALERT
}
