/*
 * Builds a fixed prefix from the placement name and ad type once, then prepends it to each
 * message. log() formats with String.format before prefixing and writes at debug level.
 */
package app.auction;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;

/**
 * Auction log lines, prefixed with the placement and ad type of the auction.
 */
public class AuctionLogger {

    private final String prefix;

    public AuctionLogger(String placementName, Constants.AdType adType, AuctionAgent agent) {
        // For example, placement "Main" with INTERSTITIAL gives "AuctionAgent [Main -
        // INTERSTITIAL] - ".
        this.prefix = "AuctionAgent [" + placementName + " - " + adType + "] - ";
    }

    public String decorate(String message) {
        return prefix + message;
    }

    public void log(String format, Object... args) {
        // A format that does not match its args throws an IllegalFormatException from
        // String.format before anything is logged.
        Logger.debug(decorate(String.format(format, args)));
    }
}
