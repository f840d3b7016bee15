// Stand-in for an AppLovin MAX error (not served here).
package com.applovin.mediation;

/**
 * Declares no getters, unlike AppLovin's MaxError.
 */
public interface MaxError {
}
