package app.ui;

/**
 * A failed API request; the message is meant for the user.
 */
public final class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
