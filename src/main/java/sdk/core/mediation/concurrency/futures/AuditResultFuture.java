package sdk.core.mediation.concurrency.futures;

import com.fyber.fairbid.common.concurrency.SettableFuture;

/**
 * The future of a request's waterfall audit result.
 */
public class AuditResultFuture<V> extends SettableFuture<V> {
}
