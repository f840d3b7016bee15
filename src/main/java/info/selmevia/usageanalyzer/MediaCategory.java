/*
 * Mutable record of one media list row: name, key and type texts, a header flag, and a count and
 * byte size that both start at zero.
 */
package info.selmevia.usageanalyzer;

/**
 * One row of the media list: a type header or one file extension with its file count and bytes.
 */
public class MediaCategory {

    public String name;
    public String key;
    public String type;
    public long count = 0;
    public long size = 0;
    public boolean isHeader = false;
}
