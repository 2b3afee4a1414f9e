/*
 * Pins AlertQueue's rules on plain objects. There is one queued alert per device, and a re-added
 * alert moves to the end, where current() reads it. Address matching ignores letter case and
 * surrounding spaces.
 */
package com.example.bluetoothalert.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The queue of outstanding alerts: one per device, the newest shown first. */
class AlertQueueTest {

    private val queue = AlertQueue()

    /**
     * The address doubles as the label.
     */
    private fun alert(address: String, message: String) = Alert(address, address, message)

    @Test
    fun aNewAlertForAWaitingDeviceReplacesItAtTheEndUnlessItKeepsItsPlace() {
        queue.add(alert(A, "first"))
        queue.add(alert(B, "other"))
        // A's second alert removes its first and goes behind B. The order is now B, A, and
        // current() returns the newest.
        queue.add(alert(A, "again"))
        assertEquals(listOf(B, A), queue.all().map { it.address })
        assertEquals("again", queue.current()!!.message)

        // With keepPosition the queued B alert is left as it was, message "other" included.
        queue.add(alert(B, "kept"), keepPosition = true)
        assertEquals(listOf("other", "again"), queue.all().map { it.message })
    }

    @Test
    fun lookupsAndDropsNormaliseTheAddress() {
        queue.add(alert(A, "first"))
        assertTrue(queue.isQueued(" 00:11:22:33:44:aa"))
        assertEquals("first", queue.find(A.lowercase())!!.message)
        // drop answers true only when something was removed, so a second drop of A returns false.
        assertTrue(queue.drop(A.lowercase()))
        assertFalse(queue.drop(A))
        assertNull(queue.current())
    }

    private companion object {
        const val A = "00:11:22:33:44:AA"
        const val B = "00:11:22:33:44:BB"
    }
}
