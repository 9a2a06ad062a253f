package com.twilio.dropwizard.async.example;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.twilio.dropwizard.async.AsyncResource;
import com.twilio.dropwizard.async.AsyncTimed;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Each method returns a future that completes after delayMs milliseconds on the scheduler; 0
 * returns one that is already done.
 */
@Path("/async")
@Produces(MediaType.TEXT_PLAIN)
@AsyncResource(2000)
public class ExampleResource {
    private final ScheduledExecutorService scheduler;

    public ExampleResource(ScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
    }

    /** The future's value, with a header set on the first pass. */
    @GET
    @Path("hello")
    @AsyncTimed
    public Response hello(@QueryParam("delayMs") long delayMs) {
        return Response.ok(complete("hello", null, delayMs)).header("X-First-Pass", "kept").build();
    }

    /** A future whose value is a whole response. */
    @POST
    @Path("created")
    public ListenableFuture<Response> created(@QueryParam("delayMs") long delayMs) {
        return complete(Response.status(Response.Status.CREATED).header("X-Created", "yes")
                .entity("created").build(), null, delayMs);
    }

    /** A failed future: a WebApplicationException with the given status, or else an IllegalStateException. */
    @GET
    @Path("fail")
    public ListenableFuture<String> fail(@QueryParam("status") Integer status,
                                         @QueryParam("delayMs") long delayMs) {
        final Exception failure = status == null ? new IllegalStateException("failed")
                : new WebApplicationException(Response.status(status).entity("failed " + status).build());
        return complete(null, failure, delayMs);
    }

    /** Its own timeout of 100 ms overrides the class's. */
    @GET
    @Path("quick")
    @AsyncResource(100)
    public ListenableFuture<String> quick(@QueryParam("delayMs") @DefaultValue("1000") long delayMs) {
        return complete("quick", null, delayMs);
    }

    /** Not a future: answered as it is. */
    @GET
    @Path("plain")
    public String plain() {
        return "plain";
    }

    private <T> ListenableFuture<T> complete(final T value, final Exception failure, long delayMs) {
        final SettableFuture<T> future = SettableFuture.create();
        final Runnable completion = new Runnable() {
            @Override
            public void run() {
                if (failure == null) {
                    future.set(value);
                } else {
                    future.setException(failure);
                }
            }
        };
        if (delayMs <= 0) {
            completion.run();
        } else {
            scheduler.schedule(completion, delayMs, TimeUnit.MILLISECONDS);
        }
        return future;
    }
}
