/*
 * Declares an empty final class with no fields or methods.
 */
package info.selmevia.usageanalyzer;

public final class PlaceholderUtils {
}
