/*
 * Reads the ob member of one element into an Observation; getObservation returns null when the
 * element has no ob.
 */
package com.lannebex.aeris.response;

import com.lannebex.aeris.model.AerisDataJSON;
import com.lannebex.aeris.model.Observation;

/**
 * An observations element: {"ob": {...}}.
 */
public class ObservationResponse {
    private final Observation observation;

    public ObservationResponse(AerisDataJSON data) {
        observation = data.get("ob", Observation.class);
    }

    public Observation getObservation() {
        return observation;
    }
}
