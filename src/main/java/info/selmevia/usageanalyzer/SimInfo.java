/*
 * Mutable holder for one subscriber id string, empty by default.
 */
package info.selmevia.usageanalyzer;

/**
 * One active SIM.
 */
public class SimInfo {

    public String subscriberId = "";
}
