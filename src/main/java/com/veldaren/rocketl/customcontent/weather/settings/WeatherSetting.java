package com.veldaren.rocketl.customcontent.weather.settings;

/**
 * A row of the weather settings list.
 */
public interface WeatherSetting {
}
