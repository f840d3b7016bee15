/*
 * Plain per-number tally; every counter starts at zero and is raised by the code that adds calls.
 */
package info.selmevia.usageanalyzer;

/**
 * Calls of one number added up. totalDuration is in seconds.
 */
public class CallSummary {

    public String name;
    public String number;
    public long totalDuration = 0;
    public int count = 0;
    public int incoming = 0;
    public int outgoing = 0;
    public int missed = 0;
}
