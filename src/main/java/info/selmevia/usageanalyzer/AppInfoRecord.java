/*
 * Mutable record of name, title, description, tags, two counts and an icon resource; the
 * constructor sets empty strings, a new empty tag list and zeros.
 */
package info.selmevia.usageanalyzer;

import java.util.ArrayList;

public class AppInfoRecord {
    public String name;
    public String title;
    public String description;

    public ArrayList<String> tags;
    public int count;
    public int grantedCount;

    public int iconRes;

    public AppInfoRecord() {
        name = "";
        title = "";
        description = "";
        tags = new ArrayList<>();
        count = 0;
        grantedCount = 0;

        iconRes = 0;
    }
}
