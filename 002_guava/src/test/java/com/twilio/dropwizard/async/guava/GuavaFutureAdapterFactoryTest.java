/*
 * Checks the adapter's get. A done future gives its value, and a failed one throws the very
 * exception it failed with, not an ExecutionException that wraps it.
 */
package com.twilio.dropwizard.async.guava;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

public class GuavaFutureAdapterFactoryTest {
    private final GuavaFutureAdapterFactory<String> factory = new GuavaFutureAdapterFactory<>();

    @Test
    public void getReturnsTheValueOrThrowsTheUnwrappedCause() throws Throwable {
        assertEquals("value", factory.getAdapter(Futures.immediateFuture("value")).get());

        final IOException cause = new IOException("failed");
        final ListenableFuture<String> failed = Futures.immediateFailedFuture(cause);
        try {
            factory.getAdapter(failed).get();
            fail("a failed future throws on get");
        } catch (IOException e) {
            assertSame(cause, e);
        }
    }
}
