/*
 * Drives the add-device screen through Robolectric: each test builds shadowed Bluetooth devices
 * with device(), sets the adapter's state, opens the screen with open(), then feeds it the
 * system's broadcasts for found devices, bond changes and a finished discovery. After each
 * broadcast the main looper is run with idle(), or moved on with waitFor() so that delayed tasks
 * fire, before rows, toasts and DeviceStore are read. Permissions and bonded devices are set
 * before open(), and the lists are read straight after it with no further refresh.
 */
package com.example.bluetoothalert

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

import com.example.bluetoothalert.core.AclConnections
import com.example.bluetoothalert.core.DeviceStore

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 3 and 4: adding a paired, nearby or typed-in device. */
class AddDeviceTest : AppTest() {

    /**
     * setup() takes the activity through create, start and resume, so its lists are drawn before
     * the test reads them.
     */
    private fun open(): AddDeviceActivity =
        Robolectric.buildActivity(AddDeviceActivity::class.java).setup().get()

    /**
     * Returns the children of the container in screen order, or an empty list when it has none;
     * callers that use single() need exactly one row.
     */
    private fun AddDeviceActivity.rows(id: Int): List<View> =
        findViewById<LinearLayout>(id).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    /**
     * The name and bond state are set on the shadow of the adapter's remote device; the default
     * BOND_NONE stands for a device that is not paired.
     */
    private fun device(address: String, name: String, bond: Int = BluetoothDevice.BOND_NONE): BluetoothDevice =
        adapter.getRemoteDevice(address).also {
            shadowOf(it).setName(name)
            shadowOf(it).setBondState(bond)
        }

    private fun found(device: BluetoothDevice) {
        // The device travels as EXTRA_DEVICE, as the system sends it, and idle() lets the screen's
        // receiver run before anything is asserted.
        app.sendBroadcast(bluetoothIntent(BluetoothDevice.ACTION_FOUND, device.address))
        idle()
    }

    private fun bondChanged(device: BluetoothDevice, state: Int) {
        // Reports a bond leaving BONDING for [state], so BOND_BONDED stands for a finished pairing
        // and BOND_NONE for a declined one.
        app.sendBroadcast(
            bluetoothIntent(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device.address)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
        )
        idle()
    }

    /**
     * Unlike idle(), this moves the looper's clock forward, so tasks posted with a delay of up to
     * [seconds] run.
     */
    private fun waitFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun aPairedDeviceShowsInItsListAndATapAddsIt() {
        grantBluetooth()
        shadowOf(adapter).setBondedDevices(setOf(device(KEYS, "Keys"), device(BAG, "Bag")))
        // Only KEYS has a link record, so it is expected alone in the first list as connected, and
        // BAG in the second list as not heard.
        AclConnections.record(KEYS, true)
        val screen = open()

        val online = screen.rows(R.id.pairedContainer).single()
        assertEquals(listOf("Keys", KEYS, "connected"),
            listOf(online.text(R.id.txtPairedName), online.text(R.id.txtPairedAddress), online.text(R.id.txtPairedState)))
        assertEquals("not heard", screen.rows(R.id.pairedRestContainer).single().text(R.id.txtPairedState))

        online.performClick()
        assertEquals("Keys", DeviceStore.find(app, KEYS)!!.name)
        assertEquals("Device added", toast())
        // A second tap on the same row must not add it again; the duplicate is refused with its
        // own toast.
        online.performClick()
        assertEquals("This device is already added", toast())
    }

