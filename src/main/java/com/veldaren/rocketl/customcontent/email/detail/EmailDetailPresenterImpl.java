/*
 * Loads one email and changes its read state for an attached detail view, using RxJava. The work
 * runs on the io scheduler, and results come back on the main thread. The view reference is the
 * shared state: fetchMail and setEmailReadStatus do nothing without it, and every callback checks
 * it again, so results that arrive after detachView are dropped. Each subscription is kept so that
 * detaching can cancel it, and the last fetched mail is cached for getMail.
 */
package com.veldaren.rocketl.customcontent.email.detail;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.veldaren.rocketl.customcontent.email.Mail;
import com.veldaren.rocketl.customcontent.email.base.EmailContract;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class EmailDetailPresenterImpl implements EmailContract.EmailDetailPresenter {

    /**
     * Holds every subscription this presenter has started, so that dispose can cancel any still
     * running.
     */
    private List<Disposable> disposableList = new ArrayList<>();
    private EmailContract.EmailDetailView mDetailView;
    private EmailContract.EmailData mEmailData;
    /**
     * Set only by a successful fetch on the main thread, and null until then.
     */
    private Mail mail;

    public EmailDetailPresenterImpl(EmailContract.EmailData emailData) {
        mEmailData = emailData;
    }

    @Override
    public void attachView(EmailContract.EmailDetailView view) {
        // Replaces any earlier view, so attaching the same view twice has no further effect.
        mDetailView = view;
    }

    @Override
    public void detachView(EmailContract.EmailDetailView view) {
        // The argument is not compared with the stored view, so any detach clears the view and
        // cancels all work.
        mDetailView = null;
        dispose();
    }

    @Override
    public Mail getMail() {
        return mail;
    }

    @Override
    public void fetchMail(String id) {
        if(mDetailView != null) {
            Disposable disposable = mEmailData.getMail(id)
                    .concatMap(new Function<Mail, ObservableSource<Mail>>() {
                        @Override
                        public ObservableSource<Mail> apply(final Mail mail) throws Exception {
                            final GoogleAccountCredential credential = mDetailView.getCredentials();
                            credential.setSelectedAccountName(mail.accountId);
                            // zip pairs the single mail with the first body emitted. If
                            // getRawMailBody emits no value, no mail is emitted at all.
                            return Observable.zip(Observable.just(mail), mEmailData.getRawMailBody(credential, mail.id), new BiFunction<Mail, String, Mail>() {
                                @Override
                                public Mail apply(Mail mail, String rawBody) throws Exception {
                                    // Replaces the body with the raw base64 message, which the
                                    // activity decodes as MIME.
                                    mail.body = rawBody;

                                    return mail;
                                }
                            });
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Mail>() {
                        @Override
                        public void accept(Mail mail) throws Exception {
                            if (mDetailView != null) {
                                // The mail is cached before the callback, so getMail returns it
                                // from then on, for example when the reply button is pressed.
                                EmailDetailPresenterImpl.this.mail = mail;
                                mDetailView.onFetchMailSuccess(mail);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // The error is logged even when the view has already detached. Only
                            // the callback is skipped.
                            Timber.e(throwable);
                            if (mDetailView != null) {
                                mDetailView.onFetchMailError(throwable);
                            }
                        }
                    }, new Action() {
                        @Override
                        public void run() throws Exception {
                            //Do Nothing
                        }
                    });

            disposableList.add(disposable);
        }
    }

    @Override
    public void setEmailReadStatus(Mail mail, boolean read){
        if(mDetailView != null) {
            Disposable disposable = mEmailData
                    .setMailStatus(mail,read)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Mail>() {
                                   @Override
                                   public void accept(Mail mail) throws Exception {
                                       if (mDetailView != null) {
                                           // Passes the read flag from the returned mail, not the
                                           // requested one, so the view acts on the state the data
                                           // layer reports.
                                           mDetailView.onChangeMailStatusSuccess(mail, mail.read);
                                       }
                                   }
                               }, new Consumer<Throwable>() {
                                   @Override
                                   public void accept(Throwable throwable) throws Exception {
                                       if (mDetailView != null) {
                                           mDetailView.onChangeMailStatusError(throwable);
                                       }
                                   }
                               },
                            new Action() {
                                @Override
                                public void run() throws Exception {
                                    //Do Nothing
                                }
                            });

            disposableList.add(disposable);
        }
    }

    private void dispose() {
        // Walks the list from newest to oldest and skips entries that are null or already
        // disposed. The list itself is not cleared.
        for (int i = disposableList.size()-1 ; i >= 0; i--) {
            Disposable disposable = disposableList.get(i);
            if(disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
        }
    }
}
