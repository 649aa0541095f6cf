/*
 * Static setters that each write one injected dependency straight into the matching MainLauncher
 * field: Firebase Analytics, the AppEventsLogger, the PromptFlowController and the
 * HomeDefaultWorkspace. None checks its argument, so a null is stored as is, and the fields must
 * be reachable from this package.
 */
package com.veldaren.rocketl;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.veldaren.rocketl.homedefault.HomeDefaultWorkspace;
import com.veldaren.rocketl.walkthrough.PromptFlowController;

public final class MainLauncher_MembersInjector {
  public MainLauncher_MembersInjector() {  }

  public static void injectMFirebaseAnalytics(MainLauncher instance, FirebaseAnalytics mFirebaseAnalytics) {
    instance.mFirebaseAnalytics = mFirebaseAnalytics;
  }

  public static void injectAppEventsLogger(MainLauncher instance, AppEventsLogger appEventsLogger) {
    instance.appEventsLogger = appEventsLogger;
  }

  public static void injectPromptFlowController(MainLauncher instance, PromptFlowController promptFlowController) {
    instance.promptFlowController = promptFlowController;
  }

  public static void injectHomeDefaultWorkspace(MainLauncher instance, HomeDefaultWorkspace homeDefaultWorkspace) {
    instance.homeDefaultWorkspace = homeDefaultWorkspace;
  }
}
