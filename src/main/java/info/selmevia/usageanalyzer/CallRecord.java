/*
 * Plain holder of one call-log row; every field is public and is set directly by the code that
 * fills it.
 */
package info.selmevia.usageanalyzer;

/**
 * One call-log row. date is the epoch ms as text, duration is in seconds.
 */
public class CallRecord {

    public String id;
    public String name;
    public String number;
    public String date;
    public String photoUri;
    public String photoId;
    public long duration = 0;
    public long subscriptionId = 0;
    public int type = 0;
}
