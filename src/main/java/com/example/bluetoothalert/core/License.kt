package com.example.bluetoothalert.core

import android.app.backup.BackupManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.max
import kotlin.math.min

/**
 * Per-device licensing. State lives in the app's regular SharedPreferences and
 * a backup is requested whenever it changes.
 *
 * Activation keys are checked offline against the issued-key table shipped in
 * the app's assets; each key maps to an expiry date.
 *
 * ── Trial ─────────────────────────────────────────────────────────────────
 * Every device gets TRIAL_DAYS from its first run.
 *
 * ── Kill switch (ETERNAL_KEY) ─────────────────────────────────────────────
 * Activating with ETERNAL_KEY unlocks the device permanently.
 *
 * ── Trial durability ──────────────────────────────────────────────────────
 * The first-run timestamp is mirrored to a marker file in Downloads
 * (br_trial_phone / br_trial_wear) carrying an HMAC signature made with a
 * secret compiled into the app, so clearing app data doesn't reset the trial.
 */
object License {

    private const val PREFS = "BluetoothAlertPrefs"
    private const val KEY_FIRST_RUN = "license_first_run"
    private const val KEY_UNTIL = "license_until"
    private const val KEY_ETERNAL = "license_eternal"

    /** Trial length in days. */
    const val TRIAL_DAYS = 3L

    /** Key that permanently unlocks this build. */
    const val ETERNAL_KEY = ""

    /** Marker-name prefix (same on phone and watch). */
    private const val MARKER_PREFIX = "br_trial_"

    /** HMAC secret (hex) for signing the trial marker. Licensing itself uses
     *  no secret. */
    private const val SECRET_HEX = ""

    /** Epoch-ms until which an activated key licenses this device. */
    fun licensedUntil(context: Context): Long =
        preferences(context).getLong(KEY_UNTIL, 0L)

    /** True once an eternal key was activated (support kill-switch path). */
    fun isEternal(context: Context): Boolean =
        preferences(context).getBoolean(KEY_ETERNAL, false)

    enum class ActivateResult { OK, BAD, EXPIRED, ETERNAL }

    data class Activation(val result: ActivateResult, val until: Long = 0L)

    /** Epoch-ms the trial ends, based on the durable first-run stamp. */
    fun trialEndsAt(context: Context): Long =
        firstRunAt(context) + TRIAL_DAYS * DAY_MS

    /** Whole days left in the trial, rounded up; 0 once over. */
    fun trialDaysLeft(context: Context): Long {
        val remaining = trialEndsAt(context) - System.currentTimeMillis()
        return if (remaining > 0) (remaining + DAY_MS - 1) / DAY_MS else 0L
    }

    /** True if the trial or a granted period covers now. */
    fun isLicensed(context: Context): Boolean {
        if (isEternal(context)) return true
        val now = System.currentTimeMillis()
        return now < licensedUntil(context) || now < trialEndsAt(context)
    }

    /**
     * Try to activate from a pasted key. Valid keys grant until the end of the
     * key's expiry day, never shortening an earlier grant.
     */
    fun activate(context: Context, raw: String?): Activation {
        val key = LicenseTable.cleanKey(raw)
            ?: return Activation(ActivateResult.BAD)
        if (key == ETERNAL_KEY) {
            preferences(context).edit().putBoolean(KEY_ETERNAL, true).apply()
            nudgeBackup(context)
            return Activation(ActivateResult.ETERNAL, until = Long.MAX_VALUE)
        }
        val expiry = issuedTable(context)[key]
            ?: return Activation(ActivateResult.BAD)
        val until = LicenseTable.endOfDayMillis(expiry)
            ?: return Activation(ActivateResult.BAD)
        if (until <= System.currentTimeMillis())
            return Activation(ActivateResult.EXPIRED)
        val granted = max(licensedUntil(context), until)
        preferences(context).edit().putLong(KEY_UNTIL, granted).apply()
        nudgeBackup(context)
        return Activation(ActivateResult.OK, granted)
    }

    // Keys issued so far, shipped inside the APK (loaded once per process).
    @Volatile
    private var issuedCache: Map<String, String>? = null

    private fun issuedTable(context: Context): Map<String, String> {
        issuedCache?.let { return it }
        val parsed = try {
            context.assets.open("license_table.txt").bufferedReader().use {
                LicenseTable.parse(it.readText())
            }
        } catch (e: Exception) {
            Log.w("BtLicense", "Issued key table unreadable", e)
            emptyMap()
        }
        issuedCache = parsed
        return parsed
    }

