// Stand-in for the Audience Network SDK: only the members the adapter calls, answering loads and shows locally.
package com.facebook.ads;

/** A load failure: a numeric code and a message. */
public class AdError {

    private static final int NO_FILL_ERROR_CODE = 1001;
    private static final int INTERNAL_ERROR_CODE = 2001;

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Decides a load: a placement id starting with "nofill" has no fill, an empty bid markup is
     * rejected, anything else loads. Returns null when the load succeeds.
     */
    static AdError checkLoad(String placementId, String bid) {
        // Fill is decided locally from the placement id prefix, with no network request such as
        // the real SDK makes.
        if (placementId == null || placementId.startsWith("nofill")) {
            return new AdError(NO_FILL_ERROR_CODE, "No fill");
        }
        if (bid != null && bid.isEmpty()) {
            return new AdError(INTERNAL_ERROR_CODE, "Empty bid payload");
        }
        return null;
    }
}
