package com.zenbelix.crediapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme

/**
 * Launcher activity: starts in the splash theme, then shows MainScreen in Theme.CrediApp. While it
 * lives, LicenseChecker checks the licence and a revocation recreates the screens, which then read
 * the free version.
 */
class MainActivity : ComponentActivity() {
    private lateinit var licenseStatusReceiver: LicenseStatusReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_CrediApp)
        super.onCreate(savedInstanceState)
        licenseStatusReceiver = LicenseStatusReceiver(this) { recreate() }
        licenseStatusReceiver.register()
        LicenseChecker.startPeriodicCheck(applicationContext)
        setContent {
            MaterialTheme {
                MainScreen()
            }
        }
    }

    override fun onDestroy() {
        LicenseChecker.stopPeriodicCheck()
        licenseStatusReceiver.unregister()
        super.onDestroy()
    }
}
