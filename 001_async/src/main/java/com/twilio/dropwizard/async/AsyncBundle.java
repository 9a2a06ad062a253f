/*
 * Wires async request support into a Dropwizard application. run rejects any connector type other
 * than nonblocking or nonblocking-ssl, builds a FuturesRegistry that the subclass fills through
 * configureFuturesRegistry, and exposes it to Jersey as a @Context injectable. When the subclass
 * supplies a request-log configuration that is enabled, it also builds a managed
 * CustomAsyncRequestLog, makes it injectable and registers AsyncLoggerResponseListener, which uses
 * it. Finally it names AsyncResourceFilterFactory as Jersey's resource filter factory, whose
 * filters use the injected registry.
 */
package com.twilio.dropwizard.async;

import com.sun.jersey.spi.inject.SingletonTypeInjectableProvider;
import com.twilio.dropwizard.async.futures.FuturesRegistry;
import com.twilio.dropwizard.async.logging.AsyncRequestLogHandlerFactory;
import com.twilio.dropwizard.async.logging.CustomAsyncRequestLog;
import com.yammer.dropwizard.ConfiguredBundle;
import com.yammer.dropwizard.config.Bootstrap;
import com.yammer.dropwizard.config.Configuration;
import com.yammer.dropwizard.config.Environment;
import com.yammer.dropwizard.config.HttpConfiguration;
import com.yammer.dropwizard.config.RequestLogConfiguration;

import javax.ws.rs.core.Context;

/**
 * A bundle that initializes the Async framework
 * @param <T> Configuration
 */
public abstract class AsyncBundle<T extends Configuration> implements ConfiguredBundle<T> {

    public void initialize(Bootstrap<?> bootstrap) {
    }

    /**
     * Hook for subclasses; the default null makes run skip the whole request-log setup.
     */
    public RequestLogConfiguration getAsyncRequestLogConfiguration(T configuration) {
        return null;
    }

    @Override
    public void run(T configuration, Environment environment) throws Exception {
        RequestLogConfiguration asyncRequestLog = getAsyncRequestLogConfiguration(configuration);
        // The filters suspend and resume Jetty continuations, so only the two nonblocking
        // connector types are accepted; any other type fails startup here, before anything is
        // registered.
        if (configuration.getHttpConfiguration().getConnectorType()
                != HttpConfiguration.ConnectorType.NONBLOCKING
                && configuration.getHttpConfiguration().getConnectorType()
                != HttpConfiguration.ConnectorType.NONBLOCKING_SSL) {
            throw new IllegalArgumentException("AsyncBundle needs to be configured with a server"
                    + " with nonblocking or nonblocking-ssl connector types");
        }

        final FuturesRegistry futuresRegistry = new FuturesRegistry();
        // The subclass registers its future types before the registry is handed to Jersey, so
        // filters always see the filled registry.
        configureFuturesRegistry(futuresRegistry);

        environment.getJerseyResourceConfig().getSingletons().add(
                new SingletonTypeInjectableProvider<Context, FuturesRegistry>(
                        FuturesRegistry.class, futuresRegistry) {});

        // Setup request logging if configured
        if (asyncRequestLog != null) {
            final AsyncRequestLogHandlerFactory asyncRequestLogHandlerFactory =
                    new AsyncRequestLogHandlerFactory(asyncRequestLog, environment.getName());

            if (asyncRequestLogHandlerFactory.isEnabled()) {
                final CustomAsyncRequestLog asyncRequestLogger =
                        asyncRequestLogHandlerFactory.build();

                // Managing the logger ties its start and stop to the application lifecycle.
                environment.manage(asyncRequestLogger);

                // Let jersey injectable provide this to listener and resources.
                environment.getJerseyResourceConfig().getSingletons().add(
                        new SingletonTypeInjectableProvider<Context, CustomAsyncRequestLog>(
                                CustomAsyncRequestLog.class, asyncRequestLogger) {});
                environment.getJerseyResourceConfig().getSingletons().add(
                        new AsyncLoggerResponseListener());
            }
        }

        // Jersey instantiates the factory from this class name and injects the servlet request and
        // the registry provider added above as @Context values.
        environment.setJerseyProperty(
                "com.sun.jersey.spi.container.ResourceFilters",
                new String[]{"com.twilio.dropwizard.async.AsyncResourceFilterFactory"});

    }

    public abstract void configureFuturesRegistry(FuturesRegistry futuresRegistry);
}
