/*
 * Mutable holder for two strings, both starting empty.
 */
package info.selmevia.usageanalyzer;

public class StringPair {
    String first = "";
    String second = "";
    public StringPair(){

    }
}
