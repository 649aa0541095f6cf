/*
 * Logs each request's URL before passing it down the OkHttp chain, then logs the response code,
 * the response's request URL and the elapsed time.
 */
package com.veldaren.framework.instrumentation.interceptors;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import timber.log.Timber;

/**
 * Logs each tracking request and its response code.
 */
public class LoggingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Nanosecond clock; dividing the difference by 1,000,000 truncates to whole milliseconds,
        // so 2,500,000 ns logs as 2 ms.
        long start = System.nanoTime();
        Timber.d("Sending %s", request.url());
        Response response = chain.proceed(request);
        Timber.d("Received %d for %s in %d ms", response.code(), response.request().url(),
                (System.nanoTime() - start) / 1000000);
        return response;
    }
}
