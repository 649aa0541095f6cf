package com.lannebex.aeris.communication.fields;

import com.lannebex.aeris.communication.parameter.CodedInterface;

/**
 * Fields of an observation; each code is the field's path in the answer.
 */
public enum ObservationFields implements CodedInterface {
    FEELS_LIKE_C("ob.feelslikeC"),
    FEELS_LIKE_F("ob.feelslikeF"),
    TEMP_C("ob.tempC"),
    TEMP_F("ob.tempF"),
    WEATHER("ob.weather"),
    WEATHER_SHORT("ob.weatherShort"),
    ICON("ob.icon");

    private final String code;

    ObservationFields(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return code;
    }
}
