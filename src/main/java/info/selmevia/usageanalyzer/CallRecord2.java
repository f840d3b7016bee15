/*
 * Adds a numeric callId to CallRecord; the class comment lists the fields' meaning for media
 * files.
 */
package info.selmevia.usageanalyzer;

/**
 * Also used as a media file record by MediaStoreQueries: callId is the media id, name the title,
 * number the artist, date the path, photoUri the MIME type, duration the size in bytes and
 * subscriptionId the play time.
 */
public class CallRecord2 extends CallRecord {

    public long callId = 0;
}
