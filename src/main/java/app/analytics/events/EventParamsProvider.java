/*
 * Supplies extra key-value parameters that are merged into an analytics event's params.
 */
package app.analytics.events;

import java.util.Map;

public interface EventParamsProvider {

    Map<String, ?> getParams();
}
