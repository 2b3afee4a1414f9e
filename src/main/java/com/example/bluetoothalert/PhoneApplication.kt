package com.example.bluetoothalert

import android.app.Application
import com.example.bluetoothalert.core.AppLocale

/**
 * Applies the app's locale as the application starts, before any interface
 * is created.
 */
class PhoneApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // This runs after super.onCreate, so the application context is ready, and before any
        // activity starts.
        AppLocale.apply(this)
    }
}
