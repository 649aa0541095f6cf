/*
 * Copies the periods array of one element into a list in answer order. A missing periods member
 * leaves the list empty, and getPeriod throws for an index outside the list, including any index
 * when it is empty.
 */
package com.lannebex.aeris.response;

import com.lannebex.aeris.model.AerisDataJSON;
import com.lannebex.aeris.model.ForecastPeriod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A forecasts element: {"periods": [...]}.
 */
public class ForecastsResponse {
    private final List<ForecastPeriod> periods = new ArrayList<>();

    public ForecastsResponse(AerisDataJSON data) {
        ForecastPeriod[] array = data.get("periods", ForecastPeriod[].class);
        if (array != null) {
            periods.addAll(Arrays.asList(array));
        }
    }

    public List<ForecastPeriod> getPeriods() {
        return periods;
    }

    public ForecastPeriod getPeriod(int index) {
        return periods.get(index);
    }
}
