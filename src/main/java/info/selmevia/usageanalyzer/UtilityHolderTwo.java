/*
 * Final class; its sole member is an empty public constructor.
 */
package info.selmevia.usageanalyzer;

public final class UtilityHolderTwo {
    
    public UtilityHolderTwo() {}
}
