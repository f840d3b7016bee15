/*
 * Starts the Audience Network SDK if it is not yet initialized, registering a new AdsManager as
 * the listener. When initialization completes, it sets the static flag, replaces the SDK's
 * test-device list and applies a data processing option. The mixed-audience methods each set one
 * SDK flag on their own.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;

import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;

public class AdsManager implements AudienceNetworkAds.InitListener {
    /**
     * Set true by the init callback whatever the InitResult reports, and never reset to false
     * here.
     */
    public static boolean initialized = false;

    static void initializeAds(Context context) {
        if(!AudienceNetworkAds.isInitialized(context))
        {
            AudienceNetworkAds.buildInitSettings(context).withInitListener(new AdsManager()).initialize();
        }
    }

    @Override
    public void onInitialized(AudienceNetworkAds.InitResult initResult) {
        initialized = true;
        addTestDevices();
        restrictDataProcessing();
    }
    public static void restrictDataProcessing() {
        AdSettings.setDataProcessingOptions(new String[] {"LDU"}, 1, 1000);
    }
    public static void enableMixedAudience() {
        AdSettings.setMixedAudience(true);
    }
    public static void disableMixedAudience() {
        AdSettings.setMixedAudience(false);
    }
    public static void addTestDevices()
    {
        AdSettings.clearTestDevices();
        AdSettings.addTestDevice("TEST_DEVICE_HASH_1");
        AdSettings.addTestDevice("TEST_DEVICE_HASH_2");
        AdSettings.addTestDevice("TEST_DEVICE_HASH_3");
    }
}
