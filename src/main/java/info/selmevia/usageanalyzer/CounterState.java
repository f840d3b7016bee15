/*
 * Plain mutable holder for a type code, a label and a count.
 */
package info.selmevia.usageanalyzer;

public class CounterState {
    public int type = 0;

    public String label = "";

    public int count = 0;
}
