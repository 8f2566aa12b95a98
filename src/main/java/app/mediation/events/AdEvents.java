package app.mediation.events;

import sdk.core.mediation.concurrency.futures.AuditResultFuture;

import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;

/**
 * Collection of ad event classes that are published through an EventStream for ad lifecycle management.
 */
public class AdEvents {

    /**
     * Event stream for publishing ad events.
     */
    public final EventStream<AdEvents.AdEvent> events;

    /**
     * Base class for all ad events.
     */
    public abstract static class AdEvent {
        /**
         * Type of ad (interstitial, rewarded, banner, etc.).
         */
        public final Constants.AdType adType;
        /**
         * Placement identifier.
         */
        public final int placementId;

        /**
         * Constructs the base AdEvent.
         *
         * @param adType      Type of the ad.
         * @param placementId Identifier for the placement.
         */
        public AdEvent(Constants.AdType adType, int placementId) {
            this.adType = adType;
            this.placementId = placementId;
        }

        /**
         * Returns the kind constant for the event.
         *
         * @return An int representing the event type.
         */
        public abstract int getKind();
    }

    /**
     * Event indicating the result of an ad request (success or error).
     */
    public static class RequestEvent extends AdEvent {
        /**
         * Future containing the audit result for the request, if applicable.
         */
        public final AuditResultFuture<WaterfallAuditResult> futureResult;
        /**
         * Indicates if the request was already resolved without a future.
         */
        public final boolean resolved;

        /**
         * Constructs an event for a resolved request without a future.
         *
         * @param adType      Type of ad.
         * @param placementId Identifier for the placement.
         */
        public RequestEvent(Constants.AdType adType, int placementId) {
            super(adType, placementId);
            this.futureResult = null;
            // Resolved requests carry no future, and consumers post unavailable right away instead
            // of waiting.
            this.resolved = true;
        }

        /**
         * Constructs an event for a pending request future.
         *
         * @param adType        Type of ad.
         * @param placementId   Identifier for the placement.
         * @param futureResult Future of the audit result.
         */
        public RequestEvent(Constants.AdType adType, int placementId, AuditResultFuture<WaterfallAuditResult> futureResult) {
            super(adType, placementId);
            this.futureResult = futureResult;
            // Unresolved requests must carry a non-null future, since consumers register a
            // listener on it without a null check.
            this.resolved = false;
        }

        @Override
        public int getKind() {
            // Kind 0 marks a request event. Consumers switch on this value and cast accordingly,
            // so each subclass needs its own distinct kind.
            return 0;
        }
    }

    /**
     * Event indicating the start of an ad request.
     */
    public static class RequestStartEvent extends AdEvent {

        /**
         * Constructs the RequestStartEvent.
         * @param adType Type of ad.
         * @param placementId Identifier for the placement.
         */
        public RequestStartEvent(Constants.AdType adType, int placementId) {
            super(adType, placementId);
        }

        @Override
        public int getKind() {
            // Kind 2 marks a request start, which carries nothing beyond type and placement.
            return 2;
        }
    }

    /**
     * Event indicating the result of an ad display operation.
     */
    public static class DisplayEvent extends AdEvent {
        /**
         * The display result for failed display attempts.
         */
        public final DisplayResult displayResult;
        /**
         * Audit result for successful displays.
         */
        public final WaterfallAuditResult auditResult;
        /**
         * Display object for successful displays.
         */
        public final AdDisplay adDisplay;
        /**
         * Indicates if this event carries only the result (failed display).
         */
        public final boolean resultOnly;

        /**
         * Constructs a DisplayEvent for an empty/failed display.
         * @param adType Type of ad.
         * @param placementId Identifier for the placement.
         * @param displayResult Result of the display attempt.
         */
        public DisplayEvent(Constants.AdType adType, int placementId, DisplayResult displayResult) {
            super(adType, placementId);
            this.displayResult = displayResult;
            this.adDisplay = null;
            this.auditResult = null;
            // Result-only events leave the audit result and display null, so consumers check
            // resultOnly before touching either.
            this.resultOnly = true;
        }

        /**
         * Constructs a DisplayEvent for a successful display.
         * @param auditResult Audit result.
         * @param adDisplay Display object.
         */
        public DisplayEvent(WaterfallAuditResult auditResult, AdDisplay adDisplay) {
            // Type and placement are read from the audit result, so a null audit result throws
            // here.
            super(auditResult.getAdType(), auditResult.getPlacementId());
            this.auditResult = auditResult;
            this.adDisplay = adDisplay;
            this.displayResult = null;
            // A successful display always has resultOnly false and a null displayResult.
            this.resultOnly = false;
        }

        @Override
        public int getKind() {
            // Kind 1 marks a display event, whether result-only or successful.
            return 1;
        }
    }

    /**
     * Constructs the AdEvents container with an empty event stream.
     */
    public AdEvents() {
        this.events = EventStream.create();
    }
}
