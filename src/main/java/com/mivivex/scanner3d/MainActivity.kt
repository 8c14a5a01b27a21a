/*
 * Hosts the app's single Compose screen: onCreate puts ScannerScreen, wrapped in the app theme,
 * into the activity.
 */
package com.mivivex.scanner3d

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mivivex.scanner3d.ui.Maksy3DScannerTheme
import com.mivivex.scanner3d.ui.ScannerScreen

/** Sovelluksen ainoa näkymä: skanneri. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Maksy3DScannerTheme {
                // viewModel() returns the activity-scoped ScannerViewModel, so the same instance
                // survives recomposition and configuration changes, and it is the one the tests
                // fetch through ViewModelProvider.
                ScannerScreen(viewModel())
            }
        }
    }
}
