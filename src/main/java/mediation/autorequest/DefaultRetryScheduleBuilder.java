/*
 * Builds a new RetryMechanism.ScheduleBuilder each time it is invoked, over
 * AutoRequestController.retryIntervals in seconds. Its shared instance is the builder that
 * AutoRequestController's bridge constructor picks by default.
 */
package mediation.autorequest;

import sdk.core.mediation.common.RetryMechanism;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.concurrent.TimeUnit;

public final class DefaultRetryScheduleBuilder extends Lambda implements Function0 {
    public static final DefaultRetryScheduleBuilder instance = new DefaultRetryScheduleBuilder();

    public DefaultRetryScheduleBuilder() {
        super(0);
    }

    @Override
    public Object invoke() {
        return new RetryMechanism.ScheduleBuilder(AutoRequestController.retryIntervals, TimeUnit.SECONDS);
    }
}
