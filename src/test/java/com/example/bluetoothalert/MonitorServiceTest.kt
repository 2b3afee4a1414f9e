/*
 * Drives BluetoothMonitorService end to end under Robolectric. watchFromTheRow stores the devices,
 * taps each main-screen row's start button and builds the service from the start intent those taps
 * queued. Each test then sends Bluetooth broadcasts and checks what the service left behind:
 * notifications, the started alert screen, the vibrator, the outstanding-alert queue and the
 * stored answers. The service field is shared by the helpers and the @After hook, which destroys
 * whatever was started. Every broadcast is followed by idle(), so the main looper runs the
 * receivers before anything is asserted.
 */
package com.example.bluetoothalert

import android.app.AlarmManager
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import android.widget.TextView

import com.example.bluetoothalert.core.AclConnections
import com.example.bluetoothalert.core.DeviceStore
import com.example.bluetoothalert.core.LinkProfileHints
import com.example.bluetoothalert.core.LinkProber

import java.time.Duration

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Jobs 8, 9 and 11: alerts on a dropped link, answering them, and staying alive. */
class MonitorServiceTest : AppTest() {

    /**
     * Null until watchFromTheRow builds the service. A test that destroys it itself sets it back
     * to null, so stopService does not destroy it a second time.
     */
    private var service: ServiceController<BluetoothMonitorService>? = null

