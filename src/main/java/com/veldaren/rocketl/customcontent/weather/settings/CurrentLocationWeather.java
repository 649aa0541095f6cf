package com.veldaren.rocketl.customcontent.weather.settings;

/**
 * The "use the device's location" row.
 */
public class CurrentLocationWeather implements WeatherSetting {
}
