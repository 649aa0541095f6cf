package com.veldaren.rocketl.customcontent.sms.inbox.di;

/**
 * Declares no members, so nothing can be injected or read through it.
 */
public interface SMSInboxComponent {

}
