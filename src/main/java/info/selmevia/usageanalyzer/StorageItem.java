/*
 * Mutable row record: label and value texts, a package name, four size texts, and a byte size that
 * starts at zero.
 */
package info.selmevia.usageanalyzer;

/**
 * One row of the storage list: a summary row (label and value) or an app row (packageName).
 */
public class StorageItem {

    public String label = "";
    public String value;
    public String packageName = "";
    public String cacheSizeText;
    public String dataSizeText;
    public String appSizeText;
    public String totalSizeText;
    public long size = 0;
}
