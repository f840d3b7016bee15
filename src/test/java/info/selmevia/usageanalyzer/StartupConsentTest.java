/*
 * Robolectric tests that drive the GDPR consent sheet and the birth-date gate that MainActivity
 * shows after the age check. simCountry picks the region before launch: a European SIM makes the
 * sheet appear, and no SIM makes consent automatic. Each test taps an answer or fills the gate
 * through the base-class helpers. It then reads the stored gdpr_consent preferences, the AppLovin
 * privacy flags, AppSettings, and whether a MaxAdView is shown. The order matters: the consent
 * answer comes first, and where the gate asks, no banner appears until a valid birth date has been
 * entered.
 */
package info.selmevia.usageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.michaelflisar.gdprdialog.GDPRLocation;

import org.junit.Test;

import java.util.Calendar;

/** J3/J4: the consent sheet on the first start, each answer, the update-consent item, the birth-date gate. */
public class StartupConsentTest extends StartupTestBase {

    /**
     * The preferences file the consent sheet writes its answer and location to. Tests read its
     * consent and location keys.
     */
    private SharedPreferences consent() {
        return ctx.getSharedPreferences("gdpr_consent", 0);
    }

    @Test
    public void firstStartInTheEeaAsksAndPersonalConsentShowsABanner() {
        // A German SIM places the user in the EEA, so the sheet is shown over the main screen and
        // no banner appears until an answer is tapped.
        simCountry("de");
        MainActivity main = follow(launch());
        Dialog sheet = dialog();
        assertNotNull("the consent sheet is over the main screen", sheet);
        assertNotNull(find(sheet.getWindow().getDecorView(), "No consent"));
        assertFalse(adShown(main));

        answer("Yes, personalised ads");
        // Personal consent is stored with the IN_EAA_OR_UNKNOWN location. The asserts require
        // AppLovin consent and do-not-sell both to be true, with tvAdText hidden while the banner
        // shows.
        assertEquals("PERSONAL_CONSENT", consent().getString("consent", ""));
        assertEquals(GDPRLocation.IN_EAA_OR_UNKNOWN.name(), consent().getString("location", ""));
        assertFalse(AppSettings.getInstance(main).isOutsideEea());
        assertTrue(AppLovinPrivacySettings.hasUserConsent(main));
        assertTrue(AppLovinPrivacySettings.isDoNotSell(main));
        assertTrue(adShown(main));
        assertEquals(View.GONE, main.findViewById(R.id.tvAdText).getVisibility());
    }

    @Test
    public void nonPersonalConsentAsksTheBirthDateThenShowsANonPersonalBanner() {
        simCountry("fr");
        MainActivity main = follow(launch());
        // Non-personal consent does not show a banner straight away. The birth-date gate must be
        // passed first, and AppLovin consent then stays false.
        answer("Only non-personalised ads");
        assertEquals("NON_PERSONAL_CONSENT_ONLY", consent().getString("consent", ""));
        assertFalse("waits for the birth date", adShown(main));

        // Month 3, day 15, year 1990 is a valid adult date, so the gate records an age check and
        // the banner appears.
        birthDate("3", "15", "1990");
        assertTrue(AppSettings.hasAgeCheck());
        assertFalse(AppLovinPrivacySettings.hasUserConsent(main));
        assertTrue(adShown(main));
    }

    @Test
    public void noConsentShowsNoAdAndTheSheetAsksAgainOnTheNextStart() {
        simCountry("de");
        MainActivity main = follow(launch());
        // No consent is stored as NO_CONSENT, keeps consentRequired true, shows no banner and
        // closes the sheet.
        answer("No consent");
        assertEquals("NO_CONSENT", consent().getString("consent", ""));
        assertTrue(GdprConsentManager.consentRequired);
        assertFalse(AppLovinPrivacySettings.hasUserConsent(main));
        assertFalse(adShown(main));
        assertNull(dialog());

        // Because consent is still required, a second launch shows the sheet again.
        MainActivity again = follow(launch());
        assertNotNull("asked again", dialog());
        assertFalse(adShown(again));
    }

