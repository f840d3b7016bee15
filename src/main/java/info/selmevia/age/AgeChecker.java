/*
 * Tells whether the age check already ran by comparing the stored birth date in AppSettings with
 * its "none" value.
 */
package info.selmevia.age;

import android.content.Context;

import info.selmevia.usageanalyzer.AppSettings;

public class AgeChecker {

    /**
     * True when a birth date from the age check is stored (Long.MAX_VALUE means none).
     */
    public static boolean hasAgeChecked(Context context) {
        return AppSettings.getInstance(context).getAgeCheckBirthdate() != Long.MAX_VALUE;
    }
}
