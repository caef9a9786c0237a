/*
 * The three screens MainActivity chooses between by the view model's currentScreen.
 */
package com.belvevia.app.ui.viewmodel

enum class AppScreen {
    ALARM_LIST,
    MAP_SETUP,
    SEARCH_LOCATION
}
