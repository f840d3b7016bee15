// Stand-in for Facebook Audience Network settings (not served here): accepted and ignored.
package com.facebook.ads;

public class AdSettings {
    /**
     * Each call here is ignored, whereas the SDK applies these settings to later ad requests.
     */
    public static void setDataProcessingOptions(String[] options, int country, int state) {
    }

    public static void setMixedAudience(boolean mixedAudience) {
    }

    public static void clearTestDevices() {
    }

    public static void addTestDevice(String deviceHash) {
    }
}
