/*
 * Drives the alarm outputs: per-device ringtones, a repeating vibration waveform, and the camera
 * torch, either steady or blinking. Ringtones sit in a map keyed by normalised address, so a
 * second playSound for one device replaces the first; the three sound methods share the object
 * lock. Torch state is shared between the flash methods and a runnable posted to the main looper,
 * and each flash method removes pending blink ticks first. Vibration keeps only a flag saying the
 * looping waveform was started.
 */
package com.example.bluetoothalert.core

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

/**
 * The actual alarm reactions: sound, vibration and flashlight. Missing
 * hardware, such as no camera or no vibrator, simply produces no effect.
 *
 * Sound is played with the alarm audio usage and is kept per device until
 * stopSound or stopAllSounds is called.
 */
object AlertReaction {

    private const val TAG = "BtAlertReaction"
    /**
     * Each torch state lasts this long, so one on/off blink cycle takes 1000 ms.
     */
    private const val BLINK_HALF_PERIOD_MS = 500L

    /**
     * Blink ticks are posted here, so blinkLoop always runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val activeRingtones = mutableMapOf<String, Ringtone>()

    /**
     * Camera id whose torch flashOn switched on; null makes both blinkLoop and flashOff do
     * nothing.
     */
    private var activeTorch: String? = null
    private var blinkManager: CameraManager? = null
    /**
     * True right after flashBlink, because flashOn has just turned the torch on.
     */
    private var blinkOn = false

    fun hasFlashlight(context: Context): Boolean = hasFlashlightHardware(context)

    fun hasFlashlightHardware(context: Context): Boolean =
        cameraManager(context)?.let { manager ->
            try {
                // True once any camera reports a flash unit; a missing CameraManager or a throwing
                // query gives false.
                manager.cameraIdList.any { id ->
                    manager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                }
            } catch (e: Exception) {
                Log.w(TAG, "Flashlight probe failed", e)
                false
            }
        } ?: false

    @Synchronized
    fun playSound(
        context: Context,
        address: String,
        sound: AlertSound = AlertSound.ALARM,
        customUri: String? = null,
        loop: Boolean = true
    ) {
        try {
            // Keeps the first candidate RingtoneManager can open; if none opens, nothing changes
            // and a sound already playing for this device keeps going.
            val ringtone = soundCandidates(context, sound, customUri)
                .firstNotNullOfOrNull { RingtoneManager.getRingtone(context, it) }
                ?: return
            ringtone.audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // The earlier ringtone for this device is removed and stopped before the new one is
            // stored, so each device has at most one entry.
            activeRingtones.remove(MonitoredDevice.normaliseAddress(address))?.takeIf {
                it.isPlaying
            }?.stop()
            activeRingtones[MonitoredDevice.normaliseAddress(address)] = ringtone
            // Ringtone.isLooping exists only from Android 9; older versions play the sound once
            // even when loop is true.
            if (loop && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ringtone.isLooping = true
            }
            ringtone.play()
        } catch (e: Exception) {
            Log.w(TAG, "Unable to play alert sound", e)
        }
    }

    private fun soundCandidates(
        context: Context,
        sound: AlertSound,
        customUri: String?
    ): List<Uri> {
        // CUSTOM with a null, blank or unparseable string gives null and falls through to the
        // fallbacks.
        val preferred = when (sound) {
            AlertSound.CUSTOM -> customUri?.takeIf { it.isNotBlank() }?.let {
                runCatching { Uri.parse(it) }.getOrNull()
            }
            else -> RingtoneManager.getDefaultUri(sound.ringtoneType)
        }
        val fallbacks = sequenceOf(
            RingtoneManager.TYPE_ALARM,
            RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_RINGTONE
        ).mapNotNull(RingtoneManager::getDefaultUri)
        // distinct drops repeats: ALARM yields the default alarm URI once, then the notification
        // and ringtone defaults.
        val candidates = listOfNotNull(preferred) + fallbacks
        return candidates.filter { uri -> uri != Uri.EMPTY }.distinct()
    }

    @Synchronized
    fun stopSound(context: Context, address: String) {
        val ringtone = activeRingtones.remove(MonitoredDevice.normaliseAddress(address)) ?: return
        try {
            if (ringtone.isPlaying) ringtone.stop()
        } catch (e: Exception) {
            Log.w(TAG, "Unable to stop the alert sound", e)
        }
    }

