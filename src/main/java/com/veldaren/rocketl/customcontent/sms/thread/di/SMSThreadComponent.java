/*
 * Declares injection of dependencies into an SMSThreadActivity instance.
 */
package com.veldaren.rocketl.customcontent.sms.thread.di;

import com.veldaren.rocketl.customcontent.sms.thread.SMSThreadActivity;

public interface SMSThreadComponent {

  void inject(SMSThreadActivity smsThreadActivity);

}
