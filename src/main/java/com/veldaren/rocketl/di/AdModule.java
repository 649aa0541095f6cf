package com.veldaren.rocketl.di;

import com.veldaren.rocketl.ads.Placement;

import dagger.Module;

/**
 * Carries the ad placement of the component that it is handed to.
 */
@Module
public class AdModule {
    private final Placement placement;

    public AdModule(Placement placement) {
        this.placement = placement;
    }
}
