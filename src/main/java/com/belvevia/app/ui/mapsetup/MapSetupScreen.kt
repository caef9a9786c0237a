/*
 * Lets the user pick a destination on a MapLibre map, label it, choose an alert radius and alarm
 * tone, then save and start a location alarm through the view model. View-model flows are
 * collected as Compose state, and LaunchedEffect blocks keyed on the target, radius, user location
 * and map instance redraw the marker and radius ring and move the camera. The map arrives
 * asynchronously from getMapAsync and is kept in remembered state, so each map-dependent effect
 * returns early until it is set and runs again once it is. Map taps, the search button, the label
 * field, the radius selector and the ringtone picker all write back into the view model, and
 * saving goes through the caller's permission callback first.
 */
package com.belvevia.app.ui.mapsetup

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.belvevia.app.BuildConfig
import com.belvevia.app.ui.components.RadiusSelector
import com.belvevia.app.ui.theme.IOSBlack
import com.belvevia.app.ui.theme.IOSOrange
import com.belvevia.app.ui.theme.IOSSecondaryDark
import com.belvevia.app.ui.theme.IOSTertiaryDark
import com.belvevia.app.ui.theme.IOSTextPrimary
import com.belvevia.app.ui.theme.IOSTextSecondary
import com.belvevia.app.ui.viewmodel.AppScreen
import com.belvevia.app.ui.viewmodel.BelveViaViewModel
import kotlin.math.cos
import kotlin.math.log
import kotlin.math.sin
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.annotations.Polyline
import org.maplibre.android.annotations.PolylineOptions
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.location.LocationComponentActivationOptions
import org.maplibre.android.location.modes.RenderMode
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

/**
 * The save action is handed to onRequestPermissions as a lambda and runs only if that callback
 * invokes it, so the host decides when, or whether, the alarm is saved and started.
 */
