package com.example.bluetoothalert.core

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Parsing for the license-key table and for key normalisation.
 *
 * A table row is whitespace-separated; the third column is the license key and
 * the fourth a `YYYY-MM-DD` date. Any further columns are ignored.
 *
 * [cleanKey] compares case-insensitively with non-alphanumeric separators
 * stripped, so `AB-CD12-EF34-56`, `AB CD12EF3456` and `ab-cd12-ef34-56` all
 * clean to the same key.
 */
object LicenseTable {

    /** Normalised license keys are a fixed 12 alphanumeric characters. */
    const val KEY_LENGTH = 12

    /**
     * Normalise raw input to canonical key form (upper-case, alphanumerics only),
     * or null when it cannot be a key at all.
     */
    fun cleanKey(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        // Upper-casing with the root locale keeps keys stable on devices whose locale has special
        // case rules; filtering drops dashes and spaces so separated input still reaches 12
        // characters.
        val key = raw.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }
        if (key.length != KEY_LENGTH) return null
        // isLetterOrDigit also accepts non-ASCII letters and digits, so this second check limits
        // the key to A–Z and 0–9.
        if (!key.all { it in '0'..'9' || it in 'A'..'Z' }) return null
        return key
    }

    /**
     * Parse a license table into a map of upper-cased key → date ('YYYY-MM-DD').
     *
     * Blank lines and lines starting with `#` are ignored. Rows that do not have
     * at least four columns, whose key is not 12 letters or digits, or whose date
     * is not ISO formatted are skipped (so a stray header line is harmless).
     * When a key appears more than once the first occurrence wins.
     */
    fun parse(text: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        for (line in text.lineSequence()) {
            val trimmed = line.trim()
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue
            // Splitting on runs of whitespace lets columns be aligned with any mix of spaces and
            // tabs.
            val cols = trimmed.split(Regex("\\s+"))
            if (cols.size < 4) continue
            val key = cols[2].uppercase(Locale.ROOT)
            if (key.length != KEY_LENGTH || !key.all { it.isLetterOrDigit() }) continue
            val date = cols[3]
            if (!date.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) continue
            // putIfAbsent keeps the first date seen for a duplicate key; the LinkedHashMap
            // preserves file order.
            out.putIfAbsent(key, date)
        }
        return out.toMap()
    }

    /**
     * The last instant (23:59:59.999 local time) of a 'YYYY-MM-DD' date.
     * Returns null if [date] is not a real calendar date.
     */
    fun endOfDayMillis(date: String): Long? = try {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            // Strict parsing rejects dates such as 2023-02-30 instead of rolling them into the
            // next month.
            isLenient = false
            timeZone = TimeZone.getDefault()
        }
        val day = sdf.parse(date) ?: null
        if (day == null) null
        else Calendar.getInstance().apply {
            time = day
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
            set(Calendar.MILLISECOND, 999)
        }.timeInMillis
    } catch (e: Exception) {
        null
    }
}
