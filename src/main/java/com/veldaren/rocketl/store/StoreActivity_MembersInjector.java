/*
 * Injects a store-front presenter into a StoreActivity through its setPresenter method, as the
 * component requires.
 */
package com.veldaren.rocketl.store;

public final class StoreActivity_MembersInjector {
  public StoreActivity_MembersInjector() {  }

  public static void injectSetPresenter(StoreActivity instance, StoreFrontContract.Presenter presenter) {
    instance.setPresenter(presenter);
  }
}
