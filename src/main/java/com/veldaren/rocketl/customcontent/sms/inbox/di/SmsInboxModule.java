/*
 * Builds the inbox data layer from an Android Context and the inbox presenter from that data, so
 * the order is fixed: Context first, then data, then presenter.
 */
package com.veldaren.rocketl.customcontent.sms.inbox.di;

import android.content.Context;

import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxContract;
import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxDataImpl;
import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxPresenterImpl;

public class SmsInboxModule {

  SMSInboxContract.Data provideSMSInboxData(final Context context) {
    return new SMSInboxDataImpl(context);
  }

  SMSInboxContract.Presenter provideSMSInboxPresenter(final SMSInboxContract.Data data) {
    return new SMSInboxPresenterImpl(data);
  }
}
