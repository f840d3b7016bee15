package info.selmevia.usageanalyzer;

import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;

/**
 * The component arrays, requestedPermissionsFlags and requestedPermissions start as null. The
 * numeric fields start at zero.
 */
public class PackageComponents {
    public ActivityInfo[] activities;
    public ServiceInfo[] services;
    public ActivityInfo[] receivers;

    String versionName = "";

    public int targetSdkVersion = 0;

    public int[] requestedPermissionsFlags = null;
    public String[] requestedPermissions = null;

    public int activityCount = 0;

    public int serviceCount = 0;

    public int receiverCount = 0;

}
