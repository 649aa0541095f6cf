/*
 * Defines the inbox's three roles: Data loads threads from an offset as an Observable, Presenter
 * fetches and keeps the thread list, and View receives each result with its offset, or the error.
 */
package com.veldaren.rocketl.customcontent.sms.inbox;

import com.veldaren.rocketl.customcontent.sms.SMSThread;

import io.reactivex.Observable;

import java.util.List;

public interface SMSInboxContract {

  interface Data {
    Observable<List<SMSThread>> getThreads(int offset);
  }

  interface View {
    void onFetchThreadsSuccess(List<SMSThread> threads, int offset);

    void onFetchThreadsError(Throwable error);
  }

  interface Presenter {
    void attachView(View view);

    void detachView();

    void fetchThreads(int offset);

    List<SMSThread> getThreads();
  }
}
