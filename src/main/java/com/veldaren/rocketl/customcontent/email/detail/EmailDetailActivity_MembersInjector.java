/*
 * Sets the presenter field of an email detail activity, and the component's inject method calls
 * it.
 */
package com.veldaren.rocketl.customcontent.email.detail;

import com.veldaren.rocketl.customcontent.email.base.EmailContract;

public final class EmailDetailActivity_MembersInjector {
  public static void injectMPresenter(
      EmailDetailActivity instance, EmailContract.EmailDetailPresenter mPresenter) {
    instance.mPresenter = mPresenter;
  }
}
