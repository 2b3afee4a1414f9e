/*
 * Decides whether a reconnect search started at a given moment is still within its window.
 */
package com.example.bluetoothalert.core

/** Active reconnect search window. */
object LinkSearch {
    const val SEARCH_WINDOW_MS: Long = 10L * 60L * 1000L
    const val SEARCH_POLL_MS: Long = 1_000L

    fun isActive(since: Long?, now: Long): Boolean {
        // A null, zero or future start is inactive, and so is exactly ten minutes later.
        return since != null && since > 0L && since <= now && now - since < SEARCH_WINDOW_MS
    }
}
