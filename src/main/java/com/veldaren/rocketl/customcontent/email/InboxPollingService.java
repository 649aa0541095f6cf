/*
 * Runs a background service that checks Gmail for newly added messages every five minutes and
 * stores them locally. onCreate injects storage, builds a Gmail client from the presenter's
 * credentials and posts a runnable that reschedules itself; each tick starts a PollingAsyncTask
 * unless one is already running. On a worker thread, poll goes through each account that has a
 * stored history id, lists messageAdded history since that id, and passes the ids to
 * fetchMessageDetails. That method batch-fetches the messages, builds Mail objects, saves them and
 * raises one notification. The total added returns to the main thread, where a bound client's
 * Callbacks is told of it.
 */
package com.veldaren.rocketl.customcontent.email;

import android.Manifest;
import android.accounts.Account;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.batch.BatchCallback;
import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.History;
import com.google.api.services.gmail.model.HistoryMessageAdded;
import com.google.api.services.gmail.model.ListHistoryResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePartHeader;
import com.google.common.collect.ImmutableList;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.base.BaseForegroundService;
import com.veldaren.rocketl.customcontent.email.base.GMailAccountContract;
import com.veldaren.rocketl.customcontent.email.inbox.DaggerInboxComponent;
import com.veldaren.rocketl.customcontent.email.inbox.GMailAccountPresenterImpl;
import com.veldaren.rocketl.customcontent.email.inbox.InboxModule;
import com.veldaren.rocketl.util.Servers;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import pub.devrel.easypermissions.EasyPermissions;

import timber.log.Timber;

public class InboxPollingService extends BaseForegroundService {
  /**
   * Gmail client built once in onCreate and shared by poll and fetchMessageDetails; it must exist
   * before the first tick runs.
   */
  private Gmail mService;
  @Inject EmailDataLocal mEmailDataLocal;
  GMailAccountContract.GMailAccountPresenter mAccountPresenter;
  private final InboxNotificationManager inboxNotificationManager = new InboxNotificationManager();
  /**
   * The most recent polling task, kept so pollTask can check whether it is still running before
   * starting another.
   */
  private PollingAsyncTask pollingAsyncTask;
  /**
   * Listener told of new message counts; it stays null until a client sets it, and then
   * onPostExecute skips the notice.
   */
  Callbacks callbacks;

  /**
   * Handed to bound clients so they can reach this service instance.
   */
  private InboxPollingBinder binder = new InboxPollingBinder();
  /**
   * Created with no Looper argument, so it posts to the thread that constructs the service, and
   * the polling runnable starts there.
   */
  private final Handler handler = new Handler();

  @Override
  public void onCreate() {
    super.onCreate();
    // Injection has to happen before anything polls, because poll and fetchMessageDetails use
    // mEmailDataLocal.
    DaggerInboxComponent.builder().appComponent(((LauncherApp) getApplication()).getAppComponent()).emailModule(new EmailModule()).inboxModule(new InboxModule()).build().inject(this);
    mAccountPresenter = new GMailAccountPresenterImpl();
    HttpTransport transport = AndroidHttp.newCompatibleTransport();
    JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
    // The client is built from the presenter's credential object, and poll later changes that
    // object's selected account; the root URL passes through Servers.url.
    mService = new Gmail.Builder(
        transport, jsonFactory, mAccountPresenter.getCredentials())
        .setRootUrl(Servers.url(Gmail.DEFAULT_ROOT_URL))
        .setApplicationName(
            "My Email Home")
        .build();

    // 5 minutes converted to milliseconds gives 300000, the gap between one poll and the next.
    long delay = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
    final Runnable runnable = new Runnable() {
      @Override public void run() {
        pollTask();
        // Rescheduling itself after each run keeps the loop going until onDestroy clears the
        // handler's queue.
        handler.postDelayed(this, delay);
      }
    };
    // post rather than postDelayed, so the first poll runs right away and later ones follow every
    // 300000 ms.
    handler.post(runnable);
  }

