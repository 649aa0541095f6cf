/*
 * Supplies HomeDefaultWorkspace by calling MainLauncherModule.provideHomeDefaultWorkspace on every
 * get; a null result throws NullPointerException with the message shown.
 * DaggerMainLauncherComponent wraps it in DoubleCheck, so within one component the module method
 * runs once.
 */
package com.veldaren.rocketl.di;

import com.veldaren.rocketl.homedefault.HomeDefaultWorkspace;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MainLauncherModule_ProvideHomeDefaultWorkspaceFactory
    implements Factory<HomeDefaultWorkspace> {
  private final MainLauncherModule module;

  public MainLauncherModule_ProvideHomeDefaultWorkspaceFactory(MainLauncherModule module) {
    this.module = module;
  }

  @Override
  public HomeDefaultWorkspace get() {
    return Preconditions.checkNotNull(
        module.provideHomeDefaultWorkspace(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static MainLauncherModule_ProvideHomeDefaultWorkspaceFactory create(
      MainLauncherModule module) {
    return new MainLauncherModule_ProvideHomeDefaultWorkspaceFactory(module);
  }
}
