// Stand-in for the AppLovin SDK settings (not served here): no sound to mute.
package com.applovin.sdk;

public class AppLovinSdkSettings {
    /**
     * Does nothing here, while in the SDK it mutes ad audio.
     */
    public void setMuted(boolean muted) {
    }
}
