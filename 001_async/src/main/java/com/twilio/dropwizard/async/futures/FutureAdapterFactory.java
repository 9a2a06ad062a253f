/*
 * Builds a FutureAdapter for futures of the class that futureClass reports.
 */
package com.twilio.dropwizard.async.futures;

public interface FutureAdapterFactory<T, F> {

    FutureAdapter<T> getAdapter(F future);
    Class futureClass();

}
