/*
 * Holds the screen state for a location-based alarm: the saved destinations, a draft destination
 * being set up on the map, its radius and ringtone, the user's location, the map centre, place
 * search and search history, and which screen is shown. Repository and DAO flows are exposed
 * through stateIn, and user actions write private MutableStateFlows that screens read as
 * StateFlows. A draft is started by openNewAlarmSetup, selectTargetLocation,
 * selectLocationFromSearch or editAlarmOnMap. It is adjusted through setRadius, setRingtone and
 * updateTargetName, then written by saveAlarmAndStart, which also calls
 * LocationTrackingService.sync. Radius and ringtone live both in their own flows and inside the
 * draft, so each setter updates both.
 */
package com.belvevia.app.ui.viewmodel

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.media.RingtoneManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.model.LatLng
import com.belvevia.app.BelveViaApplication
import com.belvevia.app.data.local.entity.SearchHistoryEntity
import com.belvevia.app.data.remote.LocationSearchService
import com.belvevia.app.data.remote.SearchLocationResult
import com.belvevia.app.data.repository.DestinationRepositoryImpl
import com.belvevia.app.domain.model.Destination
import com.belvevia.app.domain.repository.DestinationRepository
import com.belvevia.app.service.LocationTrackingService
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The repository defaults to one built on the application singleton's database, but the location
 * client, the search history DAO and init still reach BelveViaApplication.getInstance() directly.
 */
