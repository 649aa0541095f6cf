package com.lannebex.aeris.communication.loaders;

import com.lannebex.aeris.model.AerisError;
import com.lannebex.aeris.response.AdvisoriesResponse;

import java.util.List;

/**
 * Receives the result of an AdvisoriesTask: the loaded advisories, or the error.
 */
public abstract class AdvisoriesTaskCallback {
    public abstract void onAdvisoriesLoaded(List<AdvisoriesResponse> responses);

    public abstract void onAdvisoriesFailed(AerisError error);
}
