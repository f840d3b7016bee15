// Stand-in for AppLovin ad sizes (not served here).
package com.applovin.sdk;

public class AppLovinAdSize {
    /**
     * Only MREC exists here, while the SDK also defines BANNER, LEADER, INTERSTITIAL and other
     * sizes.
     */
    public static final AppLovinAdSize MREC = new AppLovinAdSize();

    private AppLovinAdSize() {
    }
}
