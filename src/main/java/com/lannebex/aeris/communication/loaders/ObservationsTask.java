/*
 * Loads observations for a place. The base task requests the OBSERVATIONS endpoint and, when it
 * finishes, calls either callback or onFail. The success path wraps each returned data item in an
 * ObservationResponse and delivers the list to the callback, while a failure forwards the error to
 * the callback's failure method.
 */
package com.lannebex.aeris.communication.loaders;

import android.content.Context;

import com.lannebex.aeris.communication.EndpointType;
import com.lannebex.aeris.model.AerisDataJSON;
import com.lannebex.aeris.model.AerisError;
import com.lannebex.aeris.response.ObservationResponse;

import java.util.ArrayList;
import java.util.List;

public class ObservationsTask extends AerisAbstractTask {
    private ObservationsTaskCallback taskCallback;

    public ObservationsTask(Context context, ObservationsTaskCallback taskCallback) {
        super(context);
        this.taskCallback = taskCallback;
    }

    @Override
    public EndpointType getType() {
        return EndpointType.OBSERVATIONS;
    }

    @Override
    public void callback(List<AerisDataJSON> dataList) {
        List<ObservationResponse> responses = new ArrayList<>();
        // Each data item becomes one response, and the order of dataList is kept.
        for (AerisDataJSON data : dataList){
            responses.add(new ObservationResponse(data));
        }
        taskCallback.onObservationsLoaded(responses);
    }

    @Override
    public void onFail(AerisError error) {
        taskCallback.onObservationsFailed(error);
    }
}
