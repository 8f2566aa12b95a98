// Stand-in for the com.inmobi.sdk SDK: the callback InMobiSdk.init answers.
package com.inmobi.sdk;

public interface SdkInitializationListener {
    /** Called (posted on the main looper) with null on success, or the reason init failed. */
    void onInitializationComplete(Error error);
}
