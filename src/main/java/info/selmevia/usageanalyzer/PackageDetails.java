/*
 * Holder for package information whose constructor sets the three arrays empty, so they can be
 * iterated without null checks; applicationInfo stays null.
 */
package info.selmevia.usageanalyzer;

import android.content.pm.ApplicationInfo;
import android.content.pm.PermissionInfo;

public class PackageDetails {
    public ApplicationInfo applicationInfo;
    public String[] requestedPermissions;
    public PermissionInfo[] permissionInfos;
    public int[] permissionFlags;

    public PackageDetails() {

        requestedPermissions = new String[]{};
        permissionInfos = new PermissionInfo[]{};
        permissionFlags = new int[]{};
    }
}
