/*
 * Shared setup for the email tests. It starts StandIn, empties and starts GmailServer, adds
 * ACCOUNT as a com.google account in the shadow AccountManager and grants GET_ACCOUNTS. It can
 * also store ACCOUNT as the chosen account. mime builds a raw message addressed to ACCOUNT for
 * GmailServer.deliver.
 */
package com.veldaren.rocketl.customcontent.email;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import standin.GmailServer;
import standin.StandIn;

import static org.robolectric.Shadows.shadowOf;

/** A Google account on the device, allowed to be read, and the stand-in Gmail server with an empty mailbox. */
final class EmailFixtures {
    static final String ACCOUNT = "user@example.com";

    private EmailFixtures() {
    }

    static Application setUp(boolean pickAccount) {
        StandIn.start();
        GmailServer.reset();
        GmailServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // With false, no accountName is stored, which leaves the choice to the account chooser
        // that EmailInboxTest answers.
        if (pickAccount) {
            // commit writes synchronously, so the preference is already stored when the caller
            // starts any screen.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("accountName", ACCOUNT).commit();
        }
        return app;
    }

    static String mime(String subject, String messageId, String contentType, String body) {
        // Headers end in CRLF and a blank line separates them from the body, as a raw mail message
        // needs.
        return "From: Travel Desk <trips@example.net>\r\nTo: " + ACCOUNT + "\r\nSubject: " + subject
                + "\r\nMessage-ID: " + messageId + "\r\nContent-Type: " + contentType + "\r\n\r\n" + body;
    }
}
