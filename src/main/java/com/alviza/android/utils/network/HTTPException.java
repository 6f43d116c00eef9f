/*
 * Thrown for a failed HTTP status. The message joins code, message and body, as in "404 Not Found:
 * <body>", and the body also stays readable on its own through getBody.
 */
package com.alviza.android.utils.network;

/**
 * A response with a non-success status, carrying its code, message and body. Unchecked, so it
 * passes the IOException handlers of callers that don't expect it.
 */
public class HTTPException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final String body;

    public HTTPException(int code, String message, String body) {
        super(code + " " + message + ": " + body);
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
