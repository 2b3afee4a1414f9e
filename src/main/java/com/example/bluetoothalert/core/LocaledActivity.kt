package com.example.bluetoothalert.core

import android.content.Context
import androidx.appcompat.app.AppCompatActivity

/**
 * Base [AppCompatActivity] whose base context is wrapped by [AppLocale.wrap],
 * so its resources use the app's chosen locale.
 */
abstract class LocaledActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        // The wrap must happen before super attaches the context, so every resource lookup sees
        // the chosen locale.
        super.attachBaseContext(AppLocale.wrap(newBase))
    }
}
