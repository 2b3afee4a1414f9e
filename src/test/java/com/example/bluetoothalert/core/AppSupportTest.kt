/*
 * Checks four helpers that keep state in the app's shared preferences or in system services. They
 * are AppLocale's language normalising, AppLog's size-capped log, MonitorWatchdog's heartbeat and
 * alarm, and BluetoothDiagnostics' report, which is built from a Snapshot value.
 */
package com.example.bluetoothalert.core

import android.app.AlarmManager
import android.bluetooth.BluetoothProfile
import android.content.Context

import com.example.bluetoothalert.MonitorWatchdogReceiver

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The language, the app log, the watchdog's heartbeat and the diagnostics report. */
@RunWith(RobolectricTestRunner::class)
class AppSupportTest {

    private val app: Context = RuntimeEnvironment.getApplication()

    @Test
    fun languagesNormaliseByTheirPrefixAndFallBackToRussian() {
        // Surrounding spaces, case, and a region suffix after "_" or "-" are dropped. An unknown
        // language or null gives "ru".
        assertEquals(listOf("ru", "ru", "en", "ru", "ru"),
            listOf(" RU ", "ru_by", "en-GB", "de", null).map { AppLocale.normalize(it) })
    }

    @Test
    fun theLogKeepsItsNewestWholeLinesWithinItsLimit() {
        // Each line is about 126 characters with its time stamp and tag. So 1,300 lines come to
        // roughly 164,000 characters, and the oldest must be dropped to stay within 120,000.
        val line = "x".repeat(100)
        repeat(1_300) { AppLog.log(app, "Tag", "$it $line") }

        val log = AppLog.read(app)
        assertTrue(log.length <= 120_000)
        // The first remaining line still matches the whole pattern, so trimming removes whole
        // lines, never part of one.
        assertTrue(log.lines().first().matches(Regex("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d Tag: \\d+ x+")))
        // The last line written is kept.
        assertTrue(log.endsWith("Tag: 1299 $line\n"))
    }

    @Test
    fun theMonitorIsAliveOnlyWithARecentHeartbeat() {
        assertFalse(MonitorWatchdog.isAlive(app))
        MonitorWatchdog.beat(app)
        assertTrue(MonitorWatchdog.isAlive(app))
        MonitorWatchdog.forget(app)
        assertFalse(MonitorWatchdog.isAlive(app))

        val prefs = app.getSharedPreferences("BluetoothAlertPrefs", Context.MODE_PRIVATE)
        // A heartbeat 89 seconds old still counts as alive and one 91 seconds old does not, which
        // puts the cut-off between them.
        prefs.edit().putLong("watchdog_heartbeat", System.currentTimeMillis() - 89_000L).commit()
        assertTrue(MonitorWatchdog.isAlive(app))
        prefs.edit().putLong("watchdog_heartbeat", System.currentTimeMillis() - 91_000L).commit()
        assertFalse(MonitorWatchdog.isAlive(app))
    }

    @Test
    fun theWatchdogAlarmIsArmedOnceAndCancelled() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        MonitorWatchdog.schedule(app, MonitorWatchdogReceiver::class.java)
        // Scheduling twice still leaves one alarm.
        MonitorWatchdog.schedule(app, MonitorWatchdogReceiver::class.java)
        assertEquals(1, alarms.scheduledAlarms.size)
        assertEquals(MonitorWatchdog.ACTION, shadowOf(alarms.nextScheduledAlarm!!.operation).savedIntent.action)

        MonitorWatchdog.cancel(app, MonitorWatchdogReceiver::class.java)
        assertNull(alarms.nextScheduledAlarm)
    }

    @Test
    fun theReportTellsARefusedQueryFromAnEmptyOneAndDescribesEachDevice() {
        // Only the named set and the device list vary; every other field is fixed.
        fun snapshot(named: Set<String>?, devices: List<BluetoothDiagnostics.Device>) = BluetoothDiagnostics.Snapshot(
            adapterEnabled = true, connectGranted = false, scanGranted = true, monitoring = false,
            namedConnected = named, bonded = setOf(A), profilesUp = emptySet(), devices = devices)

        val empty = BluetoothDiagnostics.report(snapshot(emptySet(), emptyList()))
        assertTrue(empty.containsAll(listOf("Bluetooth adapter: on", "android.permission.BLUETOOTH_CONNECT: MISSING",
            "BLUETOOTH_SCAN: granted", "Monitor: stopped", "Paired devices visible: 1",
            "Named as connected: none (the query answered nothing)", "Adapter profiles up: none")))
        // With no devices, the report ends with a blank line and this sentence.
        assertEquals(listOf("", "No devices are being watched."), empty.takeLast(2))

        val device = BluetoothDiagnostics.Device("Keys", A, bonded = true, namedConnected = false,
            seenProfiles = setOf(BluetoothProfile.A2DP, BluetoothProfile.HEADSET, 11), status = LinkStatus.NOT_PAIRED)
        val report = BluetoothDiagnostics.report(snapshot(null, listOf(device)))
        // A null named set reads as an unavailable query, while an empty set reads as a query that
        // answered nothing.
        assertTrue(report.contains("Named as connected: query unavailable"))
        // Known profiles print by name and an unknown number prints as "profile N". The order is
        // not the set's insertion order: HEADSET comes before A2DP.
        assertEquals(listOf("Keys  $A",
            "  paired: yes   named connected: no   seen on: HEADSET, A2DP, profile 11   shown as: not paired"),
            report.takeLast(2))
    }

    private companion object {
        const val A = "00:11:22:33:44:AA"
    }
}