    /**
     * A getter, so each use fetches the shadow anew.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After
    fun stopService() {
        service?.destroy()
    }

    /** Watches [address] from its row and hands the start intent to the service. */
    private fun watchFromTheRow(vararg devices: Pair<String, String>) {
        grantBluetooth()
        devices.forEach { (address, name) -> store(address, name) }
        val main = launchMain().get()
        // One tap per stored device, by row index, in the order the pairs were given.
        devices.indices.forEach { main.row(it).tap(R.id.btnRowStart) }
        // The taps only queue a start intent with the shadow application. nextStartedService takes
        // the first queued one, and startCommand(0, 1) delivers it with flags 0 and start id 1
        // after create, as the system would.
        service = Robolectric.buildService(BluetoothMonitorService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        idle()
    }

    /**
     * The link is reported up before it is reported down, so the service has seen it connected
     * when the disconnect arrives.
     */
    private fun dropLink(address: String) {
        app.sendBroadcast(bluetoothIntent(BluetoothDevice.ACTION_ACL_CONNECTED, address))
        idle()
        app.sendBroadcast(bluetoothIntent(BluetoothDevice.ACTION_ACL_DISCONNECTED, address))
        idle()
    }

    @Test
    fun aDroppedLinkRaisesTheAlert() {
        watchFromTheRow(KEYS to "Keys")
        dropLink(KEYS)

        val notification = notifications.getNotification(BluetoothMonitorService.notificationIdFor(KEYS))
        // The notification text is the label, a colon and the message; the alert screen's message
        // field in the dismiss test shows the message without the label.
        assertEquals("Keys: The link with Keys has dropped", notification.extras.getString("android.text"))
        assertEquals(AlertActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals("Keys", BluetoothMonitorService.findOutstandingAlert(KEYS)!!.label)
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
    }

    @Test
    fun aHeadsetsProfileBroadcastsTeachItsProfileAndItsDropRaisesTheAlert() {
        watchFromTheRow(KEYS to "Keys")
        // Sends a headset connection-state broadcast for KEYS with the given state and lets it
        // run.
        val headset = { state: Int ->
            app.sendBroadcast(bluetoothIntent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, KEYS)
                .putExtra(BluetoothProfile.EXTRA_STATE, state))
            idle()
        }

        headset(BluetoothProfile.STATE_CONNECTED)
        // No ACL broadcast is sent in this test, so both the learned profile and the alert come
        // from the headset broadcasts alone.
        assertEquals(setOf(BluetoothProfile.HEADSET), LinkProfileHints.profilesFor(KEYS))
        headset(BluetoothProfile.STATE_DISCONNECTED)
        assertEquals("Keys", BluetoothMonitorService.findOutstandingAlert(KEYS)!!.label)
    }

    @Test
    fun aCancelledProbesLateAnswerLeavesTheNextProbeOfThatDeviceToSettle() {
        // The adapter is switched on before probeBle opens a GATT connection.
        shadowOf(adapter).setEnabled(true)
        val answers = mutableListOf<Boolean>()
        LinkProber.probeBle(app, KEYS) { _, up -> answers += up }
        // Taken before cancelAll. single() also checks that the first probe opened exactly one
        // GATT.
        val cancelled = shadowOf(adapter.getRemoteDevice(KEYS)).bluetoothGatts.single()
        LinkProber.cancelAll()
        LinkProber.probeBle(app, KEYS) { _, up -> answers += up }

        // The cancelled probe's GATT now reports a connection. The answer list stays empty, so
        // that late report is credited to neither probe.
        shadowOf(cancelled).gattCallback.onConnectionStateChange(cancelled, 0, BluetoothProfile.STATE_CONNECTED)
        assertEquals(emptyList<Boolean>(), answers)
        // Moving the main looper's clock by the probe timeout lets the second probe time out,
        // giving exactly one false answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LinkProber.PROBE_TIMEOUT_MS))
        assertEquals(listOf(false), answers)
    }

    @Test
    fun aReconnectClearsTheAlert() {
        watchFromTheRow(KEYS to "Keys")
        dropLink(KEYS)

        app.sendBroadcast(bluetoothIntent(BluetoothDevice.ACTION_ACL_CONNECTED, KEYS))
        idle()

        // A reconnect both empties the queue and cancels the device's notification.
        assertNull(BluetoothMonitorService.outstandingAlert())
        assertNull(notifications.getNotification(BluetoothMonitorService.notificationIdFor(KEYS)))
    }

    @Test
    fun dismissingTheAlertScreenAnswersTheAlertAndShowsTheNext() {
        watchFromTheRow(KEYS to "Keys", BAG to "Bag")
        dropLink(KEYS)
        // The alert screen is built from the activity intent the first drop started. The second
        // drop then updates this open screen, and the newer alert, Bag, is shown.
        val screen = Robolectric.buildActivity(AlertActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        dropLink(BAG)
        assertEquals("Bag", screen.findViewById<TextView>(R.id.alertDevice).text.toString())

        // The first dismiss answers the shown alert, Bag: it leaves the queue, its outage time is
        // stored, and the screen falls back to the older Keys alert.
        screen.window.decorView.tap(R.id.btnDismiss)
        assertNull(BluetoothMonitorService.findOutstandingAlert(BAG))
        assertTrue(DeviceStore.answeredOutageAt(app, BAG) > 0)
        assertEquals("Keys", screen.findViewById<TextView>(R.id.alertDevice).text.toString())
        assertEquals("The link with Keys has dropped", screen.findViewById<TextView>(R.id.alertMessage).text.toString())

        // Dismissing the last alert empties the queue and finishes the screen.
        screen.window.decorView.tap(R.id.btnDismiss)
        assertNull(BluetoothMonitorService.outstandingAlert())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theNotificationsAnswerActionClearsTheAlert() {
        watchFromTheRow(KEYS to "Keys")
        dropLink(KEYS)
        // The notification's first action is the answer action.
        val answer = notifications.getNotification(BluetoothMonitorService.notificationIdFor(KEYS)).actions[0]
        assertEquals("Got it", answer.title)

        // The action's pending intent is replayed to the running service as a second start
        // command, with start id 2.
        service!!.withIntent(shadowOf(answer.actionIntent).savedIntent).startCommand(0, 2)

        assertNull(BluetoothMonitorService.findOutstandingAlert(KEYS))
        assertNull(notifications.getNotification(BluetoothMonitorService.notificationIdFor(KEYS)))
    }

    @Test
    fun aReviveBroadcastRestartsWatchingThatHasNoHeartbeat() {
        // Watching is on in storage, but no service was started and no heartbeat was written.
        store(KEYS, "Keys", monitoring = true)

        app.sendBroadcast(bluetoothIntent(BluetoothDevice.ACTION_ACL_CONNECTED, KEYS))
        idle()

        // An ACL connect alone makes the app start the monitor, and it also records the link in
        // AclConnections.
        assertEquals(BluetoothMonitorService.ACTION_START_MONITORING, shadowOf(app).nextStartedService.action)
        assertTrue(AclConnections.isConnected(KEYS))
    }

    @Test
    fun theWatchdogAlarmRestartsAStoppedMonitor() {
        watchFromTheRow(KEYS to "Keys")
        // Starting the monitor arms the watchdog alarm.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
        assertNotNull(alarm)
        service!!.destroy()
        service = null
        // Removing the heartbeat makes the watchdog treat the monitor as dead. AppSupportTest
        // shows that a heartbeat younger than about 90 seconds counts as alive.
        app.getSharedPreferences("BluetoothAlertPrefs", 0).edit().remove("watchdog_heartbeat").commit()

        // The alarm's saved broadcast intent is sent by hand, as if the alarm had fired.
        app.sendBroadcast(shadowOf(alarm!!.operation).savedIntent)
        idle()

        assertEquals(BluetoothMonitorService.ACTION_START_MONITORING, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun nothingIsRevivedOnceWatchingIsOff() {
        // Stored without watching turned on.
        store(KEYS, "Keys")

        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        idle()

        // With watching off, a power-connected broadcast starts no service and leaves watching
        // off.
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(DeviceStore.isMonitoring(app))
    }
}
