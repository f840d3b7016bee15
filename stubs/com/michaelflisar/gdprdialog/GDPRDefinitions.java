// Stand-in for the GDPR dialog library (not served here): the networks the app names.
package com.michaelflisar.gdprdialog;

public class GDPRDefinitions {
    public static final GDPRNetwork ADMOB = new GDPRNetwork("AdMob");
    public static final GDPRNetwork APPLOVIN = new GDPRNetwork("AppLovin");
    public static final GDPRNetwork FACEBOOK = new GDPRNetwork("Facebook Audience Network");
    public static final GDPRNetwork UNITY = new GDPRNetwork("Unity Ads");
}
