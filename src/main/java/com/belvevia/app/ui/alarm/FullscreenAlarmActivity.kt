/*
 * Full-screen arrival alert: it shows itself over the lock screen and wakes the display, reads the
 * destination name, distance and id from its launching intent, and draws a heading, the name, the
 * rounded distance and one button. That button passes the id to LocationTrackingService.dismiss
 * and then closes the activity; nothing else here calls dismiss.
 */
package com.belvevia.app.ui.alarm

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvevia.app.service.LocationTrackingService
import com.belvevia.app.ui.theme.BelveViaTheme
import com.belvevia.app.ui.theme.IOSBlack
import com.belvevia.app.ui.theme.IOSOrange
import com.belvevia.app.ui.theme.IOSTextPrimary
import com.belvevia.app.ui.theme.IOSTextSecondary
import com.belvevia.app.util.LocationUtils

/**
 * Shown over the lock screen by the arrival notification's full-screen intent. The extras are the
 * ones LocationTrackingService puts on that intent.
 */
class FullscreenAlarmActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27 added setShowWhenLocked and setTurnScreenOn; older versions get the same effect
        // from window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }

        // Missing extras fall back to an empty name, a distance of 0 (shown as 0 m) and id -1,
        // which is still passed to dismiss.
        val destName = intent.getStringExtra("extra_alarm_dest_name") ?: ""
        val distance = intent.getFloatExtra("extra_alarm_distance_meters", 0f)
        // The id key comes from the service's constant while the other two keys are literal
        // strings, so those two must match the keys the sender uses.
        val destId = intent.getLongExtra(LocationTrackingService.EXTRA_TRIGGERED_DEST_ID, -1L)

        setContent {
            BelveViaTheme {
                // Content is centered both ways on a black background with 32 dp of padding on
                // every side.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(IOSBlack)
                        .padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "SẮP ĐẾN NƠI!",
                        color = IOSOrange,
                        fontSize = 34.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    Text(
                        text = destName,
                        color = IOSTextPrimary,
                        fontSize = 28.sp,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // formatDistance rounds to whole meters below 1000 and switches to one decimal
                    // in km from 1000 on: 450f gives 450 m, 1234f gives 1.2 km, and 999.6f, still
                    // below 1000, rounds to 1000 m.
                    Text(
                        text = "Còn ~${LocationUtils.formatDistance(distance)}",
                        color = IOSTextSecondary,
                        fontSize = 18.sp
                    )
                    Spacer(modifier = Modifier.height(48.dp))
                    // Only this button calls dismiss; leaving with the back gesture ends the
                    // activity without it.
                    Button(
                        onClick = {
                            LocationTrackingService.dismiss(this@FullscreenAlarmActivity, destId)
                            finish()
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = IOSOrange, contentColor = Color.Black)
                    ) {
                        Text(text = "Tắt chuông", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
