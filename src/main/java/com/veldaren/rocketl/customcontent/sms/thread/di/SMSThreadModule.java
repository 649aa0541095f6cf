/*
 * Builds the thread data layer from an Android Context and the thread presenter from that data, so
 * the order is fixed: Context first, then data, then presenter.
 */
package com.veldaren.rocketl.customcontent.sms.thread.di;

import android.content.Context;

import com.veldaren.rocketl.customcontent.sms.thread.SMSThreadContract;
import com.veldaren.rocketl.customcontent.sms.thread.SMSThreadDataImpl;
import com.veldaren.rocketl.customcontent.sms.thread.SMSThreadPresenterImpl;

public class SMSThreadModule {

  SMSThreadContract.Data provideData(final Context context) {
    return new SMSThreadDataImpl(context);
  }

  SMSThreadContract.Presenter providePresenter(final SMSThreadContract.Data data) {
    return new SMSThreadPresenterImpl(data);
  }
}
