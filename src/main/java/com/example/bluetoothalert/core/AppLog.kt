package com.example.bluetoothalert.core

import android.content.Context
import android.util.Log

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes each line both to logcat and to a size-limited file in the app's
 * files directory, so the log can be read back inside the app.
 */
object AppLog {

    private const val FILE_NAME = "applog.txt"
    /**
     * The limit is checked against the file length in bytes but kept as characters, so multi-byte
     * text may trim to somewhat less than this.
     */
    private const val MAX_CHARS = 120_000

    /**
     * Serialises append and trim so two threads cannot interleave lines or trim while another
     * appends.
     */
    @Synchronized
    fun log(context: Context, tag: String, message: String) {
        Log.i(tag, message)
        val line = "${timestamp()} $tag: $message\n"
        try {
            val file = File(context.filesDir, FILE_NAME)
            file.appendText(line)
            trim(file)
        } catch (e: Exception) {
            // A log we cannot write must never take the service or the UI down with it.
            Log.w(tag, "App log not written", e)
        }
    }

    @Synchronized
    fun read(context: Context): String = try {
        // A missing file reads as an empty string, the same as a failed read.
        File(context.filesDir, FILE_NAME).takeIf { it.exists() }?.readText().orEmpty()
    } catch (e: Exception) {
        Log.w("BtAppLog", "App log unreadable", e)
        ""
    }

    private fun timestamp(): String =
        SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(Date())

    private fun trim(file: File) {
        if (file.length() <= MAX_CHARS) return
        // For example a 130000-character file keeps its last 120000 characters, then drops
        // everything up to the first newline in them.
        val kept = file.readText().takeLast(MAX_CHARS)
        // Start at a line boundary so a half-line never survives the trim.
        file.writeText(kept.substringAfter('\n', kept))
    }
}
