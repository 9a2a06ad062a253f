/*
 * isEnabled and build read the same three switches of the configuration, but build does not check
 * isEnabled: with every output off it still returns a log, one whose appender set is empty. Every
 * appender is bound to the Logback context that SLF4J is using, and the resulting log owns them
 * and stops them when it is stopped.
 */
package com.twilio.dropwizard.async.logging;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.spi.AppenderAttachableImpl;
import com.google.common.base.Optional;
import com.yammer.dropwizard.config.RequestLogConfiguration;
import com.yammer.dropwizard.logging.LogbackFactory;
import org.slf4j.LoggerFactory;

/**
 * Builds the async request log from a request log configuration: one appender for each enabled
 * output, each writing the bare request line.
 */
public class AsyncRequestLogHandlerFactory {
    private final RequestLogConfiguration config;
    /**
     * Used only by the syslog appender.
     */
    private final String name;

    public AsyncRequestLogHandlerFactory(RequestLogConfiguration config, String name) {
        this.config = config;
        this.name = name;
    }

    public boolean isEnabled() {
        return config.getConsoleConfiguration().isEnabled()
                || config.getFileConfiguration().isEnabled()
                || config.getSyslogConfiguration().isEnabled();
    }

    public CustomAsyncRequestLog build() {
        // The cast holds only while SLF4J is bound to Logback.
        final LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        final AppenderAttachableImpl<ILoggingEvent> appenders = new AppenderAttachableImpl<>();
        // The log hands over a finished NCSA line as the message, so console and file add only a
        // newline, with no timestamp or level of their own.
        final Optional<String> line = Optional.of("%msg%n");

        if (config.getConsoleConfiguration().isEnabled()) {
            appenders.addAppender(LogbackFactory.buildConsoleAppender(
                    config.getConsoleConfiguration(), context, line));
        }
        if (config.getFileConfiguration().isEnabled()) {
            appenders.addAppender(LogbackFactory.buildFileAppender(
                    config.getFileConfiguration(), context, line));
        }
        if (config.getSyslogConfiguration().isEnabled()) {
            // Syslog takes the message without the trailing newline that the other outputs add.
            appenders.addAppender(LogbackFactory.buildSyslogAppender(
                    config.getSyslogConfiguration(), context, name, Optional.of("%msg")));
        }
        // The time zone sets the zone of the timestamp printed in each line.
        return new CustomAsyncRequestLog(appenders, config.getTimeZone());
    }
}
