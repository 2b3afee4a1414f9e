/*
 * Runs a foreground Bluetooth link monitor that polls each configured device on a main-looper tick
 * and also listens to adapter, ACL and audio-profile broadcasts. Both paths feed readings through
 * observeLink or storeReading into applySample, which updates the LinkTracker and raises or clears
 * per-device alerts with notifications, an alert screen, sound, vibration and flashlight.
 * Outstanding alerts, the test-alert set and the vibration state live in the companion object, so
 * static entry points such as clearAlert, start and testAlert work from notifications and screens
 * without this instance. The per-device maps are keyed by normalised address, reset by
 * startMonitoring and cleanup, and pruned to the configured devices on every tick. startWatching
 * must run before the tick loop and receiver exist, and cleanup must run before the service goes
 * so that the receiver, pending ticks and reactions are released.
 */
package com.example.bluetoothalert

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.example.bluetoothalert.core.AclConnections
import com.example.bluetoothalert.core.Alert
import com.example.bluetoothalert.core.AlertQueue
import com.example.bluetoothalert.core.AlertReaction
import com.example.bluetoothalert.core.AppLog
import com.example.bluetoothalert.core.BleRssiCache
import com.example.bluetoothalert.core.BluetoothLinks
import com.example.bluetoothalert.core.DeviceLinkStatus
import com.example.bluetoothalert.core.DeviceStore
import com.example.bluetoothalert.core.License
import com.example.bluetoothalert.core.LinkEvent
import com.example.bluetoothalert.core.LinkIndicator
import com.example.bluetoothalert.core.LinkProber
import com.example.bluetoothalert.core.LinkProfileHints
import com.example.bluetoothalert.core.LinkSearch
import com.example.bluetoothalert.core.LinkStatus
import com.example.bluetoothalert.core.LinkSuspicion
import com.example.bluetoothalert.core.LinkTracker
import com.example.bluetoothalert.core.MonitorWatchdog
import com.example.bluetoothalert.core.MonitoredDevice
import com.example.bluetoothalert.core.ProfileBroadcast

import java.util.Collections
import java.util.LinkedHashSet

/**
 * Foreground service that watches the Bluetooth links of the monitored
 * devices and raises an alert when one drops.
 *
 * It combines link broadcasts with periodic polls of every device.
 */
@Suppress("MissingPermission")
class BluetoothMonitorService : Service() {

    /**
     * Ticks and BLE probe results are posted to this main-looper handler, and the receiver is
     * registered without a scheduler, so its callbacks also run on the main thread; the
     * bookkeeping maps are therefore only touched from that thread by the instance code.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stays null when there is no BluetoothManager; isAdapterOn then reports the adapter as off.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Non-null means the receiver is registered; registerLinkReceiver uses it as a guard against
     * registering twice, and cleanup unregisters it and sets it back to null.
     */
    private var receiver: BroadcastReceiver? = null
    /**
     * Assigned in onCreate; any use before onCreate would throw because it is lateinit.
     */
    private lateinit var notificationManager: NotificationManager

    /** Last time each device was polled, keyed by device address. */
    private val lastCheckedAt = mutableMapOf<String, Long>()

    /** When each device's searching phase started, keyed by normalised address. */
    private val searchStartAt = mutableMapOf<String, Long>()

    /** Time of the last BLE probe, keyed by normalised address. */
    private val lastProbeAt = mutableMapOf<String, Long>()

    /** Consecutive polls that read down on a device the system cannot verify. */
    private val unsupportedStreak = mutableMapOf<String, Int>()

    /** Devices whose 'up' reading still awaits confirmation. */
    private val suspicion = LinkSuspicion()

    /** When each device was last confirmed connected, keyed by normalised address. */
    private val confirmedUpAt = mutableMapOf<String, Long>()

    /** Number of monitored devices last shown in the notification. */
    private var lastMonitoredCount = -1

    /**
     * Published through runningTracker so the static clearAlert can acknowledge an outage while
     * this instance is alive; RESEND_ALERT_MS is two minutes.
     */
    private val tracker = LinkTracker(0L, RESEND_ALERT_MS)

    /**
     * Guards startMonitoring against a second initialisation and makes pending tick bodies and
     * updateMonitorNotification do nothing once cleared.
     */
    private var isMonitoring = false

