/*
 * An unchecked exception that records which of three failure kinds it stands for. The constructor
 * is private, so instances come only from the three static factories, and callers branch on
 * getKind().
 */
package com.solrenex.lib.rest;

import java.io.IOException;

import retrofit2.Response;

/**
 * The one error type that a failed Retrofit call reaches its subscriber with.
 */
public class RetrofitException extends RuntimeException {

    /**
     * What went wrong
     */
    public enum Kind {
        /**
         * An IOException occurred while talking to the server.
         */
        NETWORK,
        /**
         * A non-2xx HTTP status code was received from the server.
         */
        HTTP,
        /**
         * An internal error occurred while attempting to execute a request.
         */
        UNEXPECTED
    }

    private final Kind kind;

    private RetrofitException(String message, Throwable cause, Kind kind) {
        super(message, cause);
        this.kind = kind;
    }

    public static RetrofitException httpError(Response<?> response, Throwable cause) {
        // The message is the status code and reason phrase, e.g. 404 and Not Found give "404 Not
        // Found"; the original throwable is kept as the cause.
        return new RetrofitException(response.code() + " " + response.message(), cause, Kind.HTTP);
    }

    public static RetrofitException networkError(IOException exception) {
        // The IOException is both the message source and the cause, so the message is null when
        // the IOException has none.
        return new RetrofitException(exception.getMessage(), exception, Kind.NETWORK);
    }

    public static RetrofitException unexpectedError(Throwable exception) {
        return new RetrofitException(exception.getMessage(), exception, Kind.UNEXPECTED);
    }

    public Kind getKind() {
        return kind;
    }
}
