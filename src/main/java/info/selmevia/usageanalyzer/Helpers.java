/*
 * Declares a final class that has no members.
 */
package info.selmevia.usageanalyzer;

public final class Helpers {
}
