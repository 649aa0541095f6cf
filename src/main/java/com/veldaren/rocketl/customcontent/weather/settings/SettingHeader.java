/*
 * Holds the title text of a section header row in the weather settings list.
 */
package com.veldaren.rocketl.customcontent.weather.settings;

/**
 * A section title row.
 */
public class SettingHeader implements WeatherSetting {
    public String title;

    public SettingHeader(String title) {
        this.title = title;
    }
}