    @Synchronized
    fun stopAllSounds() {
        // The map is copied and cleared before any stop, so it ends empty even when one stop
        // throws.
        activeRingtones.values.toList().also { activeRingtones.clear() }.forEach { ringtone ->
            try {
                if (ringtone.isPlaying) ringtone.stop()
            } catch (e: Exception) {
                Log.w(TAG, "Unable to stop the alert sound", e)
            }
        }
    }

    /** Set while the repeating waveform started by vibrate may still be running. */
    @Volatile private var buzzLoopRunning = false

    fun vibrate(context: Context) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        if (!vibrator.hasVibrator()) return
        runCatching { vibrator.cancel() }
        Log.i(TAG, "Vibration loop started")
        AppLog.log(context, TAG, "Vibration loop started")
        buzzLoopRunning = true
        // Timings 0, 500, 250, 500, 250, 1000 ms with amplitudes off, full, off, full, off, full;
        // repeat index 0 loops the whole 2500 ms pattern until cancelled.
        vibrator.vibrate(
            VibrationEffect.createWaveform(longArrayOf(0, 500, 250, 500, 250, 1000), intArrayOf(0, 255, 0, 255, 0, 255), 0)
        )
    }

    fun stopVibration(context: Context) {
        try {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
            runCatching { vibrator.cancel() }
            // The flag is cleared first, so the 1 ms one-shot after cancel is sent once per
            // started loop.
            if (buzzLoopRunning) {
                buzzLoopRunning = false
                runCatching { vibrator.vibrate(VibrationEffect.createOneShot(1, VibrationEffect.DEFAULT_AMPLITUDE)) }
            }
            Log.i(TAG, "Vibration stop requested")
            AppLog.log(context, TAG, "Vibration stop requested")
        } catch (e: Exception) {
            Log.w(TAG, "Unable to stop the vibration", e)
        }
    }

    fun flashSteady(context: Context) {
        stopBlinkLoop()
        flashOn(context)
    }

    fun flashBlink(context: Context) {
        stopBlinkLoop()
        val manager = cameraManager(context) ?: return
        // Blinking starts only if the torch really came on.
        if (!flashOn(context)) return
        blinkManager = manager
        blinkOn = true
        // The first tick, 500 ms later, turns the torch off; every later tick flips it again.
        handler.postDelayed(blinkLoop, BLINK_HALF_PERIOD_MS)
    }

    fun flashOff(context: Context) {
        stopBlinkLoop()
        val manager = cameraManager(context) ?: return
        val torch = activeTorch ?: return
        // Cleared before the switch-off call, so a failing call still leaves no torch recorded.
        activeTorch = null
        try {
            manager.setTorchMode(torch, false)
        } catch (e: Exception) {
            Log.w(TAG, "Unable to switch the flashlight off", e)
        }
    }

    private fun stopBlinkLoop() {
        handler.removeCallbacks(blinkLoop)
        blinkManager = null
        blinkOn = false
    }

    private val blinkLoop = object : Runnable {
        override fun run() {
            // A null field means the blink was stopped or the torch released; the loop ends
            // without rescheduling.
            val manager = blinkManager ?: return
            val torch = activeTorch ?: return
            blinkOn = !blinkOn
            try {
                manager.setTorchMode(torch, blinkOn)
            } catch (e: Exception) {
                Log.w(TAG, "Unable to blink the flashlight", e)
                // A failed toggle ends the loop instead of retrying.
                return
            }
            handler.postDelayed(this, BLINK_HALF_PERIOD_MS)
        }
    }

    /** Acquires and keeps the first flash-capable camera so it can be turned
     *  back off later by a different call of this object. */
    private fun flashOn(context: Context): Boolean {
        val manager = cameraManager(context) ?: return false
        return try {
            val torchId = manager.cameraIdList.firstOrNull { id ->
                manager.getCameraCharacteristics(id)
                    .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            } ?: return false
            manager.setTorchMode(torchId, true)
            // Set only after setTorchMode succeeds, so a busy or refused torch leaves the previous
            // value.
            activeTorch = torchId
            true
        } catch (e: CameraAccessException) {
            Log.w(TAG, "Flashlight is busy", e)
            false
        } catch (e: SecurityException) {
            Log.w(TAG, "Flashlight refused by the system", e)
            false
        } catch (e: Exception) {
            Log.w(TAG, "Unable to switch the flashlight on", e)
            false
        }
    }

    private fun cameraManager(context: Context): CameraManager? =
        try {
            // A throwing lookup becomes null, which each caller here treats as no camera.
            context.getSystemService(CameraManager::class.java)
        } catch (e: Exception) {
            null
        }
}
