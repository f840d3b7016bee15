package info.selmevia.usageanalyzer;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.michaelflisar.gdprdialog.GDPRSetup;
import com.michaelflisar.gdprdialog.g_2;

/**
 * Receives the callbacks of the consent dialog library. The setup it passes on is built in
 * onCreate.
 */
public class ConsentActivity extends AppCompatActivity implements com.michaelflisar.gdprdialog.b_2.c {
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
    public void a(com.michaelflisar.gdprdialog.f_2 consentInfo, boolean userNeedsConsent) {
        Log.d("usageAnalyzer", "*** Ad onConsentInfoUpdate");
    }

    /**
     * on consent needs to be requested
     *
     * @param request the request data
     */
    @Override
    public void b(com.michaelflisar.gdprdialog.helper.a_2 request) {
        Log.d("usageAnalyzer", "*** Ad onConsentNeedsToBeRequested");
        // A finishing activity skips the call below and leaves App.started unchanged.
        if (!isFinishing()) {
            App.started = true;
            com.michaelflisar.gdprdialog.b_2.f().m(this, gdprSetup, request.a());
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
        String pib_baseUrl = context.getString(R.string.privacy_policy_url);
        return new GDPRSetup(g_2.h, g_2.g, g_2.i)
                .L(pib_baseUrl)
                .y(true)
                .J(true)
                .C(R.style.AppThemeForGdprBottomSheet)
                .E(false)
                .F(true)
                .A(com.michaelflisar.gdprdialog.l_2.f)
                .z(true)
                .G(true)
                .M(true)
                .I(false)
                .N(false);
    }

    /**
     * onCreate
     *
     * @param savedInstanceState saved in state bundle
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        com.michaelflisar.gdprdialog.b_2.f().h(this);

        // configure the consent dialog
        gdprSetup = createGdprSetup(this);

        // check whether the consent needs to be shown
        com.michaelflisar.gdprdialog.b_2.f().c(this, gdprSetup);
    }
}
