/*
 * Turns GDPR dialog results into ad-consent state. handleConsentResult maps each consent outcome
 * to three shared static flags, the outside-EEA setting and the AppLovin user-consent flag, then
 * runs the caller's callbacks. The flags last for the process and are read by canShowAds and
 * ensureConsent, so those two reflect the user's choice only after handleConsentResult has run.
 * Granting goes through grantConsent and refusing through rejectConsent. Non-personal or automatic
 * consent may pass through the age-gate dialog, which then takes over the callbacks.
 * buildGdprSetup builds a dialog configuration, and handleConsentResult passes its own setup
 * argument on when a stored refusal reopens the dialog.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.michaelflisar.gdprdialog.GDPRSetup;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsent;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.GDPRDefinitions;
import com.michaelflisar.gdprdialog.GDPRLocation;
import com.michaelflisar.gdprdialog.GDPRLocationCheck;

import info.selmevia.age.AgeVerifier;

public class GdprConsentManager {
    public GdprConsentManager() {
    }

    /**
     * Set by each handleConsentResult call that has a non-null context, including outcomes that
     * fall to default; nothing here clears it.
     */
    public static boolean consentFlowStarted;
    /**
     * True after personal or automatic consent and false after non-personal or no consent;
     * ensureConsent uses it to choose full consent.
     */
    public static boolean personalConsent;
    /**
     * Starts true and stays true until an outcome other than NO_CONSENT arrives; ensureConsent
     * takes the non-personal path only when it is false.
     */
    public static boolean consentRequired = true;

    /**
     * Returns true while no consent result has been handled or the last one was NO_CONSENT,
     * provided AgeVerifier.ageVerified is false. Example: after PERSONAL_CONSENT,
     * consentFlowStarted is true and consentRequired false, so the first term is false and the
     * result is false. If ageVerified is true, the result is false in every case.
     */
    public static boolean canShowAds() {
        try {
            return (!consentFlowStarted || consentRequired) && !AgeVerifier.ageVerified;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Writes the outside-EEA flag through AppSettings. Only the AUTOMATIC_PERSONAL_CONSENT cases
     * pass true, and the activity serves only as the context here.
     */
    private static <T extends AppCompatActivity & GDPR.IGDPRCallback> void storeOutsideEea(T activity, boolean value) {
        AppSettings.getInstance(activity).setOutsideEea(value);
    }

    /**
     * Sets AppLovin user consent to false; a null context makes it a no-op.
     */
    private static void clearUserConsent(Context context) {
        if (context == null) return;
        AppLovinPrivacySettings.setHasUserConsent(false, context);
    }

    /**
     * Runs an optional callback and does nothing for null; every callback in this class goes
     * through it.
     */
    public static void runIfPresent(Runnable runnable) {
        if (runnable != null) runnable.run();
    }

    /**
     * Records a dialog result in the static flags and AppLovin, then runs callbacks.
     * consentGranted runs on a grant and consentReset on a refusal. consentHandled runs once the
     * outcome is applied, except for a stored NO_CONSENT; for automatic consent the age-gate
     * dialog may take it over. showGdprDialogForNoConsent affects only the stored NO_CONSENT case,
     * and enableAgeGate affects only the automatic case.
     */
    public static <T extends AppCompatActivity & GDPR.IGDPRCallback> void handleConsentResult(
            GDPRConsentState status,
            boolean isNewState,
            Context context,
            GDPRSetup gdpr,
            T activity,
            Runnable consentGranted,
            Runnable consentReset,
            Runnable consentHandled,
            boolean showGdprDialogForNoConsent,
            boolean enableAgeGate
    ) {
        // A null context returns before any flag changes or any callback runs.
        if (context == null) {
            return;
        }

        // Set before the switch, so even an outcome that hits default leaves canShowAds depending
        // only on consentRequired.
        consentFlowStarted = true;
        // Both branches act the same except for NO_CONSENT. For a new state it runs
        // AppUtils.handleNoConsent and consentHandled. For a stored one, it may reopen the dialog
        // and never runs consentHandled.
        if (isNewState) {
            switch (status.getConsent()) {
                case AUTOMATIC_PERSONAL_CONSENT:
                    // Automatic consent is the only outcome stored as outside the EEA.
                    storeOutsideEea(activity, true);
                    personalConsent = true;
                    consentRequired = false;
                    // consentHandled is passed as the fallback. With the age gate off, it runs
                    // after the grant, as in the other cases.
                    applyAutomaticConsent(context, enableAgeGate, consentGranted, consentHandled);
                    break;
                case PERSONAL_CONSENT:
                    storeOutsideEea(activity, false);
                    personalConsent = true;
                    consentRequired = false;
                    grantConsent(context, consentGranted);
                    runIfPresent(consentHandled);
                    break;
                case NON_PERSONAL_CONSENT_ONLY:
                    storeOutsideEea(activity, false);
                    personalConsent = false;
                    consentRequired = false;
                    applyNonPersonalConsent(context, consentGranted, false);
                    runIfPresent(consentHandled);
                    break;
                case NO_CONSENT:
                    storeOutsideEea(activity, false);
                    personalConsent = false;
                    consentRequired = true;
                    // Clears AppLovin consent and runs consentReset before the app-level
                    // no-consent handling.
                    rejectConsent(context, consentReset);

                    AppUtils.handleNoConsent(context);

                    runIfPresent(consentHandled);
                    break;
                // Any other consent value changes no flag besides consentFlowStarted and runs no
                // callback.
                default:
                    return;
            }
            return;
        }

        switch (status.getConsent()) {
            case AUTOMATIC_PERSONAL_CONSENT:
                storeOutsideEea(activity, true);
                personalConsent = true;
                consentRequired = false;
                applyAutomaticConsent(context, enableAgeGate, consentGranted, consentHandled);
                break;
            case PERSONAL_CONSENT:
                storeOutsideEea(activity, false);
                personalConsent = true;
                consentRequired = false;
                grantConsent(context, consentGranted);
                runIfPresent(consentHandled);
                break;
            case NON_PERSONAL_CONSENT_ONLY:
                storeOutsideEea(activity, false);
                personalConsent = false;
                consentRequired = false;
                applyNonPersonalConsent(context, consentGranted, false);
                runIfPresent(consentHandled);
                break;
            case NO_CONSENT:
                storeOutsideEea(activity, false);
                personalConsent = false;
                consentRequired = true;
                rejectConsent(context, consentReset);
                // Runs only for a stored refusal and only when the caller asks; showGdprDialog
                // checks the state again and also checks that the activity is not finishing.
                if (showGdprDialogForNoConsent) {
                    showGdprDialog(status, isNewState, gdpr, activity);
                }
                break;
            default:
                return;
        }
    }

    /**
     * Only the privacy policy URL varies per call; every other dialog option is fixed here.
     */
    public static GDPRSetup buildGdprSetup(String privacyPolicyUrl) {
        // Passes APPLOVIN and ADMOB as the networks. withAllowNoConsent(true) makes NO_CONSENT a
        // possible result, and handleConsentResult handles it in its own case.
        return new GDPRSetup(GDPRDefinitions.APPLOVIN, GDPRDefinitions.ADMOB)
                .withPrivacyPolicy(privacyPolicyUrl)
                .withAllowNoConsent(true)
                .withPaidVersion(true)
                .withCustomDialogTheme(R.style.AppThemeForGdprBottomSheet)
                .withExplicitAgeConfirmation(false)
                .withExplicitNonPersonalisedConfirmation(true)
                .withCheckRequestLocation(GDPRLocationCheck.DEFAULT)
                .withBottomSheet(true)
                .withForceSelection(true)
                .withShortQuestion(true)
                .withNoToolbarTheme(false)
                .withShowPaidOrFreeInfoText(false);
    }

    /**
     * Decides whether the caller may go on and, if so, applies the consent recorded in the static
     * flags. It returns true for a null callback without doing anything. It returns false while
     * canShowAds is true or the age check fails, and true otherwise.
     */
    public static boolean ensureConsent(Context context, Runnable consentGranted) {
        if (consentGranted == null) {
            return true;
        }
        if (canShowAds()) {
            return false;
        }

        // Defaults to adult; the age gate is asked only when the outside-EEA default is set and a
        // birthdate is stored.
        boolean isAdult = true;
        if (AppSettings.outsideEeaDefault && AppSettings.hasBirthdateRecorded()) {
            isAdult = AgeGate.isAdult();
        }

        // Without the outside-EEA default and personal consent, a recorded age check decides alone
        boolean proceed;
        if (!AppSettings.outsideEeaDefault && !personalConsent && AppSettings.hasAgeCheck()) {
            proceed = AgeGate.isAdult();
        } else {
            proceed = isAdult;
        }
        // Example: default off, no personal consent, age check stored: the result of
        // AgeGate.isAdult() alone decides. Default on, birthdate stored: isAdult decides. Any
        // other case proceeds.
        if (!proceed) {
            return false;
        }

        // Full consent applies when the outside-EEA default is set or after personal consent.
        // Non-personal consent applies only once consent is no longer required. If none of these
        // match, no callback runs but true is still returned.
        if (AppSettings.outsideEeaDefault) {
            grantConsent(context, consentGranted);
        } else if (personalConsent) {
            grantConsent(context, consentGranted);
        } else if (!consentRequired) {
            applyNonPersonalConsent(context, consentGranted, false);
        }
        return true;
    }

    /**
     * Reopens the dialog only for a stored NO_CONSENT with a live activity. Any exception is
     * printed and swallowed, so the caller gets no failure signal.
     */
    private static <T extends AppCompatActivity & GDPR.IGDPRCallback> void showGdprDialog(GDPRConsentState status, boolean isNewState, GDPRSetup gdpr, T activity) {
        try {
            if (!isNewState && status.getConsent() == GDPRConsent.NO_CONSENT && activity != null && !activity.isFinishing()) {
                // Set before showDialog, so it is already true even if showDialog throws.
                App.started = true;
                // The location is passed as IN_EAA_OR_UNKNOWN instead of being checked again.
                GDPR.getInstance().showDialog(activity, gdpr, GDPRLocation.IN_EAA_OR_UNKNOWN);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With the age gate on, a missing birthdate hands both callbacks to the age-gate dialog.
     * Without the gate, consent is granted directly and the fallback runs after it.
     */
    private static void applyAutomaticConsent(Context context, boolean enableAgeGate, Runnable consentGranted, Runnable fallbackAction) {
        if (enableAgeGate) {
            // loadSettings runs before the static hasBirthdateRecorded check reads the settings.
            AppSettings.getInstance(context).loadSettings();
            if (!AppSettings.hasBirthdateRecorded()) {
                // Both callbacks go to the age-gate dialog; nothing here runs them or sets
                // AppLovin consent.
                AgeGate.showAgeGateDialog(context, consentGranted, fallbackAction, true);
            } else {
                // With a stored birthdate the callbacks run directly, but AppLovin consent is not
                // set to true on this path.
                runIfPresent(consentGranted);
                runIfPresent(fallbackAction);
            }
        } else {
            // These match the flag values both callers have already set.
            personalConsent = true;
            consentRequired = false;
            grantConsent(context, consentGranted);
            runIfPresent(fallbackAction);
        }
    }

    private static void rejectConsent(Context context, Runnable consentReset) {
        if (context != null) {
            AppLovinPrivacySettings.setHasUserConsent(false, context);
        }
        // consentReset runs even when context is null; only the AppLovin call needs the context.
        runIfPresent(consentReset);
    }

    private static void grantConsent(Context context, Runnable consentGranted) {
        if (context != null) {
            AppLovinPrivacySettings.setHasUserConsent(true, context);
            // Unlike rejectConsent, a null context skips the callback too, so consentGranted never
            // runs without a context.
            runIfPresent(consentGranted);
        }
    }

    /**
     * Clears AppLovin consent, then either asks the age gate or runs consentGranted directly. A
     * null context does nothing at all, and every shown caller passes false for
     * showDialogIfNeeded.
     */
    private static void applyNonPersonalConsent(Context context, Runnable consentGranted, boolean showDialogIfNeeded) {
        if (context != null) {
            // Consent is cleared before the age check, so it is already false while the dialog is
            // open.
            clearUserConsent(context);
            AppSettings.getInstance(context).loadSettings();
            if (!AppSettings.hasAgeCheck()) {
                // When no age check is recorded, the age gate receives consentGranted and no
                // fallback.
                AgeGate.showAgeGateDialog(context, consentGranted, null, showDialogIfNeeded);
            } else {
                runIfPresent(consentGranted);
            }
        }
    }

    private void doNothing() {
    }
}
