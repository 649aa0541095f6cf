/*
 * Turns the controller's weatherSettings list into the rows of a settings RecyclerView.
 * getItemViewType maps each setting's class to a code from 1 to 5, onCreateViewHolder inflates the
 * layout and holder for that code, and onBindViewHolder fills the row's text and, for choice rows,
 * its checked state by comparing the row with the controller's current place and temperature unit.
 * A tapped row is looked up again by adapter position and passed to the optional
 * SettingClickListener. The list is read live on every call and never copied, so whoever changes
 * it must call a notify method afterwards.
 */
package com.veldaren.rocketl.customcontent.weather;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.myhomescreen.theme.R;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.customcontent.weather.settings.AddWeather;
import com.veldaren.rocketl.customcontent.weather.settings.CurrentLocationWeather;
import com.veldaren.rocketl.customcontent.weather.settings.SettingHeader;
import com.veldaren.rocketl.customcontent.weather.settings.WeatherPlace;
import com.veldaren.rocketl.customcontent.weather.settings.WeatherSetting;
import com.veldaren.rocketl.customcontent.weather.settings.WeatherTemperature;

public class WeatherSettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared with the owning view; its weatherSettings list and its current weatherPlace and
     * weatherTemperature are read on each count, type, bind and click.
     */
    WeatherController controller;
    /**
     * Stays null until setSettingClickListener is called; until then taps are ignored.
     */
    SettingClickListener settingClickListener;

    public WeatherSettingAdapter(WeatherController controller) {
        this.controller = controller;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(LauncherApp.application);
        final RecyclerView.ViewHolder holder;
        View view;
        // The codes must match getItemViewType: a WeatherPlace row gets code 2 there, so here it
        // gets the place layout and a LocationHolder, which onBindViewHolder then casts to.
        switch (viewType) {
            case 1:
                view = inflater.inflate(R.layout.weather_gps_simple_list_item_single_choice, parent, false);
                holder = new UserLocationHolder(view);
                break;
            case 2:
                view = inflater.inflate(R.layout.weather_place_simple_list_item_single_choice, parent, false);
                holder = new LocationHolder(view);
                break;
            case 3:
                view = inflater.inflate(R.layout.weather_add_place_simple_list_item_single_choice, parent, false);
                holder = new AddLocationHolder(view);
                break;
            case 4:
                view = inflater.inflate(R.layout.weather_add_header_simple_list_item_single_choice, parent, false);
                holder = new HeaderHolder(view);
                break;
            case 5:
                view = inflater.inflate(R.layout.weather_temperature_simple_list_item_single_choice, parent, false);
                holder = new TemperatureHolder(view);
                break;
            default:
                holder = null;
                break;
        }
        if (holder != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, not when the holder is made, because
                    // RecyclerView reuses one holder for many positions.
                    int position = holder.getAdapterPosition();
                    WeatherSetting weatherSetting = controller.weatherSettings.get(position);
                    if (settingClickListener != null) {
                        settingClickListener.onItemClick(weatherSetting, position);
                    }
                }
            });
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        WeatherSetting weatherSetting = controller.weatherSettings.get(position);
        // The first matching instanceof wins, so a subclass of one of these types takes the first
        // branch it matches.
        if (weatherSetting instanceof SettingHeader) {
            return 4;
        } else if (weatherSetting instanceof AddWeather) {
            return 3;
        } else if (weatherSetting instanceof WeatherPlace) {
            return 2;
        } else if (weatherSetting instanceof CurrentLocationWeather) {
            return 1;
        } else if (weatherSetting instanceof WeatherTemperature) {
            return 5;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        WeatherSetting weatherSetting = controller.weatherSettings.get(position);
        // Each cast below relies on getItemViewType having picked the holder type for the same
        // setting class; changing one mapping without the other throws ClassCastException.
        if (weatherSetting instanceof AddWeather) {
            AddLocationHolder holder = (AddLocationHolder) vh;
            holder.textView.setText("Add New Location");
        } else if (weatherSetting instanceof WeatherPlace) {
            LocationHolder holder = (LocationHolder) vh;
            WeatherPlace place = (WeatherPlace) weatherSetting;
            holder.checkedTextView.setText(place.name);
            // A place row is checked only when the controller's chosen place has the same id; with
            // no place chosen (null), every place row is unchecked and the current-location row is
            // checked instead.
            holder.checkedTextView.setChecked((controller.weatherPlace != null && controller.weatherPlace.id.equals(place.id)));
        } else if (weatherSetting instanceof CurrentLocationWeather) {
            UserLocationHolder holder = (UserLocationHolder) vh;
            holder.checkedTextView.setText("Use Current Location");
            // Checked exactly when no place is chosen, so this row and the place rows are never
            // checked together.
            holder.checkedTextView.setChecked((controller.weatherPlace == null));
        } else if (weatherSetting instanceof SettingHeader) {
            HeaderHolder holder = (HeaderHolder) vh;
            SettingHeader settingHeader = (SettingHeader) weatherSetting;
            holder.textView.setText(settingHeader.title);
        } else if (weatherSetting instanceof WeatherTemperature) {
            TemperatureHolder holder = (TemperatureHolder) vh;
            WeatherTemperature weatherTemperature = (WeatherTemperature) weatherSetting;
            // Units are compared as strings, so the row whose unit equals the controller's current
            // unit is the checked one; controller.weatherTemperature must not be null here.
            holder.checkedTextView.setChecked(weatherTemperature.unit.equals(controller.weatherTemperature.unit));
            // The drawable goes at the start edge, which is the right side in right-to-left
            // layouts, sized to its own bounds.
            holder.checkedTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(weatherTemperature.drawable, 0, 0, 0);
            holder.checkedTextView.setText(weatherTemperature.unit);
        }
    }

    @Override
    public int getItemCount() {
        return controller.weatherSettings.size();
    }

    public void setSettingClickListener(SettingClickListener settingClickListener) {
        this.settingClickListener = settingClickListener;
    }

    public interface SettingClickListener {
        void onItemClick(WeatherSetting weatherSetting, int position);
    }

    /**
     * The inflated layout's root must itself be a CheckedTextView, since the item view is cast
     * directly; the same holds for the other holders except HeaderHolder.
     */
    class LocationHolder extends RecyclerView.ViewHolder {

        CheckedTextView checkedTextView;

        public LocationHolder(View itemView) {
            super(itemView);
            checkedTextView = (CheckedTextView) itemView;
        }
    }

    class UserLocationHolder extends RecyclerView.ViewHolder {

        CheckedTextView checkedTextView;

        public UserLocationHolder(View itemView) {
            super(itemView);
            checkedTextView = (CheckedTextView) itemView;
        }
    }

    class AddLocationHolder extends RecyclerView.ViewHolder {

        TextView textView;

        public AddLocationHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView;
        }
    }

    class TemperatureHolder extends RecyclerView.ViewHolder {

        CheckedTextView checkedTextView;

        public TemperatureHolder(View itemView) {
            super(itemView);
            checkedTextView = (CheckedTextView) itemView;
        }
    }

    class HeaderHolder extends RecyclerView.ViewHolder {

        TextView textView;

        public HeaderHolder(View itemView) {
            super(itemView);
            // Unlike the other holders, the header looks up its text view by android.R.id.text1
            // inside the inflated layout.
            textView = itemView.findViewById(android.R.id.text1);
        }
    }
}
