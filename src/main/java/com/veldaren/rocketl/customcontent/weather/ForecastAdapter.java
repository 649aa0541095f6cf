/*
 * Binds WeatherController.forecastPeriodList into forecast rows, reading the list directly on
 * every count and bind, so whoever changes the list must then notify the adapter. Each row shows
 * the condition text, the high and low temperatures in the unit the controller reports, an icon
 * looked up by drawable name, and a date label.
 */
package com.veldaren.rocketl.customcontent.weather;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannebex.aeris.model.ForecastPeriod;
import com.lannebex.aeris.util.FileUtil;
import com.myhomescreen.theme.R;
import com.veldaren.rocketl.LauncherApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ForecastAdapter extends RecyclerView.Adapter<ForecastAdapter.ForecastViewHolder> {

    WeatherController weatherController;

    public ForecastAdapter(WeatherController wc) {
        weatherController = wc;
    }

    /**
     * These formatters are not thread-safe and are shared by all binds, which run on the main
     * thread. ISO_SDF parses the period timestamp, and sdf renders it as full weekday, full month
     * and two-digit day in the default locale.
     */
    SimpleDateFormat ISO_SDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
    SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM dd", Locale.getDefault());

    Calendar calendar = Calendar.getInstance();

    @Override
    public ForecastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(LauncherApp.application).inflate(R.layout.layout_item_forecast, parent, false);
        return new ForecastViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ForecastViewHolder holder, int position) {
        ForecastPeriod period = weatherController.forecastPeriodList.get(position);
        holder.weatherTv.setText(period.weather);
        // The chosen number is joined to tempUnit(); for example, a maxTempC of 21 with a unit
        // string of °C would show 21°C.
        holder.hiTv.setText((weatherController.isCelsius() ? period.maxTempC : period.maxTempF) + weatherController.tempUnit());
        holder.loTv.setText((weatherController.isCelsius() ? period.minTempC : period.minTempF) + weatherController.tempUnit());
        holder.iconIv.setImageResource(FileUtil.getDrawableByName(period.icon, LauncherApp.application));
        // Row 0 reads Today without parsing its timestamp. Other rows show the formatted date, or
        // an empty label when parsing fails.
        if (position == 0) {
            holder.dateTv.setText("Today");
        } else {
            try {
                holder.dateTv.setText(sdf.format(ISO_SDF.parse(period.dateTimeISO)));
            } catch (ParseException e) {
                e.printStackTrace();
                holder.dateTv.setText("");
            }
        }
    }

    @Override
    public int getItemCount() {
        return weatherController.forecastPeriodList.size();
    }

    public class ForecastViewHolder extends RecyclerView.ViewHolder {

        ImageView iconIv;
        TextView dateTv, weatherTv, hiTv, loTv;

        public ForecastViewHolder(View itemView) {
            super(itemView);
            iconIv = itemView.findViewById(com.veldaren.rocketl.R.id.forecast_icon_iv);
            dateTv = itemView.findViewById(com.veldaren.rocketl.R.id.forecast_date_tv);
            weatherTv = itemView.findViewById(com.veldaren.rocketl.R.id.forecast_weather_tv);
            hiTv = itemView.findViewById(com.veldaren.rocketl.R.id.forecast_hi_tv);
            loTv = itemView.findViewById(com.veldaren.rocketl.R.id.forecast_lo_tv);
        }
    }
}
