/*
 * Holds a package name, its icon and a last-used time starting at zero.
 */
package info.selmevia.usageanalyzer;

import android.graphics.drawable.Drawable;

class AppListItem {
    long lastUsed = 0L;
    String packageName = "";
    Drawable icon = null;
}
