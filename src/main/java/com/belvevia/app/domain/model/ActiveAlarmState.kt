/*
 * Represents the alarm as exactly one of three states: idle, tracking a destination, or triggered.
 */
package com.belvevia.app.domain.model

sealed class ActiveAlarmState {
    object Idle : ActiveAlarmState()
    /**
     * Distance and coordinates default to null, meaning no position is known yet.
     */
    data class Tracking(
        val destination: Destination,
        val config: AlarmConfig,
        val currentDistanceMeters: Float? = null,
        val lastLatitude: Double? = null,
        val lastLongitude: Double? = null,
        val isNearBoundary: Boolean = false
    ) : ActiveAlarmState()
    data class Triggered(
        val destination: Destination,
        val config: AlarmConfig,
        val distanceMeters: Float
    ) : ActiveAlarmState()
}
