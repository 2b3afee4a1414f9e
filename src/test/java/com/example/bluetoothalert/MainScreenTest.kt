/*
 * Checks the main screen: its start from the launcher, one row per stored device with a status
 * lamp and signal, the row's watch button, and watching being resumed when the screen opens. Link
 * state comes from AclConnections, a headset profile proxy or DeviceStore, and signal from
 * BleRssiCache; each is set before launchMain() unless the test checks a redraw. lamp() reads the
 * colour from the row's indicator tint, and the tests compare it with the app's lamp colours.
 */
package com.example.bluetoothalert

import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.res.ColorStateList
import android.view.View

import com.example.bluetoothalert.core.AclConnections
import com.example.bluetoothalert.core.BleRssiCache
import com.example.bluetoothalert.core.DeviceStore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/** Jobs 1, 2, 7 and 11: the start, the device rows, watching from a row, and resuming it. */
class MainScreenTest : AppTest() {

    @Test
    fun theLauncherStartsTheMainScreenInRussianUntilALanguageIsChosen() {
        // Clearing the preferences removes the English set by AppTest, so the screen is expected
        // in Russian.
        app.getSharedPreferences("BluetoothAlertPrefs", 0).edit().clear().commit()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertTrue(app is PhoneApplication)
        assertEquals("Отслеживаемые устройства", main.window.decorView.text(R.id.txtTitle))
        assertEquals("Устройств пока нет: добавьте одно, чтобы следить за ним.", main.window.decorView.text(R.id.txtStatus))
    }

    @Test
    fun eachDeviceHasARowWithItsLampAndSignal() {
        // Three devices: KEYS watched, linked and with a signal of -61 dBm; BAG linked but not
        // watched; the wallet never linked.
        grantBluetooth()
        store(KEYS, "Keys", monitoring = true)
        store(BAG, "Bag")
        store(LOST, "Wallet")
        AclConnections.record(KEYS, true)
        AclConnections.record(BAG, true)
        // The cache is started for KEYS before its reading is recorded; AppTest stops it after the
        // test.
        BleRssiCache.start(app, setOf(KEYS))
        BleRssiCache.record(KEYS, -61, System.currentTimeMillis())

        val main = launchMain().get()

        assertEquals("Watching 1 device", main.window.decorView.text(R.id.txtStatus))
        val keys = main.row(0)
        assertEquals("Keys", keys.text(R.id.txtDeviceName))
        assertEquals(KEYS, keys.text(R.id.txtDeviceAddress))
        assertEquals("Signal: -61 dBm", keys.text(R.id.txtRssi))
        assertEquals("Stop", keys.text(R.id.btnRowStart))
        // Rows are expected in the order the devices were stored, with lamps ok, warn and lost.
        assertEquals(listOf(R.color.lamp_ok, R.color.lamp_warn, R.color.lamp_lost).map { main.getColor(it) },
            (0..2).map { lamp(main.row(it)) })
        // BAG has no signal reading, so its signal line is hidden.
        assertEquals(View.GONE, main.row(1).findViewById<View>(R.id.txtRssi).visibility)
        assertEquals("Watch", main.row(1).text(R.id.btnRowStart))
    }

    @Test
    fun aDeviceLinkedOnlyThroughAnAudioProfileShowsAsUp() {
        grantBluetooth()
        val headset = Shadow.newInstanceOf(BluetoothHeadset::class.java)
        // KEYS is connected only through the headset proxy, with no link record, yet its lamp is
        // expected to show warn, as a linked, unwatched device's does.
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice(KEYS))
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset)
        store(KEYS, "Keys")

        assertEquals(app.getColor(R.color.lamp_warn), lamp(launchMain().get().row(0)))
    }

    @Test
    fun theScreenRedrawsWhenTheServiceReportsALinkChange() {
        store(KEYS, "Keys", monitoring = true)
        val main = launchMain().get()
        assertEquals(main.getColor(R.color.lamp_lost), lamp(main.row(0)))

        // The new link is recorded while the screen is open, so only the service's callback can
        // make it redraw.
        AclConnections.record(KEYS, true)
        DeviceStore.setLinkState(app, KEYS, true)
        // The service tells the open screen through followLinkChanges.
        Robolectric.buildService(BluetoothMonitorService::class.java).create().destroy()
        idle()

        assertEquals(main.getColor(R.color.lamp_ok), lamp(main.row(0)))
    }

    @Test
    fun theRowButtonStartsAndStopsWatchingTheDevice() {
        store(KEYS, "Keys")
        val main = launchMain().get()

        // The first tap stores the device as watched, starts the service and relabels the button;
        // the second tap leaves no watched device, so the service is stopped.
        main.row(0).tap(R.id.btnRowStart)
        assertTrue(DeviceStore.find(app, KEYS)!!.monitoring)
        assertEquals(BluetoothMonitorService.ACTION_START_MONITORING, shadowOf(app).nextStartedService.action)
        assertEquals("Watching Keys", toast())
        assertEquals("Stop", main.row(0).text(R.id.btnRowStart))

        main.row(0).tap(R.id.btnRowStart)
        assertFalse(DeviceStore.isMonitoring(app))
        assertEquals(BluetoothMonitorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals("Watch", main.row(0).text(R.id.btnRowStart))
    }

    @Test
    fun openingTheScreenResumesWatchingThatHasStoppedAndOnlyThen() {
        store(KEYS, "Keys")
        // A device that is not watched gives no start; one stored as watched makes the next launch
        // start the service.
        launchMain()
        assertNull(shadowOf(app).nextStartedService)

        store(KEYS, "Keys", monitoring = true)
        launchMain()
        assertEquals(BluetoothMonitorService.ACTION_START_MONITORING, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun aStartRefusedForWantOfALicenceIsToldAndLeavesTheDeviceUnwatched() {
        endTrial()
        store(KEYS, "Keys")
        val main = launchMain().get()

        // With the trial over, the tap starts no service, leaves the device unwatched, tells why
        // and opens the licence dialog.
        main.row(0).tap(R.id.btnRowStart)

        assertNull(shadowOf(app).nextStartedService)
        assertFalse(DeviceStore.isMonitoring(app))
        assertEquals("No licence: watching cannot start", toast())
        assertEquals("Licence", dialogTitle())
        assertEquals("The trial is over: enter a key", dialogMessage())
    }

    /**
     * The cast fails the test when the indicator has no background tint.
     */
    private fun lamp(row: View): Int =
        (row.findViewById<View>(R.id.viewIndicator).backgroundTintList as ColorStateList).defaultColor

    private companion object {
        /**
         * An address never given a link in these tests, so its row shows the lost lamp.
         */
        const val LOST = "AA:BB:CC:DD:EE:FF"
    }
}
