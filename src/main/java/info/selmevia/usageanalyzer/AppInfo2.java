package info.selmevia.usageanalyzer;

import android.graphics.drawable.Drawable;

/**
 * uid starts at -999 and systemApp starts false until assigned.
 */
public class AppInfo2 {

    public Drawable icon = null;
    public String appName = "";
    public String packageName = "";
    public int uid = -999;
    public boolean systemApp = false;
}
