/*
 * Carries a finished future's value and the saved headers as an exception, so the request filter
 * can pass them to the response filter as Jersey's mapped throwable.
 */
package com.twilio.dropwizard.async;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedMap;

public class AsyncResult extends WebApplicationException {
    private final Object result;
    private final MultivaluedMap<String, Object> httpHeaders;

    public AsyncResult(Object result, MultivaluedMap<String, Object> httpHeaders) {
        this.result = result;
        this.httpHeaders = httpHeaders;
    }

    public MultivaluedMap<String, Object> getHttpHeaders() {
        return httpHeaders;
    }

    public Object getResult() {
        return result;
    }
}
