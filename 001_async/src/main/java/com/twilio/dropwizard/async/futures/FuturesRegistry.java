/*
 * Holds adapter factories in a concurrent queue and looks one up for a given future class.
 */
package com.twilio.dropwizard.async.futures;

import java.util.concurrent.ConcurrentLinkedQueue;

public class FuturesRegistry {

    private final ConcurrentLinkedQueue<FutureAdapterFactory> registry = new ConcurrentLinkedQueue<>();

    public void register(FutureAdapterFactory adapter) {
        registry.add(adapter);
    }

    public FutureAdapterFactory getFutureAdapterFactory(Class t) {
        for (FutureAdapterFactory factory : registry) {
            // Iteration follows registration order, so an earlier factory for a supertype wins
            // over later, more specific ones.
            if (factory.futureClass().isAssignableFrom(t)) {
                return factory;
            }
        }
        // Callers get null when no registered factory's class is assignable from t.
        return null;
    }


}
