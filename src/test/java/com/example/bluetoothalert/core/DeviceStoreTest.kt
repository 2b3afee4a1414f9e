/*
 * Exercises DeviceStore against the app's shared preferences. Tests write legacy or malformed
 * values straight into the preferences, then check what the store's reads return and which old
 * keys those reads delete. Lowercase or padded addresses come back in the uppercase form of A, B
 * and C. Invalid addresses are dropped from link states, answered outages and test alerts.
 */
package com.example.bluetoothalert.core

import android.content.Context

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The stored device list and the per-device state kept beside it. */
@RunWith(RobolectricTestRunner::class)
class DeviceStoreTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("BluetoothAlertPrefs", Context.MODE_PRIVATE)

    @Test
    fun aLegacySingleDeviceIsMigratedAndReturnedByTheFirstRead() {
        // A single padded, lowercase legacy address.
        prefs.edit().putString("target_device_address", " 00:11:22:33:44:aa ").commit()

        // The first read turns it into one device named by its address and deletes the legacy key.
        assertEquals(listOf(MonitoredDevice(A, A)), DeviceStore.devices(app))
        assertFalse(prefs.contains("target_device_address"))
    }

    @Test
    fun theLegacyMasterSwitchFillsOnlyMissingFlagsAndAMalformedEntryIsSkipped() {
        // The first entry has no flag, the second has an explicit false, and the third is not an
        // object.
        prefs.edit()
            .putString("devices_json", """[{"address":"$A"},{"address":"$B","monitoring":false},42]""")
            .putBoolean("monitoring", true)
            .commit()

        // The legacy master switch supplies true only where an entry had no flag. The explicit
        // false stays, the number 42 is skipped, and the switch key is deleted.
        assertEquals(listOf(true, false), DeviceStore.devices(app).map { it.monitoring })
        assertFalse(prefs.contains("monitoring"))
        assertEquals(listOf(A), DeviceStore.monitored(app).map { it.address })
    }

    @Test
    fun upsertReplacesByAddressAndMonitoringFollowsThePerDeviceFlag() {
        DeviceStore.upsert(app, MonitoredDevice(A, "Keys"))
        DeviceStore.upsert(app, MonitoredDevice(B, "Bag"))
        // Upserting an existing address replaces it in place, so "Car keys" stays first.
        DeviceStore.upsert(app, MonitoredDevice(A, "Car keys"))
        assertEquals(listOf("Car keys", "Bag"), DeviceStore.devices(app).map { it.name })

        // The address is matched regardless of case. Only B gets watching turned on, and
        // isMonitoring is true because one device is watched.
        DeviceStore.setDeviceMonitoring(app, B.lowercase(), true)
        assertTrue(DeviceStore.isMonitoring(app))
        assertEquals(listOf(B), DeviceStore.monitored(app).map { it.address })
        // setMonitoring(false) turns watching off for the whole list, while the devices stay
        // stored.
        DeviceStore.setMonitoring(app, false)
        assertFalse(DeviceStore.isMonitoring(app))
        assertEquals("Bag", DeviceStore.find(app, B.lowercase())!!.name)
    }

    @Test
    fun linkStatesAreKeptPerValidAddressAndLegacyLinksMigrateWithoutOverriding() {
        // B already has a stored state, false. The legacy list names A in lowercase, B again, and
        // an invalid address.
        prefs.edit()
            .putString("link_state", """{"$B":false}""")
            .putString("linked_addresses", """["${A.lowercase()}","$B","nonsense"]""")
            .commit()
        // The legacy list adds A as up but does not override B's stored false. It drops the
        // invalid address and is then deleted.
        assertEquals(mapOf(B to false, A to true), DeviceStore.linkStates(app))
        assertFalse(prefs.contains("linked_addresses"))

        // An invalid address is ignored, a lowercase one is normalised, and null removes that
        // address's state.
        DeviceStore.setLinkState(app, "nonsense", true)
        DeviceStore.setLinkState(app, B.lowercase(), true)
        DeviceStore.setLinkState(app, A, null)
        assertEquals(mapOf(B to true), DeviceStore.linkStates(app))
        assertNull(DeviceStore.linkState(app, A))
    }

    @Test
    fun removingADeviceForgetsItsLinkAndItsAnsweredOutage() {
        DeviceStore.upsert(app, MonitoredDevice(A, "Keys"))
        DeviceStore.setLinkState(app, A, true)
        DeviceStore.rememberAnsweredOutage(app, A, 1_000L)

        // Removing an unknown address reports false and changes nothing.
        assertFalse(DeviceStore.remove(app, B))
        assertTrue(DeviceStore.remove(app, A))
        assertEquals(emptyList<MonitoredDevice>(), DeviceStore.devices(app))
        assertNull(DeviceStore.linkState(app, A))
        // A value of 0 means no answered outage is stored.
        assertEquals(0L, DeviceStore.answeredOutageAt(app, A))
    }

    @Test
    fun answeredOutagesNeedAValidAddressAndAStart() {
        // A start of 0 and an invalid address are both ignored, so only the third call is kept.
        DeviceStore.rememberAnsweredOutage(app, A, 0L)
        DeviceStore.rememberAnsweredOutage(app, "nonsense", 5L)
        DeviceStore.rememberAnsweredOutage(app, A.lowercase(), 7L)
        assertEquals(7L, DeviceStore.answeredOutageAt(app, A))
        DeviceStore.forgetAnsweredOutage(app, A)
        assertEquals(0L, DeviceStore.answeredOutageAt(app, A))
    }

    @Test
    fun testAlertsKeepOnlyValidAddressesOfConfiguredDevices() {
        DeviceStore.upsert(app, MonitoredDevice(A, "Keys"))
        // B is valid but not yet configured, so the read leaves it out. Once B is configured it is
        // returned too, with no further setTestAlerts call.
        DeviceStore.setTestAlerts(app, setOf(A.lowercase(), B, "nonsense"))
        assertEquals(setOf(A), DeviceStore.testAlerts(app))
        DeviceStore.upsert(app, MonitoredDevice(B, "Bag"))
        assertEquals(setOf(A, B), DeviceStore.testAlerts(app))
    }

    @Test
    fun profileHintsRoundTripAndNothingWorthKeepingLeavesTheStoredOnes() {
        val hints = mapOf(
            A to LinkProfileHints.Hint(setOf(1, 2), mapOf(1 to 10L, 2 to 20L), false, 30L),
            B to LinkProfileHints.Hint(profileUnknown = true),
        )
        // C's empty Hint holds nothing worth keeping and is not saved.
        DeviceStore.saveProfileHints(app, hints + (C to LinkProfileHints.Hint()))
        assertEquals(hints, DeviceStore.profileHints(app))

        // Saving only empty hints leaves the stored hints untouched rather than clearing them.
        DeviceStore.saveProfileHints(app, mapOf(C to LinkProfileHints.Hint()))
        assertEquals(hints, DeviceStore.profileHints(app))

        // seenAt keeps only numeric keys of listed profiles, so "2" and "x" go. B's value is not
        // an object and "bad" is not an address, so both are skipped.
        assertEquals(mapOf(A to LinkProfileHints.Hint(setOf(1), mapOf(1 to 10L))),
            DeviceStore.parseProfileHints("""{"$A":{"profiles":[1],"seenAt":{"1":10,"2":20,"x":5}},"$B":3,"bad":{}}"""))
        // Text that is not JSON parses to an empty map rather than throwing.
        assertEquals(emptyMap<String, LinkProfileHints.Hint>(), DeviceStore.parseProfileHints("not json"))
    }

    private companion object {
        const val A = "00:11:22:33:44:AA"
        const val B = "00:11:22:33:44:BB"
        const val C = "00:11:22:33:44:CC"
    }
}
