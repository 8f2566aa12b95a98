// Stand-in for the com.applovin SDK: only the members the adapter calls, answering loads and shows locally.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {

    void adReceived(AppLovinAd ad);

    /** @param errorCode e.g. {@link AppLovinErrorCodes#NO_FILL} */
    void failedToReceiveAd(int errorCode);
}
