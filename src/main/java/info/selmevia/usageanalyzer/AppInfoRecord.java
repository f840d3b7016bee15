package info.selmevia.usageanalyzer;

import java.util.ArrayList;

public class AppInfoRecord {
    public String name;
    public String packageName;
    public String path;

    public ArrayList<String> tags;
    public int count;
    public int size;

    public int lastUsed;

    /**
     * Strings start empty and tags starts as an empty list, so a new record has no null fields.
     */
    public AppInfoRecord() {
        name = "";
        packageName = "";
        path = "";
        tags = new ArrayList<>();
        count = 0;
        size = 0;

        lastUsed = 0;
    }
}