    /** First-run stamp, mirrored to the durable marker (see header). */
    private fun firstRunAt(context: Context): Long {
        val prefs = preferences(context)
        val stored = prefs.getLong(KEY_FIRST_RUN, 0L)
        if (stored > 0L) {
            // Seed the marker unless a durable one already exists.
            if (readTrialMarker(context) <= 0L) writeTrialMarker(context, stored)
            return stored
        }
        val now = System.currentTimeMillis()

        // No stored stamp — ask the durable marker before stamping "now".
        // A marker more than a day in the future is ignored.
        val recovered = readTrialMarker(context)
        if (recovered in 1..now + DAY_MS) {
            prefs.edit().putLong(KEY_FIRST_RUN, recovered).apply()
            return recovered
        }

        // First ever run: prefer the package's first install time unless it
        // lies in the future.
        val fromPackage: Long = try {
            val info = context.packageManager
                .getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                info.firstInstallTime else info.firstInstallTime
        } catch (e: PackageManager.NameNotFoundException) {
            0L
        }
        val start = if (fromPackage in 1..now) min(fromPackage, now) else now
        prefs.edit().putLong(KEY_FIRST_RUN, start).apply()
        writeTrialMarker(context, start)
        // Carry the stamp to the cloud backup too.
        nudgeBackup(context)
        return start
    }

    /** The marker file name for this app surface (phone/watch). */
    private fun markerName(context: Context): String {
        val surface = if (context.packageName.contains(".wear")) "wear" else "phone"
        return MARKER_PREFIX + surface
    }

    /** HMAC-SHA256 over "BR-TRIAL:package:timestamp" with the compiled-in secret. */
    private fun markerSignature(packageName: String, timestamp: Long): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(hexToBytes(SECRET_HEX), "HmacSHA256"))
        mac.update("BR-TRIAL:".toByteArray(Charsets.US_ASCII))
        mac.update(packageName.toByteArray(Charsets.UTF_8))
        mac.update(":".toByteArray(Charsets.US_ASCII))
        mac.update(timestamp.toString().toByteArray(Charsets.US_ASCII))
        return bytesToHex(mac.doFinal())
    }

    /**
     * Reads the earliest validly signed stamp from the markers in Downloads,
     * or 0. The result is cached for the process.
     */
    @Volatile
    private var markerCache: Long? = null

    private fun readTrialMarker(context: Context): Long {
        markerCache?.let { return it }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0L
        return try {
            var best = 0L
            val resolver = context.contentResolver
            val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            val projection = arrayOf(
                "",
                MediaStore.Downloads.DISPLAY_NAME,
            )
            val wantedBase = markerName(context).trimStart(*charArrayOf())
            resolver.query(collection, projection, null, null, null)?.use { cursor ->
                val idCol = cursor.getColumnIndexOrThrow("")
                val nameCol = cursor.getColumnIndexOrThrow(
                    MediaStore.Downloads.DISPLAY_NAME)
                while (cursor.moveToNext()) {
                    val display = try {
                        cursor.getString(nameCol)
                    } catch (e: Exception) {
                        null
                    } ?: continue
                    if (!display.contains(wantedBase)) continue
                    val uri = ContentUris.withAppendedId(
                        collection, cursor.getLong(idCol))
                    // An unreadable candidate is skipped.
                    val body = try {
                        resolver.openInputStream(uri)
                            ?.bufferedReader()?.use { it.readText() }
                    } catch (e: Exception) {
                        null
                    } ?: continue
                    val parts = body.trim().split(*charArrayOf())
                    if (parts.size != 2) continue
                    val time = parts[0].toLongOrNull() ?: continue
                    if (time <= 0L) continue
                    val expected = markerSignature(context.packageName, time)
                    if (expected != parts[1].lowercase()) continue  // forged
                    if (best <= 0L || time < best) best = time
                }
            }
            markerCache = best
            best
        } catch (e: Exception) {
            Log.w("BtLicense", "Trial marker unreadable", e)
            0L
        }
    }

    /** Writes the signed stamp at most once per process (if none exists). Best-effort. */
    @Volatile
    private var markerWriteDone = false

    private fun writeTrialMarker(context: Context, firstRun: Long) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        if (markerWriteDone) return
        markerWriteDone = true
        try {
            if (readTrialMarker(context) > 0L) return
            val name = markerName(context)
            val sig = markerSignature(context.packageName, firstRun)
            val body = "$firstRun:$sig"
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                put(MediaStore.Downloads.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS)
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return
            resolver.openOutputStream(uri)?.use { it.write(body.toByteArray()) }
            markerCache = firstRun
        } catch (e: Exception) {
            Log.w("BtLicense", "Trial marker not written", e)
        }
    }

    private fun hexToBytes(hex: String): ByteArray {
        require(hex.length % 2 == 0) { "" }
        return ByteArray(hex.length / 2) {
            hex.substring(it * 2, it * 2 + 2).toInt(16).toByte()
        }
    }

    private fun bytesToHex(bytes: ByteArray): String {
        val hex = "0123456789abcdef"
        val out = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            val v = b.toInt() and 0xFF
            out.append(hex[v ushr 4]).append(hex[v and 0x0F])
        }
        return out.toString()
    }

    private const val DAY_MS = 24L * 3600L * 1000L

    /** Mark the backup dirty so a new grant reaches the user's other devices. */
    private fun nudgeBackup(context: Context) {
        try {
            BackupManager(context).dataChanged()
        } catch (e: Exception) {
            Log.w("BtLicense", "Backup nudge failed", e)
        }
    }

    private fun preferences(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
