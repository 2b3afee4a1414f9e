/*
 * Checks MonitoredDevice's address, check-interval and playable-sound helpers and its label and
 * rename rules. It also checks that its JSON form round-trips and that partial input is filled
 * with defaults.
 */
package com.example.bluetoothalert.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The device model: addresses, names, check intervals, sounds and its JSON form. */
class MonitoredDeviceTest {

    @Test
    fun addressesMustBeSixHexPairsAndAreStoredUpperCase() {
        assertTrue(MonitoredDevice.isValidAddress(" 00:1a:22:33:44:FF "))
        // These are rejected: null, empty, dash separators, five or seven pairs, and the non-hex
        // G. Each input is passed as the failure message.
        listOf(null, "", "00-1A-22-33-44-FF", "00:1A:22:33:44", "00:1A:22:33:44:FG", "00:1A:22:33:44:FF:00")
            .forEach { assertFalse(it, MonitoredDevice.isValidAddress(it)) }
        assertEquals("00:1A:22:33:44:FF", MonitoredDevice.normaliseAddress(" 00:1a:22:33:44:ff "))
    }

    @Test
    fun theLabelIsTheNameUnlessItIsBlankOrTheAddress() {
        assertEquals("Keys", MonitoredDevice(A, "Keys").label)
        // A blank name, or one equal to the address, falls back to the address. Renaming trims the
        // new name and applies the same fallback.
        assertEquals(A, MonitoredDevice(A, " ").label)
        assertEquals(A, MonitoredDevice(A, A).label)
        assertEquals("Car keys", MonitoredDevice(A, "Keys").withUpdatedName("  Car keys ").name)
        assertEquals(A, MonitoredDevice(A, "Keys").withUpdatedName("   ").name)
    }

    @Test
    fun checkIntervalsSnapToTheNearestStepAndTiesGoToTheSmaller() {
        // 0 and 1,000 clamp to the end steps 5 and 60. 7 is nearer 5 and 8 is nearer 10. 45 is 15
        // from both 30 and 60, so it takes 30.
        assertEquals(listOf(5, 5, 10, 30, 60), listOf(0, 7, 8, 45, 1_000).map { MonitoredDevice.nearestCheckIntervalStep(it) })
    }

    @Test
    fun aCustomSoundWithoutAUriPlaysTheAlarm() {
        // Only CUSTOM is downgraded, and only when its URI is null or blank. An unknown storage
        // key also reads as ALARM.
        assertEquals(AlertSound.ALARM, MonitoredDevice.playableSound(AlertSound.CUSTOM, null))
        assertEquals(AlertSound.ALARM, MonitoredDevice.playableSound(AlertSound.CUSTOM, " "))
        assertEquals(AlertSound.CUSTOM, MonitoredDevice.playableSound(AlertSound.CUSTOM, "content://tone"))
        assertEquals(AlertSound.RINGTONE, MonitoredDevice.playableSound(AlertSound.RINGTONE, null))
        assertEquals(AlertSound.ALARM, AlertSound.fromStorageKey("bell"))
    }

    @Test
    fun jsonKeepsEverySettingAndReadsOldOrPartialEntriesSafely() {
        val device = MonitoredDevice(A, "Keys", soundEnabled = false, alertSound = AlertSound.CUSTOM,
            alertSoundUri = "content://tone", vibrationEnabled = false, flashlightEnabled = true,
            flashBlink = false, checkIntervalSeconds = 30, monitoring = true)
        assertEquals(device, MonitoredDevice.fromJson(device.toJson()))

        val partial = MonitoredDevice.fromJson(JSONObject(
            """{"address":" 00:11:22:33:44:aa ","alertSound":"custom","alertSoundUri":null,"checkIntervalSeconds":20}"""))
        // The partial entry's address is trimmed and upper-cased and its missing name becomes the
        // address. CUSTOM without a URI becomes ALARM, 20 snaps to 15, and the JSON null URI reads
        // back as null.
        assertEquals(MonitoredDevice(A, A, alertSound = AlertSound.ALARM, checkIntervalSeconds = 15), partial)
        assertNull(partial.alertSoundUri)
    }

    private companion object {
        const val A = "00:11:22:33:44:AA"
    }
}
