/*
 * Sets the given presenter on an SMSThreadActivity through its setPresenter method.
 */
package com.veldaren.rocketl.customcontent.sms.thread;

public final class SMSThreadActivity_MembersInjector {
  public static void injectSetPresenter(SMSThreadActivity instance, SMSThreadContract.Presenter presenter) {
    instance.setPresenter(presenter);
  }
}
