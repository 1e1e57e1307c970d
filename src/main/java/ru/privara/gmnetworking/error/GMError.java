package ru.privara.gmnetworking.error;

/**
 * Error of a server request: an error code from GMHttpRequest or a message from the server.
 */
public class GMError extends Exception {

    public GMError(int code) {
        super("Request error " + code);
    }

    public GMError(String message) {
        super(message);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
