/*
 * Starts the AppLovin SDK with MAX mediation and keeps its progress in static fields that other
 * classes poll, such as AppLovinWaiter. initializeAds builds the configuration into
 * App.appLovinConfig, raises isSdkInitialized, and then calls the asynchronous initialize. The SDK
 * listener later sets isInitFinished and copies the country code, so both only change after the
 * SDK reports back.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;

/**
 * AppLovin MAX start-up. isSdkInitialized is set when the init starts, isInitFinished when the SDK
 * reports back.
 */
public class AdManager {

    /** Placeholder; the real AppLovin SDK key goes here. */
    public static final String SDK_KEY = "YOUR_APPLOVIN_SDK_KEY";

    public static boolean isSdkInitialized = false;
    public static boolean isInitFinished = false;
    /**
     * Stays empty until the init listener calls readCountryCode.
     */
    public static String countryCode = "";

    public static void initializeAds(Context context) {
        App.appLovinConfig = AppLovinSdkInitializationConfiguration.builder(SDK_KEY, context)
                .setMediationProvider("max")
                .build();
        // Set before initialize is called, so a waiter started right after sees init as pending
        // instead of skipping the wait.
        isSdkInitialized = true;
        AppLovinSdk.getInstance(context).initialize(App.appLovinConfig, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
                isInitFinished = true;
                readCountryCode(configuration);
            }
        });
    }

    public static void muteAds(Context context) {
        AppLovinSdk.getInstance(context).getSettings().setMuted(true);
    }

    public static void readCountryCode(AppLovinSdkConfiguration configuration) {
        countryCode = configuration.getCountryCode();
    }
}
