/*
 * Runs Gmail API calls on the io scheduler and delivers results on the main thread to the attached
 * view. fetchLabels turns the account's labels into RealmLabel objects. fetchMails lists one page
 * of message ids for the selected label, batch-gets the full messages, converts each one, stores
 * it and appends it to mails; offset 0 replaces the list instead. mails, nextPageToken,
 * loadingMails and inboxEndReached are changed in the main-thread callbacks and read by the view.
 * attachView must precede any fetch, because both fetches return at once without a view.
 */
package com.veldaren.rocketl.customcontent.email.inbox;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePartHeader;
import com.veldaren.rocketl.customcontent.email.EmailDataLocal;
import com.veldaren.rocketl.customcontent.email.Mail;
import com.veldaren.rocketl.customcontent.email.RealmLabel;
import com.veldaren.rocketl.customcontent.email.RealmMail;
import com.veldaren.rocketl.customcontent.email.base.InboxContract;
import com.veldaren.rocketl.util.Servers;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import timber.log.Timber;

/**
 * Lists the account's labels and pages the mails of the selected label from Gmail, newest first.
 * Each page is stored locally with its historyId, which is where InboxPollingService starts from.
 * The read state of a mail already stored is kept, since it is only ever changed locally.
 */
public class InboxPresenterImpl implements InboxContract.InboxPresenter {

    /**
     * Upper bound per list call; a page can hold fewer, since messages that fail in the batch are
     * dropped.
     */
    static final int PAGE_SIZE = 20;

    private final EmailDataLocal mLocalData;
    private final HttpTransport mHttpTransport;
    private final JacksonFactory mJacksonFactory;
    private InboxContract.InboxView mView;
    private final List<Mail> mails = new ArrayList<>();
    private final List<Disposable> disposableList = new ArrayList<>();
    /**
     * The page load in flight; a new fetchMails disposes it so an older page cannot land after a
     * newer one.
     */
    private Disposable mailsDisposable;
    /**
     * Null when no further page exists or none has been fetched yet.
     */
    private String nextPageToken;
    /**
     * True from the start of fetchMails until its success or error callback; it blocks next-page
     * requests.
     */
    private boolean loadingMails;
    /**
     * True until a first page arrives, so nothing asks for more before the labels are known.
     */
    private boolean inboxEndReached = true;

    public InboxPresenterImpl(EmailDataLocal localData, HttpTransport httpTransport, JacksonFactory jacksonFactory) {
        mLocalData = localData;
        mHttpTransport = httpTransport;
        mJacksonFactory = jacksonFactory;
    }

    @Override
    public void attachView(InboxContract.InboxView view) {
        mView = view;
    }

    @Override
    public void detachView(InboxContract.InboxView view) {
        // Every subscription from either fetch is disposed here.
        mView = null;
        for (Disposable disposable : disposableList) {
            disposable.dispose();
        }
        disposableList.clear();
        // A disposed load never reaches its callbacks, so without this reset next-page requests
        // would stay blocked after reattaching.
        loadingMails = false;
    }

    @Override
    public boolean isLoadingMails() {
        return loadingMails;
    }

    @Override
    public List<Mail> getMails() {
        return mails;
    }

    @Override
    public boolean isInboxEndReached() {
        return inboxEndReached;
    }

    /**
     * Builds a new client per call from the shared transport and JSON factory, bound to the given
     * credential.
     */
    private Gmail getService(GoogleAccountCredential credential) {
        return new Gmail.Builder(mHttpTransport, mJacksonFactory, credential)
                .setRootUrl(Servers.url(Gmail.DEFAULT_ROOT_URL))
                .setApplicationName("My Email Home")
                .build();
    }

