package com.veldaren.rocketl.customcontent.email.inbox;

import com.veldaren.rocketl.customcontent.email.InboxPollingService;

/**
 * Injection entry point; InboxPollingService is the only target.
 */
public interface InboxComponent {
    public void inject(InboxPollingService target);
}
