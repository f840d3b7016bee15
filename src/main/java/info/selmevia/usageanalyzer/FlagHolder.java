/*
 * Wraps a single mutable boolean, false by default, in an object.
 */
package info.selmevia.usageanalyzer;

public class FlagHolder{
    boolean enabled = false;
}
