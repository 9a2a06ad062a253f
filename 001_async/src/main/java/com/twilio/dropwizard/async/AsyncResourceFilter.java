/*
 * Lets a JAX-RS resource method return a registered future type and have the HTTP request wait for
 * it through a Jetty continuation, without holding a thread. The response filter looks up the
 * returned entity in the FuturesRegistry. A non-future or a completed future is answered inline. A
 * pending future suspends the continuation and gets a completion handler that stores the future
 * and headers as continuation attributes and resumes it. The resumed request passes through the
 * request filter again, which finds the stored future and throws an AsyncResult carrying its
 * value, so the response filter can reset the response and write that value. The MDC logging
 * context is saved on the continuation so both passes log with it. An optional metrics timer runs
 * from the first request pass to the final response.
 */
package com.twilio.dropwizard.async;

import com.sun.jersey.core.spi.factory.ResponseImpl;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;
import com.twilio.dropwizard.async.futures.FutureAdapter;
import com.twilio.dropwizard.async.futures.FutureAdapterFactory;
import com.twilio.dropwizard.async.futures.FuturesRegistry;
import com.yammer.metrics.core.Timer;
import com.yammer.metrics.core.TimerContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.continuation.ContinuationSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Filter that utilizes Jetty Continuations for Request Tracing
 */
public class AsyncResourceFilter implements ResourceFilter, ContainerRequestFilter, ContainerResponseFilter {
    private static final Logger LOGGER = LoggerFactory.getLogger(
            AsyncResourceFilter.class);

    /**
     * The completion handler stores these through the continuation, and the request filter reads
     * them back as servlet request attributes on the resumed pass.
     */
    private static final String ASYNC_ATTRIB_KEY = "ASYNC_ATTRIB_KEY";
    private static final String ASYNC_ATTRIB_HEADER_KEY = "ASYNC_ATTRIB_HEADER_KEY";
    private static final String ASYNC_TIMER_KEY = "ASYNC_TIMER_KEY";
    /**
     * Continuation attribute holding the MDC map captured on the first pass, so a resumed pass on
     * another thread can restore it.
     */
    private static final String MDC_LOGGING_CONTEXT = "com.twilio.asyncMdcLoggingContext";

    /**
     * Thrown when a request comes back after its continuation timed out, answering 503 with the
     * body "Continuation Expired".
     */
    private static final WebApplicationException DEFAULT_TIMEOUT_EXCEPTION = new WebApplicationException(
                    new TimeoutException("Continuation Expired"),
                    Response.status(
                            Response.Status.SERVICE_UNAVAILABLE)
                            .entity("Continuation Expired").build());

    // JAX-RS does not guarantee per-request Resources.
    private final long timeoutMs;
    /**
     * Per-request state is kept in request or continuation attributes rather than fields, because
     * the factory builds one filter per resource method and that filter serves every request to
     * it.
     */
    private final HttpServletRequest servletRequest;
    private final FuturesRegistry futuresRegistry;
    /**
     * Null when the method has no AsyncTimed annotation; each use checks for null first.
     */
    private final Timer timer;

    public AsyncResourceFilter(
            final long timeoutMs,
            HttpServletRequest servletRequest,
            FuturesRegistry futuresRegistry, final Timer timer) {
        this.timeoutMs = timeoutMs;
        this.servletRequest = servletRequest;
        this.futuresRegistry = futuresRegistry;
        this.timer = timer;
    }

    protected Continuation getContinuation(HttpServletRequest request) {
        return ContinuationSupport.getContinuation(request);
    }

    @SuppressWarnings("unchecked")
    private void reinstateMDCContext() {
        final Continuation continuation = this.getContinuation(servletRequest);
        // On the first call for a request no map is stored yet, so the current thread's MDC is
        // copied and saved. Later calls, possibly on another thread after resume, restore that
        // saved copy.
        Map<String, String> contextMap = (Map<String, String>) continuation.getAttribute(MDC_LOGGING_CONTEXT);
        if (contextMap == null) {
            contextMap = MDC.getCopyOfContextMap();
            continuation.setAttribute(MDC_LOGGING_CONTEXT, contextMap);
        }

        // getCopyOfContextMap can return null when the thread has no MDC, and then there is
        // nothing to restore.
        if (contextMap != null) {
            LOGGER.trace("Reinstating MDC context map " + contextMap.hashCode());
            MDC.setContextMap(contextMap);
        } else {
            LOGGER.trace("Failed to reinstate MDC context map");
        }
    }

