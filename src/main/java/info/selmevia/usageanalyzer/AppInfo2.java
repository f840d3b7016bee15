package info.selmevia.usageanalyzer;

import android.graphics.drawable.Drawable;

/**
 * sortKey starts at -999 and selected starts false until assigned.
 */
public class AppInfo2 {

    public Drawable icon = null;
    public String appName = "";
    public String packageName = "";
    public int sortKey = -999;
    public boolean selected = false;
}
