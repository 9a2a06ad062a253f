package com.twilio.dropwizard.async;

import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.monitoring.ResponseListener;
import com.twilio.dropwizard.async.logging.CustomAsyncRequestLog;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.eclipse.jetty.continuation.ContinuationSupport;
import org.eclipse.jetty.server.AsyncContinuation;
import org.eclipse.jetty.server.Response;

/**
 * This needs to be a jersey injectable (server or request scoped) because you need
 * access to the HTTP Request/Response pair to log well and it needs to occur on the
 * custom logging thread which wraps the logging call in a runnable. Otherwise the
 * logging may read and write at the same time, causing errors.
 */
@Provider
public class AsyncLoggerResponseListener implements ResponseListener {

    @Context
    private HttpServletRequest request;

    /**
     * Supplied by the injectable provider that AsyncBundle registers when the request log factory
     * is enabled.
     */
    @Context
    private CustomAsyncRequestLog requestLogger;


    @Override
    public void onError(long id, Throwable ex) { }

    @Override
    public void onResponse(long id, ContainerResponse response) {
        /*
        These are conditions under which ContainerResponse.write doesn't set
        Continuation.resume to true.
        1) If the object is assignable to GenericEntity or, the entity is
           null or no messageBodyWriter is found, setResponse is not called.
        2) Exceptions thrown when writing the response, the continuation never gets
           resumed
        3) A future has been returned and setResponse has not been called
            a) In this case we do the logging in the AsyncContinuationListener's
               onComplete method
         */

        final AsyncContinuation continuation =
                (AsyncContinuation) ContinuationSupport.getContinuation(request);
        // Logs a plain request that was never suspended, or a request on its resumed pass. The
        // pass that has just suspended is skipped, so each request is logged once, at its final
        // dispatch.
        if ((!continuation.isAsyncStarted() && continuation.isInitial()) || continuation.isResumed()) {
            requestLogger.log(continuation.getBaseRequest(), (Response) continuation.getResponse());
        }
    }

    @Override
    public void onMappedException(long id, Throwable exception, ExceptionMapper mapper) { }
}
