/*
 * Pins License's trial and key rules and LicenseTable's parsing. The trial is measured from the
 * first-run time in shared preferences, which firstRunDaysAgo back-dates. Keys are cleaned to a
 * fixed form before they are looked up in the issued-key table. An expiry date becomes the last
 * millisecond of that local day.
 */
package com.example.bluetoothalert.core

import android.content.Context

import java.util.Calendar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The trial, key activation and the issued-key table's rules. */
@RunWith(RobolectricTestRunner::class)
class LicenseTest {

    private val app: Context = RuntimeEnvironment.getApplication()

    private fun firstRunDaysAgo(days: Double) {
        // Writes the first-run time the given number of days before now, fractions included.
        app.getSharedPreferences("BluetoothAlertPrefs", Context.MODE_PRIVATE).edit()
            .putLong("license_first_run", System.currentTimeMillis() - (days * DAY_MS).toLong()).commit()
    }

    @Test
    fun aNewInstallHasTheWholeTrial() {
        // With no stored first run, the full three days are left.
        assertEquals(3L, License.trialDaysLeft(app))
        assertTrue(License.isLicensed(app))
    }

    @Test
    fun trialDaysAreRoundedUpAndTheTrialEndsAfterThreeDays() {
        // Half a day remains, and it is rounded up to 1.
        firstRunDaysAgo(2.5)
        assertEquals(1L, License.trialDaysLeft(app))
        assertTrue(License.isLicensed(app))

        // Just past three days, the trial is over and the app is no longer licensed.
        firstRunDaysAgo(3.01)
        assertEquals(0L, License.trialDaysLeft(app))
        assertFalse(License.isLicensed(app))
    }

    @Test
    fun keysThatAreMalformedUnknownOrBlankAreRefusedAndGrantNothing() {
        // null and "" are empty, "ABCD" and the 13-character key are malformed, and
        // "ABCD-EFGH-2345" cleans to a valid form but is not an issued key. All of them give BAD.
        listOf(null, "", "ABCD", "ABCD-EFGH-2345", "ABCDEFGH23456").forEach {
            assertEquals(License.ActivateResult.BAD, License.activate(app, it).result)
        }
        assertFalse(License.isEternal(app))
        assertEquals(0L, License.licensedUntil(app))
    }

    @Test
    fun keysAreCleanedToTwelveLatinLettersOrDigits() {
        // Spaces and hyphens are removed and letters are upper-cased. Exactly 12 Latin letters or
        // digits must remain.
        assertEquals("ABCD12EF3456", LicenseTable.cleanKey(" ab-cd12 ef34-56 "))
        listOf(null, " ", "ABCD12EF345", "ABCD12EF34567", "ÄBCD12EF3456").forEach { assertNull(LicenseTable.cleanKey(it)) }
    }

    @Test
    fun theTableSkipsCommentsShortRowsAndBadKeysOrDatesAndTheFirstKeyWins() {
        // Columns are number, buyer, key and date. An extra column is allowed.
        val table = """
            # no buyer key date
            1 Anna abcd12ef3456 2030-01-31 extra
            2 Boris ABCD12EF3456 2031-01-31
            3 Vera SHORTKEY 2030-01-31
            4 Gleb ZZZZ99990000 31.01.2030
            5 Dina
        """.trimIndent()
        // Rows 1 and 2 hold the same key after cleaning, and the first row's date wins. The short
        // key, the dotted date and the two-column row are dropped.
        assertEquals(mapOf("ABCD12EF3456" to "2030-01-31"), LicenseTable.parse(table))
    }

    @Test
    fun aKeyRunsToTheLastMomentOfARealExpiryDay() {
        // An impossible date gives null rather than rolling over into March.
        assertNull(LicenseTable.endOfDayMillis("2023-02-30"))
        // Read back in the default time zone, which this Calendar uses.
        val end = Calendar.getInstance().apply { timeInMillis = LicenseTable.endOfDayMillis("2024-02-29")!! }
        assertEquals(listOf(2024, Calendar.FEBRUARY, 29, 23, 59, 59, 999),
            listOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY,
                Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND).map { end.get(it) })
    }

    private companion object {
        const val DAY_MS = 24L * 3600L * 1000L
    }
}
