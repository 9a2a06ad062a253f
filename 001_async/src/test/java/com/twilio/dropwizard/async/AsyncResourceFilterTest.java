/*
 * Tests AsyncResourceFilter's passes without a server. setUp registers one adapter factory for
 * CompletableFuture and builds the filter with a fake servlet request and a fixed fake
 * continuation. Both fakes are dynamic proxies over one attribute map; they record every other
 * call by name and answer isSuspended from that record. firstPass plays the request pass and then
 * the response pass, with an ok response whose entity is the future. The second test then plays
 * the resumed request pass on a new thread to follow the MDC across threads.
 */
package com.twilio.dropwizard.async;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerResponse;
import com.twilio.dropwizard.async.futures.FutureAdapter;
import com.twilio.dropwizard.async.futures.FutureAdapterFactory;
import com.twilio.dropwizard.async.futures.FuturesRegistry;
import org.eclipse.jetty.continuation.Continuation;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.MDC;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Drives the filter's passes directly: the servlet request and the continuation share one
 * attribute store, as they do in Jetty.
 */
public class AsyncResourceFilterTest {
    /**
     * Stands for the request attributes the filter keeps between passes; both proxies read and
     * write it.
     */
    private final Map<String, Object> attributes = new HashMap<>();
    /**
     * Names, in order, of the calls neither proxy handles itself, such as suspend and resume.
     */
    private final List<String> continuationCalls = new ArrayList<>();
    /**
     * Holds the MDC requestId as seen inside the adapter's get, on the thread where the filter
     * reads the result.
     */
    private final AtomicReference<String> mdcSeenByGet = new AtomicReference<>();
    private AsyncResourceFilter filter;

    @Before
    public void setUp() {
        final HttpServletRequest request = fake(HttpServletRequest.class);
        final Continuation continuation = fake(Continuation.class);
        final FuturesRegistry registry = new FuturesRegistry();
        registry.register(new FutureAdapterFactory<String, CompletableFuture<String>>() {
            @Override
            public FutureAdapter<String> getAdapter(final CompletableFuture<String> future) {
                return new FutureAdapter<String>() {
                    @Override
                    public void onComplete(final CompletionHandler<String> handler) {
                        // Runs the handler once the future settles, with a value or with a
                        // failure. For an already completed future, whenComplete runs it at once
                        // on the caller.
                        future.whenComplete((value, failure) -> handler.handle());
                    }

                    @Override
                    public boolean isCompleted() {
                        return future.isDone();
                    }

                    @Override
                    public String get() {
                        mdcSeenByGet.set(MDC.get("requestId"));
                        return future.join();
                    }
                };
            }

            @Override
            public Class futureClass() {
                return CompletableFuture.class;
            }
        });
        filter = new AsyncResourceFilter(1000, request, registry, null) {
            @Override
            protected Continuation getContinuation(HttpServletRequest servletRequest) {
                return continuation;
            }
        };
    }

    @SuppressWarnings("unchecked")
    private <T> T fake(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Locked because the resumed pass runs on another thread.
            synchronized (attributes) {
                switch (method.getName()) {
                    case "getAttribute":
                        return attributes.get(args[0]);
                    case "setAttribute":
                        return attributes.put((String) args[0], args[1]);
                    case "removeAttribute":
                        return attributes.remove(args[0]);
                    case "isSuspended":
                        // Suspended means suspend has been recorded and resume has not.
                        return continuationCalls.contains("suspend") && !continuationCalls.contains("resume");
                    default:
                        continuationCalls.add(method.getName());
                        // Any other boolean method answers false and everything else answers null,
                        // which covers void calls such as suspend.
                        return method.getReturnType() == boolean.class ? false : null;
                }
            }
        });
    }

    private ContainerResponse firstPass(CompletableFuture<String> future) {
        // The first request pass gets a null request and must answer null.
        assertNull(filter.filter((ContainerRequest) null));
        final ContainerResponse response = new ContainerResponse(null, null, null);
        response.setResponse(Response.ok(future).build());
        // The response pass either answers inline or suspends, depending on whether the future is
        // done.
        return filter.filter(null, response);
    }

    @Test
    public void completedFutureIsAnsweredInlineWithoutSuspending() {
        final ContainerResponse response = firstPass(CompletableFuture.completedFuture("done"));

        assertEquals("done", response.getEntity());
        assertEquals(200, response.getStatus());
        assertTrue(continuationCalls.toString(), !continuationCalls.contains("suspend"));
    }

    @Test
    public void mdcOfFirstPassIsReinstatedOnResumedPassAndClearedAfter() throws Exception {
        final CompletableFuture<String> future = new CompletableFuture<>();
        MDC.put("requestId", "42");
        firstPass(future);
        // The first pass removed the requestId from the calling thread's MDC.
        assertNull(MDC.get("requestId"));
        assertTrue(continuationCalls.contains("suspend"));

        final AtomicReference<Object> result = new AtomicReference<>();
        final AtomicReference<Map> mdcAfter = new AtomicReference<>();
        // Created after the MDC was cleared, so any requestId seen by get can only come from the
        // filter reinstating what it saved on the first pass.
        final Thread resumed = new Thread(() -> {
            // Completed first so that the resumed pass finds the future done.
            future.complete("done");
            try {
                filter.filter((ContainerRequest) null);
                fail("the resumed pass hands its result on as an AsyncResult");
            } catch (AsyncResult asyncResult) {
                result.set(asyncResult.getResult());
            }
            mdcAfter.set(MDC.getCopyOfContextMap());
        });
        resumed.start();
        resumed.join();

        assertTrue(continuationCalls.contains("resume"));
        assertEquals("done", result.get());
        assertEquals("42", mdcSeenByGet.get());
        // The resumed thread's MDC ends empty or absent.
        assertTrue(mdcAfter.get() == null || mdcAfter.get().isEmpty());
    }
}
