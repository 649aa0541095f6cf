/*
 * Fetches layers.json on a background thread and builds one AerisAmpLayer per entry. On the main
 * thread it then stores the list in the AerisAmp as its permitted layers and passes it to the
 * callback with an empty AerisPermissions. Any failure is printed and keeps the layers read so
 * far, so a failed load gives the callback an empty or partial list, not an error.
 */
package com.lannebex.aeris.tiles;

import android.os.AsyncTask;

import com.lannebex.aeris.model.AerisPermissions;
import com.lannebex.aeris.util.NetworkUtils;
import com.veldaren.rocketl.util.Servers;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;

/**
 * Loads the layers the account may show ({"layers": [{"id", "name"}]}) into the AerisAmp.
 */
public class AerisAmpGetLayersTask extends AsyncTask<Void, Void, ArrayList<AerisAmpLayer>> {
    private final AerisAmpOnGetLayersTaskCompleted callback;
    private final AerisAmp amp;

    public AerisAmpGetLayersTask(AerisAmpOnGetLayersTaskCompleted callback, AerisAmp amp) {
        this.callback = callback;
        this.amp = amp;
    }

    @Override
    protected ArrayList<AerisAmpLayer> doInBackground(Void... voids) {
        ArrayList<AerisAmpLayer> layers = new ArrayList<>();
        try {
            JSONObject json = NetworkUtils.getJSON(new URL(Servers.url(AerisAmp.BASE_URL + "layers.json")));
            JSONArray array = json != null ? json.optJSONArray("layers") : null;
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject layer = array.getJSONObject(i);
                // optString does not throw when id or name is missing.
                layers.add(new AerisAmpLayer(layer.optString("id"), layer.optString("name")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return layers;
    }

    @Override
    protected void onPostExecute(ArrayList<AerisAmpLayer> layers) {
        amp.setPermissibleLayers(layers);
        callback.onAerisAmpGetLayersTaskCompleted(layers, new AerisPermissions());
    }
}
