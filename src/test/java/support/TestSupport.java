package support;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.ads.PMNAd;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Drives the Android main looper for tests whose callbacks are posted there.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void idle() {
        // Runs the tasks that are due on the main looper, on the calling thread. Callbacks the
        // stubs post only fire here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the future is done, then gives its value.
     */
    public static <V> V await(Future<V> future) throws Exception {
        // Polls for at most ten seconds. Each pass drains the looper and then sleeps 5 ms so work
        // on other threads can progress.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!future.isDone() && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(5);
        }
        // A final drain runs any callbacks posted by whatever completed the future, so the caller
        // sees their effects.
        idle();
        // If the future failed, get rethrows the failure wrapped in an ExecutionException.
        return future.get();
    }

    /**
     * Starts the adapter of the configuration through a pool, as the library does.
     */
    public static NetworkAdapter startAdapter(AdapterConfiguration configuration) throws Exception {
        // The pool is bound to the Robolectric application context.
        AdapterPool pool = new AdapterPool(new ContextReference(RuntimeEnvironment.getApplication()));
        pool.start(List.of(configuration));
        // The adapter is first looked up with false so its start future can be awaited. The Vungle
        // test shows that the final lookup with true gives null when start failed.
        NetworkAdapter adapter = pool.getAdapter(configuration.networkName, false);
        await(adapter.adapterStarted);
        return pool.getAdapter(configuration.networkName, true);
    }

    public static FetchOptions options(String network, Constants.AdType adType, String instanceId, PMNAd pmnAd) {
        FetchOptions.Builder builder = FetchOptions.builder(network, adType);
        builder.networkInstanceId = instanceId;
        builder.pmnAd = pmnAd;
        // The cache is discarded exactly when a PMNAd is supplied. With null, the fetch uses the
        // normal cached path.
        builder.discardCache = pmnAd != null;
        return new FetchOptions(builder);
    }

    /**
     * Fetches the instance through the adapter, shows it and runs the main looper once.
     */
    public static AdDisplay fetchAndShow(NetworkAdapter adapter, Constants.AdType adType, String instanceId, PMNAd pmnAd)
            throws Exception {
        // The fetch must succeed; otherwise the assertion fails before show is attempted.
        assertTrue(await(adapter.fetch(options(adapter.getCanonicalName(), adType, instanceId, pmnAd))).isSuccess());
        // The instance id is passed for both id arguments, and the request always uses placement 1
        // and session "session".
        AdDisplay display = adapter.show(new MediationRequest(adType, 1, "session"), instanceId, instanceId);
        // Drains the looper so the show callbacks posted by the stubs have run before the display
        // is returned.
        idle();
        return display;
    }
}
