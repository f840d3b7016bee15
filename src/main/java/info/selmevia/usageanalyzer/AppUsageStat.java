/*
 * Holds a name, a duration and a rank; rank starts at -1.
 */
package info.selmevia.usageanalyzer;

public class AppUsageStat
{
    long duration;
    String name = "";
    int rank = -1;
}
