package com.example.bluetoothalert

import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog

import com.example.bluetoothalert.core.AppHealth
import com.example.bluetoothalert.core.AppLocale
import com.example.bluetoothalert.core.AppLog
import com.example.bluetoothalert.core.BluetoothAccess
import com.example.bluetoothalert.core.BluetoothDiagnostics
import com.example.bluetoothalert.core.BluetoothLinks
import com.example.bluetoothalert.core.DeviceDiscovery
import com.example.bluetoothalert.core.DeviceLinkStatus
import com.example.bluetoothalert.core.DeviceReachability
import com.example.bluetoothalert.core.DeviceStore
import com.example.bluetoothalert.core.License
import com.example.bluetoothalert.core.LinkProfileHints
import com.example.bluetoothalert.core.LinkStatus
import com.example.bluetoothalert.core.MonitoredDevice

import java.text.DateFormat
import java.util.Date

/**
 * The main screen's dialogs: test alert, licence, permissions, log, language
 * and diagnostics.
 */
class MainDialogs(private val activity: MainActivity) {

    private val grant = activity.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { activity.render() }

    /** Offers the devices reachable now, and all of them, for a test alert. */
    fun testAlert() {
        val devices = DeviceStore.devices(activity)
        if (devices.isEmpty()) return activity.toast(activity.getString(R.string.add_device_first))
        val reachable = DeviceReachability.reachable(
            devices.associate { it.address to LinkProfileHints.profilesFor(it.address) },
            DeviceDiscovery(activity).namedAddresses(),
            BluetoothLinks.connectedProfiles(activity)
        )
        val live = DeviceReachability.split(devices.map { it.address }, reachable).first
            .mapNotNull { DeviceStore.find(activity, it) }
        if (live.isEmpty()) return activity.toast(activity.getString(R.string.nothing_reachable_to_test))
        val labels = live.map { it.label } + activity.getString(R.string.test_all_devices)
        AlertDialog.Builder(activity)
            .setTitle(R.string.test_alert_pick)
            .setItems(labels.toTypedArray()) { _, which ->
                if (License.isLicensed(activity)) {
                    BluetoothMonitorService.testAlert(activity, live.getOrNull(which)?.address)
                } else {
                    license()
                }
            }
            .show()
    }

    /** The licence line: eternal, paid until, trial days left, or over. */
    fun licenseStatus(): String {
        val until = License.licensedUntil(activity)
        val trialDays = License.trialDaysLeft(activity)
        return when {
            License.isEternal(activity) -> activity.getString(R.string.license_eternal_short)
            until > System.currentTimeMillis() -> activity.getString(R.string.license_active_until, date(until))
            trialDays > 0 -> activity.getString(R.string.license_left_trial, trialDays)
            else -> activity.getString(R.string.license_over)
        }
    }

    /** The licence state with a key field to activate. */
    fun license() {
        val key = EditText(activity).apply {
            setHint(R.string.license_key_hint)
            isSingleLine = true
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.license_title)
            .setMessage(licenseStatus())
            .setView(key)
            .setPositiveButton(R.string.license_activate) { _, _ -> activate(key.text.toString()) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun activate(raw: String) {
        val activation = License.activate(activity, raw)
        activity.toast(
            when (activation.result) {
                License.ActivateResult.OK ->
                    activity.getString(R.string.license_active_until, date(activation.until))
                License.ActivateResult.ETERNAL -> activity.getString(R.string.license_eternal)
                License.ActivateResult.EXPIRED -> activity.getString(R.string.license_key_expired)
                License.ActivateResult.BAD -> activity.getString(R.string.license_bad)
            }
        )
        activity.render()
    }

    private fun date(millis: Long): String = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(millis))

    /** One line per health check, each with the button that resolves it. */
    fun permissions() {
        val list = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (20 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding / 2, padding, 0)
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.permissions_title)
            .setView(list)
            .setNegativeButton(R.string.permissions_close, null)
            .create()
        AppHealth.checks(activity).forEach { check ->
            val state = if (check.ok) R.string.perm_state_ok else R.string.perm_state_missing
            list.addView(TextView(activity).apply {
                text = "${activity.getString(checkLabel(check.id))}: ${activity.getString(state)}"
            })
            val action = check.action ?: return@forEach
            list.addView(Button(activity).apply {
                setText(actionLabel(action))
                setOnClickListener {
                    dialog.dismiss()
                    when (action) {
                        AppHealth.Action.GRANT_RUNTIME ->
                            grant.launch(AppHealth.missingRuntimePermissions(activity).toTypedArray())
                        AppHealth.Action.OPEN_BATTERY ->
                            activity.startActivity(AppHealth.batterySettingsIntent(activity))
                        AppHealth.Action.OPEN_FULLSCREEN ->
                            activity.startActivity(AppHealth.fullScreenSettingsIntent(activity))
                    }
                }
            })
        }
        dialog.show()
    }

