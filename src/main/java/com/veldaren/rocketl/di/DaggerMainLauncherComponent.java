/*
 * Injects a MainLauncher activity with two analytics objects taken from the parent AppComponent
 * and two objects scoped to this component. The Builder requires an AppComponent and creates a
 * MainLauncherModule if none is given. initialize then wraps that module's two factories in
 * DoubleCheck, so each component instance hands out one prompt flow controller and one workspace.
 */
package com.veldaren.rocketl.di;

import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.MainLauncher_MembersInjector;
import com.veldaren.rocketl.homedefault.HomeDefaultWorkspace;
import com.veldaren.rocketl.walkthrough.PromptFlowController;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerMainLauncherComponent implements MainLauncherComponent {
  private AppComponent appComponent;

  private Provider<PromptFlowController> providePromptFlowControllerProvider;

  private Provider<HomeDefaultWorkspace> provideHomeDefaultWorkspaceProvider;

  private DaggerMainLauncherComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    this.appComponent = builder.appComponent;
    this.providePromptFlowControllerProvider =
        DoubleCheck.provider(
            MainLauncherModule_ProvidePromptFlowControllerFactory.create(
                builder.mainLauncherModule));
    this.provideHomeDefaultWorkspaceProvider =
        DoubleCheck.provider(
            MainLauncherModule_ProvideHomeDefaultWorkspaceFactory.create(
                builder.mainLauncherModule));
  }

  @Override
  public void inject(MainLauncher mainLauncher) {
    injectMainLauncher(mainLauncher);
  }

  /**
   * The analytics objects are read from the parent on each injection and null-checked because its
   * methods are called directly; the other two come from this component's providers, so launchers
   * injected through one component share them.
   */
  private MainLauncher injectMainLauncher(MainLauncher instance) {
    MainLauncher_MembersInjector.injectMFirebaseAnalytics(
        instance,
        Preconditions.checkNotNull(
            appComponent.getFirebaseAnalytics(),
            "Cannot return null from a non-@Nullable component method"));
    MainLauncher_MembersInjector.injectAppEventsLogger(
        instance,
        Preconditions.checkNotNull(
            appComponent.getAppEventsLogger(),
            "Cannot return null from a non-@Nullable component method"));
    MainLauncher_MembersInjector.injectPromptFlowController(
        instance, providePromptFlowControllerProvider.get());
    MainLauncher_MembersInjector.injectHomeDefaultWorkspace(
        instance, provideHomeDefaultWorkspaceProvider.get());
    return instance;
  }

  public static final class Builder {
    private MainLauncherModule mainLauncherModule;

    private AppComponent appComponent;

    private Builder() {}

    /**
     * The module falls back to a new instance, but a missing AppComponent fails with
     * IllegalStateException because the analytics injections read from it.
     */
    public MainLauncherComponent build() {
      if (mainLauncherModule == null) {
        this.mainLauncherModule = new MainLauncherModule();
      }
      if (appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerMainLauncherComponent(this);
    }

    public Builder mainLauncherModule(MainLauncherModule mainLauncherModule) {
      this.mainLauncherModule = Preconditions.checkNotNull(mainLauncherModule);
      return this;
    }

    /**
     * Null is rejected here rather than later in build.
     */
    public Builder appComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }
  }
}
