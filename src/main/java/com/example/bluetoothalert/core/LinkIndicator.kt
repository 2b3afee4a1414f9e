package com.example.bluetoothalert.core

/**
 * A three-way health indicator derived from a [LinkStatus] and whether
 * monitoring has started.
 */
enum class LinkIndicator {
    /** The link is down. */
    RED,

    /** The link is up, but monitoring has not started. */
    YELLOW,

    /** Monitoring is running and the link is up. */
    GREEN;

    companion object {
        /**
         * Map [status] and whether [monitoring] has started to the indicator to
         * show: red when the link is down, otherwise green while monitoring and
         * yellow when not.
         */
        fun resolve(status: LinkStatus, monitoring: Boolean): LinkIndicator = when {
            // A down link wins over monitoring state, so a dropped link always shows red.
            !status.isLinkUp -> RED
            monitoring -> GREEN
            else -> YELLOW
        }

        /**
         * Did the indicator just transition green→red?
         */
        fun isDrop(from: LinkIndicator, to: LinkIndicator) = from == GREEN && to == RED
    }
}
