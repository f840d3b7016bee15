/*
 * Empty final class that declares no fields, methods or constructor.
 */
package info.selmevia.usageanalyzer;

public final class ReservedHolder {
}
