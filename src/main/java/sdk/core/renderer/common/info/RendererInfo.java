/*
 * Exposes a fixed version string through a constant and a static getter returning it.
 */
package sdk.core.renderer.common.info;

/**
 * The exchange ad renderer's version.
 */
public final class RendererInfo {

    public static final String VERSION = "1.0.0";

    private RendererInfo() {
    }

    public static String getVersion() {
        return VERSION;
    }
}
