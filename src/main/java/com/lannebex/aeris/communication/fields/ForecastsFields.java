/*
 * Names the forecast period fields that can be requested. For example, FEELS_LIKE_C gives
 * periods.feelslikeC, which matches the ForecastPeriod member feelslikeC inside the periods array
 * that ForecastsResponse reads.
 */
package com.lannebex.aeris.communication.fields;

import com.lannebex.aeris.communication.parameter.CodedInterface;

/**
 * Fields of a forecast period; each code is the field's path in the answer.
 */
public enum ForecastsFields implements CodedInterface {
    FEELS_LIKE_C("periods.feelslikeC"),
    FEELS_LIKE_F("periods.feelslikeF"),
    AVG_TEMP_C("periods.avgTempC"),
    AVG_TEMP_F("periods.avgTempF"),
    WEATHER("periods.weather"),
    ICON("periods.icon"),
    DATETIME_ISO("periods.dateTimeISO"),
    MAX_TEMP_C("periods.maxTempC"),
    MAX_TEMP_F("periods.maxTempF"),
    MIN_TEMP_C("periods.minTempC"),
    MIN_TEMP_F("periods.minTempF");

    private final String code;

    ForecastsFields(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return code;
    }
}
