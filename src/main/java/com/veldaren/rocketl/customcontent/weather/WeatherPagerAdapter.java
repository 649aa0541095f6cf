/*
 * Splits the weather panel into four tabs, Today, Tomorrow, 10 Days and Radar. Each tab is a
 * fragment built around the same WeatherController, so all of them share its location, unit and
 * caches.
 */
package com.veldaren.rocketl.customcontent.weather;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class WeatherPagerAdapter extends FragmentStatePagerAdapter {
    WeatherController weatherController;

    public WeatherPagerAdapter(WeatherController weatherController, FragmentManager fm) {
        super(fm);
        this.weatherController = weatherController;
    }

    @Override
    public Fragment getItem(int position) {
        // Plain placeholder for positions outside 0–3; since getCount returns 4, those positions
        // are not requested.
        Fragment fragment = new Fragment();
        switch (position) {
            case 0:
                fragment = TodayWeatherFragment.newInstance(weatherController);
                break;
            case 1:
                fragment = TomorrowWeatherFragment.newInstance(weatherController);
                break;
            case 2:
                fragment = ForecastWeatherFragment.newInstance(weatherController);
                break;
            case 3:
                fragment = RadarWeatherFragment.newInstance(weatherController);
                break;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence title;
        switch (position) {
            case 0:
                title = "Today";
                break;
            case 1:
                title = "Tomorrow";
                break;
            case 2:
                title = "10 Days";
                break;
            case 3:
                title = "Radar";
                break;
            default:
                // Positions without a title here fall back to the base class title.
                title = super.getPageTitle(position);
        }
        return title;
    }

    @Override
    public int getCount() {
        // Must stay equal to the number of cases in getItem and getPageTitle.
        return 4;
    }
}