    @Test
    public void outsideTheEeaConsentIsAutomaticAndAMinorGetsNoAd() {
        // With no SIM country set, the user is treated as outside the EEA. Consent is written as
        // automatic with NOT_IN_EAA, and the birth-date gate is shown instead of the sheet.
        MainActivity main = follow(launch());
        assertEquals("AUTOMATIC_PERSONAL_CONSENT", consent().getString("consent", ""));
        assertEquals(GDPRLocation.NOT_IN_EAA.name(), consent().getString("location", ""));
        assertTrue(AppSettings.getInstance(main).isOutsideEea());
        assertNotNull("the birth-date gate asks", dialog().findViewById(R.id.txtYear));

        // A birth year ten years before the current one is a minor. The gate closes,
        // AgeGate.isAdult is false, no banner is shown, and the menu rebuilt afterwards hides the
        // update-consent item.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        birthDate("1", "1", String.valueOf(year - 10));
        assertNull(dialog());
        assertFalse(AgeGate.isAdult());
        assertFalse(adShown(main));
        main.invalidateOptionsMenu();
        idle();
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.update_consent).isVisible());
    }

    @Test
    public void automaticConsentWithTheGateOffRunsTheCallersNextStep() {
        MainActivity main = follow(launch());
        final boolean[] ran = {false};
        // Called after automatic consent has been stored, checkConsent must run the Runnable
        // passed as its fourth argument once the looper idles.
        main.checkConsent(main, null, null, () -> ran[0] = true, true, false);
        idle();
        assertTrue(ran[0]);
    }

    @Test
    public void updateConsentItemShowsInTheEeaAndAsksAgain() {
        simCountry("de");
        // A stored personal answer in the EEA is written before launch, so the sheet is skipped,
        // the banner shows and the update-consent item is visible.
        consent().edit().putString("consent", "PERSONAL_CONSENT").putString("location", "IN_EAA_OR_UNKNOWN").commit();
        MainActivity main = follow(launch());
        assertNull("a stored answer is not asked again", dialog());
        assertTrue(adShown(main));
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.update_consent).isVisible());

        // Tapping update-consent removes the stored answer, and the sheet returns with its No
        // consent button.
        shadowOf(main).clickMenuItem(R.id.update_consent);
        settle();
        assertNull(consent().getString("consent", null));
        assertNotNull("the sheet asks again", find(dialog().getWindow().getDecorView(), "No consent"));
    }

    @Test
    public void birthDateGateValidatesTheDate() {
        MainActivity main = follow(launch());
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Each row holds month, day, year and the error the gate must show: an empty day, a
        // two-digit year, 30 February, a birth in the current year, one two years back, and 1800.
        // Each keeps the gate open and records no age check.
        String[][] wrong = {
                {"5", "", "1990", main.getString(R.string.please_enter_valid_date)},
                {"5", "7", "19", main.getString(R.string.year_error)},
                {"2", "30", "1990", main.getString(R.string.please_enter_your_real_birthday)},
                {"5", "7", String.valueOf(year), main.getString(R.string.please_enter_your_real_birthday)},
                {"1", "1", String.valueOf(year - 2), main.getString(R.string.please_enter_your_real_birthday)},
                {"5", "7", "1800", main.getString(R.string.please_enter_your_real_birthday)},
        };
        for (String[] c : wrong) {
            Dialog gate = birthDate(c[0], c[1], c[2]);
            assertTrue(c[2], gate.isShowing());
            assertEquals(c[3], ((TextView) gate.findViewById(R.id.tvErrorMessage)).getText().toString());
            assertFalse(AppSettings.hasAgeCheck());
        }

        // "Done" on a two-digit year fills in 01/01 and the century
        Dialog gate = dialog();
        ((TextView) gate.findViewById(R.id.txtMonth)).setText("");
        ((TextView) gate.findViewById(R.id.txtDay)).setText("");
        TextView txtYear = gate.findViewById(R.id.txtYear);
        txtYear.setText("85");
        // The year field's Done action performs the expansion before OK is tapped, so the text
        // already reads 1985 when it is checked.
        txtYear.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("1985", txtYear.getText().toString());
        gate.findViewById(R.id.btnAgeOk).performClick();
        settle();
        assertFalse(gate.isShowing());
        Calendar born = Calendar.getInstance();
        // The birthdate is read back through the static AppSettings.ageCheckBirthdateDefault and
        // must be 1 January 1985, which is adult enough for AgeGate.isAdult and the banner.
        born.setTimeInMillis(AppSettings.ageCheckBirthdateDefault);
        assertEquals(1985, born.get(Calendar.YEAR));
        assertEquals(Calendar.JANUARY, born.get(Calendar.MONTH));
        assertEquals(1, born.get(Calendar.DAY_OF_MONTH));
        assertTrue(AgeGate.isAdult());
        assertTrue(adShown(main));
    }
}
