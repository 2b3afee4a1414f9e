package com.example.bluetoothalert.core

/**
 * One fused answer to "is this paired device linked right now?".
 *
 * `NOT_PAIRED` is distinct from `DISCONNECTED`.
 */
enum class LinkStatus {
    CONNECTED,
    DISCONNECTED,
    NOT_PAIRED;

    /**
     * Only CONNECTED is link-up; NOT_PAIRED counts as down just like DISCONNECTED.
     */
    val isLinkUp: Boolean get() = this == CONNECTED
}
