package com.veldaren.rocketl.customcontent.email.inbox;

import com.veldaren.rocketl.customcontent.email.InboxCustomContentView;
import com.veldaren.rocketl.customcontent.email.InboxPollingService;

/**
 * Injection entry points: the polling service and the inbox page.
 */
public interface InboxComponent {
    public void inject(InboxPollingService target);

    public void inject(InboxCustomContentView target);
}
