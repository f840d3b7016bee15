// Stand-in for an AppLovin MAX ad (not served here).
package com.applovin.mediation;

/**
 * Declares no getters, unlike AppLovin's MaxAd.
 */
public interface MaxAd {
}
