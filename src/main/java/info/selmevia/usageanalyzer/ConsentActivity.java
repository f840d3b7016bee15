package info.selmevia.usageanalyzer;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.michaelflisar.gdprdialog.GDPRSetup;
import com.michaelflisar.gdprdialog.GDPRDefinitions;

/**
 * Receives the callbacks of the consent dialog library. The setup it passes on is built in
 * onCreate.
 */
public class ConsentActivity extends AppCompatActivity implements com.michaelflisar.gdprdialog.GDPR.IGDPRCallback {
    /**
     * Stays null until onCreate assigns it, so a callback that arrives earlier would pass null on.
     */
    private GDPRSetup gdprSetup = null;

    /**
     * on consent info update
     *
     * @param consentInfo consent info
     * @param userNeedsConsent user needs consent or not
     */
    @Override
    public void onConsentInfoUpdate(com.michaelflisar.gdprdialog.GDPRConsentState consentInfo, boolean userNeedsConsent) {
        Log.d("usageAnalyzer", "*** Ad onConsentInfoUpdate");
    }

    /**
     * on consent needs to be requested
     *
     * @param request the request data
     */
    @Override
    public void onConsentNeedsToBeRequested(com.michaelflisar.gdprdialog.helper.GDPRPreperationData request) {
        Log.d("usageAnalyzer", "*** Ad onConsentNeedsToBeRequested");
        // A finishing activity skips the call below and leaves App.started unchanged.
        if (!isFinishing()) {
            App.started = true;
            com.michaelflisar.gdprdialog.GDPR.getInstance().showDialog(this, gdprSetup, request.getLocation());
        }
    }

    /**
     * create the consent dialog setup (only the behavior is configured here)
     *
     * @param context a context instance
     * @return a new consent dialog setup
     */
    public GDPRSetup createGdprSetup(Context context) {
        // The privacy policy address is read from string resources rather than written in code.
        String privacyPolicyUrl = context.getString(R.string.privacy_policy_url);
        return new GDPRSetup(GDPRDefinitions.APPLOVIN, GDPRDefinitions.FACEBOOK, GDPRDefinitions.UNITY)
                .withPrivacyPolicy(privacyPolicyUrl)
                .withAllowNoConsent(true)
                .withPaidVersion(true)
                .withCustomDialogTheme(R.style.AppThemeForGdprBottomSheet)
                .withExplicitAgeConfirmation(false)
                .withExplicitNonPersonalisedConfirmation(true)
                .withCheckRequestLocation(com.michaelflisar.gdprdialog.GDPRLocationCheck.DEFAULT)
                .withBottomSheet(true)
                .withForceSelection(true)
                .withShortQuestion(true)
                .withNoToolbarTheme(false)
                .withShowPaidOrFreeInfoText(false);
    }

    /**
     * onCreate
     *
     * @param savedInstanceState saved in state bundle
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        com.michaelflisar.gdprdialog.GDPR.getInstance().init(this);

        // configure the consent dialog
        gdprSetup = createGdprSetup(this);

        // check whether the consent needs to be shown
        com.michaelflisar.gdprdialog.GDPR.getInstance().checkIfNeedsToBeShown(this, gdprSetup);
    }
}
