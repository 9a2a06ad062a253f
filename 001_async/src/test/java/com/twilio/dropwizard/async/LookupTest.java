/*
 * Checks two lookups: which adapter factory FuturesRegistry returns for a future class, and for
 * which resource methods AsyncResourceFilterFactory makes a filter. factoryFor builds stub
 * factories that differ only in the class they claim. Jersey's IntrospectionModeller builds the
 * resource models from the two nested classes.
 */
package com.twilio.dropwizard.async;

import com.sun.jersey.api.model.AbstractResource;
import com.sun.jersey.server.impl.modelapi.annotation.IntrospectionModeller;
import com.twilio.dropwizard.async.futures.FutureAdapter;
import com.twilio.dropwizard.async.futures.FutureAdapterFactory;
import com.twilio.dropwizard.async.futures.FuturesRegistry;
import org.junit.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class LookupTest {
    /**
     * getAdapter answers null; only futureClass matters to the registry lookup.
     */
    private static FutureAdapterFactory factoryFor(final Class futureClass) {
        return new FutureAdapterFactory<Object, Object>() {
            @Override
            public FutureAdapter<Object> getAdapter(Object future) {
                return null;
            }

            @Override
            public Class futureClass() {
                return futureClass;
            }
        };
    }

    @Test
    public void registryReturnsEarliestFactoryForClassOrSupertype() {
        final FuturesRegistry registry = new FuturesRegistry();
        final FutureAdapterFactory forFuture = factoryFor(Future.class);
        final FutureAdapterFactory forCompletable = factoryFor(CompletableFuture.class);
        registry.register(forFuture);
        registry.register(forCompletable);

        // Registered first, the Future factory wins for CompletableFuture even though an exact
        // match follows, so lookup goes by registration order and not by closeness of type.
        assertSame(forFuture, registry.getFutureAdapterFactory(CompletableFuture.class));
        assertSame(forFuture, registry.getFutureAdapterFactory(Future.class));
        // A class that no factory covers yields null.
        assertNull(registry.getFutureAdapterFactory(String.class));
    }

    @Path("/plain")
    public static class NotAsync {
        @GET
        public String get() {
            return "plain";
        }
    }

    @Path("/async")
    @AsyncResource(100)
    public static class Async {
        @GET
        public String get() {
            return "async";
        }
    }

    @Test
    public void filterOnlyWhereClassOrMethodIsAsync() {
        final AsyncResourceFilterFactory factory = new AsyncResourceFilterFactory(null, new FuturesRegistry());

        final AbstractResource notAsync = IntrospectionModeller.createResource(NotAsync.class);
        // With @AsyncResource on neither the class nor the method, the list of filters is empty.
        assertEquals(0, factory.create(notAsync.getResourceMethods().get(0)).size());
        final AbstractResource async = IntrospectionModeller.createResource(Async.class);
        // The class-level annotation alone gives its plain String method one filter.
        assertEquals(1, factory.create(async.getResourceMethods().get(0)).size());
    }
}
