/*
 * Base for the endpoint loaders. requestClosest builds an AerisRequest for the subclass's endpoint
 * type with the CLOSEST action, appends the place to the caller's parameters and executes the
 * task. When the task finishes, onPostExecute routes the result to exactly one of the subclass's
 * callback or onFail, then calls the superclass hook with null. Subclasses only supply the
 * endpoint type and the two outcome handlers.
 */
package com.lannebex.aeris.communication.loaders;

import android.content.Context;

import com.lannebex.aeris.communication.Action;
import com.lannebex.aeris.communication.AerisCommunicationTask;
import com.lannebex.aeris.communication.AerisRequest;
import com.lannebex.aeris.communication.Endpoint;
import com.lannebex.aeris.communication.EndpointType;
import com.lannebex.aeris.communication.parameter.Parameter;
import com.lannebex.aeris.communication.parameter.PlaceParameter;
import com.lannebex.aeris.model.AerisDataJSON;
import com.lannebex.aeris.model.AerisError;
import com.lannebex.aeris.model.AerisResponse;

import java.util.List;

public abstract class AerisAbstractTask extends AerisCommunicationTask {
	private boolean debug = false;
	
	public AerisAbstractTask(Context context) {
		super(context, null);
	}
	
	public void requestClosest(PlaceParameter place, Parameter... params) {
		this.request = new AerisRequest(new Endpoint(getType()), Action.CLOSEST, 
				addPlaceToParams(place, params));
		addDebugToRequest();
		this.execute();
	}
	
	private Parameter[] addPlaceToParams(PlaceParameter place, Parameter...params) {
		// The new array is one slot longer and the place goes in the final slot. With two params
		// the place lands at index 2, and with none it is the only entry.
		Parameter[] newParams = new Parameter[params.length + 1];
		for (int i = 0; i < params.length; i++) newParams[i] = params[i];
		newParams[newParams.length - 1] = place;
		return newParams;
	}
	
	private void addDebugToRequest() {
		if (debug) this.request.withDebugOutput(true);
	}

	@Override
	protected void onPostExecute(AerisResponse result) {
		// A null result, and an unsuccessful one with no error, both fall back to unknownError, so
		// every non-success path still reaches onFail.
		if (result != null) {
			if (result.isSuccessfulWithResponses()) {
				callback(result.getListOfResponse());
			} else if (result.getError() != null){
				onFail(result.getError());
			} else {
				onFail(unknownError().getError());
			}
		} else {
			onFail(unknownError().getError());
		}
		super.onPostExecute(null);
	}
	
	public abstract void callback(List<AerisDataJSON> dataList);

	public abstract EndpointType getType();

	public abstract void onFail(AerisError error);
}