    private fun checkLabel(id: String): Int = when (id) {
        AppHealth.ID_BLUETOOTH -> R.string.perm_bluetooth
        AppHealth.ID_NOTIFICATIONS -> R.string.perm_notifications
        AppHealth.ID_LOCATION -> R.string.perm_location
        AppHealth.ID_BATTERY -> R.string.perm_battery
        else -> R.string.perm_fullscreen
    }

    private fun actionLabel(action: AppHealth.Action): Int = when (action) {
        AppHealth.Action.GRANT_RUNTIME -> R.string.permissions_grant
        AppHealth.Action.OPEN_BATTERY -> R.string.permissions_battery
        AppHealth.Action.OPEN_FULLSCREEN -> R.string.permissions_fullscreen
    }

    /** The app log, with a copy to the clipboard. */
    fun logs() {
        val text = AppLog.read(activity)
        val builder = AlertDialog.Builder(activity)
            .setTitle(R.string.logs_title)
            .setMessage(text.ifBlank { activity.getString(R.string.logs_empty) })
            .setNegativeButton(android.R.string.ok, null)
        if (text.isNotBlank()) {
            builder.setPositiveButton(R.string.logs_copy) { _, _ ->
                activity.getSystemService(ClipboardManager::class.java)
                    .setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.logs_title), text))
                activity.toast(activity.getString(R.string.logs_copied))
            }
        }
        builder.show()
    }

    /** English or Russian; the screen is recreated in the chosen language. */
    fun language() {
        val codes = listOf(AppLocale.ENGLISH, AppLocale.RUSSIAN)
        val names = arrayOf(
            activity.getString(R.string.language_english),
            activity.getString(R.string.language_russian)
        )
        AlertDialog.Builder(activity)
            .setTitle(R.string.language_title)
            .setSingleChoiceItems(names, codes.indexOf(AppLocale.savedLanguage(activity))) { dialog, which ->
                dialog.dismiss()
                AppLocale.switchTo(activity, codes[which])
                activity.recreate()
            }
            .show()
    }

    /** What the monitor believes about the adapter and each device, with a refresh. */
    fun diagnostics() {
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.diagnostics_title)
            .setMessage(report())
            .setNeutralButton(R.string.refresh_button, null)
            .setPositiveButton(android.R.string.ok, null)
            .create()
        dialog.setOnShowListener {
            // Refresh keeps the dialog open.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener { dialog.setMessage(report()) }
        }
        dialog.show()
    }

    private fun report(): String {
        val named = BluetoothLinks.connectedAddresses(activity)
        val bonded = BluetoothLinks.bondedAddresses(activity)
        val readings = DeviceLinkStatus.readAll(activity)
        val snapshot = BluetoothDiagnostics.Snapshot(
            adapterEnabled = BluetoothLinks.isAdapterOn(activity),
            connectGranted = BluetoothAccess.hasConnect(activity),
            scanGranted = BluetoothAccess.hasScan(activity),
            monitoring = DeviceStore.isMonitoring(activity),
            namedConnected = named,
            bonded = bonded,
            profilesUp = BluetoothLinks.connectedProfiles(activity),
            devices = DeviceStore.devices(activity).map { device ->
                val key = MonitoredDevice.normaliseAddress(device.address)
                BluetoothDiagnostics.Device(
                    label = device.label,
                    address = device.address,
                    bonded = key in bonded,
                    namedConnected = named?.contains(key) == true,
                    seenProfiles = LinkProfileHints.profilesFor(key),
                    status = readings[key]?.status ?: LinkStatus.DISCONNECTED
                )
            }
        )
        return BluetoothDiagnostics.report(snapshot).joinToString("\n")
    }
}
