/*
 * Tests the link logic without any Android objects. AclConnections and LinkProfileHints are
 * process-wide singletons that clean() resets before each test. DeviceLinkStatus.read weighs a
 * SharedPoll, the ACL cache, learned hints and the last known state into a LinkReading of status,
 * freshness and authority. ProfileBroadcast decodes broadcast extras and UUIDs into profile
 * numbers, and DeviceReachability combines hints with polled sets.
 */
package com.example.bluetoothalert.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/**
 * Where a link reading comes from: the ACL cache, the profile broadcasts, the
 * learned profile hints, and how DeviceLinkStatus and DeviceReachability weigh them.
 */
class LinkSourcesTest {

    @Before
    fun clean() {
        // The singletons outlive a test, so each test starts from empty caches.
        AclConnections.clear()
        // Detached first, so clearing and learning here never write to a store.
        LinkProfileHints.attachStore(null)
        LinkProfileHints.clear()
    }

    /**
     * Defaults: nothing named or up, only A paired, and the adapter on.
     */
    private fun poll(
        named: Set<String> = emptySet(),
        profilesUp: Set<Int> = emptySet(),
        bonded: Set<String> = setOf(A),
        adapterOn: Boolean = true,
        directUp: Set<String> = emptySet(),
    ) = DeviceLinkStatus.SharedPoll(named, profilesUp, bonded, adapterOn, directUp)

    private fun reading(status: LinkStatus, fresh: Boolean, authoritative: Boolean) =
        DeviceLinkStatus.LinkReading(status, fresh, authoritative)

    @Test
    fun aFreshAclReportOutranksEveryPolledSource() {
        // A lowercase record still counts for A.
        AclConnections.record(A.lowercase(), false)
        // The ACL's down report wins over A being named, being directly up, and having a last
        // known up.
        assertEquals(reading(LinkStatus.DISCONNECTED, fresh = true, authoritative = true),
            DeviceLinkStatus.read(A, poll(named = setOf(A), directUp = setOf(A)), lastKnownUp = true))
        // An address missing from bonded reads as not paired, even with A's ACL record still
        // cached.
        assertEquals(LinkStatus.NOT_PAIRED, DeviceLinkStatus.read(A, poll(bonded = emptySet()), null).status)
    }

    @Test
    fun polledSourcesAreWeighedInTheirOrder() {
        val up = reading(LinkStatus.CONNECTED, fresh = true, authoritative = false)
        // Being named or directly up gives a fresh but not authoritative CONNECTED, even with the
        // adapter reported off.
        assertEquals(up, DeviceLinkStatus.read(A, poll(named = setOf(A), adapterOn = false), false))
        assertEquals(up, DeviceLinkStatus.read(A, poll(directUp = setOf(A), adapterOn = false), false))
        // Failing those, an adapter that is off gives an authoritative DISCONNECTED. This outranks
        // both a live profile and a last known up.
        assertEquals(reading(LinkStatus.DISCONNECTED, fresh = true, authoritative = true),
            DeviceLinkStatus.read(A, poll(adapterOn = false, profilesUp = setOf(2)), lastKnownUp = true))

        LinkProfileHints.learn(A, setOf(2))
        // Once A's hint names profile 2, that profile being up is read as A connected.
        assertEquals(up, DeviceLinkStatus.read(A, poll(profilesUp = setOf(2)), lastKnownUp = false))
        // B has no hint. With singleWatched, a live profile is credited to it as a stale
        // CONNECTED; without the flag, B reads as disconnected.
        assertEquals(LinkStatus.CONNECTED, DeviceLinkStatus.read(B, poll(bonded = setOf(B), profilesUp = setOf(1)), null, singleWatched = true).status)
        assertFalse(DeviceLinkStatus.read(B, poll(bonded = setOf(B), profilesUp = setOf(1)), null, singleWatched = true).fresh)
        assertEquals(LinkStatus.DISCONNECTED, DeviceLinkStatus.read(B, poll(bonded = setOf(B), profilesUp = setOf(1)), null).status)
    }

    @Test
    fun historyIsStaleAndNoEvidenceAtAllIsACertainAnswer() {
        // With no live evidence, a last known up gives a stale, non-authoritative CONNECTED.
        assertEquals(reading(LinkStatus.CONNECTED, fresh = false, authoritative = false),
            DeviceLinkStatus.read(A, poll(), lastKnownUp = true))
        // A device that is not bonded and is known down reads as a stale NOT_PAIRED.
        assertEquals(reading(LinkStatus.NOT_PAIRED, fresh = false, authoritative = false),
            DeviceLinkStatus.read(A, poll(bonded = emptySet()), lastKnownUp = false))
        // With no history at all, the lack of evidence is taken as a fresh, authoritative
        // DISCONNECTED.
        assertEquals(reading(LinkStatus.DISCONNECTED, fresh = true, authoritative = true),
            DeviceLinkStatus.read(A, poll(), lastKnownUp = null))
    }

    @Test
    fun onlyADeviceWithHintsThatAreAllDownLacksSupport() {
        // With no hints, nothing is known to lack support.
        assertFalse(DeviceLinkStatus.lacksSupport(A, poll()))
        LinkProfileHints.learn(A, setOf(2))
        // Every hinted profile being down while another profile is up means lack of support. A
        // live hinted profile, or being named, clears it.
        assertTrue(DeviceLinkStatus.lacksSupport(A, poll(profilesUp = setOf(1))))
        assertFalse(DeviceLinkStatus.lacksSupport(A, poll(profilesUp = setOf(2))))
        assertFalse(DeviceLinkStatus.lacksSupport(A, poll(named = setOf(A))))
    }