@Composable
fun MapSetupScreen(
    viewModel: BelveViaViewModel,
    onRequestPermissions: (() -> Unit) -> Unit
) {
    // The context is used for toasts, ringtone title lookup, fetching the location and the save
    // call.
    val context = LocalContext.current
    // Each flow is kept as a State object rather than a delegated value, so lambdas created once,
    // such as the map click listener built inside the view factory, read .value when they run and
    // see the latest target and radius instead of the values from first composition.
    val selectedTarget = viewModel.selectedTarget.collectAsState()
    val selectedRadius = viewModel.selectedRadiusMeters.collectAsState()
    val selectedRingtoneUri = viewModel.selectedRingtoneUri.collectAsState()
    val selectedRingtoneName = viewModel.selectedRingtoneName.collectAsState()
    val mapCenter = viewModel.mapCenter.collectAsState()
    val userCurrentLocation = viewModel.userCurrentLocation.collectAsState()

    // Local text input for destination name label
    var destinationNameInput by remember { mutableStateOf("") }

    // System RingtoneManager launcher
    val ringtonePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // API 33 and later use the typed getParcelableExtra overload, and older versions use
            // the deprecated untyped one. Both yield null when the result carries no intent or no
            // picked URI.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                result.data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                result.data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            }

            // A picked URI is named by its ringtone title, and a fixed custom label is used if the
            // lookup returns null or throws. A null URI gets the system-default label instead.
            val name = if (uri != null) {
                try {
                    RingtoneManager.getRingtone(context, uri)?.getTitle(context) ?: "Nhạc chuông tùy chỉnh"
                } catch (e: Exception) {
                    "Nhạc chuông tùy chỉnh"
                }
            } else {
                "Mặc định hệ thống"
            }

            // The URI is stored as a string, or null when none was picked. The picker intent below
            // turns it back into a Uri with Uri.parse.
            viewModel.setRingtone(uri?.toString(), name)
        }
    }

    // Synchronize destination name from active target
    LaunchedEffect(selectedTarget.value) {
        // Only a non-null target overwrites the label field. When the target becomes null, the
        // field keeps whatever text it last held.
        selectedTarget.value?.let {
            destinationNameInput = it.name
        }
    }

    // State holding the active MapLibre Map instance
    var mapLibreMap by remember { mutableStateOf<MapLibreMap?>(null) }
    // These handles point to the marker and ring currently on the map, so the next redraw can
    // remove exactly them. Without them, each change would add another marker and circle on top of
    // the old ones.
    var currentMarker by remember { mutableStateOf<Marker?>(null) }
    var currentPolyline by remember { mutableStateOf<Polyline?>(null) }

    // React to changes in selected location, name, or radius
    LaunchedEffect(selectedTarget.value, selectedRadius.value, mapLibreMap) {
        // Because the effect is also keyed on mapLibreMap, a target chosen before the map finished
        // loading is drawn as soon as getMapAsync delivers the map.
        val map = mapLibreMap ?: return@LaunchedEffect
        
        // Clean up old marker and polyline
        currentMarker?.let { map.removeMarker(it) }
        currentPolyline?.let { map.removePolyline(it) }
        // The handles are cleared even when no target follows, so a cleared target leaves nothing
        // drawn and no stale references behind.
        currentMarker = null
        currentPolyline = null
        
        // With a target, this adds a titled marker whose snippet shows the radius as whole metres
        // (500.9f shows as 500, because toInt truncates), plus a 64-point ring at that radius.
        selectedTarget.value?.let { target ->
            val centerLatLng = LatLng(target.latitude, target.longitude)
            
            // Add Marker showing location name
            currentMarker = map.addMarker(
                MarkerOptions()
                    .position(centerLatLng)
                    .title(target.name)
                    .snippet("Bán kính: ${selectedRadius.value.toInt()}m")
            )
            
            // Add Polyline circle representing radius
            val circlePoints = createCirclePoints(centerLatLng, selectedRadius.value.toDouble())
            
            // The first point is appended again because a polyline is open. Without it, the ring
            // would have a gap between point 63 and point 0.
            currentPolyline = map.addPolyline(
                PolylineOptions()
                    .addAll(circlePoints + circlePoints.first()) // close the circle segment
                    .color(IOSOrange.toArgb()) // Orange stroke
                    .width(3.5f)
            )
        }
    }

    // Camera zoom helper: animate zoom whenever location (lat, lng) changes
    LaunchedEffect(selectedTarget.value, mapLibreMap) {
        // This runs when the target changes or when the map first arrives. It reads the current
        // radius only to pick the zoom level; radius changes are handled by the next effect.
        val target = selectedTarget.value ?: return@LaunchedEffect
        val map = mapLibreMap ?: return@LaunchedEffect
        // For example, a 1000 m radius gives zoom 12.8 and a 500 m radius gives 13.8.
        val optimalZoom = calculateOptimalZoom(selectedRadius.value)
        
        map.animateCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(target.latitude, target.longitude),
                optimalZoom
            )
        )
    }

    // Camera zoom helper: animate zoom whenever the radius changes
    LaunchedEffect(selectedRadius.value) {
        // This effect is keyed only on the radius. It reads the target and the map at the moment
        // it runs and does nothing if either one is null.
        val target = selectedTarget.value ?: return@LaunchedEffect
        val map = mapLibreMap ?: return@LaunchedEffect
        // Changing the radius from 500 m to 2000 m moves the zoom from 13.8 to 11.8. The camera
        // eases there over 300 ms while staying centred on the target.
        val optimalZoom = calculateOptimalZoom(selectedRadius.value)
        
        // Ease smoothly
        map.easeCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(target.latitude, target.longitude),
                optimalZoom
            ),
            300
        )
    }

    // Camera catch-up helper: when user location changes and no target is picked, recenter map view
    LaunchedEffect(userCurrentLocation.value, mapLibreMap) {
        // When a target is selected, location updates are ignored so the camera is not pulled away
        // from the chosen destination.
        if (selectedTarget.value != null) return@LaunchedEffect
        val loc = userCurrentLocation.value ?: return@LaunchedEffect
        val map = mapLibreMap ?: return@LaunchedEffect
        
        // With no target, the camera follows the user at a fixed zoom of 15, which is closer than
        // the 14.5 used for the initial position.
        map.animateCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(loc.latitude, loc.longitude),
                15.0
            )
        )
    }

    // Fetch current location on opening screen; recenter only if no target is active
    LaunchedEffect(Unit) {
        // This runs once each time the screen enters composition. The callback reads mapLibreMap
        // when it fires, and if the map has not loaded yet the safe call skips the animation.
        viewModel.fetchCurrentLocation(context) { loc ->
            if (selectedTarget.value == null) {
                mapLibreMap?.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(loc.latitude, loc.longitude),
                        15.0
                    )
                )
            }
        }
    }

    // The layout is stacked top to bottom: a header row, a map box that takes all leftover height
    // through weight(1f), and the settings panel at the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(IOSSecondaryDark)
            .statusBarsPadding()
    ) {
        // Modal App Header Bar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Cancel navigates back to the alarm list without saving anything.
            Text(
                text = "Hủy",
                color = IOSOrange,
                fontSize = 17.sp,
                modifier = Modifier
                    .clickable { viewModel.navigateTo(AppScreen.ALARM_LIST) }
                    .padding(4.dp)
            )
            // The title switches between the add and detail wording depending on whether a target
            // is selected.
            Text(
                text = if (selectedTarget.value == null) "Thêm báo thức" else "Chi tiết vị trí",
                color = IOSTextPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            // Save follows the same rule as the start button lower down: with no target it only
            // shows a toast, otherwise it passes saveAlarmAndStart through onRequestPermissions.
            Text(
                text = "Lưu",
                color = IOSOrange,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clickable {
                        if (selectedTarget.value == null) {
                            Toast.makeText(context, "Vui lòng chạm bản đồ hoặc tìm kiếm để chọn điểm đến", Toast.LENGTH_SHORT).show()
                        } else {
                            // saveAlarmAndStart is not called directly here; it runs only when the
                            // host's permission flow invokes the lambda.
                            onRequestPermissions {
                                viewModel.saveAlarmAndStart(context)
                            }
                        }
                    }
                    .padding(4.dp)
            )
        }

        // MapLibre Map View Container Wrapper
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .clip(RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            // MapLibre AndroidView
            val lifecycle = LocalLifecycleOwner.current.lifecycle
            // The permission is checked during composition, and the factory captures this value
            // when the view is created. The location component is activated only if the permission
            // was granted at that moment.
            val locationPermissionGranted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

            // AndroidView calls factory once per view instance. onRelease undoes what factory set
            // up when the view leaves the composition.
            AndroidView(
                factory = { ctx ->
                    MapView(ctx).apply {
                        // No saved state is passed in, and the view is brought straight to resumed
                        // so the map renders as soon as it is attached.
                        onCreate(null)
                        onStart()
                        onResume()
                        
                        // Setup a lifecycle observer to manage MapView lifecycles safely
                        val observer = LifecycleEventObserver { _, event ->
                            when (event) {
                                // Each lifecycle event is forwarded to the matching MapView
                                // method. ON_CREATE and ON_ANY fall through to the empty else
                                // branch.
                                Lifecycle.Event.ON_START -> onStart()
                                Lifecycle.Event.ON_RESUME -> onResume()
                                Lifecycle.Event.ON_PAUSE -> onPause()
                                Lifecycle.Event.ON_STOP -> onStop()
                                Lifecycle.Event.ON_DESTROY -> onDestroy()
                                else -> {}
                            }
                        }
                        // The observer ties the MapView to the host lifecycle for as long as the
                        // view exists.
                        lifecycle.addObserver(observer)
                        // The observer is stored in the view's tag so onRelease can remove this
                        // exact instance. onRelease casts the tag back to LifecycleEventObserver,
                        // so the tag must not be reused for anything else.
                        tag = observer

                        // Assigning mapLibreMap here changes the key of every effect that depends
                        // on the map, so those effects run again with the ready map.
                        getMapAsync { map ->
                            mapLibreMap = map // save instance for precise programmatic camera animations
                            
                            // Apply Mapbox/OpenFreeMap Style URI with fallback
                            val mapboxToken = BuildConfig.MAPBOX_ACCESS_TOKEN
                            // A non-blank build-config token selects the Mapbox streets style.
                            // Otherwise the keyless OpenFreeMap style is used.
                            val mapUrl = if (mapboxToken.isNotBlank()) {
                                "https://api.mapbox.com/styles/v1/mapbox/streets-v12?access_token=$mapboxToken"
                            } else {
                                "https://tiles.openfreemap.org/styles/liberty"
                            }

                            // setStyle completes asynchronously. The location component is
                            // activated in its callback because the activation options need the
                            // loaded style.
                            map.setStyle(Style.Builder().fromUri(mapUrl)) { style ->
                                // Activate native LocationComponent to show the user's location
                                if (locationPermissionGranted) {
                                    // Any exception during activation is caught and printed, so a
                                    // failure leaves the map usable without the location
                                    // indicator.
                                    try {
                                        val locationComponent = map.locationComponent
                                        val options = LocationComponentActivationOptions
                                            .builder(ctx, style)
                                            .build()

                                        locationComponent.activateLocationComponent(options)
                                        locationComponent.isLocationComponentEnabled = true
                                        // COMPASS render mode draws the user's position together
                                        // with a bearing indicator.
                                        locationComponent.renderMode = RenderMode.COMPASS
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }

                            // Set starting camera position to user's location or map center
                            val initialPos = userCurrentLocation.value ?: mapCenter.value
                            // The starting camera is set right away, without waiting for the style
                            // to load. It uses the last known user location if there is one,
                            // otherwise the view model's map centre, at zoom 14.5.
                            map.cameraPosition = CameraPosition.Builder()
                                .target(LatLng(initialPos.latitude, initialPos.longitude))
                                .zoom(14.5)
                                .build()

                            // Register click listener on map to pick destination
                            map.addOnMapClickListener {
                                // Generate placeholder name based on coordinates
                                val simulatedName = "Điểm ghim (${String.format("%.4f", it.latitude)}, ${String.format("%.4f", it.longitude)})"
                                // Tapping at 21.028511, 105.804817 produces a label built from
                                // 21.0285 and 105.8048. The label is written to the local field at
                                // once, and the tap point is copied field by field into the Google
                                // Maps LatLng type that selectTargetLocation takes.
                                destinationNameInput = simulatedName
                                
                                // Select point in view model
                                viewModel.selectTargetLocation(
                                    com.google.android.gms.maps.model.LatLng(it.latitude, it.longitude),
                                    simulatedName
                                )
                                
                                // Smoothly zoom in on selected destination
                                val optimalZoom = calculateOptimalZoom(selectedRadius.value)
                                // The zoom is computed from the radius at tap time, read through
                                // the State object. Selecting the target also triggers the
                                // target-change effect, which animates to the same point and zoom.
                                map.animateCamera(
                                    CameraUpdateFactory.newLatLngZoom(it, optimalZoom)
                                )
                                // Returning true marks the click as handled by this listener.
                                true
                            }
                        }
                    }
                },
                // Leaving the screen releases the view: its observer is removed and the map is
                // wound down to destroyed, unless the activity's own lifecycle already did so.
                onRelease = { view ->
                    lifecycle.removeObserver(view.tag as LifecycleEventObserver)
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) view.onPause()
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) view.onStop()
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) view.onDestroy()
                },
                modifier = Modifier.fillMaxSize()
            )

            // Search Locator Magnifier FAB to navigate to SEARCH_LOCATION screen
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(14.dp)
                    .size(46.dp)
                    .clickable { viewModel.navigateTo(AppScreen.SEARCH_LOCATION) },
                shape = CircleShape,
                color = Color(0xEE1C1C1E),
                shadowElevation = 6.dp
            ) {
                // The icon sits inside a 46 dp circle with 12 dp padding, so 22 dp of glyph fills
                // what remains.
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = "Tìm kiếm",
                    tint = IOSTextPrimary,
                    modifier = Modifier
                        .padding(12.dp)
                        .size(22.dp)
                )
            }
        }

        // Configuration Panel at the bottom (Bán kính, Tên, Nhạc chuông, etc.)
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
            color = IOSBlack
        ) {
            // The settings panel contains the label, the radius selector, the tone picker and the
            // start button, in that order.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp)
            ) {
                // Tên gợi nhớ (Notification Label)
                Text(
                    text = "NHÃN / TÊN GỢI NHỚ",
                    color = IOSTextSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.5.sp,
                    modifier = Modifier.padding(start = 4.dp, bottom = 6.dp)
                )
                // Every keystroke updates both the local field, which is what is displayed, and
                // the target name in the view model, so the saved alarm uses the typed label.
                TextField(
                    value = destinationNameInput,
                    onValueChange = {
                        destinationNameInput = it
                        viewModel.updateTargetName(it)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Nhập tên điểm đến", color = IOSTextSecondary) },
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = IOSTextPrimary,
                        unfocusedTextColor = IOSTextPrimary,
                        focusedContainerColor = IOSTertiaryDark,
                        unfocusedContainerColor = IOSTertiaryDark,
                        cursorColor = IOSOrange,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent
                    )
                )

                // This spacer separates the label field from the radius selector.
                Spacer(modifier = Modifier.height(16.dp))

                // Bán kính báo thức (Radius Distance picker)
                RadiusSelector(
                    selectedRadius = selectedRadius.value,
                    onRadiusSelected = { viewModel.setRadius(it) }
                )
                
                // This spacer separates the radius selector from the tone section.
                Spacer(modifier = Modifier.height(16.dp))

                // Âm thanh / Nhạc chuông (Alarm Tone Selector)
                Text(
                    text = "ÂM THANH BÁO THỨC",
                    color = IOSTextSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.5.sp,
                    modifier = Modifier.padding(start = 4.dp, bottom = 6.dp)
                )
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The picker lists alarm tones, offers the system default and hides
                            // the silent option, so a successful pick always returns a URI or the
                            // default entry.
                            val ringtoneIntent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                                putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
                                putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Chọn nhạc chuông báo thức")
                                putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                                putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                                putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                                // The picker opens with the stored tone pre-selected, or with the
                                // default alarm URI when nothing non-empty is stored.
                                putExtra(
                                    RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                                    if (!selectedRingtoneUri.value.isNullOrEmpty()) Uri.parse(selectedRingtoneUri.value)
                                    else RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                                )
                            }
                            // The result comes back to ringtonePickerLauncher, which resolves a
                            // name and stores both the URI and the name in the view model.
                            ringtonePickerLauncher.launch(ringtoneIntent)
                        },
                    shape = RoundedCornerShape(10.dp),
                    color = IOSTertiaryDark
                ) {
                    // The shown name comes from the view model, so it changes once the picker
                    // result has been stored.
                    Text(
                        text = selectedRingtoneName.value,
                        color = IOSTextPrimary,
                        fontSize = 17.sp
                    )
                }

                // This spacer separates the tone selector from the start button.
                Spacer(modifier = Modifier.height(20.dp))

                // Action Buttons
                // iOS-style Full button to easily start alarm
                Button(
                    onClick = {
                        if (selectedTarget.value == null) {
                            // This is the same guard as the header Save: without a target, only a
                            // toast is shown and nothing is saved.
                            Toast.makeText(context, "Vui lòng chạm bản đồ hoặc tìm kiếm để chọn điểm đến", Toast.LENGTH_SHORT).show()
                        } else {
                            // Starting also goes through the host's permission callback before
                            // saveAlarmAndStart runs.
                            onRequestPermissions {
                                viewModel.saveAlarmAndStart(context)
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = IOSOrange,
                        contentColor = Color.Black
                    )
                ) {
                    // The label is black on the orange container, as set by contentColor.
                    Text(
                        text = "Bắt đầu báo thức",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                // This adds trailing space below the button, inside the panel's 20 dp padding.
                Spacer(modifier = Modifier.height(8.dp))
            }
        }
    }
}

