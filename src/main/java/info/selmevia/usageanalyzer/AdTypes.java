/*
 * Holds the AdSize enum of ad formats: BANNER, MREC and INTER.
 */
package info.selmevia.usageanalyzer;

public class AdTypes {

    public enum AdSize {
        BANNER, MREC, INTER
    }
}
