/*
 * Mutable holder pairing a package name with a duration, defaulting to empty and zero.
 */
package info.selmevia.usageanalyzer;

class UsageRecord2 {
    public long durationMillis = 0;
    public String packageName = "";
}
