// Stand-in for AppLovin privacy settings (not served here): keeps the values for the process; tests read them back.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private static boolean hasUserConsent;
    private static boolean doNotSell;

    public static void setHasUserConsent(boolean value, Context context) {
        hasUserConsent = value;
    }

    public static boolean hasUserConsent(Context context) {
        return hasUserConsent;
    }

    public static void setDoNotSell(boolean value, Context context) {
        doNotSell = value;
    }

    public static boolean isDoNotSell(Context context) {
        return doNotSell;
    }
}
