/*
 * Wraps a message that toString returns unchanged, with UNKNOWN as one shared instance for when no
 * reason is known.
 */
package app.analytics.events.adapters;

/**
 * Why a network adapter did not start.
 */
public class ErrorDetail {

    public static final ErrorDetail UNKNOWN = new ErrorDetail("Unknown error");

    public final String message;

    public ErrorDetail(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
