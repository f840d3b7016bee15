// Stand-in for the AppLovin SDK configuration (not served here): the country comes from the default Locale.
package com.applovin.sdk;

import java.util.Locale;

public class AppLovinSdkConfiguration {
    public String getCountryCode() {
        // Taken from the device locale here, while the SDK reports the country it detects for the
        // user.
        return Locale.getDefault().getCountry();
    }
}