    @Test
    fun profileBroadcastsAreDecodedByTheirFirstStateAndTheirUuid() {
        // The first non-null extra decides: (2, 0, 0) gives true, (null, null, 0) gives false, and
        // (1, 2, 2) gives null. So a first value that is neither answer is not passed over in
        // favour of later ones.
        assertEquals(true, ProfileBroadcast.connectedFromExtras(2, 0, 0))
        assertEquals(false, ProfileBroadcast.connectedFromExtras(null, null, 0))
        assertNull(ProfileBroadcast.connectedFromExtras(1, 2, 2))
        assertNull(ProfileBroadcast.connectedFromExtras(null, null, null))

        // A remote's role maps to the local profile of the other role: headphones to A2DP and
        // HEADSET, a phone to A2DP sink and headset client.
        assertEquals(listOf(2, 1, 11, 16), listOf("0000110b-0000-1000-8000-00805f9b34fb", "0000111E",
            "0000110A", "0000111F-0000-1000-8000-00805F9B34FB").map { ProfileBroadcast.profileOf(it) })
        assertEquals(5, ProfileBroadcast.profileOf("00001116-0000-1000-8000-00805F9B34FB"))
        // Full UUIDs match in either case, and so does an eight-digit short form. A four-digit
        // form, a blank, null, or an unknown UUID gives null.
        assertEquals(listOf(null, null, null, null),
            listOf("110A", " ", null, "0000ABCD-0000-1000-8000-00805F9B34FB").map { ProfileBroadcast.profileOf(it) })
        // An action maps to its profile, and an unknown action gives null.
        assertEquals(1, ProfileBroadcast.profileForAction(ProfileBroadcast.ACTION_HEADSET_STATE_CHANGED))
        assertNull(ProfileBroadcast.profileForAction("other"))
    }

    @Test
    fun aclReportsAreKeptPerAddressAndExpire() {
        // A blank address is not recorded.
        AclConnections.record(" ", true)
        AclConnections.record(A.lowercase(), true)
        AclConnections.record(B, false)
        assertTrue(AclConnections.isConnected(A))
        assertEquals(false, AclConnections.state(B))
        // A negative maximum age makes every record too old, so state is null and no address
        // counts as connected.
        assertNull(AclConnections.state(A, maxAgeMs = -1L))
        assertEquals(setOf(A), AclConnections.connectedAddresses())
        assertEquals(emptySet<String>(), AclConnections.connectedAddresses(maxAgeMs = -1L))
    }

    @Test
    fun reachableDevicesAreTheNamedOnesAndThoseWithALiveHintedProfile() {
        // With an empty hint map the result is empty, even though A is in the second set.
        assertEquals(emptySet<String>(), DeviceReachability.reachable(emptyMap(), setOf(A), setOf(2)))
        // B is returned through its lowercase hint for the live profile 2, and C, which is in the
        // second set, is returned too. A's hinted profile 1 is not up, so A is left out. Addresses
        // come back uppercase.
        assertEquals(setOf(C, B), DeviceReachability.reachable(
            mapOf(A to setOf(1), B.lowercase() to setOf(2)), setOf(C.lowercase()), setOf(2)))

        // Addresses are normalised and de-duplicated in first-seen order. Those in the set go to
        // the first list and the rest go to the second.
        assertEquals(listOf(A) to listOf(B, C),
            DeviceReachability.split(listOf(B.lowercase(), A, A.lowercase(), C), setOf(A.lowercase())))
    }

    @Test
    fun hintsAccumulateExpireAfterTheirTtlAndReachTheStore() {
        // Learning no profiles marks the hint as profile-unknown.
        LinkProfileHints.learn(A, emptySet(), at = 1_000L)
        assertTrue(LinkProfileHints.snapshot().getValue(A).profileUnknown)
        LinkProfileHints.learn(A.lowercase(), setOf(2), at = 2_000L)
        LinkProfileHints.learn(A, setOf(1), at = 3_000L)
        val hint = LinkProfileHints.snapshot().getValue(A)
        // Learning from a lowercase address merges into A's hint. Each profile keeps the time it
        // was seen, the later learn clears profile-unknown, and the last field holds the latest
        // learn time.
        assertEquals(LinkProfileHints.Hint(setOf(2, 1), mapOf(2 to 2_000L, 1 to 3_000L), false, 3_000L), hint)

        val ttl = LinkProfileHints.HINT_TTL_MS
        // A profile is still reported exactly TTL after it was seen and is dropped one millisecond
        // later.
        assertEquals(setOf(1, 2), LinkProfileHints.profilesFor(A, now = 2_000L + ttl))
        assertEquals(setOf(1), LinkProfileHints.profilesFor(A, now = 2_001L + ttl))

        val saved = mutableListOf<Map<String, LinkProfileHints.Hint>>()
        LinkProfileHints.attachStore(object : LinkProfileHints.Store {
            // The loaded lowercase B key is normalised and the blank key is dropped.
            override fun load() = mapOf(B.lowercase() to LinkProfileHints.Hint(setOf(4), mapOf(4 to 5L)), "" to hint)
            override fun save(hints: Map<String, LinkProfileHints.Hint>) { saved += hints }
        })
        // Attaching merges the loaded hints with those already held.
        assertEquals(setOf(A, B), LinkProfileHints.snapshot().keys)
        // A blank address learns nothing and triggers no save. C's learn saves once, with every
        // hint held.
        LinkProfileHints.learn(" ", setOf(2))
        LinkProfileHints.learn(C, setOf(2))
        assertEquals(listOf(setOf(A, B, C)), saved.map { it.keys })
    }

    private companion object {
        const val A = "00:11:22:33:44:AA"
        const val B = "00:11:22:33:44:BB"
        const val C = "00:11:22:33:44:CC"
    }
}
