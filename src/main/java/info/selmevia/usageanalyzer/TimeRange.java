/*
 * Mutable holder for a start and an end time, both zero until set.
 */
package info.selmevia.usageanalyzer;

public class TimeRange {
    long startTime = 0;
    long endTime = 0;
}