    @Override
    public void fetchLabels() {
        if (mView == null) {
            return;
        }
        // The credential is read on the main thread before the background call runs.
        final GoogleAccountCredential credential = mView.getCredentials();
        Disposable disposable = Observable.fromCallable(new Callable<List<RealmLabel>>() {
            @Override
            public List<RealmLabel> call() throws Exception {
                List<RealmLabel> labels = new ArrayList<>();
                // "me" is the Gmail API's name for the authenticated user; getLabels may return
                // null when the response has no labels.
                List<Label> found = getService(credential).users().labels().list("me").execute().getLabels();
                if (found != null) {
                    for (Label label : found) {
                        RealmLabel realmLabel = new RealmLabel();
                        realmLabel.realmSet$id(label.getId());
                        realmLabel.realmSet$account(credential.getSelectedAccountName());
                        realmLabel.realmSet$name(label.getName());
                        // The inbox comes first, so it is the label shown by default.
                        labels.add("INBOX".equals(label.getId()) ? 0 : labels.size(), realmLabel);
                    }
                }
                return labels;
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<RealmLabel>>() {
                    @Override
                    public void accept(List<RealmLabel> labels) throws Exception {
                        if (mView != null) {
                            mView.onFetchLabelsSuccess(labels);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Timber.e(throwable);
                        if (mView != null) {
                            mView.onFetchError(throwable);
                        }
                    }
                });
        // Kept so detachView can dispose it.
        disposableList.add(disposable);
    }

    /**
     * Offset 0 starts again from the newest mail; an offset equal to the mails held asks for the
     * next page. Any other offset, or a next page while one is loading, is ignored.
     */
    @Override
    public void fetchMails(final int offset) {
        // Example: with 20 mails held, a token set and nothing loading, offset 20 proceeds and
        // offset 10 is ignored. Offset 0 passes with any view attached, even mid-load.
        if (mView == null || (offset != 0 && (offset != mails.size() || nextPageToken == null || loadingMails))) {
            return;
        }
        // Cancels a running load so only the newest request's page is applied.
        if (mailsDisposable != null) {
            mailsDisposable.dispose();
        }
        loadingMails = true;
        final GoogleAccountCredential credential = mView.getCredentials();
        final String label = mView.getSelectedLabel();
        // A null token makes Gmail start from the newest message.
        final String pageToken = offset == 0 ? null : nextPageToken;
        // One-element holder through which the background call hands back the next token; the
        // success callback reads it only after fetchPage has written it.
        final String[] next = new String[1];
        mailsDisposable = Observable.fromCallable(new Callable<List<Mail>>() {
            @Override
            public List<Mail> call() throws Exception {
                return fetchPage(credential, label, pageToken, next);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Mail>>() {
                    @Override
                    public void accept(List<Mail> page) throws Exception {
                        loadingMails = false;
                        // Cleared only on success, so the old list stays shown while a refresh
                        // loads.
                        if (offset == 0) {
                            mails.clear();
                        }
                        mails.addAll(page);
                        nextPageToken = next[0];
                        inboxEndReached = nextPageToken == null;
                        if (mView != null) {
                            mView.onFetchMailsSuccess(offset);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Timber.e(throwable);
                        loadingMails = false;
                        // Stops paging after a failure; a refresh starts again from the top.
                        inboxEndReached = true;
                        if (mView != null) {
                            mView.onFetchError(throwable);
                        }
                    }
                });
        disposableList.add(mailsDisposable);
    }

    /**
     * Runs on the io thread and writes the next page token into next[0].
     */
    private List<Mail> fetchPage(GoogleAccountCredential credential, String label, String pageToken, String[] next) throws IOException {
        Gmail service = getService(credential);
        ListMessagesResponse response = service.users().messages().list("me")
                .setLabelIds(Collections.singletonList(label))
                .setMaxResults((long) PAGE_SIZE)
                .setPageToken(pageToken)
                .execute();
        // Recorded before the early return, so an empty page still updates the token.
        next[0] = response.getNextPageToken();
        List<Message> listed = response.getMessages();
        if (listed == null || listed.isEmpty()) {
            return new ArrayList<>();
        }
        final Map<String, Message> fetched = new HashMap<>();
        // Sends every get of the page in one batched HTTP request; a failed get is only logged and
        // stays out of fetched.
        BatchRequest batch = service.batch();
        JsonBatchCallback<Message> callback = new JsonBatchCallback<Message>() {
            @Override
            public void onSuccess(Message message, HttpHeaders responseHeaders) {
                fetched.put(message.getId(), message);
            }

            @Override
            public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) {
                Timber.e(e.getMessage());
            }
        };
        for (Message message : listed) {
            service.users().messages().get("me", message.getId()).queue(batch, callback);
        }
        batch.execute();
        List<Mail> page = new ArrayList<>();
        // Walks the listed order rather than callback order, so the page keeps the list's order
        // and skips missing messages.
        for (Message listedMessage : listed) {
            Message message = fetched.get(listedMessage.getId());
            if (message != null) {
                Mail mail = toMail(message, credential.getSelectedAccountName(), label);
                // Each mail is stored as it is built, on the io thread.
                mLocalData.editEmail(mail);
                page.add(mail);
            }
        }
        return page;
    }

    /**
     * Starts from defaults: empty header strings, the account as recipient and a fixed placeholder
     * sender. Header names match in any case, and a repeated header overwrites the earlier value.
     */
    private Mail toMail(Message message, String account, String label) {
        Mail mail = new Mail();
        mail.id = message.getId();
        mail.threadId = message.getThreadId();
        mail.accountId = account;
        mail.to = account;
        mail.from = "MIA";
        mail.subject = "";
        mail.headerMessageID = "";
        mail.headerReplyTo = "";
        mail.headerInReplyTo = "";
        if (message.getPayload() != null && message.getPayload().getHeaders() != null) {
            for (MessagePartHeader header : message.getPayload().getHeaders()) {
                String value = header.getValue();
                switch (header.getName().toLowerCase()) {
                    case "message-id":
                        mail.headerMessageID = value;
                        break;
                    case "from":
                        // An empty From value falls back to the same placeholder sender.
                        mail.from = value.isEmpty() ? "MIA" : value;
                        break;
                    case "subject":
                        mail.subject = value;
                        break;
                    case "reply-to":
                        mail.headerReplyTo = value;
                        break;
                    case "in-reply-to":
                        mail.headerInReplyTo = value;
                        break;
                }
            }
        }
        mail.label = label;
        mail.timestamp = message.getInternalDate();
        mail.snippet = message.getSnippet();
        // 0 when the message carries no historyId.
        mail.historyId = message.getHistoryId() == null ? 0 : message.getHistoryId().longValue();
        // fetchPage calls toMail before editEmail, so this lookup sees the copy stored by an
        // earlier fetch.
        RealmMail stored = mLocalData.getEmail(mail.id);
        List<String> labels = message.getLabelIds();
        // Example: a new mail with labels INBOX and UNREAD is unread; one with no label list
        // counts as read.
        mail.read = stored != null ? stored.isRead() : labels == null || !labels.contains("UNREAD");
        return mail;
    }
}
