/*
 * Declares the single operation that fills a MainLauncher's injected members.
 */
package com.veldaren.rocketl.di;

import com.veldaren.rocketl.MainLauncher;

public interface MainLauncherComponent {

    void inject(MainLauncher mainLauncher);
}