    /**
     * Reloads persisted test-alert addresses into the shared set, so test alerts raised before a
     * process restart still shield their devices from automatic clearing; being a set, duplicates
     * are absorbed.
     */
    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val btManager = getSystemService(BluetoothManager::class.java)
        bluetoothAdapter = btManager?.adapter
        createNotificationChannels()
        runningTracker = tracker
        testAlertAddresses.addAll(DeviceStore.testAlerts(this))
    }

    /**
     * Each branch returns START_STICKY. A null intent, which arrives when the system restarts a
     * sticky service, falls into the else branch and resumes watching only when the persisted
     * monitoring flag is on.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_ALL_MONITORING -> {
                // The flag is persisted before watching starts, so later null-intent restarts also
                // resume watching.
                DeviceStore.setMonitoring(this, true)
                startWatching()
            }
            ACTION_START_MONITORING -> startWatching()
            ACTION_STOP_MONITORING -> {
                // Order matters: the persisted flag goes off first so a sticky restart does not
                // resume, then the watchdog is cancelled and forgotten, then cleanup releases the
                // receiver, ticks and reactions, and only then is the service stopped.
                AppLog.log(this, TAG, "Monitoring stopped by user")
                DeviceStore.setMonitoring(this, false)
                MonitorWatchdog.cancel(this, MonitorWatchdogReceiver::class.java)
                MonitorWatchdog.forget(this)
                cleanup()
                // stopSelfResult only stops the service when startId is the latest start request,
                // so a start command that arrived in the meantime keeps it alive.
                stopSelfResult(startId)
                return START_STICKY
            }
            ACTION_TEST_ALERT -> {
                AppLog.log(this, TAG, "TEST_ALERT intent received")
                // Go foreground first, then raise the test alerts.
                startForeground(NOTIFICATION_ID_MONITOR, buildMonitorNotification())
                // A null extra means every configured device gets a test alert.
                raiseTestAlerts(intent.getStringExtra(EXTRA_DEVICE_ADDRESS))
                // A test alert just booked makes the queue non-empty, so the service stays alive
                // even when monitoring is off, until that alert is answered.
                releaseIfIdle(startId)
                return START_STICKY
            }
            ACTION_ANSWER_ALERT -> {
                // Sent by the answer action of an alert notification.
                AppLog.log(this, TAG, "Answer from the notification, clearing one alert")
                // clearAlert ignores a null or blank address, so an intent without the extra
                // changes nothing.
                clearAlert(this, intent.getStringExtra(EXTRA_DEVICE_ADDRESS))
                releaseIfIdle(startId)
                return START_STICKY
            }
            else -> {
                // Reached for a null action, as on a sticky restart; nothing starts unless
                // monitoring was left on.
                if (DeviceStore.isMonitoring(this)) startWatching()
            }
        }
        return START_STICKY
    }

    /** Shows the ongoing notification and starts watching links. */
    private fun startWatching() {
        AppLog.log(this, TAG, "Monitoring started")
        // The ongoing notification is rebuilt on every start command, so its text reflects the
        // current permission, adapter and device count.
        startForeground(NOTIFICATION_ID_MONITOR, buildMonitorNotification())
        // Remove any pending resume prompt.
        notificationManager.cancel(NOTIFICATION_ID_RESUME)
        // startMonitoring returns early when already running, but the foreground notification, the
        // watchdog schedule and the link-change callback are redone on every start command.
        MonitorWatchdog.schedule(this, MonitorWatchdogReceiver::class.java)
        notifyLinkChanged()
        startMonitoring()
    }

    /** Stops the service when monitoring is off and no alert is outstanding. */
    private fun releaseIfIdle(startId: Int) {
        // The service is only released when monitoring is off and the alert queue is empty; either
        // condition keeps it in the foreground.
        if (DeviceStore.isMonitoring(this)) return
        if (outstanding.current() != null) return
        AppLog.log(this, TAG, "Monitor idle, stopping the service")
        // STOP_FOREGROUND_REMOVE also removes the ongoing notification, so no stale monitor
        // notification remains after the service stops.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelfResult(startId)
    }

    private fun buildMonitorNotification(): Notification {
        // Counts only monitored devices, not every configured one; with three monitored devices
        // the plural resource gets quantity 3 and format argument 3.
        val total = DeviceStore.monitored(this).size
        // The stop action goes back to this service as ACTION_STOP_MONITORING under its own
        // request code, so it never replaces the main-activity or alert PendingIntents.
        val stopPending = PendingIntent.getService(
            this,
            REQUEST_STOP,
            Intent(this, BluetoothMonitorService::class.java).setAction(ACTION_STOP_MONITORING),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The missing permission wins over an adapter that is off, and the device count is shown
        // only when both are fine.
        val body = when {
            !hasConnectPermission() -> getString(R.string.permission_required)
            !isAdapterOn() -> getString(R.string.bluetooth_off)
            else -> resources.getQuantityString(
                R.plurals.monitoring_notification_text, total, total
            )
        }
        // This notification is the summary of its own group; alert notifications use per-device
        // groups, so they are not folded under it.
        return NotificationCompat.Builder(this, CHANNEL_MONITOR)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle(getString(R.string.monitoring_notification_title))
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setGroup(GROUP_MONITOR)
            .setGroupSummary(true)
            .setContentIntent(mainActivityPendingIntent(this))
            .addAction(0, getString(R.string.stop_monitoring), stopPending)
            .build()
    }

    /* ------------------------------------------------------------------ *
     *  Monitoring engine
     * ------------------------------------------------------------------ */

    private fun startMonitoring() {
        // The guard makes repeated start commands keep the running tick loop and the tracker state
        // instead of resetting them.
        if (isMonitoring) return
        isMonitoring = true
        lastCheckedAt.clear()
        tracker.reset()
        suspicion.clearAll()
        confirmedUpAt.clear()

        DeviceStore.attachProfileHints(this)

        // Seeding runs after tracker.reset, otherwise the reset would wipe the linked marks it
        // sets.
        seedArmedDevices()

        // Everything not currently up starts its searching phase from now.
        val now = System.currentTimeMillis()
        // linkState can be null, and anything other than true, whether false or unknown, starts a
        // search; a device stored as up is assumed linked by seedArmedDevices instead.
        DeviceStore.devices(this).forEach { device ->
            if (DeviceStore.linkState(this, device.address) != true) {
                searchStartAt[MonitoredDevice.normaliseAddress(device.address)] = now
            }
        }

        // Started with monitored addresses only; checkAllDevices restarts it with every configured
        // address on each tick.
        BleRssiCache.start(this, DeviceStore.monitored(this).map { it.address }.toSet())
        // Restore outages that were already answered so their alerts are not
        // raised again.
        DeviceStore.devices(this).forEach { device ->
            val answeredSince = DeviceStore.answeredOutageAt(this, device.address)
            // A stored value of 0 means no answered outage, so only positive timestamps are
            // restored; this runs after tracker.reset so the restore is kept.
            if (answeredSince > 0L) tracker.restoreAnsweredOutage(device.address, answeredSince)
        }
        // The watchdog beat and receiver come before the first tick, which runs as soon as the
        // main looper is free because the delay is zero.
        MonitorWatchdog.beat(this)
        registerLinkReceiver()
        scheduleNextCheck(0L)
    }

    /**
     * Marks every monitored device whose stored link state is up as linked.
     * Does nothing while the adapter is off.
     */
    private fun seedArmedDevices() {
        // An adapter that is off or unreadable cannot have live links, so no device is marked
        // linked.
        if (!isAdapterOn()) return

        val devices = DeviceStore.monitored(this)
        // Both sides are normalised before comparing, so a stored state written with a different
        // address format still matches its monitored device.
        val relevant = devices.map { MonitoredDevice.normaliseAddress(it.address) }.toSet()
        DeviceStore.linkStates(this).forEach { (address, linked) ->
            if (!linked || MonitoredDevice.normaliseAddress(address) !in relevant) return@forEach
            tracker.markLinked(address)
        }
    }

    private fun registerLinkReceiver() {
        // Keeps a second start from registering a second receiver for the same broadcasts.
        if (receiver != null) return
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent == null) return
                when (intent.action) {
                    BluetoothAdapter.ACTION_STATE_CHANGED -> {
                        // A missing extra falls back to ERROR and matches neither branch;
                        // turning-on and turning-off states are also ignored apart from the
                        // notification refresh below.
                        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                            // Clearing the ACL record on both off and on discards events seen
                            // before the adapter changed state.
                            BluetoothAdapter.STATE_OFF -> resetLinkState()
                            BluetoothAdapter.STATE_ON -> {
                                resetLinkState()
                                // Pick up links that were already up when the
                                // adapter came back.
                                seedArmedDevices()
                            }
                        }
                        // Refreshed for every adapter state change, so the notification switches
                        // between the device count and the Bluetooth-off text.
                        updateMonitorNotification()
                    }
                    // Connect and disconnect share one handler, which tells them apart by the
                    // action.
                    BluetoothDevice.ACTION_ACL_CONNECTED -> onAclStateChanged(intent)
                    // Connection-state broadcasts of the adapter and the
                    // audio profiles.
                    BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED,
                    ProfileBroadcast.ACTION_A2DP_STATE_CHANGED,
                    ProfileBroadcast.ACTION_HEADSET_STATE_CHANGED -> onProfileStateChanged(intent)
                    BluetoothDevice.ACTION_ACL_DISCONNECTED -> onAclStateChanged(intent)
                }
            }
        }
        // The filter must list every action handled above; an action missing here would never
        // reach onReceive.
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
            addAction(ProfileBroadcast.ACTION_A2DP_STATE_CHANGED)
            addAction(ProfileBroadcast.ACTION_HEADSET_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        }
        // From API 33 the flag-taking overload is used; older releases only have the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(receiver, filter)
        }
    }

    /** Handles a connection-state broadcast of the adapter or a profile. */
    private fun onProfileStateChanged(intent: Intent) {
        // Broadcasts without an address, or for a device that is not configured, are dropped
        // before any state changes.
        val address = addressOf(intent) ?: return
        val device = DeviceStore.find(this, address) ?: return
        // A null result means the extras do not settle whether the link is up, and the broadcast
        // is ignored rather than guessed at.
        val connected = ProfileBroadcast.connectedFromExtras(
            profileState = extraOrNull(intent, BluetoothProfile.EXTRA_STATE),
            adapterState = extraOrNull(intent, BluetoothAdapter.EXTRA_STATE),
            adapterConnectionState = extraOrNull(intent, BluetoothAdapter.EXTRA_CONNECTION_STATE)
        ) ?: return
        // Prefer the profile named by the UUID extra, else the one implied by
        // the action.
        val profile = ProfileBroadcast.profileOf(intent.getStringExtra(EXTRA_UUID_KEY))
            ?: ProfileBroadcast.profileForAction(intent.action)
        observeLink(device, connected, confirmedProfile = profile)
    }

    /**
     * Returns null for an absent key instead of the 0 default, so a real state of 0 stays
     * distinguishable from a missing extra.
     */
    private fun extraOrNull(intent: Intent, key: String): Int? =
        if (intent.hasExtra(key)) intent.getIntExtra(key, 0) else null

    /**
     * Only the in-memory ACL record is cleared; the persisted link states and the tracker keep
     * their values.
     */
    private fun resetLinkState() {
        AclConnections.clear()
        // Persisted link state is kept.
    }

    /** Handles an ACL connect or disconnect broadcast. */
    private fun onAclStateChanged(intent: Intent) {
        // The ACL event is recorded before the lookup, so events for devices that are not
        // configured are still kept in AclConnections.
        val address = addressOf(intent) ?: return
        val connected = intent.action == BluetoothDevice.ACTION_ACL_CONNECTED
        AclConnections.record(address, connected)
        val device = DeviceStore.find(this, address) ?: return
        // ACL events carry no profile.
        observeLink(device, connected)
    }

    /** Feeds one link reading from a broadcast into all state. */
    private fun observeLink(
        device: MonitoredDevice,
        connected: Boolean,
        confirmedProfile: Int? = null
    ) {
        // A configured device gets recorded again here, which also covers profile broadcasts that
        // never pass through onAclStateChanged.
        AclConnections.record(device.address, connected)
        // A broadcast is an authoritative statement about the link.
        suspicion.noteConfirmed(device.address)
        if (connected) {
            // This timestamp is one of the conditions checkAllDevices needs before it treats a
            // later unconfirmed up reading as suspicious.
            confirmedUpAt[MonitoredDevice.normaliseAddress(device.address)] =
                System.currentTimeMillis()
            confirmedProfile?.let {
                LinkProfileHints.learn(device.address, setOf(it))
            }
            // Forgetting the answered outage on reconnect makes the next drop count as a fresh
            // outage that can alert again.
            DeviceStore.forgetAnsweredOutage(this, device.address)
            markLinked(device)
        }
        // Only a change is logged, persisted and announced; unlike storeReading, this path leaves
        // searchStartAt untouched.
        if (DeviceStore.linkState(this, device.address) != connected) {
            AppLog.log(this, TAG, "Link ${if (connected) "up" else "down"} for ${device.label} (${device.address})")
            DeviceStore.setLinkState(this, device.address, connected)
            notifyLinkChanged()
        }
        // Broadcast readings go through applySample with the current time and as authoritative.
        applySample(device, connected)
    }

    private fun markLinked(device: MonitoredDevice) {
        // Every link-up path goes through here, so the tracker learns the device has been
        // connected.
        tracker.markLinked(device.address)
    }

    private fun addressOf(intent: Intent): String? {
        val device: BluetoothDevice? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            }
        if (device != null) return device.address
        // Without a device parcel, the string extra is accepted only when it is a valid address,
        // otherwise the broadcast has no address.
        val address = intent.getStringExtra(EXTRA_ADDRESS_KEY) ?: return null
        return if (MonitoredDevice.isValidAddress(address)) address else null
    }

    private fun scheduleNextCheck(delayMillis: Long) {
        // Removing every pending callback keeps exactly one tick queued; it also removes any BLE
        // probe results posted but not yet run.
        handler.removeCallbacksAndMessages(null)
        if (!isMonitoring) return
        // Each tick runs in this order: prune alerts to the watch list, poll due devices, beat the
        // watchdog, then schedule the next tick from the updated state.
        handler.postDelayed({
            if (!isMonitoring) return@postDelayed
            syncWithWatchList()
            checkAllDevices()
            // Beat once the tick's work is done.
            MonitorWatchdog.beat(this)
            scheduleNextCheck(nextCheckDelayMs())
        }, delayMillis)
    }

    private fun syncWithWatchList() {
        // Monitored addresses decide which alerts stay and the notification count; configured
        // addresses only protect test alerts.
        val monitoredAddresses = DeviceStore.monitored(this).map { MonitoredDevice.normaliseAddress(it.address) }.toSet()
        val knownAddresses = DeviceStore.devices(this).map { MonitoredDevice.normaliseAddress(it.address) }.toSet()
        // Alerts of devices that are no longer monitored are cleared, except
        // test alerts of devices that are still configured.
        outstanding.all()
            .filterNot {
                it.address in monitoredAddresses ||
                    (it.address in knownAddresses && it.address in testAlertAddresses)
            }
            .forEach { clearAlertFor(it.address) }
        // lastMonitoredCount starts at -1, which no set size can equal, so the first sync always
        // refreshes the notification; after that only a changed count does.
        if (monitoredAddresses.size == lastMonitoredCount) return
        lastMonitoredCount = monitoredAddresses.size
        updateMonitorNotification()
    }

    /** Clears the alert of one address together with its notification and reactions. */
    private fun clearAlertFor(address: String) {
        // The log line is written only when an alert was queued or its notification is showing;
        // the clearing steps run regardless.
        if (outstanding.isQueued(address) || hasActiveAlertNotification(this, address)) {
            AppLog.log(this, TAG, "Alert cleared for $address (link restored or auto)")
        }
        clearAlertNotification(address)
        AlertReaction.stopSound(this, address)
        // Removing a test address persists the smaller set right away, so a restart does not bring
        // the test alert back.
        if (testAlertAddresses.remove(MonitoredDevice.normaliseAddress(address))) {
            DeviceStore.setTestAlerts(this, testAlertAddresses.toSet())
        }
        // The alert screen listener is told only when the queue actually changed.
        if (dropOutstandingAlert(address)) alertScreenListener?.invoke()
        // Vibration and flashlight are shared by all alerts, so they are recomputed from the
        // alerts still queued.
        refreshSharedReactions(this)
    }

    /**
     * Delay before the next tick: the soonest device due, one second while a
     * device has an unraised warning, is searched for or awaits confirmation,
     * and at most thirty seconds.
     */
    private fun nextCheckDelayMs(): Long {
        // Only monitored devices set the interval-based delay; with none, the loop idles at the
        // one-second tick.
        val devices = DeviceStore.monitored(this)
        if (devices.isEmpty()) return IDLE_TICK_MS
        val now = System.currentTimeMillis()
        var delay = MAX_TICK_MS
        devices.forEach { device ->
            val nextDue = if (tracker.hasUnraisedWarning(device.address, now)) {
                IDLE_TICK_MS
            } else {
                // A device never checked uses 0 as its last check, so its due time is in the past
                // and the delay becomes 0. Example: interval 10 s and checked 7 s ago gives 3000
                // ms.
                val lastChecked = lastCheckedAt[device.address] ?: 0L
                (lastChecked + device.checkIntervalSeconds * 1000L - now).coerceAtLeast(0L)
            }
            delay = minOf(delay, nextDue)
        }
        // A device still being searched is polled at the one-second tick, not
        // its configured interval.
        if (DeviceStore.devices(this).any { isSearching(it.address, now) }) {
            delay = minOf(delay, IDLE_TICK_MS)
        }
        // An unconfirmed reading needs the fast tick too.
        if (suspicion.hasAny()) delay = minOf(delay, IDLE_TICK_MS)
        // The clamp keeps the result between 0 and 30 seconds.
        return delay.coerceIn(0L, MAX_TICK_MS)
    }

    /**
     * Expired searches are removed here, so the check both answers and cleans up searchStartAt.
     */
    private fun isSearching(address: String, now: Long): Boolean {
        val key = MonitoredDevice.normaliseAddress(address)
        val searchStartedAt = searchStartAt[key] ?: return false
        if (!LinkSearch.isActive(searchStartedAt, now)) {
            searchStartAt.remove(key)
            return false
        }
        return true
    }

    /** Probes a searched or unconfirmed bonded device over BLE, at most every thirty seconds. */
    private fun maybeProbeBle(device: MonitoredDevice, now: Long) {
        val key = MonitoredDevice.normaliseAddress(device.address)
        // Only devices that are being searched for or hold an unconfirmed up reading are probed.
        if (!isSearching(key, now) && !suspicion.isUnconfirmed(key)) return
        // No earlier probe counts as time 0, so the first probe goes out at once; after that the
        // gap is LinkProber.PROBE_GAP_MS.
        if (now - (lastProbeAt[key] ?: 0L) < LinkProber.PROBE_GAP_MS) return
        if (!hasConnectPermission()) return
        if (!isAdapterOn()) return
        if (!BluetoothLinks.isBonded(this, key)) return
        // The time is stamped before the probe starts, so an unanswered probe still holds the next
        // one back for the full gap.
        lastProbeAt[key] = now
        // The result is posted to the handler so that it updates state on the same thread as the
        // ticks.
        LinkProber.probeBle(this, key) { address, reachable ->
            handler.post { onBleProbeResult(address, reachable) }
        }
    }

    /** A reachable BLE probe counts as a non-authoritative 'up' over GATT. */
    private fun onBleProbeResult(address: String, reachable: Boolean) {
        // An unreachable probe is ignored rather than counted as a drop; only a reachable one
        // changes state.
        if (!reachable) return
        val device = DeviceStore.find(this, address) ?: return
        LinkProfileHints.learn(address, setOf(BluetoothProfile.GATT))
        // As a non-authoritative reading, applySample clears an alert only when no outage is
        // running.
        storeReading(device, connected = true, authoritative = false, now = System.currentTimeMillis())
    }

    private fun checkAllDevices() {
        val devices = DeviceStore.devices(this)
        // With nothing configured there is nothing to poll, and the vibration reminder below is
        // skipped too.
        if (devices.isEmpty()) return
        // Restarted on every tick with all configured addresses, so devices added since the last
        // tick are included.
        BleRssiCache.start(this, devices.map { it.address }.toSet())
        val now = System.currentTimeMillis()

        // Drop bookkeeping for devices that were deleted.
        val aliveAddresses = devices.map { MonitoredDevice.normaliseAddress(it.address) }.toSet()
        // Pruning keeps these maps bounded to configured devices, and a re-added device starts
        // without old streaks or probe times.
        searchStartAt.keys.retainAll(aliveAddresses)
        lastProbeAt.keys.retainAll(aliveAddresses)
        unsupportedStreak.keys.retainAll(aliveAddresses)
        suspicion.retain(aliveAddresses)
        confirmedUpAt.keys.retainAll(aliveAddresses)

        // A device being searched for, awaiting confirmation or with an
        // unraised warning is polled on every tick, not only when its
        // per-device interval comes around.
        val dueDevices = devices.filter { device ->
            val searching = isSearching(device.address, now)
            val unconfirmed = suspicion.isUnconfirmed(device.address)
            val retrying = tracker.hasUnraisedWarning(device.address, now)
            if (!searching && !unconfirmed && !retrying) {
                // Example: a 60 s interval last checked 20 s ago is skipped, while one last
                // checked 61 s ago is polled.
                val lastChecked = lastCheckedAt[device.address] ?: 0L
                if (now - lastChecked < device.checkIntervalSeconds * 1000L) return@filter false
            }
            true
        }
        if (dueDevices.isEmpty()) return
        // The timestamp is set before polling, so nextCheckDelayMs counts from this tick even if
        // the poll gives no fresh answer.
        dueDevices.forEach { device -> lastCheckedAt[device.address] = now }

        if (!hasConnectPermission()) {
            // Without permission the system cannot be asked. Recent ACL events
            // are still used, but persisted state is not taken as a fresh
            // answer.
            dueDevices.forEach { device ->
                AclConnections.state(device.address, DeviceLinkStatus.SIGNAL_MAX_AGE_MS)?.let { connected ->
                    storeReading(device, connected, authoritative = true, now = now)
                }
            }
            return
        }

        // One shared system poll per tick serves every due device instead of one query per device.
        val profileSnapshot = DeviceLinkStatus.sharedPoll(this)
        // Profiles seen up are learned for every named device that is
        // configured.
        if (profileSnapshot.profilesUp.isNotEmpty()) {
            // Profiles that are up are learned only for named addresses that are configured.
            val relevant = devices.map { MonitoredDevice.normaliseAddress(it.address) }.toSet()
            profileSnapshot.named
                .filter { it in relevant }
                .forEach { LinkProfileHints.learn(it, profileSnapshot.profilesUp) }
        }
        dueDevices.forEach { device ->
            val reading = DeviceLinkStatus.read(
                device,
                profileSnapshot,
                DeviceStore.linkState(this, device.address),
                devices.size == 1
            )
            // Any reading other than CONNECTED, fresh or not, may trigger a BLE probe for a device
            // being searched for or unconfirmed.
            if (reading.status != LinkStatus.CONNECTED) maybeProbeBle(device, now)
            if (!reading.fresh) {
                // No fresh answer for this device.
                val key = MonitoredDevice.normaliseAddress(device.address)
                // Only a link that has actually been up can drop.
                val previouslyLinked = tracker.wasEverConnected(device.address)
                // An up reading becomes suspicious only for a monitored, non-test device that has
                // connected before and has a confirmed-up time; otherwise any pending suspicion is
                // dropped.
                if (reading.status.isLinkUp && device.monitoring &&
                    key !in testAlertAddresses && previouslyLinked &&
                    key in confirmedUpAt
                ) {
                    // An 'up' that cannot be confirmed is checked with a BLE
                    // probe and stepped down once the suspicion times out.
                    suspicion.noteUnconfirmed(key, now)
                    maybeProbeBle(device, now)
                    // Once the suspicion times out, it is settled and the device is stepped down
                    // with a non-authoritative reading, which the tracker can turn into an outage.
                    if (suspicion.hasTimedOut(key, now)) {
                        suspicion.noteConfirmed(key)
                        storeReading(device, connected = false, authoritative = false, now = now)
                    }
                } else {
                    suspicion.noteConfirmed(key)
                }
                // A running, unanswered outage keeps being fed as a
                // non-authoritative drop.
                if (tracker.outageStartedAt(device.address) > 0L &&
                    !tracker.hasAnsweredOutage(device.address)
                ) {
                    applySample(device, connected = false, now = now, authoritative = false)
                }
                // A link that reads down on a device the system cannot verify
                // is stepped down after three such polls in a row, but only
                // once the device has been seen connected.
                if (!reading.status.isLinkUp && key !in testAlertAddresses && previouslyLinked &&
                    DeviceLinkStatus.lacksSupport(device.address, profileSnapshot, now)
                ) {
                    val streak = (unsupportedStreak[key] ?: 0) + 1
                    unsupportedStreak[key] = streak
                    if (streak >= DeviceLinkStatus.UNSUPPORTED_PASSES_BEFORE_DOWN) {
                        unsupportedStreak.remove(key)
                        storeReading(device, connected = false, authoritative = false, now = now)
                    }
                } else {
                    unsupportedStreak.remove(key)
                }
                return@forEach
            }
            // A fresh reading is stored with the reader's own authority flag.
            storeReading(
                device = device,
                connected = reading.status.isLinkUp,
                authoritative = reading.authoritative,
                now = now
            )
        }

        // Buzz again once a minute while an outstanding alert wants vibration.
        outstanding.all().any { alert ->
            val device = DeviceStore.find(this, alert.address) ?: return@any false
            if (!device.vibrationEnabled) return@any false
            if (now - lastBuzzAt < REBUZZ_MS) return@any false
            AlertReaction.vibrate(this)
            vibrationOn = true
            lastBuzzAt = now
            true
        }
    }

    private fun storeReading(
        device: MonitoredDevice,
        connected: Boolean,
        authoritative: Boolean,
        now: Long
    ) {
        // storeReading backs every polled or probed reading, so it is where streaks, suspicion,
        // confirmed-up times and searches are settled.
        val key = MonitoredDevice.normaliseAddress(device.address)
        unsupportedStreak.remove(key)
        // Any fresh reading settles a pending suspicion.
        suspicion.noteConfirmed(key)
        // Records the confirmed-up time even for non-authoritative readings such as a reachable
        // BLE probe.
        if (connected) confirmedUpAt[key] = now
        if (DeviceStore.linkState(this, device.address) != connected) {
            AppLog.log(this, TAG, "Link ${if (connected) "up" else "down"} for ${device.label} (${device.address})")
            DeviceStore.setLinkState(this, device.address, connected)
            notifyLinkChanged()
            // A device that goes down starts a new search, bringing back the one-second tick; one
            // that comes up leaves the search.
            if (connected) searchStartAt.remove(key) else searchStartAt[key] = now
        }
        if (connected) markLinked(device)
        applySample(device, connected, now, authoritative)
    }

    private fun applySample(
        device: MonitoredDevice,
        connected: Boolean,
        now: Long = System.currentTimeMillis(),
        authoritative: Boolean = true
    ) {
        // A connected reading clears the alert only for non-test devices; a non-authoritative one
        // also needs no running outage, since outageStartedAt of 0 or less means none.
        if (connected && (authoritative || tracker.outageStartedAt(device.address) <= 0L) && MonitoredDevice.normaliseAddress(device.address) !in testAlertAddresses) {
            // A connected reading clears the alert when it is authoritative
            // or no outage is running. Test alerts stay until answered.
            clearAlertFor(device.address)
        }
        // The tracker decides whether this reading produces an alert event.
        val event = tracker.observe(device.address, connected, now, authoritative = authoritative)
        // Persisting after every reading keeps the stored answered-outage time in step with the
        // tracker across restarts.
        syncAnsweredOutage(device)
        val led = LinkIndicator.resolve(
            if (connected) LinkStatus.CONNECTED else LinkStatus.DISCONNECTED,
            device.monitoring
        )
        // Devices that are not monitored still update the tracker above, but never raise alerts.
        if (!device.monitoring) return
        // Example: a monitored device that reads down gives a DISCONNECTED status; the alert fires
        // only when the tracker reports ALERT and the indicator resolves to RED.
        if (event == LinkEvent.ALERT && led == LinkIndicator.RED) {
            // Re-raising a device already queued keeps its place in the queue instead of moving
            // it.
            val resend = isQueued(device.address)
            raiseAlert(device, getString(R.string.alert_message, device.label), resend)
        }
    }

    private fun syncAnsweredOutage(device: MonitoredDevice) {
        val outageAt = tracker.outageStartedAt(device.address)
        // An answered, running outage is persisted with its start time; any other state erases the
        // stored answer.
        if (outageAt > 0L && tracker.hasAnsweredOutage(device.address)) {
            DeviceStore.rememberAnsweredOutage(this, device.address, outageAt)
        } else {
            DeviceStore.forgetAnsweredOutage(this, device.address)
        }
    }

    private fun raiseTestAlerts(onlyAddress: String?) {
        val candidates = DeviceStore.devices(this)
        if (candidates.isEmpty()) {
            AppLog.log(this, TAG, "Test alert requested with no devices configured")
            return
        }
        // A null address targets every configured device; otherwise the given address is
        // normalised before comparing.
        val targets = candidates.filter {
            onlyAddress == null || it.address == MonitoredDevice.normaliseAddress(onlyAddress)
        }
        if (targets.isEmpty()) {
            AppLog.log(this, TAG, "Test alert matched no devices for $onlyAddress")
            return
        }
        // Test addresses are kept out of automatic clearing in applySample and out of the
        // suspicion and streak step-downs.
        targets.forEach { device ->
            testAlertAddresses.add(MonitoredDevice.normaliseAddress(device.address))
            raiseAlert(device, getString(R.string.alert_test_message))
        }
        // Persist the test set so it survives a process restart.
        DeviceStore.setTestAlerts(this, testAlertAddresses.toSet())
    }

    private fun raiseAlert(device: MonitoredDevice, message: String, keepQueuedPosition: Boolean = false) {
        AppLog.log(this, TAG, "Raising alert for ${device.label} (${device.address})")
        // This intent serves both as the notification's content or full-screen target and as the
        // direct activity start below.
        val fullScreenIntent = AlertActivity.intent(this, device, message)

        // Book the alert before trying to open a screen, so a blocked
        // background activity start cannot lose it.
        addOutstandingAlert(
            Alert(
                address = MonitoredDevice.normaliseAddress(device.address),
                label = device.label,
                message = message
            ),
            keepQueuedPosition = keepQueuedPosition
        )

        // Request codes differ per device, so the PendingIntent for one device never overwrites
        // another's extras under FLAG_UPDATE_CURRENT.
        val contentIntent = PendingIntent.getActivity(
            this,
            alertRequestCode(device.address),
            fullScreenIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Answering from the notification, or dismissing it, goes through
        // this service.
        val answerIntent = PendingIntent.getService(
            this,
            alertRequestCode(device.address),
            Intent(this, BluetoothMonitorService::class.java)
                .setAction(ACTION_ANSWER_ALERT)
                .putExtra(EXTRA_DEVICE_ADDRESS, device.address),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(this, CHANNEL_ALERT)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle(getString(R.string.alert_title))
            .setContentText(getString(R.string.alert_message_named, device.label, message))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setGroup(GROUP_ALERT_PREFIX + device.address)
            .setGroupSummary(false)
            .setContentIntent(contentIntent)
        // Passing true asks for high-priority full-screen treatment, which opens the alert screen
        // when the device allows it.
        builder.setFullScreenIntent(contentIntent, true)

        // The answer intent is also the delete intent, so swiping the notification away counts as
        // answering the alert.
        notificationManager.notify(
            notificationIdFor(device.address),
            builder.addAction(0, getString(R.string.alert_answer), answerIntent)
                .setDeleteIntent(answerIntent)
                .build()
        )

        // From API 29 the direct start may be refused from the background; the exception is
        // swallowed and the queued alert and notification remain.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                startActivity(AlertActivity.intent(this, device, message))
            } catch (_: Exception) {
                Log.w(TAG, "Background activity start blocked, notification used instead")
            }
        }

        // Called after booking and posting, so an open alert screen sees the new alert.
        alertScreenListener?.invoke()
        applyReaction(device)
    }

    /** Starts the device's configured sound, vibration and flashlight. */
    private fun applyReaction(device: MonitoredDevice) {
        // Sound is keyed by device address, so clearAlertFor and clearAlert can stop one device's
        // sound without touching others.
        if (device.soundEnabled) {
            AlertReaction.playSound(
                this,
                device.address,
                device.alertSound,
                device.alertSoundUri
            )
        }
        if (device.vibrationEnabled) {
            // setVibration does nothing when vibration is already on, but the buzz time is still
            // reset here.
            setVibration(this, true)
            lastBuzzAt = System.currentTimeMillis()
        }
        if (device.flashlightEnabled) {
            // A second alert with a flashlight switches the shared flashlight to its own blink or
            // steady mode.
            if (device.flashBlink) AlertReaction.flashBlink(this) else AlertReaction.flashSteady(this)
        }
    }

    private fun clearAlertNotification(address: String) {
        notificationManager.cancel(notificationIdFor(address))
    }

    private fun cleanup() {
        // isMonitoring goes false first so any tick body still running bails out and reschedules
        // nothing.
        isMonitoring = false
        handler.removeCallbacksAndMessages(null)
        vibrationOn = false
        lastBuzzAt = 0L
        searchStartAt.clear()
        lastProbeAt.clear()
        suspicion.clearAll()
        confirmedUpAt.clear()
        LinkProber.cancelAll()

        // Test alerts never survive stopping the watcher.
        if (testAlertAddresses.isNotEmpty()) {
            // The persisted copy is cleared as well, so onCreate does not reload these test
            // alerts.
            testAlertAddresses.clear()
            DeviceStore.setTestAlerts(this, emptySet())
        }
        AlertReaction.stopAllSounds()
        AlertReaction.stopVibration(this)
        AlertReaction.flashOff(this)
        // The queued alerts, their notifications and sounds are removed after the shared reactions
        // are stopped.
        outstanding.all().forEach { clearAlertFor(it.address) }
        BleRssiCache.stop()

        notificationManager.cancel(NOTIFICATION_ID_RESUME)

        receiver?.let {
            // A receiver that was never registered throws IllegalArgumentException, which is
            // logged and ignored so cleanup can finish.
            try {
                unregisterReceiver(it)
            } catch (_: IllegalArgumentException) {
                Log.w(TAG, "Receiver was not registered")
            }
        }
        receiver = null
    }

    /**
     * Reached when the user swipes the app away from recents. While
     * monitoring, re-arms the watchdog and restarts the service; if the start
     * is refused, the user is prompted to resume.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Only a persisted monitoring flag triggers the restart, so a monitor stopped by the user
        // stays stopped.
        if (DeviceStore.isMonitoring(this)) {
            MonitorWatchdog.schedule(this, MonitorWatchdogReceiver::class.java)
            MonitorWatchdog.beat(this)
            // start returns false without a licence or when the platform refuses; either way the
            // user is prompted, within the prompt's rate limit.
            if (!start(this)) notifyResumeNeeded(this)
        }
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Clearing runningTracker afterwards makes the static clearAlert fall back to the
        // notification check for its answered time.
        cleanup()
        runningTracker = null
        // An open monitor screen hears of the stop so it can refresh.
        notifyLinkChanged()
        super.onDestroy()
    }

    /**
     * The service cannot be bound; it is only driven through start commands.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /* ------------------------------------------------------------------ *
     *  Helpers
     * ------------------------------------------------------------------ */

    private fun hasConnectPermission(): Boolean {
        // API 31 introduced the runtime BLUETOOTH_CONNECT permission; older releases check the
        // install-time BLUETOOTH permission.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_CONNECT
        } else {
            Manifest.permission.BLUETOOTH
        }
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun isAdapterOn(): Boolean = try {
        // A missing adapter or a SecurityException both count as off.
        bluetoothAdapter?.isEnabled == true
    } catch (_: SecurityException) {
        false
    }

    private fun updateMonitorNotification() {
        // Nothing is posted once monitoring has stopped, so the ongoing notification cannot come
        // back after cleanup.
        if (!isMonitoring) return
        notificationManager.notify(NOTIFICATION_ID_MONITOR, buildMonitorNotification())
    }

    private fun createNotificationChannels() = Companion.createNotificationChannels(this)

    /**
     * Everything here is process-wide and outlives a service instance, which is why clearAlert and
     * the queue work from notification actions and screens.
     */
    companion object {
        const val ACTION_START_MONITORING = "com.example.bluetoothalert.phone.action.START_MONITORING"
        const val ACTION_STOP_MONITORING = "com.example.bluetoothalert.phone.action.STOP_MONITORING"
        const val ACTION_TEST_ALERT = "com.example.bluetoothalert.phone.action.TEST_ALERT"
        const val ACTION_START_ALL_MONITORING = "com.example.bluetoothalert.phone.action.START_ALL_MONITORING"
        const val ACTION_ANSWER_ALERT = "com.example.bluetoothalert.phone.action.ANSWER_ALERT"
        const val EXTRA_DEVICE_ADDRESS = "device_address"

        // Fallback extras read when a broadcast carries no device parcel or profile is named by
        // UUID.
        private const val EXTRA_ADDRESS_KEY = "android.bluetooth.device.extra.ADDRESS"
        private const val EXTRA_UUID_KEY = "android.bluetooth.adapter.extra.EXTRA_UUID"
        private const val TAG = "BtMonitorService"

        private const val REQUEST_MAIN = 0
        private const val REQUEST_STOP = 1
        // Added to the per-device alert id to form each device's PendingIntent request code.
        private const val REQUEST_ALERT = 2

        private const val CHANNEL_MONITOR = "bluetooth_monitor"
        private const val CHANNEL_ALERT = "bluetooth_alert"
        private const val GROUP_MONITOR = "bt_monitor"
        private const val GROUP_ALERT_PREFIX = "bt_alert_"

        private const val NOTIFICATION_ID_MONITOR = 1001
        // Alert ids start at NOTIFICATION_ID_ALERT_BASE, so the monitor and resume notifications
        // keep ids of their own.
        private const val NOTIFICATION_ID_RESUME = 1002
        // Alert ids are this base plus a per-device hash, so each device has
        // its own alert notification; see notificationIdFor.
        private const val NOTIFICATION_ID_ALERT_BASE = 2000

        // Fast tick used while searching, awaiting confirmation or warning, and when no device is
        // monitored.
        private const val IDLE_TICK_MS = 1_000L
        private const val GRACE_TICK_MS = 1_000L
        // Upper bound on any tick delay.
        private const val MAX_TICK_MS = 30_000L
        // Passed to the tracker at construction; two minutes.
        private const val RESEND_ALERT_MS = 2 * 60_000L
        private const val REBUZZ_MS = 60_000L
        // Fifteen minutes between resume prompts.
        private const val RESUME_PROMPT_MIN_GAP_MS = 15 * 60_000L

        // The single alert queue shared by the instance and the static methods; current() is the
        // alert shown first.
        private val outstanding = AlertQueue()

        // Synchronised because the instance and the static clearAlert both change it; the linked
        // set keeps insertion order.
        private val testAlertAddresses: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())
        @Volatile private var vibrationOn = false
        @Volatile private var lastBuzzAt = 0L

        // Each slot holds a single listener; a new follow call replaces the previous one.
        @Volatile private var alertScreenListener: (() -> Unit)? = null
        @Volatile private var linkChangeListener: (() -> Unit)? = null
        @Volatile private var runningTracker: LinkTracker? = null

        // Example: a device whose alert id is 2345 uses request code 2347 for both its activity
        // and service PendingIntents, which does not clash because they are different kinds.
        private fun alertRequestCode(address: String): Int = notificationIdFor(address) + REQUEST_ALERT

        // Masking the hash to its low 23 bits keeps it non-negative, so ids range from 2000 to
        // 2000 plus 8388607.
        fun notificationIdFor(address: String): Int =
            NOTIFICATION_ID_ALERT_BASE + (MonitoredDevice.normaliseAddress(address).hashCode() and 0x007F_FFFF)

        // The address is normalised before the id is computed, matching the ids raiseAlert and
        // clearAlert use.
        fun hasActiveAlertNotification(context: Context, address: String): Boolean = try {
            context.getSystemService(NotificationManager::class.java)
                ?.activeNotifications
                ?.any { it.id == notificationIdFor(MonitoredDevice.normaliseAddress(address)) } == true
        } catch (_: Exception) {
            // A notification list that cannot be read counts as no notification.
            false
        }

        /**
         * Answers the alert of one device: remembers its outage as answered,
         * stops its sound and notification, drops it from the queue and stops
         * the service when nothing else needs it. Blank addresses are ignored.
         */
        @Synchronized
        fun clearAlert(context: Context, address: String?) {
            // Synchronised on the companion object, so two answers cannot interleave their queue
            // and set updates.
            if (address.isNullOrBlank()) return
            AppLog.log(context, TAG, "Alert answered for $address")
            val normalised = MonitoredDevice.normaliseAddress(address)
            // The tracker's acknowledgement returns the outage start time, or 0 when there is no
            // tracked outage or no running service.
            val answered = runningTracker?.acknowledge(normalised) ?: 0L
            // Storing the outage start lets startMonitoring restore the answer, so the same outage
            // does not alert again after a restart.
            if (answered > 0L) {
                DeviceStore.rememberAnsweredOutage(context, normalised, answered)
            } else if (hasActiveAlertNotification(context, normalised)) {
                // No tracked outage, but a notification is showing: remember
                // the answer from now.
                DeviceStore.rememberAnsweredOutage(context, normalised, System.currentTimeMillis())
            }
            AlertReaction.stopSound(context, normalised)
            context.getSystemService(NotificationManager::class.java)
                ?.cancel(notificationIdFor(normalised))
            // Dropping the alert before refreshing reactions makes the recomputed vibration and
            // flashlight ignore it.
            dropOutstandingAlert(normalised)
            if (testAlertAddresses.remove(normalised)) DeviceStore.setTestAlerts(context, testAlertAddresses.toSet())
            // Other outstanding alerts keep their vibration and light.
            refreshSharedReactions(context)
            alertScreenListener?.invoke()
            // With monitoring off and no alert left, the service is not needed.
            if (!DeviceStore.isMonitoring(context) && outstanding.current() == null) {
                AppLog.log(context, TAG, "Last alert answered with no monitor, releasing the service")
                context.stopService(Intent(context, BluetoothMonitorService::class.java))
            }
        }

        // Turning off always stops the vibration; turning on starts it only when it is not already
        // on, and stamps the buzz time.
        private fun setVibration(context: Context, wanted: Boolean) {
            if (!wanted) {
                vibrationOn = false
                AlertReaction.stopVibration(context)
                return
            }
            if (vibrationOn) return
            vibrationOn = true
            AlertReaction.vibrate(context)
            lastBuzzAt = System.currentTimeMillis()
        }

        // Queued alerts whose device was deleted are skipped, so they add no vibration or
        // flashlight.
        private fun refreshSharedReactions(context: Context) {
            val alerts = outstanding.all().mapNotNull { DeviceStore.find(context, it.address) }
            setVibration(context, alerts.any { it.vibrationEnabled })
            // The first alert in queue order with a flashlight decides between blinking and steady
            // light.
            val flashAlert = alerts.firstOrNull { it.flashlightEnabled }
            when {
                flashAlert == null -> AlertReaction.flashOff(context)
                flashAlert.flashBlink -> AlertReaction.flashBlink(context)
                else -> AlertReaction.flashSteady(context)
            }
        }

        // Exposes the first queued alert to screens without exposing the queue.
        fun outstandingAlert(): Alert? = outstanding.current()
        fun findOutstandingAlert(address: String): Alert? = outstanding.find(address)

        // keepQueuedPosition true updates an alert in place rather than moving it to a new
        // position.
        private fun addOutstandingAlert(alert: Alert, keepQueuedPosition: Boolean = false) {
            outstanding.add(alert, keepQueuedPosition)
        }

        private fun dropOutstandingAlert(address: String): Boolean = outstanding.drop(address)
        private fun isQueued(address: String): Boolean = outstanding.isQueued(address)

        /** Lets an open alert screen react immediately to a newer booking. */
        @Synchronized fun followAlerts(listener: () -> Unit) { alertScreenListener = listener }

        /** Lets an open monitor screen show a fresh verification without polling. */
        @Synchronized fun followLinkChanges(listener: () -> Unit) { linkChangeListener = listener }

        // Invokes the current listener, if any, on the caller's thread.
        private fun notifyLinkChanged() {
            linkChangeListener?.invoke()
        }

        /** Starts the monitor in the foreground; returns false without a licence or when the platform refuses. */
        fun start(context: Context): Boolean {
            // Without a licence the service is not started and the caller gets false, so
            // onTaskRemoved prompts the user.
            if (!License.isLicensed(context)) {
                Log.w(TAG, "Not starting the monitor: no licence")
                return false
            }
            // On recent Android releases a background foreground-service start can throw an
            // IllegalStateException subclass; it is caught and reported as a refused start.
            return try {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, BluetoothMonitorService::class.java)
                        .setAction(ACTION_START_MONITORING)
                )
                true
            } catch (e: IllegalStateException) {
                Log.w(TAG, "The platform refused to start the monitor: ${e.message}")
                false
            }
        }

        fun stop(context: Context) {
            // Clearing the persisted flag first keeps a sticky restart from resuming; stopService
            // then leads to onDestroy and cleanup.
            DeviceStore.setMonitoring(context, false)
            context.stopService(Intent(context, BluetoothMonitorService::class.java))
        }

        fun testAlert(context: Context, deviceAddress: String?) {
            // The licence check runs before the service is started, so an unlicensed request does
            // not start anything.
            if (!License.isLicensed(context)) {
                AppLog.log(context, TAG, "Test alert refused: not licensed")
                return
            }
            AppLog.log(context, TAG, "Test alert requested for ${deviceAddress ?: "all devices"}")
            // A null address is passed through and means every configured device.
            ContextCompat.startForegroundService(
                context,
                Intent(context, BluetoothMonitorService::class.java)
                    .setAction(ACTION_TEST_ALERT)
                    .putExtra(EXTRA_DEVICE_ADDRESS, deviceAddress)
            )
        }

        // One fixed request code means every caller shares this same PendingIntent.
        private fun mainActivityPendingIntent(context: Context): PendingIntent =
            PendingIntent.getActivity(
                context,
                REQUEST_MAIN,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

        // Creating channels that already exist is harmless, so both onCreate and
        // notifyResumeNeeded call this.
        private fun createNotificationChannels(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            manager.createNotificationChannels(
                listOf(
                    NotificationChannel(
                        CHANNEL_MONITOR,
                        context.getString(R.string.monitoring_channel_name),
                        NotificationManager.IMPORTANCE_LOW
                    ).apply {
                        description = context.getString(R.string.monitoring_channel_desc)
                        setShowBadge(false)
                    },
                    NotificationChannel(
                        CHANNEL_ALERT,
                        context.getString(R.string.alert_channel_name),
                        NotificationManager.IMPORTANCE_HIGH
                    ).apply {
                        description = context.getString(R.string.alert_channel_desc)
                        enableVibration(true)
                        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    }
                )
            )
        }

        /**
         * Posts "tap to keep monitoring" when a restart was refused. Rate-limited
         * so a device that keeps refusing the silent restart cannot fill the shade.
         */
        fun notifyResumeNeeded(context: Context) {
            if (!DeviceStore.isMonitoring(context)) return
            val now = System.currentTimeMillis()
            // Example: after a prompt at time T, a refusal at T plus 10 minutes is skipped and one
            // at T plus 15 minutes posts again.
            if (now - DeviceStore.lastResumePromptAt(context) < RESUME_PROMPT_MIN_GAP_MS) return
            // The prompt time is saved before the notification manager is fetched, so a failed
            // fetch still uses up the slot.
            DeviceStore.rememberResumePrompt(context, now)

            createNotificationChannels(context)
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            val notification = NotificationCompat.Builder(context, CHANNEL_MONITOR)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(context.getString(R.string.resume_title))
                .setContentText(context.getString(R.string.resume_text))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(mainActivityPendingIntent(context))
                .setAutoCancel(true)
                .build()
            manager.notify(NOTIFICATION_ID_RESUME, notification)
        }
    }
}
