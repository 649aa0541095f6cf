package com.veldaren.rocketl.customcontent.sms.inbox.di;

import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxContract;

/**
 * Gives the inbox view its presenter.
 */
public interface SMSInboxComponent {

  SMSInboxContract.Presenter getPresenter();

}
