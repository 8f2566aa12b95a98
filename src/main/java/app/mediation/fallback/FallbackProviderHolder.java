/*
 * Layers a map of own settings over one optional provider. get reads the map under the map's lock,
 * and asks the provider only when the key is missing or maps to null.
 */
package app.mediation.fallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings that fall back to a provider: a lookup gives the own value, else the provider's.
 */
public class FallbackProviderHolder implements FallbackProvider {

    public final Map<String, Object> values = new HashMap<>();
    private volatile FallbackProvider fallbackProvider;

    /**
     * Attaches the provider; a missing provider, or the holder itself, is refused.
     */
    public void set(FallbackProvider fallbackProvider) throws FallbackProviderException {
        // Refusing the holder itself prevents get from calling itself without end when a key is
        // absent.
        if (fallbackProvider == null || fallbackProvider == this) {
            throw new FallbackProviderException("No usable fallback provider");
        }
        this.fallbackProvider = fallbackProvider;
    }

    @Override
    public Object get(String key) {
        Object value;
        synchronized (values) {
            value = values.get(key);
        }
        // The volatile field is read once into a local, so the null check and the call use the
        // same provider even if set runs in between.
        FallbackProvider provider = fallbackProvider;
        if (value == null && provider != null) {
            value = provider.get(key);
        }
        return value;
    }

    public static class FallbackProviderException extends Exception {
        public FallbackProviderException(String message) {
            super(message);
        }
    }
}
