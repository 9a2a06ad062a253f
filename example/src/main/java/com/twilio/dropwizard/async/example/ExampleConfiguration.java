/*
 * Adds one optional asyncRequestLog section, which ExampleService hands to AsyncBundle as its
 * request log settings.
 */
package com.twilio.dropwizard.async.example;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.yammer.dropwizard.config.Configuration;
import com.yammer.dropwizard.config.RequestLogConfiguration;

public class ExampleConfiguration extends Configuration {
    /**
     * Left out, async request logging is off.
     */
    @JsonProperty
    private RequestLogConfiguration asyncRequestLog;

    public RequestLogConfiguration getAsyncRequestLog() {
        return asyncRequestLog;
    }
}
