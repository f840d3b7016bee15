/*
 * Holds three text fields and a count, initialized empty and zero.
 */
package info.selmevia.usageanalyzer;

public class UsageEntry2 {
  public String firstText = "";
  public String secondText = "";
  public String thirdText = "";
  public int count = 0;
}
