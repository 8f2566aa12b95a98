/*
 * A key-to-value lookup that serves as a source of default settings, where null means the key is
 * absent.
 */
package app.mediation.fallback;

/**
 * Supplies default values for settings, by key; null when it has none.
 */
public interface FallbackProvider {
    Object get(String key);
}
