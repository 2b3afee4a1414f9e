package com.example.bluetoothalert.core

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the user's monitored-device list and related per-device state to
 * SharedPreferences as JSON.
 *
 * Migrates the legacy single-device storage ([KEY_LEGACY_ADDRESS] = one raw
 * address string) into the list format when the list key is absent.
 */
object DeviceStore {

    private const val TAG = "BtDeviceStore"

    private const val PREFS = "BluetoothAlertPrefs"
    private const val KEY_DEVICES = "devices_json"

    /**
     * Legacy JSON array of linked addresses. Migrated into [KEY_LINK_STATE] by
     * [migrateLinkedNotes]; never written by this version.
     */
    private const val KEY_LINKED = "linked_addresses"

    /** Persisted JSON object: normalised address -> link is live (true/false). */
    private const val KEY_LINK_STATE = "link_state"

    /** Persisted JSON array of normalised addresses with test alerts enabled. */
    private const val KEY_TEST_ALERTS = "test_alert_addresses"

    // Legacy global master switch. Back-fills each device's own `monitoring`
    // flag on read when that flag is missing, and is removed on every save.
    private const val KEY_MONITORING = "monitoring"
    private const val KEY_RESUME_PROMPT = "resume_prompt_at"
    private const val KEY_PROFILE_HINTS = "profile_hints"

    // Legacy key from the single-device model — read once for migration,
    // never written by this version.
    private const val KEY_LEGACY_ADDRESS = "target_device_address"

    /** All monitored devices, oldest-added first. Empty list when unconfigured. */
    fun devices(context: Context): List<MonitoredDevice> {
        val prefs = preferences(context)
        // An absent list key means nothing has written the new format yet. The migration always
        // writes that key, so this branch runs at most once per install.
        if (!prefs.contains(KEY_DEVICES)) {
            // The migrated device, if any, is read back below.
            migrateLegacyAddress(prefs)
        }
        val raw = prefs.getString(KEY_DEVICES, null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            // Master switch snapshot used to back-fill entries saved before
            // per-device monitoring existed (or whose flag is missing).
            val legacyMonitoring = prefs.getBoolean(KEY_MONITORING, false)
            var migrated = false
            val result = (0 until array.length()).mapNotNull { index ->
                // One unparseable entry must not take the others down with it.
                runCatching {
                    val json = array.getJSONObject(index)
                    val device = MonitoredDevice.fromJson(json)
                    // Only entries with no "monitoring" key at all are back-filled. An explicit
                    // false stays false.
                    if (legacyMonitoring && !json.has("monitoring")) {
                        migrated = true
                        device.copy(monitoring = true)
                    } else device
                }.getOrElse {
                    Log.w(TAG, "Skipping malformed device entry", it)
                    null
                }
            }
            // Saving drops the legacy monitoring key, so the back-fill above runs once; entries
            // skipped as malformed are also left out of the rewritten list.
            if (migrated) save(context, result)
            result
        } catch (e: Exception) {
            Log.w(TAG, "Device list unreadable, starting empty", e)
            emptyList()
        }
    }

    /** Overwrite the monitored-device list with [devices]. */
    fun save(context: Context, devices: List<MonitoredDevice>) {
        val array = JSONArray()
        devices.forEach { array.put(it.toJson()) }
        // Per-device flags own monitoring state, so the legacy global switch
        // key is dropped in the same write.
        preferences(context).edit()
            .putString(KEY_DEVICES, array.toString())
            .remove(KEY_MONITORING)
            .apply()
    }

    /**
     * Add [device], replacing any existing entry for the same address.
     */
    fun upsert(context: Context, device: MonitoredDevice) {
        val current = devices(context).toMutableList()
        // The addresses are compared exactly, with no normalisation, so differently formatted
        // forms of one address count as different entries.
        val index = current.indexOfFirst { it.address == device.address }
        if (index >= 0) current[index] = device else current.add(device)
        save(context, current)
    }

