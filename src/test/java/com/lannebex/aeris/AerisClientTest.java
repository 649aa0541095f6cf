/*
 * Robolectric tests that run the Aeris forecast and advisory tasks against WeatherServer. Each
 * test sends its outcomes through task callbacks into the shared results list and waits with
 * Wait.until for the expected count. It then checks the logged request path or the values the
 * callbacks added.
 */
package com.lannebex.aeris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lannebex.aeris.communication.fields.ForecastsFields;
import com.lannebex.aeris.communication.loaders.AdvisoriesTask;
import com.lannebex.aeris.communication.loaders.AdvisoriesTaskCallback;
import com.lannebex.aeris.communication.loaders.ForecastsTask;
import com.lannebex.aeris.communication.loaders.ForecastsTaskCallback;
import com.lannebex.aeris.communication.parameter.ParameterBuilder;
import com.lannebex.aeris.communication.parameter.PlaceParameter;
import com.lannebex.aeris.model.AerisError;
import com.lannebex.aeris.response.AdvisoriesResponse;
import com.lannebex.aeris.response.ForecastsResponse;
import com.veldaren.rocketl.customcontent.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.StandIn;
import standin.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class AerisClientTest {
    /**
     * The task callbacks write to this list and Wait.until reads it. JUnit builds a new test
     * instance for each test method, so the list starts empty in each.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Runs before each test, so the tasks have the sample responses to answer from.
        WeatherServer.start(WeatherServer.sample());
    }

    /**
     * The expected path fixes the query order: builder parameters in the order they were added
     * (filter, limit, fields), then the place as p, then client_id and client_secret. Commas are
     * encoded as %2C, and coordinates get six decimals, so 51.5 becomes 51.500000.
     */
    @Test
    public void forecastRequestCarriesParametersInOrderThenPlaceThenCredentials() {
        new ForecastsTask(RuntimeEnvironment.getApplication(), new ForecastsTaskCallback() {
            @Override
            public void onForecastsLoaded(List<ForecastsResponse> responses) {
                results.addAll(responses);
            }

            @Override
            public void onForecastsFailed(AerisError error) {
                results.add(error);
            }
        }).requestClosest(new PlaceParameter(51.5, -0.12), new ParameterBuilder().withFilter("day").withLimit(2)
                .withFields(ForecastsFields.ICON, ForecastsFields.MAX_TEMP_C).build());
        // A failure also ends this wait. The cast below then throws, because the first result is
        // an AerisError.
        Wait.until(() -> !results.isEmpty());

        assertEquals("/weather.example/forecasts/closest?filter=day&limit=2&fields=periods.icon%2Cperiods.maxTempC"
                + "&p=51.500000%2C-0.120000&client_id=client-id-placeholder&client_secret=client-secret-placeholder",
                WeatherServer.requests().get(0));
        ForecastsResponse london = (ForecastsResponse) results.get(0);
        assertEquals(2, london.getPeriods().size());
        assertEquals("rain.png", london.getPeriod(0).icon);
        // The value is compared through String.valueOf, so the check holds for any numeric type
        // that prints as 12.
        assertEquals("12", String.valueOf(london.getPeriod(0).maxTempC));
    }

    /** Success with no data reaches the failure path with the server's error; no answer at all gives the unknown error. */
    @Test
    public void failuresCarryTheServersErrorOrTheUnknownError() {
        // One callback serves all three requests. A success adds the first advisory's name and a
        // failure adds the error code, so results holds only strings here.
        AdvisoriesTaskCallback callback = new AdvisoriesTaskCallback() {
            @Override
            public void onAdvisoriesLoaded(List<AdvisoriesResponse> responses) {
                results.add(responses.get(0).getAdvisoryDetail().name);
            }

            @Override
            public void onAdvisoriesFailed(AerisError error) {
                results.add(error.code);
            }
        };
        // The two requests can finish in either order, so the checks below use contains instead of
        // indexes.
        new AdvisoriesTask(RuntimeEnvironment.getApplication(), callback).requestClosest(new PlaceParameter(40.73, -73.93));
        new AdvisoriesTask(RuntimeEnvironment.getApplication(), callback).requestClosest(new PlaceParameter(51.5, -0.12));
        Wait.until(() -> results.size() == 2);
        assertTrue(results.contains("WINTER STORM WARNING"));
        assertTrue(results.contains("warn_no_data"));

        // Sends later requests to port 1 on localhost, where the task is expected to get no answer
        // and report unknown_error.
        System.setProperty("rocketl.server", "https://127.0.0.1:1");
        new AdvisoriesTask(RuntimeEnvironment.getApplication(), callback).requestClosest(new PlaceParameter(51.5, -0.12));
        Wait.until(() -> results.size() == 3);
        assertEquals("unknown_error", results.get(2));
        // If an assertion above fails, this call is skipped and the rocketl.server property stays
        // set.
        StandIn.start();
    }
}
