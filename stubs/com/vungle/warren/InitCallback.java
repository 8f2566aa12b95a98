// Stand-in for the com.vungle.warren SDK: the callback Vungle.init answers.
package com.vungle.warren;

public interface InitCallback {
    /** Called (posted on the main looper) once init has finished. */
    void onSuccess();

    /** Called (posted on the main looper) when init is refused, e.g. for an empty app id. */
    void onError(Throwable throwable);

    /** Part of the callback's shape; this stand-in never auto-caches, so it is never called. */
    void onAutoCacheAdAvailable(String placementId);
}
