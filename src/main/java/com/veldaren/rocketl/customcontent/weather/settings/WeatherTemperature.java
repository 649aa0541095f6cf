package com.veldaren.rocketl.customcontent.weather.settings;

/**
 * A temperature unit row: "Celsius" or "Fahrenheit" with its icon.
 */
public class WeatherTemperature implements WeatherSetting {
    public String unit;
    public int drawable;

    public WeatherTemperature(String unit, int drawable) {
        this.unit = unit;
        this.drawable = drawable;
    }
}
