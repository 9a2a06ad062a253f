/*
 * The access line is built in full before it leaves the caller, so log has to be called while the
 * request and response still hold their final status and byte count. As a Managed object, the log
 * has nothing to do on start, and on stop it drains its writer and then stops every attached
 * appender.
 */
package com.twilio.dropwizard.async.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.spi.AppenderAttachableImpl;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.yammer.dropwizard.lifecycle.Managed;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * An NCSA-style request log that writes the status a request really ended with, also for a request
 * that was suspended and resumed. The line is read off the request on the calling thread, and
 * written to the appenders on the log's own thread.
 */
public class CustomAsyncRequestLog implements Managed {
    private final AppenderAttachableImpl<ILoggingEvent> appenders;
    private final DateTimeFormatter dateFormat;
    /**
     * A single thread keeps lines in the order log was called, and being a daemon it does not hold
     * the JVM open.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("async-request-log-%d").setDaemon(true).build());

    public CustomAsyncRequestLog(AppenderAttachableImpl<ILoggingEvent> appenders, TimeZone timeZone) {
        this.appenders = appenders;
        // Locale.US keeps month names English, whatever the default locale is.
        this.dateFormat = DateTimeFormat.forPattern("dd/MMM/yyyy:HH:mm:ss Z")
                .withLocale(Locale.US).withZone(DateTimeZone.forTimeZone(timeZone));
    }

    public void log(Request request, Response response) {
        final long responseLength = response.getContentCount();
        // The fields are remote address, '-' for ident and '-' for user, timestamp, request line,
        // status, bytes ('-' when the count is negative), and the milliseconds since the request's
        // timestamp. For example, a request stamped 250 ms ago ends in " 250".
        final String line = request.getRemoteAddr() + " - - ["
                + dateFormat.print(request.getTimeStamp()) + "] \""
                + request.getMethod() + ' ' + request.getUri() + ' ' + request.getProtocol() + "\" "
                + response.getStatus() + ' ' + (responseLength >= 0 ? responseLength : "-") + ' '
                + (System.currentTimeMillis() - request.getTimeStamp());
        // The task captures only the finished string and never the request or response.
        writer.execute(new Runnable() {
            @Override
            public void run() {
                final LoggingEvent event = new LoggingEvent();
                event.setLevel(Level.INFO);
                event.setMessage(line);
                appenders.appendLoopOnAppenders(event);
            }
        });
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() throws Exception {
        // Queued lines get at most 10 seconds to finish. The result of the wait is not checked, so
        // the appenders are stopped either way.
        writer.shutdown();
        writer.awaitTermination(10, TimeUnit.SECONDS);
        final Iterator<Appender<ILoggingEvent>> iterator = appenders.iteratorForAppenders();
        while (iterator.hasNext()) {
            iterator.next().stop();
        }
    }
}
