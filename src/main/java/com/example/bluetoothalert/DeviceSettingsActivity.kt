package com.example.bluetoothalert

import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog

import com.example.bluetoothalert.core.AlertReaction
import com.example.bluetoothalert.core.AlertSound
import com.example.bluetoothalert.core.DeviceStore
import com.example.bluetoothalert.core.LocaledActivity
import com.example.bluetoothalert.core.MonitoredDevice

/**
 * Edits one device's name, check interval and alert reactions; also starts or
 * stops its watching and removes it.
 */
class DeviceSettingsActivity : LocaledActivity() {

    private lateinit var address: String
    private var sound = AlertSound.ALARM
    private var soundUri: String? = null

    private val pickRingtone = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data ?: return@registerForActivityResult
        val uri: Uri = (
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            }
            ) ?: return@registerForActivityResult
        sound = AlertSound.CUSTOM
        soundUri = uri.toString()
        showSound()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val device = DeviceStore.find(this, intent.getStringExtra(EXTRA_ADDRESS))
        if (device == null) {
            toast(getString(R.string.no_such_device))
            finish()
            return
        }
        setContentView(R.layout.activity_device_settings)
        setTitle(R.string.device_settings_title)
        address = device.address
        sound = device.alertSound
        soundUri = device.alertSoundUri

        findViewById<EditText>(R.id.txtDeviceNameInput).setText(device.name)
        findViewById<TextView>(R.id.txtDeviceAddress).text = device.address

        val steps = MonitoredDevice.CHECK_INTERVAL_STEPS
        findViewById<SeekBar>(R.id.seekCheckInterval).apply {
            max = steps.size - 1
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) = showInterval()
                override fun onStartTrackingTouch(bar: SeekBar) = Unit
                override fun onStopTrackingTouch(bar: SeekBar) = Unit
            })
            progress = steps.indexOf(MonitoredDevice.nearestCheckIntervalStep(device.checkIntervalSeconds))
        }
        showInterval()

        switch(R.id.swSound).isChecked = device.soundEnabled
        findViewById<Button>(R.id.btnAlertSound).setOnClickListener { pickSound() }
        findViewById<Button>(R.id.btnSoundPreview).setOnClickListener {
            AlertReaction.playSound(this, PREVIEW_KEY, MonitoredDevice.playableSound(sound, soundUri), soundUri, loop = false)
        }
        showSound()
        switch(R.id.swVibration).isChecked = device.vibrationEnabled

        val hasFlash = AlertReaction.hasFlashlight(this)
        listOf(switch(R.id.swFlashlight) to device.flashlightEnabled, switch(R.id.swFlashBlink) to device.flashBlink)
            .forEach { (view, on) ->
                view.isChecked = hasFlash && on
                view.isEnabled = hasFlash
            }
        findViewById<View>(R.id.txtFlashUnavailable).visibility = if (hasFlash) View.GONE else View.VISIBLE

        findViewById<Button>(R.id.btnMonitorDevice).setOnClickListener {
            DeviceStore.find(this, address)?.let { MonitorSwitch.set(this, it, !it.monitoring) }
            showMonitoring()
        }
        showMonitoring()
        findViewById<Button>(R.id.btnSaveDevice).setOnClickListener { save() }
        findViewById<Button>(R.id.btnRemoveDevice).setOnClickListener { confirmRemove() }
    }

    override fun onStop() {
        // The preview plays once and never outlives the screen.
        AlertReaction.stopSound(this, PREVIEW_KEY)
        super.onStop()
    }

    private fun switch(id: Int): CompoundButton = findViewById(id)

    private fun intervalSeconds(): Int =
        MonitoredDevice.CHECK_INTERVAL_STEPS[findViewById<SeekBar>(R.id.seekCheckInterval).progress]

    private fun showInterval() {
        findViewById<TextView>(R.id.txtCheckInterval).text = getString(R.string.check_interval_label, intervalSeconds())
    }

    private fun showSound() {
        val name = when (MonitoredDevice.playableSound(sound, soundUri)) {
            AlertSound.ALARM -> R.string.alert_sound_alarm
            AlertSound.NOTIFICATION -> R.string.alert_sound_notification
            AlertSound.RINGTONE -> R.string.alert_sound_ringtone
            AlertSound.CUSTOM -> R.string.alert_sound_other_label
        }
        findViewById<TextView>(R.id.txtAlertSoundLabel).text = getString(R.string.alert_sound_label, getString(name))
    }

    private fun showMonitoring() {
        val watched = DeviceStore.find(this, address)?.monitoring == true
        findViewById<Button>(R.id.btnMonitorDevice).setText(if (watched) R.string.monitor_stop else R.string.monitor_start)
    }

    /** Alarm, notification or ringtone sound, or any other through the system picker. */
    private fun pickSound() {
        val builtIn = listOf(AlertSound.ALARM, AlertSound.NOTIFICATION, AlertSound.RINGTONE)
        val names = listOf(
            R.string.alert_sound_alarm,
            R.string.alert_sound_notification,
            R.string.alert_sound_ringtone,
            R.string.alert_sound_other
        ).map { getString(it) }
        AlertDialog.Builder(this)
            .setTitle(R.string.alert_sound_pick)
            .setItems(names.toTypedArray()) { _, which ->
                if (which < builtIn.size) {
                    sound = builtIn[which]
                    showSound()
                } else {
                    pickRingtone.launch(
                        Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                            .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL)
                            .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, soundUri?.let(Uri::parse))
                    )
                }
            }
            .show()
    }

    private fun save() {
        val current = DeviceStore.find(this, address) ?: return finish()
        val updated = current.copy(
            soundEnabled = switch(R.id.swSound).isChecked,
            alertSound = sound,
            alertSoundUri = soundUri,
            vibrationEnabled = switch(R.id.swVibration).isChecked,
            flashlightEnabled = switch(R.id.swFlashlight).isChecked,
            flashBlink = switch(R.id.swFlashBlink).isChecked,
            checkIntervalSeconds = intervalSeconds()
        ).withUpdatedName(findViewById<EditText>(R.id.txtDeviceNameInput).text.toString())
        DeviceStore.upsert(this, updated)
        toast(getString(R.string.settings_saved))
        finish()
    }

    private fun confirmRemove() {
        val label = DeviceStore.find(this, address)?.label ?: address
        AlertDialog.Builder(this)
            .setTitle(R.string.remove_title)
            .setMessage(getString(R.string.remove_message, label))
            .setPositiveButton(R.string.remove_confirm) { _, _ ->
                DeviceStore.remove(this, address)
                toast(getString(R.string.device_removed))
                if (!DeviceStore.isMonitoring(this)) BluetoothMonitorService.stop(this)
                finish()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    companion object {
        private const val EXTRA_ADDRESS = "device_address"

        /** Sound key of the preview, apart from every device's alert sound. */
        private const val PREVIEW_KEY = "preview"

        fun intent(context: Context, address: String): Intent =
            Intent(context, DeviceSettingsActivity::class.java).putExtra(EXTRA_ADDRESS, address)
    }
}