// Helper to calculate optimal camera zoom based on radius in meters
private fun calculateOptimalZoom(radiusMeters: Float): Double {
    // The radius is clamped to 200–5000 m first, and each doubling of the radius lowers the zoom
    // by one level, with 1 km giving 12.8. For example, 200 m gives 12.8 − log2(0.2) ≈ 15.12 and
    // 5000 m gives about 10.48. Because of the input clamp, the outer 10–15.5 bound never changes
    // the result.
    val clampedRadius = radiusMeters.coerceIn(200f, 5000f)
    return (12.8 - log(clampedRadius / 1000.0, 2.0)).coerceIn(10.0, 15.5)
}

// Helper to build circle points
private fun createCirclePoints(center: LatLng, radiusInMeters: Double, pointsCount: Int = 64): List<LatLng> {
    val points = mutableListOf<LatLng>()
    // 6378137 metres is the WGS 84 equatorial radius of the Earth.
    val earthRadius = 6378137.0
    val latRad = Math.toRadians(center.latitude)
    
    // Convert radius to degrees
    val radiusLat = (radiusInMeters / earthRadius) * (180.0 / Math.PI)
    // A degree of longitude shrinks by cos(latitude), so the east–west offset in degrees is
    // divided by it. For a 500 m radius, radiusLat ≈ 0.004492°, and at latitude 60° (cos = 0.5)
    // radiusLng ≈ 0.008984°. The value grows without bound toward the poles.
    val radiusLng = radiusLat / cos(latRad)
    
    // The points are spaced 2π/64 ≈ 5.625° apart. Point 0 is due east of the centre and point 16
    // is due north. The list is left open, and the caller closes the ring.
    for (i in 0 until pointsCount) {
        val angle = (i * (2.0 * Math.PI / pointsCount))
        // Offsets are added directly in degrees on a flat approximation. This holds well for radii
        // of a few kilometres but not across large distances.
        val lat = center.latitude + (radiusLat * sin(angle))
        val lng = center.longitude + (radiusLng * cos(angle))
        points.add(LatLng(lat, lng))
    }
    // The result holds pointsCount points. A pointsCount of zero returns an empty list, on which
    // the caller's first() would throw.
    return points
}
