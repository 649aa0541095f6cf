package com.lannebex.aeris.model;

/**
 * One period (a day) of a forecast; dateTimeISO is like 2019-03-05T07:00:00-0500.
 */
public class ForecastPeriod {
    public String dateTimeISO;
    public Number avgTempC;
    public Number avgTempF;
    public Number feelslikeC;
    public Number feelslikeF;
    public Number maxTempC;
    public Number maxTempF;
    public Number minTempC;
    public Number minTempF;
    public String weather;
    public String icon;
}
