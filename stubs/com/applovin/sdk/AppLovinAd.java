// Stand-in for an AppLovin ad (not served here).
package com.applovin.sdk;

public interface AppLovinAd {
}
