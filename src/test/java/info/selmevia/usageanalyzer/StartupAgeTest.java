/*
 * Robolectric tests that launch AgeActivity and follow its intent into MainActivity, then read
 * static flags of AgeVerifier, AdManager and AdsManager to see which path the age check took. Each
 * test sets AgeConfig and MockFlags fields before launch(), which builds the activity and waits
 * for its worker threads. follow() then requires that the age screen started the main screen.
 * Tests without useMockSdk take the fallback path, while the mock-path tests pick one answer
 * through MockFlags and check consent, ad views and the settings list that result. The
 * blocking-status test never calls follow(), because those answers keep the age screen open.
 */
package info.selmevia.usageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import info.selmevia.age.AgeConfig;
import info.selmevia.age.AgeVerifier;
import info.selmevia.age.FakeValues;
import info.selmevia.age.MockFlags;

/** J1/J2: the Play age check at the launcher, through the stand-in and through the mock path. */
public class StartupAgeTest extends StartupTestBase {

    @Before
    public void mockReady() {
        // Runs after the base class's @Before method, as JUnit runs superclass setup first, so
        // every launch starts from the same mockKey value.
        MockFlags.mockKey = "success";
    }

    @Test
    public void failingCheckStartsTheAppWithAdsInitialised() {
        // Without useMockSdk the check fails, and the asserts require that the app still reaches a
        // running main screen with both ad managers initialised, fallbackUsed set and ageChecked
        // left false.
        MainActivity main = follow(launch());
        assertTrue(AgeVerifier.fallbackUsed);
        assertFalse(AgeVerifier.ageChecked);
        assertTrue(AdManager.isInitFinished);
        assertTrue(AdsManager.initialized);
        assertFalse(main.isFinishing());
    }

    @Test
    public void skippingBypassesTheCheckOnlyForAUserWhoPassedIt() {
        // With skipCheck on, the first launch still shows the OK button, because no birthdate has
        // been stored yet.
        AgeConfig.skipCheck = true;
        AgeActivity first = launch();
        assertNotNull("a first start is checked", first.findViewById(R.id.btnOK));
        follow(first);

        // Once a birthdate is stored, the second launch builds the age screen without btnOK, yet
        // fallbackUsed is still set after follow().
        AppSettings.getInstance(ctx).setAgeCheckBirthdate(0L);
        AgeActivity again = launch();
        assertNull("the next start skips the check", again.findViewById(R.id.btnOK));
        follow(again);
        assertTrue(AgeVerifier.fallbackUsed);
    }

    @Test
    public void fakeStringValueEqualsItselfAndNoOtherObject() {
        // The fake is requested as a CharSequence. Its equals must be true for the same text and
        // for itself, and false for an Integer.
        CharSequence fake = FakeValues.createFakeStringValue(CharSequence.class, "x");
        assertTrue(fake.equals("x"));
        assertTrue(fake.equals(fake));
        assertFalse(fake.equals(1));
    }

    @Test
    public void unknownAnswerFallsBackToTheOldLogic() {
        // The mock path with none of the answer flags set gives an answer the verifier does not
        // recognise. It then sets fallbackUsed, leaves ageRestricted false and initialises ads as
        // the non-mock path does.
        AgeConfig.useMockSdk = true;
        follow(launch());
        assertTrue(AgeVerifier.fallbackUsed);
        assertFalse(AgeVerifier.ageRestricted);
        assertTrue(AdManager.isInitFinished);
    }

    @Test
    public void verifiedStartsWithConsentAssumedAndABanner() {
        AgeConfig.useMockSdk = true;
        // A verified answer must skip the consent sheet and write nothing to the gdpr_consent
        // preferences, yet AppLovin still reports user consent and a banner is shown.
        MockFlags.ageVerified = true;
        MainActivity main = follow(launch());
        assertTrue(AgeVerifier.ageVerified);
        assertNull("no consent sheet", dialog());
        assertTrue(main.getSharedPreferences("gdpr_consent", 0).getAll().isEmpty());
        assertTrue(adShown(main));
        assertTrue(com.applovin.sdk.AppLovinPrivacySettings.hasUserConsent(main));
    }

    @Test
    public void supervisedStartsWithoutAnyAds() {
        AgeConfig.useMockSdk = true;
        // A supervised answer sets ageRestricted, so the AppLovin SDK is never initialised, the ad
        // layout is GONE and the settings list is built without the row that holds tvAdText.
        MockFlags.supervised = true;
        MainActivity main = follow(launch());
        assertTrue(AgeVerifier.ageRestricted);
        assertFalse(AdManager.isSdkInitialized);
        assertNull(dialog());
        assertEquals(View.GONE, main.findViewById(R.id.adRelativeLayout).getVisibility());
        AppPreferenceActivity prefs = Robolectric.buildActivity(AppPreferenceActivity.class).setup().get();
        assertNull("no ad row in the settings", settingsAdRow(prefs));
    }

    @Test
    public void blockingStatusesKeepTheAgeScreenWithItsMessage() {
        AgeConfig.useMockSdk = true;
        // messages is indexed by status - 2, so status 2 expects the pending text, 3 the denied
        // text and 4 the Google Play resolve text.
        int[] messages = {R.string.play_age_supervised_pending, R.string.play_age_supervised_denied,
                R.string.play_age_not_verified_google_play_resolve};
        for (int status = 2; status <= 4; status++) {
            // Exactly one blocking flag is true on each pass. The others are reset so that an
            // earlier pass's flag cannot carry into the next launch.
            MockFlags.supervisedPending = status == 2;
            MockFlags.supervisedDenied = status == 3;
            MockFlags.unknownStatus = status == 4;
            AgeActivity age = launch();
            assertTrue(AgeVerifier.accessBlocked);
            // A blocking answer starts no activity and keeps the age screen open, showing its
            // message and a visible OK button.
            assertNull("status " + status + " opens nothing", shadowOf(age).getNextStartedActivity());
            assertFalse(age.isFinishing());
            assertEquals(age.getString(messages[status - 2]), ((TextView) age.findViewById(R.id.tvMessage)).getText().toString());
            assertEquals(View.VISIBLE, age.findViewById(R.id.btnOK).getVisibility());
        }
    }
}
