/*
 * Loads advisories for a place. The base task sends the request for the ADVISORIES endpoint and,
 * on completion, calls either callback or onFail. The success path wraps each returned data item
 * in an AdvisoriesResponse and passes the list to the callback, while a failure goes straight to
 * the callback's failure method.
 */
package com.lannebex.aeris.communication.loaders;

import android.content.Context;

import com.lannebex.aeris.communication.EndpointType;
import com.lannebex.aeris.model.AerisDataJSON;
import com.lannebex.aeris.model.AerisError;
import com.lannebex.aeris.response.AdvisoriesResponse;

import java.util.ArrayList;
import java.util.List;

public class AdvisoriesTask extends AerisAbstractTask {
    private AdvisoriesTaskCallback taskCallback;

	public AdvisoriesTask(Context context, AdvisoriesTaskCallback taskCallback) {
        super(context);
        this.taskCallback = taskCallback;
	}

	@Override
	public EndpointType getType() {
		return EndpointType.ADVISORIES;
	}

	@Override
	public void callback(List<AerisDataJSON> dataList) {
        List<AdvisoriesResponse> responses = new ArrayList<>();
        // One response per data item, in the order of dataList.
        for (AerisDataJSON data : dataList){
            responses.add(new AdvisoriesResponse(data));
        }
        taskCallback.onAdvisoriesLoaded(responses);
	}

	@Override
	public void onFail(AerisError error) {
        taskCallback.onAdvisoriesFailed(error);
	}
}
