/*
 * Wraps some future type behind one interface offering a completion callback, a completion check
 * and result retrieval.
 */
package com.twilio.dropwizard.async.futures;

public interface FutureAdapter<T> {

    public static interface CompletionHandler<T> {
        public void handle();
    }

    void onComplete(CompletionHandler<T> handler);
    boolean isCompleted();

    T get() throws Throwable;

}
