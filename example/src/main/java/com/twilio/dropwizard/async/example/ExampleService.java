/*
 * Puts the library to work in a Dropwizard service. initialize registers an AsyncBundle: its
 * registry gets the Guava adapter factory, which fits because every future ExampleResource returns
 * is a ListenableFuture, and its request log settings come from the configuration. run adds the
 * resource with a managed one-thread scheduler that completes the delayed futures.
 */
package com.twilio.dropwizard.async.example;

import com.twilio.dropwizard.async.AsyncBundle;
import com.twilio.dropwizard.async.futures.FuturesRegistry;
import com.twilio.dropwizard.async.guava.GuavaFutureAdapterFactory;
import com.yammer.dropwizard.Service;
import com.yammer.dropwizard.config.Bootstrap;
import com.yammer.dropwizard.config.Environment;
import com.yammer.dropwizard.config.RequestLogConfiguration;

/**
 * A small service that uses the library as a host would: it registers the bundle and serves
 * {@link ExampleResource}.
 */
public class ExampleService extends Service<ExampleConfiguration> {
    public static void main(String[] args) throws Exception {
        new ExampleService().run(args);
    }

    @Override
    public void initialize(Bootstrap<ExampleConfiguration> bootstrap) {
        bootstrap.setName("async-example");
        bootstrap.addBundle(new AsyncBundle<ExampleConfiguration>() {
            @Override
            public void configureFuturesRegistry(FuturesRegistry futuresRegistry) {
                futuresRegistry.register(new GuavaFutureAdapterFactory());
            }

            @Override
            public RequestLogConfiguration getAsyncRequestLogConfiguration(ExampleConfiguration configuration) {
                return configuration.getAsyncRequestLog();
            }
        });
    }

    @Override
    public void run(ExampleConfiguration configuration, Environment environment) {
        // Being managed, the scheduler stops with the service; its one thread only runs the
        // completions that set futures.
        environment.addResource(new ExampleResource(
                environment.managedScheduledExecutorService("example-futures-%d", 1)));
    }
}
