/*
 * Supplies PromptFlowController by calling MainLauncherModule.providePromptFlowController on every
 * get; a null result throws NullPointerException with the message shown.
 * DaggerMainLauncherComponent wraps it in DoubleCheck, so within one component the module method
 * runs once.
 */
package com.veldaren.rocketl.di;

import com.veldaren.rocketl.walkthrough.PromptFlowController;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MainLauncherModule_ProvidePromptFlowControllerFactory
    implements Factory<PromptFlowController> {
  private final MainLauncherModule module;

  public MainLauncherModule_ProvidePromptFlowControllerFactory(MainLauncherModule module) {
    this.module = module;
  }

  @Override
  public PromptFlowController get() {
    return Preconditions.checkNotNull(
        module.providePromptFlowController(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static MainLauncherModule_ProvidePromptFlowControllerFactory create(
      MainLauncherModule module) {
    return new MainLauncherModule_ProvidePromptFlowControllerFactory(module);
  }
}
