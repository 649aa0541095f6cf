package com.veldaren.rocketl.customcontent.weather.settings;

/**
 * The "add a place" row.
 */
public class AddWeather implements WeatherSetting {
}
