package it.tgs.library.service.exception;

import java.io.IOException;

/**
 * Thrown when the server refuses to give a session token.
 */
public class SessionTokenException extends IOException {

    public SessionTokenException(int code, String message) {
        super(code + ": " + message);
    }
}
