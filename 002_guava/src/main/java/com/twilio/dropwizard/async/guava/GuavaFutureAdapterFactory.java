/*
 * Adapts a Guava ListenableFuture to the FutureAdapter interface. onComplete registers a callback
 * that calls the handler with no arguments on success and failure alike. The handler then reads
 * the outcome through get, which rethrows the failure's cause. futureClass reports
 * ListenableFuture as the future type this factory serves.
 */
package com.twilio.dropwizard.async.guava;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.twilio.dropwizard.async.futures.FutureAdapter;
import com.twilio.dropwizard.async.futures.FutureAdapterFactory;

import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

public class GuavaFutureAdapterFactory<T> implements FutureAdapterFactory<T, ListenableFuture<T>> {
  @Override
  public FutureAdapter<T> getAdapter(final ListenableFuture<T> future) {
    return new FutureAdapter<T>() {
      @Override
      public void onComplete(final CompletionHandler<T> completionHandler) {
        Futures.addCallback(future, new FutureCallback<T>() {
          @Override
          public void onSuccess(@Nullable T t) {
            completionHandler.handle();
          }

          @Override
          public void onFailure(Throwable throwable) {
            // A failure also signals completion; the throwable is dropped here and surfaces again
            // from get.
            completionHandler.handle();
          }
        });
      }

      @Override
      public boolean isCompleted() {
        return future.isDone();
      }

      @Override
      public T get() throws Throwable {
        // Not finished yet, so there is no value to hand out
        if (!future.isDone()) {
          return null;
        }
        try {
          return future.get();
        } catch (ExecutionException e) {
          // Unwraps the ExecutionException so callers see the exception the computation itself
          // threw.
          throw e.getCause();
        }
      }
    };
  }

  @Override
  public Class futureClass() {
    return ListenableFuture.class;
  }
}
