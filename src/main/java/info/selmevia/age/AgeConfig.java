/*
 * Static switches read by the age-check code; init leaves both switches as they are.
 */
package info.selmevia.age;

/**
 * Switches for the age check. Production values: the real SDK is used and the check always runs.
 */
public class AgeConfig {

    public static boolean useMockSdk = false;
    public static boolean skipCheck = false;

    public static void init() {
    }
}
