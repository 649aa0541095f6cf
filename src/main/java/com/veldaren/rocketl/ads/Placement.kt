/*
 * Lists the screens where ads appear, each with a location string such as
 * "search_activity_placement" for SEARCH.
 */
package com.veldaren.rocketl.ads

enum class Placement constructor(val location: String) {
    APPS_DRAWER("apps_drawer_placement"),
    NEWS_TAB("news_tab_placement"),
    NOTIFICATION_PANEL("notification_panel_placement"),
    SEARCH("search_activity_placement"),
    WEATHER_TAB("weather_tab_placement"),
    UNIQUE_CONTENT ("inbox_tab_placement"),
    STORE ("store_activity_placement"),
    WALKTHROUGH("walkthrough_placement")

}
