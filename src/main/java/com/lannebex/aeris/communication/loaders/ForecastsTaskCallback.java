package com.lannebex.aeris.communication.loaders;

import com.lannebex.aeris.model.AerisError;
import com.lannebex.aeris.response.ForecastsResponse;

import java.util.List;

/**
 * Receives the result of a ForecastsTask: the loaded forecasts, or the error.
 */
public abstract class ForecastsTaskCallback {
    public abstract void onForecastsLoaded(List<ForecastsResponse> responses);

    public abstract void onForecastsFailed(AerisError error);
}