    /**
     * Called only where the request is finished, after which no later pass needs the saved map.
     */
    private void endMDCContext() {
        final Continuation continuation = this.getContinuation(servletRequest);
        LOGGER.trace("Deleting MDC_LOGGING_CONTEXT attribute");
        continuation.removeAttribute(MDC_LOGGING_CONTEXT);
        MDC.clear();
    }

    @Override
    public ContainerRequest filter(final ContainerRequest request) {
        // Runs first so that the debug logging below carries the request's MDC.
        reinstateMDCContext();
        final Object futureObject = servletRequest.getAttribute(ASYNC_ATTRIB_KEY);
        // A null attribute means no future has been stored yet: either this is the first pass, or
        // the continuation expired before the handler stored anything.
        if (futureObject == null) {
            // first pass of the request further through the pipeline
            final Continuation continuation = getContinuation(servletRequest);
            // An expired continuation is redispatched with no stored future, so it lands here; the
            // timer and MDC are closed because no further pass follows.
            if (continuation.isExpired()) {
                LOGGER.debug("Continuation expired, returning error");
                stopContextTimer();
                endMDCContext();
                throw DEFAULT_TIMEOUT_EXCEPTION;
            } else {
                if (timer != null) {
                    // The TimerContext is kept on the request so that whichever pass finishes the
                    // request can stop it, possibly on another thread.
                    servletRequest.setAttribute(ASYNC_TIMER_KEY, timer.time());
                }
                LOGGER.debug("No results are set");
                MDC.clear(); // MDC context will be explicitly provided for the second pass
                return request;
            }
        } else {
            LOGGER.debug("Second pass, extract result from Future and return");
            // this is the second pass of the request through the pipeline, result is the future
            final FutureAdapterFactory adapterFactory = futuresRegistry
                    .getFutureAdapterFactory(futureObject.getClass());
            final FutureAdapter future = adapterFactory.getAdapter(futureObject);
            try {
                LOGGER.debug("Putting successful future result in AsyncResult");
                MultivaluedMap<String, Object> headers =
                        (MultivaluedMap<String, Object>)servletRequest.getAttribute(ASYNC_ATTRIB_HEADER_KEY);
                // The handler stored the future only once it completed, so get yields its outcome;
                // a success is thrown as AsyncResult together with the headers saved at
                // suspension.
                throw new AsyncResult(future.get(), headers);
            } catch (AsyncResult e) {
                /*
                * We need to throw AsyncResult here instead of returning from the filter because
                * we can only return an object here which will be resolved to the resource object
                * and not the entity which we need set on the response. Throwing AsyncResult
                * causes the response filter to be invoked with the mapped exception set.
                */
                throw e;
            } catch (WebApplicationException e) {
                // Failures that are already WebApplicationException keep their own status and
                // entity.
                LOGGER.debug("Throwing WebApplicationException in unsuccessful future");
                throw e;
            } catch (Throwable t) {
                LOGGER.debug("Throwing unsuccessful future as WebApplicationException");
                // Any other failure is wrapped, which Jersey answers with a 500 by default.
                throw new WebApplicationException(t);
            } finally {
                // Whatever the outcome, this pass ends the request, so the timer and the saved MDC
                // are released.
                stopContextTimer();
                endMDCContext();
            }
        }
    }

    /**
     * Only a TimerContext stored by the first pass is stopped, and removing it makes later calls
     * no-ops, so every exit path can safely call this.
     */
    private void stopContextTimer() {
        Object obj = servletRequest.getAttribute(ASYNC_TIMER_KEY);
        if (obj instanceof TimerContext) {
            ((TimerContext)obj).stop();
            servletRequest.removeAttribute(ASYNC_TIMER_KEY);
        }
    }

