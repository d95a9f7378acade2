/*
 * Starts the app by getting PrinterDiagnostics with the application context, then turning on
 * edge-to-edge and showing the TuckedApp Compose UI.
 */
package dev.tucked.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PrinterDiagnostics.get(applicationContext)
        enableEdgeToEdge()
        setContent { TuckedApp() }
    }
}