    @Test
    fun withoutPairedDevicesTheScreenSaysSo() {
        grantBluetooth()
        val screen = open()

        // With no bonded devices the hint text is shown and the title of the second list is
        // hidden.
        assertEquals("No paired devices", screen.window.decorView.text(R.id.txtPairedHint))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.txtPairedRestTitle).visibility)
    }

    @Test
    fun anAddressTypedInIsStoredNormalisedUnderItsNameOrItsAddress() {
        val screen = open()
        // Surrounding spaces and a lower-case digit are expected to be trimmed and upper-cased,
        // and with no name typed the address becomes the name.
        screen.findViewById<EditText>(R.id.txtManualAddress).setText(" 00:11:22:33:44:5a ")
        screen.window.decorView.tap(R.id.btnAddManual)

        assertEquals("00:11:22:33:44:5A", DeviceStore.find(app, "00:11:22:33:44:5A")!!.name)
        assertEquals("Device added", toast())
        assertEquals("", screen.window.decorView.text(R.id.txtManualAddress))

        screen.findViewById<EditText>(R.id.txtManualAddress).setText(BAG)
        screen.findViewById<EditText>(R.id.txtManualName).setText("Bag")
        screen.window.decorView.tap(R.id.btnAddManual)
        assertEquals("Bag", DeviceStore.find(app, BAG)!!.label)
    }

    @Test
    fun aMalformedAddressIsRefused() {
        val screen = open()
        // Five octets instead of six are refused, and nothing is stored.
        screen.findViewById<EditText>(R.id.txtManualAddress).setText("00:11:22:33:44")
        screen.window.decorView.tap(R.id.btnAddManual)

        assertEquals("That is not a Bluetooth address", toast())
        assertEquals(emptyList<Any>(), DeviceStore.devices(app))
    }

    @Test
    fun aScanListsNearbyDevicesByTrustAndCountsThem() {
        grantBluetooth()
        val screen = open()
        // A second tap while the search runs starts it afresh.
        repeat(2) { screen.window.decorView.tap(R.id.btnScan) }
        assertEquals("Searching…", screen.window.decorView.text(R.id.txtScanStatus))

        // The bonded device is expected to read "tap to add" and the unbonded one "tap to pair",
        // in this row order.
        found(device(KEYS, "Keys", BluetoothDevice.BOND_BONDED))
        found(device(BAG, "Bag"))
        app.sendBroadcast(android.content.Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        waitFor(15)

        assertEquals(listOf("tap to add", "tap to pair"), screen.rows(R.id.nearbyContainer).map { it.text(R.id.txtPairedState) })
        assertEquals("Found 2 devices", screen.window.decorView.text(R.id.txtScanStatus))
        assertEquals("Search again", screen.window.decorView.text(R.id.btnScan))
        // No LE scan callback may be left registered once the search is over.
        assertEquals(emptySet<Any>(), shadowOf(adapter.bluetoothLeScanner).scanCallbacks)
    }

    @Test
    fun aNearbyDeviceIsAddedOncePairingIsConfirmed() {
        grantBluetooth()
        // With a created bond the shadow lets createBond succeed, so the tap starts a pairing
        // instead of failing.
        val bag = device(BAG, "Bag").also { shadowOf(it).setCreatedBond(true) }
        val screen = open()
        screen.window.decorView.tap(R.id.btnScan)
        found(bag)

        screen.rows(R.id.nearbyContainer).single().performClick()
        assertEquals("Waiting for the pairing…", screen.window.decorView.text(R.id.txtScanStatus))
        assertEquals("Confirm the pairing on both devices", toast())

        // The device is stored only after the bond reaches BOND_BONDED, not at the tap.
        bondChanged(bag, BluetoothDevice.BOND_BONDED)
        assertEquals("Bag", DeviceStore.find(app, BAG)!!.name)
        assertEquals("Device added", toast())
    }

    @Test
    fun aPairingThatIsRefusedDeclinedOrLeftUnconfirmedAddsNothing() {
        grantBluetooth()
        val bag = device(BAG, "Bag")
        val screen = open()
        screen.window.decorView.tap(R.id.btnScan)
        found(bag)
        val row = screen.rows(R.id.nearbyContainer).single()

        // createBond fails here by default, which gives the first toast.
        row.performClick()
        assertEquals("Pairing could not start", toast())

        shadowOf(bag).setCreatedBond(true)
        row.performClick()
        bondChanged(bag, BluetoothDevice.BOND_NONE)
        assertEquals("Pairing was declined", toast())

        shadowOf(bag).setBondState(BluetoothDevice.BOND_NONE)
        // No bond broadcast follows this tap, so the 15 s wait runs into the screen's time limit;
        // after all three cases nothing is stored.
        row.performClick()
        waitFor(15)
        assertEquals("Pairing was not confirmed in time", toast())
        assertNull(DeviceStore.find(app, BAG))
    }

    @Test
    fun aScanAsksForMissingPermissionsAndIsNotStartedWhenRefused() {
        // The two Bluetooth permissions are withheld, so the scan button must ask for them in this
        // order and, when both are denied, leave the status line empty.
        withoutBluetoothPermissions()
        val screen = open()
        screen.window.decorView.tap(R.id.btnScan)

        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
            request.requestedPermissions.toList())
        // onRequestPermissionsResult is deprecated on the activity, hence the suppression.
        @Suppress("DEPRECATION")
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(2) { PackageManager.PERMISSION_DENIED })
        assertEquals("Bluetooth permission required", toast())
        assertEquals("", screen.window.decorView.text(R.id.txtScanStatus))
    }
}
