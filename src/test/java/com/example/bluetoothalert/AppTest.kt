/*
 * Gives the screen and service tests one shared Robolectric base: the application, its Bluetooth
 * adapter and helpers that store devices, build system Bluetooth intents, run the main looper and
 * read dialogs and toasts. Before each test the language is set to English and the process-wide
 * link caches are emptied; after it the service's callbacks are replaced by no-op ones and the
 * RSSI cache is stopped, so no state leaks from one test into the next. Helpers that click call
 * idle() afterwards, so posted work has run before a test asserts.
 */
package com.example.bluetoothalert

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.example.bluetoothalert.core.AclConnections
import com.example.bluetoothalert.core.AppLocale
import com.example.bluetoothalert.core.BleRssiCache
import com.example.bluetoothalert.core.DeviceStore
import com.example.bluetoothalert.core.LinkProfileHints
import com.example.bluetoothalert.core.MonitoredDevice

import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Shared set-up of the screen and service tests: English text, and no
 * process-wide state carried over from another test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    protected val app: Application = RuntimeEnvironment.getApplication()

    /**
     * A getter, so each read asks BluetoothManager again instead of keeping one adapter.
     */
    protected val adapter: BluetoothAdapter
        get() = app.getSystemService(BluetoothManager::class.java).adapter

    @Before
    fun englishAndClean() {
        // Assertions compare English text, so the language is saved before any screen is built.
        AppLocale.saveLanguage(app, AppLocale.ENGLISH)
        AclConnections.clear()
        LinkProfileHints.clear()
    }

    @After
    fun forgetListeners() {
        // No-op lambdas replace callbacks that could still point at a finished test's screen.
        BluetoothMonitorService.followAlerts {}
        BluetoothMonitorService.followLinkChanges {}
        BleRssiCache.stop()
    }

    protected fun grantBluetooth() = shadowOf(app).grantPermissions(
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.POST_NOTIFICATIONS
    )

    /** The package reports Bluetooth's runtime permissions as not granted, as a phone does before asking. */
    protected fun withoutBluetoothPermissions() {
        // The permissions are removed from the package's requested list in the shadow package
        // manager, so checks for them report not granted.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        info.requestedPermissions = info.requestedPermissions
            .filterNot { it == Manifest.permission.BLUETOOTH_CONNECT || it == Manifest.permission.BLUETOOTH_SCAN }
            .toTypedArray()
    }

    /**
     * Upserts a device with only address, name and the monitoring flag set, the rest left at their
     * defaults, and returns it.
     */
    protected fun store(address: String, name: String, monitoring: Boolean = false): MonitoredDevice =
        MonitoredDevice(address, name, monitoring = monitoring).also { DeviceStore.upsert(app, it) }

    protected fun bluetoothIntent(action: String, address: String): Intent =
        Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address))

    /**
     * Runs only the tasks already due on the main looper; the clock is not moved.
     */
    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The cast fails the test when the latest dialog is not an appcompat AlertDialog.
     */
    protected fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** Taps entry [index] of the latest dialog's list. */
    protected fun pick(index: Int) {
        // The item id comes from the list's adapter, as a real tap would pass it.
        latestDialog().listView.let { it.performItemClick(null, index, it.adapter.getItemId(index)) }
        idle()
    }

    /**
     * Null when no toast has been shown yet.
     */
    protected fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * The title is read from appcompat's title view; !! fails the test when the dialog has none.
     */
    protected fun dialogTitle(): String =
        latestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    protected fun dialogMessage(): String =
        latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * The controller is returned, not the activity, so a test can keep it and read the activity
     * again later.
     */
    protected fun launchMain(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup()

    /** The device row at [index] of the main screen. */
    protected fun MainActivity.row(index: Int): View =
        findViewById<LinearLayout>(R.id.deviceContainer).getChildAt(index)

    protected fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    protected fun View.tap(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    protected companion object {
        /**
         * Fixed addresses in the upper-case form that the store keeps, so lookups match.
         */
        const val KEYS = "00:11:22:33:44:55"
        const val BAG = "66:77:88:99:AA:BB"
    }
}

/** Puts the trial's first run ten days back, so the three-day trial is over. */
fun AppTest.endTrial() {
    // Writes the first-run time straight into the preferences: 10 × 24 × 3600 × 1000 = 864,000,000
    // ms before now; commit() is synchronous, so the next licence check sees it.
    RuntimeEnvironment.getApplication().getSharedPreferences("BluetoothAlertPrefs", 0).edit()
        .putLong("license_first_run", System.currentTimeMillis() - 10L * 24 * 3600 * 1000).commit()
}
