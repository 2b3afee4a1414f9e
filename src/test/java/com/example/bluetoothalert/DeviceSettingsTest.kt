/*
 * Tests a device's settings screen by opening it the way the main screen's row does: the tap's
 * started intent is taken from the shadow application and used to build the activity. Each test
 * edits views or taps buttons, then checks what DeviceStore holds, the toast shown, the service
 * stop recorded, and whether the screen is finishing. A device must be stored before
 * openFromTheRow(), as row 0 must exist; the flashlight switches depend on whether addFlashlight()
 * registered a camera first.
 */
package com.example.bluetoothalert

import android.app.Activity
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.RingtoneManager
import android.net.Uri
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SeekBar

import com.example.bluetoothalert.core.AlertSound
import com.example.bluetoothalert.core.DeviceStore
import com.example.bluetoothalert.core.MonitoredDevice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** Jobs 5 and 6: a device's settings, and removing it. */
class DeviceSettingsTest : AppTest() {

    /** Opens the settings of the first row, as its button does. */
    private fun openFromTheRow(): DeviceSettingsActivity {
        // nextStartedActivity consumes the intent that the row's button started, so it is read
        // once per opening.
        launchMain().get().row(0).tap(R.id.btnOpenSettings)
        return Robolectric.buildActivity(DeviceSettingsActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    private fun DeviceSettingsActivity.switch(id: Int): CompoundButton = findViewById(id)

    /**
     * Registers camera "0" with a flash on the shadow CameraManager; without this call no camera
     * is known, which the flashlight test depends on.
     */
    private fun addFlashlight() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    @Test
    fun editedSettingsAreSavedWithTheDevice() {
        addFlashlight()
        store(KEYS, "Keys")
        val screen = openFromTheRow()
        val view = screen.window.decorView
        assertEquals("Keys", view.text(R.id.txtDeviceNameInput))
        // A device stored with defaults shows a 5 s check interval.
        assertEquals("Check every 5 s", view.text(R.id.txtCheckInterval))

        // The name is expected to be saved trimmed as "Car keys".
        screen.findViewById<EditText>(R.id.txtDeviceNameInput).setText("  Car keys ")
        // The test expects slider position 3 to be saved as a 30 s interval.
        screen.findViewById<SeekBar>(R.id.seekCheckInterval).progress = 3
        screen.switch(R.id.swVibration).isChecked = false
        screen.switch(R.id.swFlashlight).isChecked = true
        screen.switch(R.id.swFlashBlink).isChecked = false
        view.tap(R.id.btnAlertSound)
        // Entry 1 of the sound list is expected to be the notification sound.
        pick(1)
        // This tap starts watching at once, so the button reads Stop and the saved device has
        // monitoring set.
        view.tap(R.id.btnMonitorDevice)
        assertEquals("Stop", view.text(R.id.btnMonitorDevice))
        assertEquals("Alert sound: Notification", view.text(R.id.txtAlertSoundLabel))
        view.tap(R.id.btnSaveDevice)

        // Data class equality compares every field, so any change beyond the edits made above
        // fails the test.
        assertEquals(
            MonitoredDevice(KEYS, "Car keys", alertSound = AlertSound.NOTIFICATION, vibrationEnabled = false,
                flashlightEnabled = true, flashBlink = false, checkIntervalSeconds = 30, monitoring = true),
            DeviceStore.find(app, KEYS)
        )
        assertEquals("Settings saved", toast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun withoutAFlashlightItsSwitchesAreOffAndDisabled() {
        // Both flashlight flags are stored as on, but no camera is registered, so the screen must
        // show them off and disabled.
        DeviceStore.upsert(app, MonitoredDevice(KEYS, "Keys", flashlightEnabled = true, flashBlink = true))
        val screen = openFromTheRow()

        listOf(R.id.swFlashlight, R.id.swFlashBlink).forEach {
            assertFalse(screen.switch(it).isChecked)
            assertFalse(screen.switch(it).isEnabled)
        }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.txtFlashUnavailable).visibility)
        assertEquals("This phone has no flashlight", screen.window.decorView.text(R.id.txtFlashUnavailable))
    }

    @Test
    fun aSoundPickedFromTheSystemPickerIsKeptAsCustom() {
        store(KEYS, "Keys")
        val screen = openFromTheRow()
        screen.window.decorView.tap(R.id.btnAlertSound)
        // Entry 3 does not choose a sound; it opens the system ringtone picker for a result.
        pick(3)
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.action)

        val tone = Uri.parse("content://media/internal/audio/media/7")
        // The picker's result carries the chosen URI, which is saved as a custom sound with the
        // URI's string form.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone))
        assertEquals("Alert sound: chosen sound", screen.window.decorView.text(R.id.txtAlertSoundLabel))
        screen.window.decorView.tap(R.id.btnSaveDevice)

        val saved = DeviceStore.find(app, KEYS)!!
        assertEquals(AlertSound.CUSTOM to tone.toString(), saved.alertSound to saved.alertSoundUri)
    }

    @Test
    fun anAddressThatIsNoLongerStoredClosesTheScreen() {
        // Built straight from intent() for an address never stored, so the screen finds no device,
        // tells so and finishes.
        val screen = Robolectric.buildActivity(DeviceSettingsActivity::class.java,
            DeviceSettingsActivity.intent(app, KEYS)).setup().get()

        assertEquals("This device is no longer in the list", toast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun removingAfterConfirmingForgetsTheDeviceAndItsLinkAndStopsWatching() {
        store(KEYS, "Keys", monitoring = true)
        // A stored link state is set as well, so the test can check that removal forgets it too.
        DeviceStore.setLinkState(app, KEYS, true)
        val screen = openFromTheRow()

        screen.window.decorView.tap(R.id.btnRemoveDevice)
        assertEquals("Remove device?", dialogTitle())
        assertEquals("Keys will no longer be watched.", dialogMessage())
        // The positive button confirms; only after it is the device removed.
        latestDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        assertNull(DeviceStore.find(app, KEYS))
        assertNull(DeviceStore.linkState(app, KEYS))
        assertEquals("Device removed", toast())
        // KEYS was the only watched device, so removing it stops the monitor service.
        assertEquals(BluetoothMonitorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(screen.isFinishing)
    }
}
