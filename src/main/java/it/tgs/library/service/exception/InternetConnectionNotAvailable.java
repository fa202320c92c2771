package it.tgs.library.service.exception;

import java.io.IOException;

/**
 * Thrown when a remote call finds no network connection.
 */
public class InternetConnectionNotAvailable extends IOException {

    public InternetConnectionNotAvailable() {
        super("Internet connection not available");
    }
}
