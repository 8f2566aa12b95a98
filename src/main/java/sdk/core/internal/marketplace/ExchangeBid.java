/*
 * An immutable container for one exchange fill; toString prints only the price, leaving body and
 * headers out of logs.
 */
package sdk.core.internal.marketplace;

import org.json.JSONObject;

import java.util.Map;

/**
 * An exchange (FMP) fill: the auction response body and headers, and the price.
 */
public class ExchangeBid {

    public final JSONObject body;
    public final Map<String, String> headers;
    public final double price;

    public ExchangeBid(JSONObject body, Map<String, String> headers, double price) {
        this.body = body;
        this.headers = headers;
        this.price = price;
    }

    @Override
    public String toString() {
        return "ExchangeBid{price=" + price + "}";
    }
}