    /** Remove the device with [address], if present. Returns true if removed. */
    fun remove(context: Context, address: String): Boolean {
        val current = devices(context)
        val updated = current.filterNot { it.address == address }
        // No size change means nothing matched. The related link and outage records are then left
        // untouched and nothing is written.
        if (updated.size == current.size) return false
        save(context, updated)
        // The device's link state and answered outage are cleared together with it, so a device
        // added again later starts with no stale state.
        setLinkState(context, address, null)
        forgetAnsweredOutage(context, address)
        return true
    }

    // --- Link state + test alerts --------------------------------------------

    /**
     * The recorded link states keyed by normalised address, migrating the
     * legacy linked-address list first. Invalid addresses are skipped.
     */
    fun linkStates(context: Context): Map<String, Boolean> {
        // The migration runs first so that legacy linked addresses show up in the very first
        // result.
        migrateLinkedNotes(context)
        val raw = preferences(context).getString(KEY_LINK_STATE, null) ?: return emptyMap()
        return try {
            val obj = JSONObject(raw)
            buildMap {
                obj.keys().forEach { key ->
                    val canonical = MonitoredDevice.normaliseAddress(key)
                    // Keys are normalised on read, so two stored spellings of one address collapse
                    // to a single entry and the later key wins.
                    if (MonitoredDevice.isValidAddress(canonical)) put(canonical, obj.optBoolean(key))
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Link state list unreadable, treating as empty", e)
            emptyMap()
        }
    }

    /** The link state last recorded for [address], or null if none is recorded. */
    fun linkState(context: Context, address: String): Boolean? =
        linkStates(context)[MonitoredDevice.normaliseAddress(address)]

    /**
     * Record that [address]'s link is [up] (null forgets it).
     *
     * Writes only when the stored value actually changes.
     */
    fun setLinkState(context: Context, address: String, up: Boolean?) {
        val canonical = MonitoredDevice.normaliseAddress(address)
        if (!MonitoredDevice.isValidAddress(canonical)) return

        val current = linkStates(context).toMutableMap()
        // Forgetting counts as a change only if an entry existed. Map.remove returns the previous
        // value, or null.
        val changed = if (up == null) current.remove(canonical) != null else {
            if (current[canonical] == up) false else {
                current[canonical] = up
                true
            }
        }
        // Unchanged values skip the write, which avoids a preferences commit on every repeated
        // report.
        if (!changed) return

        val statesJson = JSONObject()
        current.forEach { (a, linked) -> statesJson.put(a, linked) }
        preferences(context).edit().putString(KEY_LINK_STATE, statesJson.toString()).apply()
    }

    /**
     * Normalised addresses of devices with test alerts enabled.
     *
     * Entries for devices that are no longer configured are filtered out.
     */
    fun testAlerts(context: Context): Set<String> {
        val raw = preferences(context).getString(KEY_TEST_ALERTS, null) ?: return emptySet()
        // Computed before parsing, so a test alert entry for a device that was since removed is
        // dropped from the result but stays stored.
        val configured = devices(context).map { MonitoredDevice.normaliseAddress(it.address) }.toSet()
        return try {
            val array = JSONArray(raw)
            buildSet {
                for (i in 0 until array.length()) {
                    val canonical = MonitoredDevice.normaliseAddress(array.optString(i))
                    if (canonical in configured) add(canonical)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Test alert list unreadable, treating as empty", e)
            emptySet()
        }
    }

    /** Persist [addresses] as the set of devices with test alerts enabled. */
    fun setTestAlerts(context: Context, addresses: Set<String>) {
        val array = JSONArray()
        addresses.forEach { raw ->
            val canonical = MonitoredDevice.normaliseAddress(raw)
            // Invalid addresses are dropped silently, so the stored set can be smaller than the
            // one passed in.
            if (MonitoredDevice.isValidAddress(canonical)) array.put(canonical)
        }
        preferences(context).edit().putString(KEY_TEST_ALERTS, array.toString()).apply()
    }

    /**
     * Move the legacy linked-address list into the link-state map, once.
     *
     * Every legacy address gets the "connected" state unless a state entry
     * already exists for it; the legacy key is then removed.
     */
    private fun migrateLinkedNotes(context: Context) {
        val prefs = preferences(context)
        // The legacy key is removed below, so after the first run this returns immediately.
        if (!prefs.contains(KEY_LINKED)) return

        val legacy = prefs.getString(KEY_LINKED, null)
        val legacyLinked = mutableSetOf<String>()
        // An unreadable legacy value migrates as an empty set, and the key is still removed below.
        if (legacy != null) runCatching {
            val array = JSONArray(legacy)
            for (i in 0 until array.length()) {
                val canonical = MonitoredDevice.normaliseAddress(array.optString(i))
                if (MonitoredDevice.isValidAddress(canonical)) legacyLinked += canonical
            }
        }

        // linkStates would re-enter this migration while the legacy key is still present and
        // recurse without end.
        val states = linkStatesNoMigrate(context).toMutableMap()
        // An existing recorded state, even false, wins over the legacy "connected" default.
        legacyLinked.forEach { states.putIfAbsent(it, true) }
        val statesJson = JSONObject()
        states.forEach { (a, linked) -> statesJson.put(a, linked) }
        prefs.edit()
            .putString(KEY_LINK_STATE, statesJson.toString())
            .remove(KEY_LINKED)
            .apply()
    }

    /** Reads the link states WITHOUT running the migration (avoids recursion). */
    private fun linkStatesNoMigrate(context: Context): Map<String, Boolean> {
        val raw = preferences(context).getString(KEY_LINK_STATE, null) ?: return emptyMap()
        return try {
            val obj = JSONObject(raw)
            buildMap {
                obj.keys().forEach { key ->
                    val canonical = MonitoredDevice.normaliseAddress(key)
                    if (MonitoredDevice.isValidAddress(canonical)) put(canonical, obj.optBoolean(key))
                }
            }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    // --- Answered outages ----------------------------------------------------
    //
    // The record of outages that have already been answered, keyed by address
    // and holding the time the outage started.
    // -------------------------------------------------------------------------

    /** Persisted JSON object: normalised address -> when it dropped (ms). */
    private const val KEY_ANSWERED = "answered_outages"

    /**
     * Remember that [address]'s outage which began at [startedAtMs] has
     * been answered. Ignored for non-positive start times and invalid
     * addresses.
     */
    fun rememberAnsweredOutage(context: Context, address: String, startedAtMs: Long) {
        // Zero is the "none answered" value returned by answeredOutageAt, so non-positive start
        // times cannot be stored distinctly.
        if (startedAtMs <= 0L) return
        val canonical = MonitoredDevice.normaliseAddress(address)
        if (!MonitoredDevice.isValidAddress(canonical)) return

        val answered = answeredOutages(context)
        // A repeat answer for the same outage start writes nothing. A different start time
        // replaces the earlier record.
        if (answered[canonical] == startedAtMs) return
        answered[canonical] = startedAtMs
        preferences(context).edit().putString(KEY_ANSWERED, encodeAnswered(answered)).apply()
    }

    /**
     * When [address]'s answered outage began, or 0 if none has been answered.
     */
    fun answeredOutageAt(context: Context, address: String): Long =
        answeredOutages(context)[MonitoredDevice.normaliseAddress(address)] ?: 0L

    /** Forget the answered-outage record for [address]. */
    fun forgetAnsweredOutage(context: Context, address: String) {
        val canonical = MonitoredDevice.normaliseAddress(address)
        val answered = answeredOutages(context)
        if (answered.remove(canonical) == null) return
        preferences(context).edit().putString(KEY_ANSWERED, encodeAnswered(answered)).apply()
    }

    private fun encodeAnswered(answered: Map<String, Long>): String {
        val json = JSONObject()
        answered.forEach { (address, startedAt) -> json.put(address, startedAt) }
        return json.toString()
    }

    private fun answeredOutages(context: Context): MutableMap<String, Long> {
        val raw = preferences(context).getString(KEY_ANSWERED, null) ?: return mutableMapOf()
        return try {
            val obj = JSONObject(raw)
            buildMap {
                obj.keys().forEach { key ->
                    val canonical = MonitoredDevice.normaliseAddress(key)
                    // optLong yields 0 for values that are not numbers. That reads the same as
                    // "none answered".
                    if (MonitoredDevice.isValidAddress(canonical)) put(canonical, obj.optLong(key))
                }
            }.toMutableMap()
        } catch (e: Exception) {
            Log.w(TAG, "Answered outage list unreadable, treating as empty", e)
            mutableMapOf()
        }
    }

    /** Convenience lookup by normalised address; null if absent. */
    fun find(context: Context, address: String?): MonitoredDevice? {
        val target = address ?: return null
        return devices(context).firstOrNull {
            MonitoredDevice.normaliseAddress(it.address) == MonitoredDevice.normaliseAddress(target)
        }
    }

    /** Learned LE profile/seen data stored for each device. */
    fun profileHints(context: Context): Map<String, LinkProfileHints.Hint> {
        val raw = preferences(context).getString(KEY_PROFILE_HINTS, null) ?: return emptyMap()
        return parseProfileHints(raw)
    }

    /** Tolerant decode — a malformed value degrades to "no hints", never an error. */
    internal fun parseProfileHints(raw: String): Map<String, LinkProfileHints.Hint> = try {
        val root = JSONObject(raw)
        buildMap {
            root.keys().forEach { key ->
                val address = MonitoredDevice.normaliseAddress(key)
                // A key whose value is not an object is skipped rather than failing the whole
                // decode.
                val entry = runCatching { root.getJSONObject(key) }.getOrNull()
                    ?: return@forEach
                if (!MonitoredDevice.isValidAddress(address)) return@forEach

                val profilesArray = entry.optJSONArray("profiles")
                val profiles = if (profilesArray == null) emptySet() else
                    buildSet { for (i in 0 until profilesArray.length()) add(profilesArray.optInt(i)) }

                val seenObj = entry.optJSONObject("seenAt")
                val seenAt = if (seenObj == null) emptyMap() else
                    buildMap {
                        seenObj.keys().forEach { profileKey ->
                            val profile = profileKey.toIntOrNull() ?: return@forEach
                            val at = seenObj.optLong(profileKey)
                            // Non-positive or non-numeric times are dropped. Profile keys that are
                            // not integers are skipped above.
                            if (at > 0L) put(profile, at)
                        }
                    }

                put(
                    address,
                    LinkProfileHints.Hint(
                        // Only keep timestamps for profiles we hold.
                        preciseProfiles = profiles,
                        lastSeenAt = seenAt.filterKeys { it in profiles },
                        profileUnknown = entry.optBoolean("profileUnknown", false),
                        lastLinkedAt = entry.optLong("lastLinkedAt", 0L),
                    ),
                )
            }
        }
    } catch (e: Exception) {
        Log.w(TAG, "Profile hint list unreadable, treating as empty", e)
        emptyMap()
    }

    /**
     * Replace the stored hint set. Does nothing when there is nothing worth
     * keeping.
     */
    fun saveProfileHints(context: Context, hints: Map<String, LinkProfileHints.Hint>) {
        val json = profileHintsJson(hints)
        // An empty encoding leaves the previously stored hints in place rather than clearing them.
        if (json.isEmpty()) return
        preferences(context).edit().putString(KEY_PROFILE_HINTS, json).apply()
    }

    /**
     * Encode [hints] for the JSON store, or "" when there is nothing worth
     * keeping. Pure over the map, so it is testable without a Context.
     */
    internal fun profileHintsJson(hints: Map<String, LinkProfileHints.Hint>): String =
        JSONObject().apply {
            hints.forEach { (address, hint) ->
                // Nothing worth keeping: a hint with no profiles and no
                // negative flag is just an absent entry.
                if (hint.preciseProfiles.isEmpty() && !hint.profileUnknown) return@forEach
                put(
                    address,
                    JSONObject().apply {
                        put("profiles", JSONArray().apply {
                            hint.preciseProfiles.forEach { put(it) }
                        })
                        put("profileUnknown", hint.profileUnknown)
                        // Zero means not set, and leaving it out reads back as 0 through optLong's
                        // default.
                        if (hint.lastLinkedAt > 0L) put("lastLinkedAt", hint.lastLinkedAt)
                        if (hint.lastSeenAt.isNotEmpty()) {
                            put("seenAt", JSONObject().apply {
                                hint.lastSeenAt.forEach { (profile, at) -> put(profile.toString(), at) }
                            })
                        }
                    },
                )
            }
        }.let { if (it.length() == 0) "" else it.toString() }

    /** When the resume prompt was last shown (0 = never). */
    fun lastResumePromptAt(context: Context): Long =
        preferences(context).getLong(KEY_RESUME_PROMPT, 0L)

    /** Record that the resume prompt was shown at [now]. */
    fun rememberResumePrompt(context: Context, now: Long) {
        preferences(context).edit().putLong(KEY_RESUME_PROMPT, now).apply()
    }

    /**
     * Wire [LinkProfileHints] to this store, once per process. Idempotent —
     * only the first call attaches.
     */
    private var profileHintsAttached = false

    fun attachProfileHints(context: Context) {
        // The flag lives in this process-wide object, so later calls with any context are ignored.
        if (profileHintsAttached) return
        profileHintsAttached = true
        // The store keeps the application context only, as it lives for the
        // whole process.
        LinkProfileHints.attachStore(ProfileHintStore(context))
    }

    /** Loads and saves [LinkProfileHints] data through this store. */
    class ProfileHintStore(context: Context) : LinkProfileHints.Store {
        /**
         * Only the application context is held, so an Activity passed in is not retained for the
         * life of the process.
         */
        private val context = context.applicationContext
        override fun load(): Map<String, LinkProfileHints.Hint> = profileHints(context)
        override fun save(hints: Map<String, LinkProfileHints.Hint>) =
            saveProfileHints(context, hints)
    }

    // --- Monitoring: the per-device flag is the source of truth -------------

    /** True iff at least one configured device has monitoring enabled. */
    fun isMonitoring(context: Context): Boolean = devices(context).any { it.monitoring }

    /** The monitored ([MonitoredDevice.monitoring]) devices only. */
    fun monitored(context: Context): List<MonitoredDevice> = devices(context).filter { it.monitoring }

    /** Master switch: enables/disables monitoring on every configured device. */
    fun setMonitoring(context: Context, enabled: Boolean) {
        val current = devices(context)
        // With no devices there is nothing to flip. Returning here also skips the save, which
        // would otherwise remove the legacy monitoring key.
        if (current.isEmpty()) return
        save(context, current.map { it.copy(monitoring = enabled) })
    }

    /** Enables or disables monitoring for the single device with [address]. */
    fun setDeviceMonitoring(context: Context, address: String, enabled: Boolean) {
        val target = MonitoredDevice.normaliseAddress(address)
        val updated = devices(context).map {
            // The normalised target is compared with the stored address as it is, so this only
            // matches entries stored in normalised form.
            if (it.address == target) it.copy(monitoring = enabled) else it
        }
        // The list is saved even when no entry matched.
        save(context, updated)
    }

    /**
     * Migrate the legacy [KEY_LEGACY_ADDRESS] value into the new list, if the
     * new key was never written.
     */
    private fun migrateLegacyAddress(prefs: SharedPreferences) {
        val legacy = prefs.getString(KEY_LEGACY_ADDRESS, null)
        // isValidAddress accepts null, and a missing legacy value takes the empty branch. The !!
        // below relies on that check.
        val migratedList = if (MonitoredDevice.isValidAddress(legacy)) {
            val normalised = MonitoredDevice.normaliseAddress(legacy!!)
            // The legacy model stored no name, so the address doubles as the display name.
            listOf(MonitoredDevice(address = normalised, name = normalised))
        } else {
            emptyList()
        }
        val listArray = JSONArray()
        migratedList.forEach { listArray.put(it.toJson()) }
        // The list key is written even when empty, so a missing or invalid legacy value still
        // marks the migration as done.
        prefs.edit()
            .putString(KEY_DEVICES, listArray.toString())
            .remove(KEY_LEGACY_ADDRESS)
            .apply()
        if (migratedList.isNotEmpty()) {
            Log.i(TAG, "Migrated legacy target device to the new list")
        }
    }

    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
