/*
 * Single activity hosting the Compose UI: it shows whichever screen the view model's currentScreen
 * holds and hands the list and map screens a callback that gates an action behind location
 * permission. When permissions are missing, the action is parked in pendingAction and the system
 * dialog is launched; the launcher's callback then runs or drops it depending on the fine-location
 * answer.
 */
package com.belvevia.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import com.belvevia.app.ui.alarmlist.AlarmListScreen
import com.belvevia.app.ui.mapsetup.MapSetupScreen
import com.belvevia.app.ui.search.SearchLocationScreen
import com.belvevia.app.ui.theme.BelveViaTheme
import com.belvevia.app.ui.viewmodel.AppScreen
import com.belvevia.app.ui.viewmodel.BelveViaViewModel

class MainActivity : ComponentActivity() {

    private val viewModel: BelveViaViewModel by viewModels()

    // The action that waits for the permission dialog's answer
    private var pendingAction: (() -> Unit)? = null

    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            val action = pendingAction
            pendingAction = null
            // Only fine location decides; a denied notification permission still lets the action
            // run.
            if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
                action?.invoke()
            } else {
                Toast.makeText(this, "Cần quyền vị trí để báo thức khi đến nơi", Toast.LENGTH_SHORT).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            BelveViaTheme {
                val screen by viewModel.currentScreen.collectAsState()
                // The switch on the enum covers all three values, so adding a screen requires a
                // branch here.
                when (screen) {
                    AppScreen.ALARM_LIST -> AlarmListScreen(viewModel, ::onRequestPermissions)
                    AppScreen.MAP_SETUP -> MapSetupScreen(viewModel, ::onRequestPermissions)
                    AppScreen.SEARCH_LOCATION -> SearchLocationScreen(viewModel)
                }
            }
        }
    }

    /** Runs the action once fine location (and, from Android 13, notifications) is granted. */
    fun onRequestPermissions(action: () -> Unit) {
        val needed = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) needed += Manifest.permission.POST_NOTIFICATIONS
        // With everything already granted, no dialog appears and the action runs at once.
        if (needed.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            action()
        } else {
            pendingAction = action
            // Android 12+ grants fine location only when coarse is asked for too
            permissionLauncher.launch((needed + Manifest.permission.ACCESS_COARSE_LOCATION).toTypedArray())
        }
    }
}
