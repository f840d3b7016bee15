/*
 * Mutable process-wide static state read by the mock age verification; every status flag starts
 * false and is changed only by assignment from elsewhere.
 */
package info.selmevia.age;

/**
 * Inputs of MockAgeVerification: the key checked by MockAgeChecker and the status flags.
 */
public class MockFlags {

    public static String mockKey = "";
    public static boolean ageVerified = false;
    public static boolean supervised = false;
    public static boolean supervisedPending = false;
    public static boolean supervisedDenied = false;
    public static boolean unknownStatus = false;
}
