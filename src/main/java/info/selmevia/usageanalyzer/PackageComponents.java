package info.selmevia.usageanalyzer;

import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;

/**
 * The component arrays, gids and signatureHashes start as null. The numeric fields start at zero.
 */
public class PackageComponents {
    public ActivityInfo[] activities;
    public ServiceInfo[] services;
    public ActivityInfo[] receivers;

    String versionName = "";

    public int flags = 0;

    public int[] gids = null;
    public String[] signatureHashes = null;

    public int versionCode = 0;

    public int targetSdk = 0;

    public int minSdk = 0;

}
