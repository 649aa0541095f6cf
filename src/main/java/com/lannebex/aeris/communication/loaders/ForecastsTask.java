/*
 * Loads forecasts for a place. The base task requests the FORECASTS endpoint and, on completion,
 * calls either callback or onFail. The success path wraps each returned data item in a
 * ForecastsResponse and hands the list to the callback, while a failure forwards the error to the
 * callback's failure method.
 */
package com.lannebex.aeris.communication.loaders;

import android.content.Context;

import com.lannebex.aeris.communication.EndpointType;
import com.lannebex.aeris.model.AerisDataJSON;
import com.lannebex.aeris.model.AerisError;
import com.lannebex.aeris.response.ForecastsResponse;

import java.util.ArrayList;
import java.util.List;

public class ForecastsTask extends AerisAbstractTask {
    private ForecastsTaskCallback taskCallback;

    public ForecastsTask(Context context, ForecastsTaskCallback taskCallback) {
        super(context);
        this.taskCallback = taskCallback;
    }

    @Override
    public EndpointType getType() {
        return EndpointType.FORECASTS;
    }

    @Override
    public void callback(List<AerisDataJSON> dataList) {
        List<ForecastsResponse> responses = new ArrayList<>();
        // Each data item becomes one response, and the order of dataList is kept.
        for (AerisDataJSON data : dataList) {
            responses.add(new ForecastsResponse(data));
        }
        taskCallback.onForecastsLoaded(responses);
    }

    @Override
    public void onFail(AerisError error) {
        taskCallback.onForecastsFailed(error);
    }
}
