package com.lannebex.aeris.communication.loaders;

import com.lannebex.aeris.model.AerisError;
import com.lannebex.aeris.response.ObservationResponse;

import java.util.List;

/**
 * Receives the result of an ObservationsTask: the loaded observations, or the error.
 */
public abstract class ObservationsTaskCallback {
    public abstract void onObservationsLoaded(List<ObservationResponse> responses);

    public abstract void onObservationsFailed(AerisError error);
}
