/*
 * Builds the filter list that Jersey consults for each resource method, attaching an
 * AsyncResourceFilter to any method covered by an AsyncResource annotation. The servlet request
 * and the FuturesRegistry arrive through @Context injection and are handed to every filter it
 * creates, along with an optional metrics timer built from an AsyncTimed annotation on the method.
 */
package com.twilio.dropwizard.async;

import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.spi.container.ResourceFilter;
import com.sun.jersey.spi.container.ResourceFilterFactory;
import com.twilio.dropwizard.async.futures.FuturesRegistry;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.Timer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;

public class AsyncResourceFilterFactory implements ResourceFilterFactory
{
    private final HttpServletRequest servletRequest;
    private final FuturesRegistry futuresRegistry;

    public AsyncResourceFilterFactory(@Context HttpServletRequest servletRequest, @Context FuturesRegistry futuresRegistry)
    {
        this.servletRequest = servletRequest;
        this.futuresRegistry = futuresRegistry;
    }

    @Override
    public List<ResourceFilter> create(final AbstractMethod am)
    {
        final AsyncResource abstractMethodAnnotation = am.getAnnotation(AsyncResource.class);
        Timer timer = null;
        // The timer is created whether or not the method is async; without an AsyncResource
        // annotation the empty list is returned and the timer goes unused.
        if (am.getMethod().isAnnotationPresent(AsyncTimed.class)) {
            final AsyncTimed annotation = am.getMethod().getAnnotation(AsyncTimed.class);
            final Class<?> klass = am.getResource().getResourceClass();
            // The choose helpers fall back to values derived from the resource class or method
            // when the annotation's group, type or name is left empty.
            final String group = MetricName.chooseGroup(annotation.group(), klass);
            final String type = MetricName.chooseType(annotation.type(), klass);
            final String name = MetricName.chooseName(annotation.name(), am.getMethod());

            final MetricName metricName = new MetricName(group, type, name);
            timer = Metrics.newTimer(metricName,
                    annotation.durationUnit() == null ? TimeUnit.MILLISECONDS
                            : annotation.durationUnit(),
                    annotation.rateUnit() == null ? TimeUnit.SECONDS
                            : annotation.rateUnit());
        }
        // Lookup order is the abstract method, then the Java method, then the resource class, and
        // the first annotation found supplies the timeout. For example, a class-level value of
        // 5000 applies only when neither method level has one.
        if (abstractMethodAnnotation == null) {
            final AsyncResource methodAnnotation = am.getMethod().getAnnotation(AsyncResource.class);
            if (methodAnnotation == null) {
                final AsyncResource resourceAnnotation = am.getResource().getAnnotation(AsyncResource.class);
                if (resourceAnnotation == null) {
                    return Collections.emptyList();
                }
                else {
                    return Collections.<ResourceFilter>singletonList(new AsyncResourceFilter(resourceAnnotation.value(), servletRequest, futuresRegistry, timer));
                }
            }
            else {
                return Collections.<ResourceFilter>singletonList(new AsyncResourceFilter(methodAnnotation.value(), servletRequest, futuresRegistry, timer));
            }
        }
        else {
            return Collections.<ResourceFilter>singletonList(new AsyncResourceFilter(abstractMethodAnnotation.value(), servletRequest, futuresRegistry, timer));
        }
    }

}