    @Override
    public ContainerResponse filter(final ContainerRequest request, final ContainerResponse response) {
        // Restores the map saved by the request filter; this thread's MDC was cleared at the end
        // of the first request pass.
        reinstateMDCContext();
        try {
            // If failed future, result is wrapped in WebApplicationException and entity in ContainerResponse is null
            final Throwable mappedThrowable = response.getMappedThrowable();
            // Second pass: the request filter threw AsyncResult, and Jersey passes it here as the
            // mapped throwable.
            if (mappedThrowable instanceof AsyncResult) {
                LOGGER.debug("Responding with an AsyncResult, resetting response and setting new Entity");
                final AsyncResult asyncResult = (AsyncResult)mappedThrowable;
                final Object result = asyncResult.getResult();
                final MultivaluedMap<String, Object> httpHeaders = asyncResult.getHttpHeaders();
                // reset drops what Jersey built from the exception, before the saved headers and
                // the future's value are applied.
                response.reset();
                // Copies the headers the first-pass response had when the request was suspended.
                for (Map.Entry<String, List<Object>> entry : httpHeaders.entrySet()) {
                    response.getHttpHeaders().put(entry.getKey(), entry.getValue());
                }
                updateContainerResponseWithEntity(response, result);
                stopContextTimer();
                endMDCContext();
                return response;
            } else if (mappedThrowable instanceof WebApplicationException) {
                // A failed future surfaced as WebApplicationException is rethrown so Jersey
                // answers with its response.
                throw (WebApplicationException)mappedThrowable;
            }

            final Object entity = response.getEntity();
            final MultivaluedMap<String, Object> httpHeaders = response.getHttpHeaders();
            // A null entity has nothing to wait for, so the response goes out unchanged.
            if (entity == null) {
                stopContextTimer();
                return response;
            }

            LOGGER.debug("Getting stored entity " + entity.toString());
            // This will be null (which is fine) if the entity is not of a registered future type.
            final FutureAdapterFactory futureAdapterFactory = futuresRegistry.getFutureAdapterFactory(entity.getClass());
            if (futureAdapterFactory == null) {
                LOGGER.debug("Not of any registered future types, returning straight responses");
                stopContextTimer();
                return response;
            } else {
                LOGGER.debug("Is of registered future type");
                final FutureAdapter future = futureAdapterFactory.getAdapter(entity);
                if (future.isCompleted()) {
                    LOGGER.debug("Future is completed, returning result");
                    // if already done then there's no need to suspend the request, do it inline
                    try {
                        // A completed future yields its value at once; a failure is rethrown the
                        // same way as on the second pass.
                        final Object futureEntity = future.get();
                        updateContainerResponseWithEntity(response, futureEntity);
                        return response;
                    } catch (WebApplicationException e) {
                        throw e;
                    } catch (Throwable t) {
                        throw new WebApplicationException(t);
                    } finally {
                        stopContextTimer();
                    }
                } else {
                    LOGGER.debug("Future pending, suspending continuation");

                    // store the future in the servlet container context
                    final Continuation continuation = getContinuation(servletRequest);
                    // timeoutMs comes from the AsyncResource annotation; on expiry Jetty
                    // redispatches the request, and the request filter answers it with a 503.
                    continuation.setTimeout(timeoutMs);
                    // Suspending before registering the handler means a future that completes
                    // immediately still finds isSuspended true and resumes the request.
                    continuation.suspend();
                    future.onComplete(new FutureAdapter.CompletionHandler() {
                        @Override
                        public void handle() {
                            // Skipped if the continuation has already expired or resumed, so a
                            // late completion does not touch a finished request.
                            if (continuation.isSuspended()) {
                                continuation.setAttribute(ASYNC_ATTRIB_KEY, entity);
                                continuation.setAttribute(ASYNC_ATTRIB_HEADER_KEY, httpHeaders);
                                // kick off the jersey filter to pick up the continuation again
                                continuation.resume();
                            }
                        }
                    });
                    // The suspended first pass ends with an empty response; the real one is
                    // produced on the resumed pass.
                    response.reset();
                    return response;
                }
            }
        } finally {
            // Clears this thread's MDC on every exit so a pooled thread carries no request
            // context; the saved map stays on the continuation unless endMDCContext removed it.
            MDC.clear();
        }
    }

    /**
     * A Response from the future supplies the status, headers and entity. Any other value becomes
     * the entity under the current status and headers, e.g. a String body under the default 200.
     */
    private void updateContainerResponseWithEntity(ContainerResponse response, Object futureEntity) {
        if ((futureEntity instanceof ResponseImpl) || (futureEntity instanceof Response)) {
            Response futureResponse = (Response)futureEntity;
            response.setStatus(futureResponse.getStatus());
            response.getHttpHeaders().putAll(futureResponse.getMetadata());
            response.setEntity(futureResponse.getEntity());
        } else {
            response.setEntity(futureEntity);
        }
    }

    /**
     * The same instance serves as both request and response filter, so both passes share its
     * fields.
     */
    @Override
    public ContainerRequestFilter getRequestFilter() {
        return this;
    }

    @Override
    public ContainerResponseFilter getResponseFilter() {
        return this;
    }
}
