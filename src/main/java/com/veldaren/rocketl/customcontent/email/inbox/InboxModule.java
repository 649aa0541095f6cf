package com.veldaren.rocketl.customcontent.email.inbox;

/**
 * Empty module; build() creates a default instance when none is set.
 */
public class InboxModule {
}
