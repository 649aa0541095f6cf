package com.veldaren.rocketl.di;

/**
 * Builds the MainLauncher graph as a child of the application graph.
 */
public class MainLauncherComponentFactory {
    private static final MainLauncherComponentFactory INSTANCE = new MainLauncherComponentFactory();

    public static MainLauncherComponentFactory getInstance() {
        return INSTANCE;
    }

    public MainLauncherComponent createActivityComponent(AppComponent appComponent) {
        return DaggerMainLauncherComponent.builder().appComponent(appComponent).build();
    }
}