  public void pollTask() {
    // Starts a new task only if none exists or the last one is not RUNNING, so polls never
    // overlap. A PENDING or FINISHED task is replaced.
    if (pollingAsyncTask == null || pollingAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
      pollingAsyncTask = new PollingAsyncTask();
      pollingAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  /**
   * Runs poll on the shared thread-pool executor and hands the added count back on the main
   * thread.
   */
  class PollingAsyncTask extends AsyncTask<Void, Void, Integer> {
    @Override
    protected Integer doInBackground(Void... params) {
      return poll();
    }

    @Override
    protected void onPostExecute(Integer totalCountAdded) {
      super.onPostExecute(totalCountAdded);
      // Zero means nothing new was saved, so listeners are told only of real additions.
      if (totalCountAdded > 0 && callbacks != null) {
        callbacks.onRefresh(totalCountAdded);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Removes every pending post, including the self-rescheduling poll runnable, so polling stops
    // with the service.
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Fetch new messages from the Gmail API. It's okay to perform this on a background thread, as long as
   * the thread isn't the main ui thread, else errors would be thrown.
   */
  int poll() {
    // Counts saved messages across all accounts; it is returned as-is when an exception ends the
    // loop early.
    int totalCountAdded = 0;
    try {
      // Without GET_ACCOUNTS no account is read, and the method returns 0.
      if (EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
        Account[] accountsToFetchFrom =
            mAccountPresenter.getCredentials().getAllAccounts();
        for (Account accountToFetchFrom : accountsToFetchFrom) {
          String accountName = accountToFetchFrom.name;
          Long lastHistoryId = mEmailDataLocal.getLastHistoryId(accountName);
          // An account with no stored history id has no starting point for the history list, so it
          // is skipped.
          if (lastHistoryId == null) {
            continue;
          }

          // Selects this account on the shared credentials; fetchMessageDetails later reads the
          // selected name back for mail.to and mail.accountId, so accounts must be handled one at
          // a time.
          mAccountPresenter.getCredentials().setSelectedAccount(accountToFetchFrom);
          mAccountPresenter.getCredentials().setSelectedAccountName(accountName);

          // get all deltas from the last history ID
          try {
            // Asks only for messageAdded changes since the stored id, using the "me" alias for the
            // signed-in user.
            ListHistoryResponse response = mService.users().history().list("me")
                .setHistoryTypes(ImmutableList.of("messageAdded"))
                .setStartHistoryId(BigInteger.valueOf(lastHistoryId))
                .execute();
            List<String> messageIds = new ArrayList<>();

            // A response with no history means nothing changed, and fetchMessageDetails is not
            // called for this account.
            if (response != null && response.getHistory() != null) {
              List<History> historyList = response.getHistory();
              for (int historyItr = 0; historyItr < historyList.size(); historyItr++) {
                History history = historyList.get(historyItr);
                List<HistoryMessageAdded> addedMessages = history.getMessagesAdded();
                for (int mailIndex = 0; mailIndex < addedMessages.size(); mailIndex++) {
                  HistoryMessageAdded messageObj = addedMessages.get(mailIndex);
                  Message message = messageObj.getMessage();
                  String messageId = message.getId();
                  messageIds.add(messageId);
                }
              }
              totalCountAdded += fetchMessageDetails(mAccountPresenter.getCredentials(), messageIds);
            }
          } catch (IOException e) {
            // An I/O failure affects only this account; the loop moves on to the next one.
            e.printStackTrace();
          }
        }
      }
    } catch (Exception ex) {
      // Any other exception ends the loop over all remaining accounts; the count gathered so far
      // is still returned.
      Timber.e(ex);
    }
    return totalCountAdded;
  }

  /**
   * Queues one get request per id into a single batch, parses each successful reply into a Mail,
   * saves all of them, and returns how many were parsed.
   */
  private int fetchMessageDetails(final GoogleAccountCredential credential, final List<String> mailsToFetch) {
    final List<Mail> responses = new ArrayList<>();
    BatchRequest batch = mService.batch();
    BatchCallback<Message, Exception> messageCallback = new BatchCallback<Message, Exception>() {
      @Override public void onSuccess(Message message, HttpHeaders responseHeaders)
          throws IOException {
        // The position shown is the number of messages parsed so far plus one, out of all
        // requested ids.
        Timber.d("Message " + (responses.size() + 1) + " of " + mailsToFetch.size());
        List<MessagePartHeader> headers = message.getPayload().getHeaders();
        String subject = "";
        String from = "";
        String to = "";
        String headerMessageID = "";
        String headerReplyTo = "";
        String headerInReplyTo ="";
        // Header names are matched exactly, including case; the message id comes in both common
        // spellings.
        for (MessagePartHeader header : headers) {
          switch (header.getName()) {
            case "Message-Id":
            case "Message-ID":
              headerMessageID = header.getValue();
              break;
            // Delivered-To always wins, while To is used only if no Delivered-To came first. For
            // example, To: a then Delivered-To: b gives b, and Delivered-To: b then To: a also
            // gives b.
            case "Delivered-To":
              to = header.getValue();
              break;
            case "To":
              if (TextUtils.isEmpty(to)) {
                to = header.getValue();
              }
              break;
            case "From":
              from = header.getValue();
              break;
            case "Subject":
              subject = header.getValue();
              break;
            case "Reply-To":
              headerReplyTo = header.getValue();
              break;
            case "In-Reply-To":
              headerInReplyTo = header.getValue();
              break;
          }
        }
        Mail mail = new Mail();
        mail.id = message.getId();
        mail.threadId = message.getThreadId();
        mail.headerMessageID = headerMessageID;
        mail.headerReplyTo = headerReplyTo;
        mail.headerInReplyTo = headerInReplyTo;
        // Recipient and account come from the credential's selected account, set by poll for the
        // account being processed.
        mail.to = mAccountPresenter.getCredentials().getSelectedAccountName();
        mail.subject = subject;
        // A message with no From header gets "MIA" as its sender.
        mail.from = from.length() == 0 ? "MIA" : from;
        mail.accountId = mAccountPresenter.getCredentials().getSelectedAccountName();
        mail.label = "INBOX";
        mail.timestamp = message.getInternalDate();
        mail.snippet = message.getSnippet();
        // The BigInteger history id passes through its decimal string to become a long.
        mail.historyId = Long.parseLong(String.valueOf(message.getHistoryId()));
        List<String> labels = message.getLabelIds();
        // A message counts as read when it has no labels or lacks the UNREAD label.
        mail.read = labels == null || !labels.contains("UNREAD");
        // Inserting at index 0 leaves the list in the reverse of the order in which callbacks
        // arrive.
        responses.add(0, mail);
      }

      // A failed message is dropped without a log, so it is neither saved nor counted.
      @Override public void onFailure(Exception e, HttpHeaders responseHeaders)
          throws IOException {
        // noop
      }
    };

    for (int mailItr = 0; mailItr < mailsToFetch.size(); mailItr++) {
      String messageId = mailsToFetch.get(mailItr);
      try {
        HttpRequest httpRequest =
            mService.users().messages().get("me", messageId).buildHttpRequest();
        // If one request cannot be built, only that id is skipped; the others are still queued.
        batch.queue(httpRequest, Message.class, Exception.class, messageCallback);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Skips the network call when nothing was queued, for example when the history had no added
    // messages.
    if (batch.size() != 0) {
      try {
        batch.execute();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Each parsed message is saved through editEmail before the notification is raised.
    for (int responseItr = 0; responseItr < responses.size(); responseItr++) {
      mEmailDataLocal.editEmail(responses.get(responseItr));
    }
    // Raises one notification for the whole set of new messages, and none when nothing was parsed.
    if (responses != null && !responses.isEmpty()) {
      inboxNotificationManager.notifyNewMessages(credential, responses);
    }
    return responses.size();
  }

  /**
   * Reports whether this service class shows up among the running services the ActivityManager
   * lists; a null manager gives false.
   */
  public static boolean isPolling(Context context) {
    ActivityManager activityManager = (ActivityManager) context
        .getSystemService(Context.ACTIVITY_SERVICE);
    if (activityManager != null) {
      // Integer.MAX_VALUE asks for every running service, so the match does not depend on a list
      // limit.
      for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(
          Integer.MAX_VALUE)) {
        if (InboxPollingService.class.getName().equals(
            service.service.getClassName())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Builds the intent from the static application context, so callers need no Context of their
   * own.
   */
  public static Intent getIntent() {
    return new Intent(LauncherApp.application, InboxPollingService.class);
  }


  public class InboxPollingBinder extends Binder {
    public InboxPollingService getService() {
      // Returns the outer service, so a client in the same process can call pollTask or set
      // callbacks.
      return InboxPollingService.this;
    }
  }

  /**
   * Receives the number of messages added by a poll, on the main thread and only when it is above
   * zero.
   */
  public interface Callbacks {
    void onRefresh(int count);
  }
}
