/*
 * Checks the main screen's dialogs: the test-alert chooser, the licence dialog, the permission
 * checks, the log, the language choice and diagnostics. Each test sets state through the store,
 * link records or the licence preferences, launches the main screen, taps a button or chooses a
 * menu entry, then finds the dialog through AppTest's latestDialog() and reads its title, message
 * or views. walk() and dialogViews() search the dialog's whole view tree, so buttons built inside
 * its layout can be found by their text and clicked.
 */
package com.example.bluetoothalert

import android.Manifest
import android.content.ClipboardManager
import android.content.DialogInterface
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.example.bluetoothalert.core.AclConnections
import com.example.bluetoothalert.core.AppLog
import com.example.bluetoothalert.core.License

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenu

/** Jobs 10 and 12 to 16: the main screen's dialogs. */
class MainDialogsTest : AppTest() {

    private fun MainActivity.tap(id: Int) = window.decorView.tap(id)

    /** Chooses the menu entry titled [title], as the action bar's overflow does. */
    private fun MainActivity.menu(title: String) {
        // The menu is inflated into a RoboMenu and the entry chosen by title; single() fails the
        // test when no entry or more than one has that title.
        val menu = RoboMenu(this)
        onCreateOptionsMenu(menu)
        onOptionsItemSelected((0 until menu.size()).map { menu.getItem(it) }.single { it.title == title })
        idle()
    }

    private fun dialogButton(which: Int): Button = latestDialog().getButton(which)

    /**
     * Depth-first, with each view listed before its children, so views come out in layout order.
     */
    private fun walk(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { walk(group.getChildAt(it)) } } ?: emptyList())

    /** The latest dialog's views of type [T], in order. */
    private inline fun <reified T : View> dialogViews(): List<T> =
        walk(latestDialog().window!!.decorView).filterIsInstance<T>()

    private fun clickDialogButton(label: String) {
        // Exactly one button in the dialog may carry [label].
        dialogViews<Button>().single { it.text.toString() == label }.performClick()
        idle()
    }

    @Test
    fun aTestAlertGoesToTheReachableDeviceChosen() {
        store(KEYS, "Keys")
        store(BAG, "Bag")
        // Only KEYS has a link, so the chooser is expected to list it alone, followed by the entry
        // for all devices.
        AclConnections.record(KEYS, true)
        val main = launchMain().get()

        main.tap(R.id.btnTest)
        assertEquals("Test the alert on", dialogTitle())
        assertEquals(listOf("Keys", "All devices"), (0..1).map { latestDialog().listView.adapter.getItem(it).toString() })
        pick(0)

        val test = shadowOf(app).nextStartedService
        // Picking the device starts the service with the test-alert action and that device's
        // address.
        assertEquals(BluetoothMonitorService.ACTION_TEST_ALERT, test.action)
        assertEquals(KEYS, test.getStringExtra(BluetoothMonitorService.EXTRA_DEVICE_ADDRESS))
    }

    @Test
    fun aTestAlertNeedsADeviceThatIsReachableAndALicence() {
        val main = launchMain().get()
        main.tap(R.id.btnTest)
        // The three refusals come in this order: no device stored, no device reachable, then no
        // licence once the trial is over.
        assertEquals("Add a device first", toast())

        store(KEYS, "Keys")
        main.tap(R.id.btnTest)
        assertEquals("No watched device is reachable now", toast())

        AclConnections.record(KEYS, true)
        endTrial()
        main.tap(R.id.btnTest)
        pick(1)
        // With the trial over, choosing all devices starts no service and opens the licence dialog
        // instead.
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("Licence", dialogTitle())
    }

    @Test
    fun aKeyThatIsNotIssuedIsRefusedAndTheTrialStillLicenses() {
        val main = launchMain().get()
        assertEquals("Trial: 3 day(s) left", main.window.decorView.text(R.id.txtLicense))

        main.tap(R.id.txtLicense)
        assertEquals("Trial: 3 day(s) left", dialogMessage())
        // The licence dialog holds exactly one text field for the key.
        dialogViews<EditText>().single().setText("ABCD-EFGH-2345")
        dialogButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        assertEquals("This key is not valid", toast())
        // A refused key does not end the trial: the app stays licensed and the line is unchanged.
        assertTrue(License.isLicensed(app))
        assertEquals("Trial: 3 day(s) left", main.window.decorView.text(R.id.txtLicense))
    }

    @Test
    fun theLicenceLineSaysWhenTheTrialIsOver() {
        endTrial()
        assertEquals("The trial is over: enter a key", launchMain().get().window.decorView.text(R.id.txtLicense))
    }

    @Test
    fun thePermissionsDialogListsEachCheckWithTheButtonThatResolvesIt() {
        withoutBluetoothPermissions()
        val main = launchMain().get()
        main.tap(R.id.btnPermissions)

        // EditText is a TextView too, so input fields are filtered out before the texts are
        // compared.
        val texts = dialogViews<TextView>().filterNot { it is EditText }.map { it.text.toString() }
        assertTrue(texts.containsAll(listOf("Bluetooth: missing", "Grant", "Notifications: OK",
            "No battery limits: missing", "Battery settings")))
        clickDialogButton("Grant")
        // Grant asks for the same two Bluetooth permissions, in the same order, as the add-device
        // screen does.
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
            shadowOf(main).lastRequestedPermission.requestedPermissions.toList())

        // The dialog is opened again before its battery button is used.
        main.tap(R.id.btnPermissions)
        clickDialogButton("Battery settings")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun theLogCanBeReadAndCopied() {
        AppLog.log(app, "Tag", "hello log")
        val main = launchMain().get()
        main.tap(R.id.btnLogs)

        // The message is expected to end with the entry in the form "tag: text" and a line break.
        assertTrue(dialogMessage().endsWith("Tag: hello log\n"))
        dialogButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The clipboard must hold the whole log as AppLog.read returns it.
        assertEquals(AppLog.read(app), app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("Log copied", toast())
    }

    @Test
    fun anEmptyLogSaysSoAndOffersNoCopy() {
        launchMain().get().tap(R.id.btnLogs)

        assertEquals("The log is empty", dialogMessage())
        // With an empty log the copy button is hidden rather than removed.
        assertEquals(View.GONE, dialogButton(DialogInterface.BUTTON_POSITIVE).visibility)
    }

    @Test
    fun choosingALanguageRedrawsTheScreenInIt() {
        val controller: ActivityController<MainActivity> = launchMain()
        assertEquals("Watched devices", controller.get().window.decorView.text(R.id.txtTitle))

        controller.get().menu("Language")
        // Entry 1 of the language list is expected to be Russian, and the title is read again
        // through the same controller.
        pick(1)

        assertEquals("Отслеживаемые устройства", controller.get().window.decorView.text(R.id.txtTitle))
    }

    @Test
    fun diagnosticsReportEachWatchedDeviceAndRefresh() {
        store(KEYS, "Keys", monitoring = true)
        val main = launchMain().get()
        main.menu("Diagnostics")

        assertEquals("Diagnostics", dialogTitle())
        // Each device is listed as its name, two spaces and its address.
        assertTrue(dialogMessage().lines().containsAll(listOf("Monitor: running", "Keys  $KEYS")))

        store(BAG, "Bag")
        // BAG was stored after the dialog opened; the neutral button must rebuild the text, with
        // no idle() in between.
        dialogButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        assertTrue(dialogMessage().lines().contains("Bag  $BAG"))
    }
}
