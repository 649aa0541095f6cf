/*
 * Assigns the injected EmailDataLocal to the service's package-private field.
 */
package com.veldaren.rocketl.customcontent.email;

public final class InboxPollingService_MembersInjector  {
  public static void injectMEmailDataLocal(InboxPollingService instance, EmailDataLocal mEmailDataLocal) {
    instance.mEmailDataLocal = mEmailDataLocal;
  }
}
