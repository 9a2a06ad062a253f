package com.twilio.dropwizard.async;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation to be used at the class or method level in JAX-RS.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AsyncResource
{

    /**
     * Allowed time for request to complete
     * @return request timeout in ms
     */
    long value();

}
