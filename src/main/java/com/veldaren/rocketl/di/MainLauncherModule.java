/*
 * Binds PromptFlowController to PromptFlowControllerImpl and supplies HomeDefaultWorkspace.
 * Neither binding is scoped here, so each request constructs a new object.
 */
package com.veldaren.rocketl.di;

import com.veldaren.rocketl.homedefault.HomeDefaultWorkspace;
import com.veldaren.rocketl.walkthrough.PromptFlowController;
import com.veldaren.rocketl.walkthrough.PromptFlowControllerImpl;

import dagger.Module;
import dagger.Provides;

@Module
public class MainLauncherModule {

    @Provides PromptFlowController providePromptFlowController() {
        return new PromptFlowControllerImpl();
    }

    @Provides HomeDefaultWorkspace provideHomeDefaultWorkspace() {
        return new HomeDefaultWorkspace();
    }
}