class BelveViaViewModel(
    private val repository: DestinationRepository = DestinationRepositoryImpl(
        BelveViaApplication.getInstance().database.destinationDao()
    )
) : ViewModel() {

    /**
     * Built from the application instance rather than a screen context, so it lives as long as
     * this ViewModel.
     */
    private val fusedLocationClient =
        LocationServices.getFusedLocationProviderClient(BelveViaApplication.getInstance())

    // Navigation state
    private val _currentScreen = MutableStateFlow(AppScreen.ALARM_LIST)
    val currentScreen: StateFlow<AppScreen> = _currentScreen.asStateFlow()

    // List of all configured destinations
    val allDestinations: StateFlow<List<Destination>> = repository.getAllDestinations()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Destination currently being set up on the map
    private val _selectedTarget = MutableStateFlow<Destination?>(null)
    /**
     * Null means no draft. setRadius, setRingtone and updateTargetName then change only their own
     * flows, or nothing.
     */
    val selectedTarget: StateFlow<Destination?> = _selectedTarget.asStateFlow()
    
    // Selected radius for alarm on map (default 1000m)
    private val _selectedRadiusMeters = MutableStateFlow(1000f)
    /**
     * Kept apart from the draft so that a radius chosen before any point is picked is carried into
     * selectTargetLocation.
     */
    val selectedRadiusMeters: StateFlow<Float> = _selectedRadiusMeters.asStateFlow()

    // Ringtone selections for map draft
    private val _selectedRingtoneUri = MutableStateFlow<String?>(null)
    /**
     * Null stands for no chosen tone; editAlarmOnMap pairs a blank stored name with
     * defaultRingtoneName.
     */
    val selectedRingtoneUri: StateFlow<String?> = _selectedRingtoneUri.asStateFlow()

    /**
     * This literal is only the fallback label; init replaces it with the system alarm tone's title
     * when one can be read.
     */
    private val _selectedRingtoneName = MutableStateFlow("Mặc định hệ thống")
    val selectedRingtoneName: StateFlow<String> = _selectedRingtoneName.asStateFlow()
    // The default alarm tone's title, set in init; a destination without a stored tone shows it
    private val defaultRingtoneName: String

    // Current user location flow from FusedLocationProvider
    private val _userCurrentLocation = MutableStateFlow<LatLng?>(null)
    val userCurrentLocation: StateFlow<LatLng?> = _userCurrentLocation.asStateFlow()

    // Map center coordinates
    private val _mapCenter = MutableStateFlow(LatLng(10.7769, 106.7009))
    /**
     * Fixed starting coordinate, replaced once a location fix arrives or a place or destination is
     * selected.
     */
    val mapCenter: StateFlow<LatLng> = _mapCenter.asStateFlow()

    // Search state
    private val searchService = LocationSearchService()
    private val _searchResults = MutableStateFlow<List<SearchLocationResult>>(emptyList())
    val searchResults: StateFlow<List<SearchLocationResult>> = _searchResults.asStateFlow()

    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()
    /**
     * The latest search coroutine, kept so searchLocation and clearSearchResults can cancel it
     * before it writes results.
     */
    private var searchJob: Job? = null

    // Search history
    private val searchHistoryDao = BelveViaApplication.getInstance().database.searchHistoryDao()
    /**
     * WhileSubscribed(5000) keeps the DAO query running for 5 seconds after the last collector
     * stops, so a brief gap in collection does not restart it.
     */
    val searchHistory: StateFlow<List<SearchHistoryEntity>> = searchHistoryDao.getRecentHistory()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun searchLocation(query: String) {
        val trimmed = query.trim()
        // A query shorter than 2 characters after trimming clears the results and makes no service
        // call. For example, " a " trims to "a" and is ignored.
        // A newer query replaces the search still running, so older results never land last.
        searchJob?.cancel()
        if (trimmed.length < 2) {
            _searchResults.value = emptyList()
            _isSearching.value = false
            return
        }
        searchJob = viewModelScope.launch {
            _isSearching.value = true
            val results = searchService.searchLocations(trimmed)
            _searchResults.value = results
            _isSearching.value = false
        }
    }

    /**
     * Cancelling first stops a running search from refilling the list after it has been emptied.
     */
    fun clearSearchResults() {
        searchJob?.cancel()
        _searchResults.value = emptyList()
        _isSearching.value = false
    }

    /**
     * Chọn kết quả tìm kiếm → lưu lịch sử, đặt vị trí mục tiêu, di chuyển bản đồ, đóng thanh tìm kiếm
     */
    fun selectLocationFromSearch(title: String, subtitle: String, lat: Double, lng: Double) {
        // Lưu vào lịch sử
        viewModelScope.launch {
            // Delete then insert, in this order, so an entry with the same title and subtitle
            // moves to the newest position instead of appearing twice. This runs in the
            // background, and the screen change below does not wait for it.
            searchHistoryDao.deleteDuplicate(title, subtitle)
            searchHistoryDao.insert(SearchHistoryEntity(name = title, subtitle = subtitle, latitude = lat, longitude = lng))
        }
        val latLng = LatLng(lat, lng)
        // The new draft takes the current radius and ringtone selections, and the map centre then
        // moves to the chosen point.
        selectTargetLocation(latLng, title, subtitle)
        _mapCenter.value = latLng
        clearSearchResults()
        // Tự điều hướng: kết quả tìm kiếm = đã chọn vị trí trên bản đồ
        _currentScreen.value = AppScreen.MAP_SETUP
    }

    fun clearSearchHistory() {
        viewModelScope.launch { searchHistoryDao.clearAll() }
    }

    /**
     * defaultRingtoneName is a val with no initializer, so it must be assigned here, after the
     * ringtone lookup has had its chance to change the label.
     */
    init {
        // Default draft system ringtone name
        try {
            val context = BelveViaApplication.getInstance()
            val defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            val ringtone = RingtoneManager.getRingtone(context, defaultUri)
            val name = ringtone?.getTitle(context)
            if (!name.isNullOrBlank()) {
                _selectedRingtoneName.value = name
            }
        } catch (e: Exception) {}
        // Captures whichever label stands now, the system title or the fallback, even when the
        // lookup threw.
        defaultRingtoneName = _selectedRingtoneName.value

        // Fetch the current location on open
        fetchCurrentLocation(BelveViaApplication.getInstance())

        // Seed initial locations when there are none yet
        viewModelScope.launch {
            // firstOrNull reads only the first emission, so seeding is checked once per ViewModel.
            // Both seeds are disabled and there is no sync call, so they start no tracking.
            val currentList = repository.getAllDestinations().firstOrNull() ?: return@launch
            if (currentList.isEmpty()) {
                repository.insertOrUpdate(
                    Destination(
                        name = "Trạm ĐH Quốc Gia TP.HCM",
                        address = "Khu đô thị ĐHQG, TP. Thủ Đức",
                        latitude = 10.870000,
                        longitude = 106.803000,
                        defaultRadiusMeters = 500f,
                        isEnabled = false
                    )
                )
                repository.insertOrUpdate(
                    Destination(
                        name = "Trạm Bến xe Miền Đông",
                        address = "Đinh Bộ Lĩnh, Bình Thạnh",
                        latitude = 10.814200,
                        longitude = 106.711800,
                        defaultRadiusMeters = 1000f,
                        isEnabled = false
                    )
                )
            }
        }
    }

    /**
     * Does nothing without fine-location permission. It asks for a fresh high-accuracy fix and, if
     * that returns null, falls back to the last known location. If both are null, no state changes
     * and onLocationFound is never called.
     */
    fun fetchCurrentLocation(context: Context, onLocationFound: ((LatLng) -> Unit)? = null) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // No cancellation token is passed, so the request cannot be cancelled from here.
            fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnSuccessListener { location: Location? ->
                    location?.let {
                        val latLng = LatLng(it.latitude, it.longitude)
                        _userCurrentLocation.value = latLng
                        _mapCenter.value = latLng
                        onLocationFound?.invoke(latLng)
                    } ?: run {
                        fusedLocationClient.lastLocation.addOnSuccessListener { lastLoc ->
                            lastLoc?.let {
                                val latLng = LatLng(it.latitude, it.longitude)
                                _userCurrentLocation.value = latLng
                                _mapCenter.value = latLng
                                onLocationFound?.invoke(latLng)
                            }
                        }
                    }
                }
        }
    }

    fun navigateTo(screen: AppScreen) {
        _currentScreen.value = screen
    }

    /**
     * Resets the draft and radius to 1000 but keeps the current ringtone selection. The screen
     * switches at once, and the map centre follows later when a location arrives.
     */
    fun openNewAlarmSetup(context: Context) {
        _selectedTarget.value = null
        _selectedRadiusMeters.value = 1000f
        fetchCurrentLocation(context) { latLng ->
            _mapCenter.value = latLng
        }
        _currentScreen.value = AppScreen.MAP_SETUP
    }

    /**
     * The draft is the stored destination itself, with its id, and radius, ringtone and map centre
     * are loaded from it so the setters start from the saved values.
     */
    fun editAlarmOnMap(destination: Destination) {
        _selectedTarget.value = destination
        _selectedRadiusMeters.value = destination.defaultRadiusMeters
        _selectedRingtoneUri.value = destination.ringtoneUri
        // A blank stored name shows the default tone's, as a null URI plays it. The URI is always
        // taken from the destination, even when it is null.
        if (!destination.ringtoneName.isNullOrBlank()) {
            _selectedRingtoneName.value = destination.ringtoneName
        } else {
            _selectedRingtoneName.value = defaultRingtoneName
        }
        _mapCenter.value = LatLng(destination.latitude, destination.longitude)
        _currentScreen.value = AppScreen.MAP_SETUP
    }

    /**
     * Updates the standalone selections and, when a draft exists, the draft, so both stay in step.
     */
    fun setRingtone(uri: String?, name: String) {
        _selectedRingtoneUri.value = uri
        _selectedRingtoneName.value = name
        _selectedTarget.value?.let {
            _selectedTarget.value = it.copy(
                ringtoneUri = uri,
                ringtoneName = name
            )
        }
    }

    /**
     * Always builds a new Destination, enabled, with the current radius and ringtone. The id is
     * left at its constructor default rather than taken from any draft being edited.
     */
    fun selectTargetLocation(latLng: LatLng, name: String = "Điểm đã ghim", address: String = "") {
        _selectedTarget.value = Destination(
            name = name,
            address = address,
            latitude = latLng.latitude,
            longitude = latLng.longitude,
            defaultRadiusMeters = _selectedRadiusMeters.value,
            isEnabled = true,
            ringtoneUri = _selectedRingtoneUri.value,
            ringtoneName = _selectedRingtoneName.value
        )
    }

    /**
     * For example, setRadius(500f) with a draft whose radius is 1000 sets both the flow and the
     * draft to 500.
     */
    fun setRadius(meters: Float) {
        _selectedRadiusMeters.value = meters
        _selectedTarget.value?.let {
            _selectedTarget.value = it.copy(defaultRadiusMeters = meters)
        }
    }

    /**
     * Without a draft, the new name is dropped.
     */
    fun updateTargetName(newName: String) {
        _selectedTarget.value?.let {
            _selectedTarget.value = it.copy(name = newName)
        }
    }

    /**
     * sync runs only after the flag is written, and only when enabling; disabling just writes the
     * flag.
     */
    fun toggleAlarm(destination: Destination, isEnabled: Boolean, context: Context) {
        viewModelScope.launch {
            repository.setAlarmEnabled(destination.id, isEnabled)
            if (isEnabled) {
                LocationTrackingService.sync(context)
            }
        }
    }

    /**
     * Does nothing when there is no draft. Otherwise the latest radius and ringtone are laid over
     * the draft, which is forced to enabled, then saved and synced. The list screen is shown only
     * after both calls return.
     */
    fun saveAlarmAndStart(context: Context) {
        _selectedTarget.value?.let { target ->
            viewModelScope.launch {
                // Override new selections
                val finalDest = target.copy(
                    defaultRadiusMeters = _selectedRadiusMeters.value,
                    isEnabled = true,
                    ringtoneUri = _selectedRingtoneUri.value,
                    ringtoneName = _selectedRingtoneName.value
                )
                repository.insertOrUpdate(finalDest)
                LocationTrackingService.sync(context)
                _currentScreen.value = AppScreen.ALARM_LIST
            }
        }
    }

    /**
     * Only removes the stored row; unlike toggleAlarm and saveAlarmAndStart, no
     * LocationTrackingService.sync follows.
     */
    fun deleteDestination(destination: Destination) {
        viewModelScope.launch {
            repository.deleteDestination(destination)
        }
    }
}
