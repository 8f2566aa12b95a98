// Stand-in for the IronSource SDK: only the members the adapter calls, answering loads and shows locally.
package com.ironsource.mediationsdk.logger;

/** Error passed to the load-failed and show-failed callbacks. */
public class IronSourceError {
    /** A load for an instance id that has no ad ("nofill..."). */
    public static final int ERROR_CODE_NO_FILL = 509;
    /** A show for an instance id that is not loaded. */
    public static final int ERROR_CODE_NOT_READY = 510;

    private final int errorCode;
    private final String errorMessage;

    public IronSourceError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return errorCode + ": " + errorMessage;
    }
}
