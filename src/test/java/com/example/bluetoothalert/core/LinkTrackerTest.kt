/*
 * Feeds LinkTracker timed up and down observations and checks the event each returns, along with
 * its outage, warning and answered state, then checks LinkSuspicion's first-sighting timeouts.
 * JUnit builds a fresh instance per test, so each expected time is a drop, alert or soft-up moment
 * plus the 6,000 ms grace or the 120,000 ms resend interval.
 */
package com.example.bluetoothalert.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The outage rules the alerts rest on: LinkTracker and LinkSuspicion. */
class LinkTrackerTest {

    private val tracker = LinkTracker(graceMs = 6_000L, resendMs = 120_000L)

    /**
     * A is seen connected first because a drop from a never-linked device yields NONE. The
     * returned event is the drop's.
     */
    private fun linkedThenDown(at: Long): LinkEvent {
        tracker.observe(A, connected = true, now = 0L)
        return tracker.observe(A, connected = false, now = at)
    }

    @Test
    fun aDropAlertsOnlyOnceTheGraceIsOverAndAFlapInsideItIsSwallowed() {
        // The drop at 1,000 only reports LOST. The alert falls due at 1,000 + 6,000 = 7,000, so at
        // 6,999 it is still awaited.
        assertEquals(LinkEvent.LOST, linkedThenDown(1_000L))
        assertTrue(tracker.isAwaitingAlert(A, 6_999L))
        assertTrue(tracker.hasUnraisedWarning(A, 6_999L))
        assertEquals(LinkEvent.ALERT, tracker.observe(A, connected = false, now = 7_000L))
        assertFalse(tracker.hasUnraisedWarning(A, 7_000L))

        tracker.observe(A, connected = true, now = 8_000L)
        tracker.observe(A, connected = false, now = 9_000L)
        // The reconnect at 10,000 comes one second after the 9,000 drop, well inside the grace, so
        // no event fires and the outage start is cleared to 0.
        assertEquals(LinkEvent.NONE, tracker.observe(A, connected = true, now = 10_000L))
        assertEquals(0L, tracker.outageStartedAt(A))
    }

    @Test
    fun aDeviceNeverLinkedCannotDropAndADeviceGraceOnlyLengthensTheTrackers() {
        assertEquals(LinkEvent.NONE, tracker.observe(A, connected = false, now = 10_000L))
        assertEquals(0L, tracker.outageStartedAt(A))

        linkedThenDown(0L)
        assertEquals(LinkEvent.LOST, tracker.observe(A, connected = false, now = 8_000L, deviceGraceMs = 9_000L))
        // A device grace of 9,000 keeps 8,000 as LOST. A device grace of 1,000 cannot shorten the
        // tracker's 6,000, so 6,000 after the drop alerts.
        assertEquals(LinkEvent.ALERT, tracker.observe(A, connected = false, now = 6_000L, deviceGraceMs = 1_000L))
    }

    @Test
    fun aLastingOutageIsResentOncePerResendInterval() {
        linkedThenDown(0L)
        assertEquals(LinkEvent.ALERT, tracker.observe(A, connected = false, now = 6_000L))
        // After the alert at 6,000, the next is due at 6,000 + 120,000 = 126,000. One millisecond
        // earlier only repeats LOST.
        assertEquals(LinkEvent.LOST, tracker.observe(A, connected = false, now = 125_999L))
        assertEquals(LinkEvent.ALERT, tracker.observe(A, connected = false, now = 126_000L))
    }

    @Test
    fun anAnsweredOutageNeverAlertsAgainUntilAReconnect() {
        assertEquals(0L, tracker.acknowledge(A))
        linkedThenDown(1_000L)
        // The address matches after trimming and upper-casing. acknowledge returns the outage
        // start, or 0 when there is no outage.
        assertEquals(1_000L, tracker.acknowledge("  00:11:22:33:44:aa "))
        assertTrue(tracker.hasAnsweredOutage(A))
        assertEquals(LinkEvent.LOST, tracker.observe(A, connected = false, now = 500_000L))
        assertFalse(tracker.hasUnraisedWarning(A, 500_000L))

        tracker.observe(A, connected = true, now = 600_000L)
        tracker.observe(A, connected = false, now = 700_000L)
        assertEquals(LinkEvent.ALERT, tracker.observe(A, connected = false, now = 706_000L))
    }

    @Test
    fun aRestoredAnsweredOutageStaysAnsweredAndAZeroStartIsIgnored() {
        // A zero start is ignored, so B stays never connected. A real start marks A as once linked
        // with its outage already answered, so a later down reads LOST.
        tracker.restoreAnsweredOutage(B, 0L)
        assertFalse(tracker.wasEverConnected(B))

        tracker.restoreAnsweredOutage(A, 5_000L)
        assertTrue(tracker.wasEverConnected(A))
        assertTrue(tracker.hasAnsweredOutage(A))
        assertEquals(5_000L, tracker.outageStartedAt(A))
        assertEquals(LinkEvent.LOST, tracker.observe(A, connected = false, now = 60_000L))
    }

    @Test
    fun aSoftUpClearsTheOutageOnlyAfterLastingTheResendInterval() {
        linkedThenDown(1_000L)
        assertEquals(LinkEvent.NONE, tracker.observe(A, connected = true, now = 10_000L, authoritative = false))
        // A non-authoritative up returns no event and leaves the outage in place until it has
        // lasted the resend interval. At 10,000 + 119,999 the start is still 1,000.
        tracker.observe(A, connected = true, now = 129_999L, authoritative = false)
        assertEquals(1_000L, tracker.outageStartedAt(A))

        // A drop in between restarts the soft clock.
        tracker.observe(A, connected = false, now = 130_000L)
        tracker.observe(A, connected = true, now = 140_000L, authoritative = false)
        tracker.observe(A, connected = true, now = 259_999L, authoritative = false)
        assertEquals(1_000L, tracker.outageStartedAt(A))
        // The drop at 130,000 reset the soft clock, so it restarts at the soft up at 140,000 and
        // clears at 140,000 + 120,000 = 260,000.
        tracker.observe(A, connected = true, now = 260_000L, authoritative = false)
        assertEquals(0L, tracker.outageStartedAt(A))
    }

    @Test
    fun anUnconfirmedLinkTimesOutFromItsFirstSightingUntilConfirmed() {
        val suspicion = LinkSuspicion(timeoutMs = 10_000L)
        assertFalse(suspicion.hasTimedOut(A, 99_000L))
        assertEquals(1_000L, suspicion.noteUnconfirmed(A, 1_000L))
        // A repeat note, even in lower case, keeps the first sighting at 1,000, so the timeout
        // lands at 11,000 rather than 15,000.
        assertEquals(1_000L, suspicion.noteUnconfirmed(A.lowercase(), 5_000L))
        assertFalse(suspicion.hasTimedOut(A, 10_999L))
        assertTrue(suspicion.hasTimedOut(A, 11_000L))

        suspicion.noteConfirmed(A)
        assertFalse(suspicion.hasAny())
        // Confirmation forgot A, so this note starts a new window that ends at 30,000.
        suspicion.noteUnconfirmed(A, 20_000L)
        assertFalse(suspicion.hasTimedOut(A, 29_999L))

        suspicion.noteUnconfirmed(B, 20_000L)
        suspicion.retain(setOf(B))
        assertFalse(suspicion.isUnconfirmed(A))
        assertTrue(suspicion.isUnconfirmed(B))
    }

    private companion object {
        const val A = "00:11:22:33:44:AA"
        const val B = "00:11:22:33:44:BB"
    }
}
