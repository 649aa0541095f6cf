package com.lannebex.aeris.tiles;

import com.lannebex.aeris.model.AerisPermissions;

import java.util.ArrayList;

/**
 * Told when the list of map layers has loaded.
 */
public interface AerisAmpOnGetLayersTaskCompleted {
    void onAerisAmpGetLayersTaskCompleted(ArrayList<AerisAmpLayer> layers, AerisPermissions permissions);
}
