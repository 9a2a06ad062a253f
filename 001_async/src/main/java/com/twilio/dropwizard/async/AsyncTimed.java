package com.twilio.dropwizard.async;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * Times an {@link AsyncResource} method with a Metrics timer, from the first pass of a request to
 * the pass that finishes it. Blank names are taken from the resource class and the method.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AsyncTimed
{

    String group() default "";

    String type() default "";

    String name() default "";

    TimeUnit rateUnit() default TimeUnit.SECONDS;

    TimeUnit durationUnit() default TimeUnit.MILLISECONDS;

}
