/*
 * Provides one static method whose body is empty, so calling it does nothing.
 */
package info.selmevia.usageanalyzer;

public final class NoOpHelper {
    public static void doNothing() {
    }
}
