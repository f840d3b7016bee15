// Stand-in for the GDPR dialog library (not served here): consent kept in SharedPreferences "gdpr_consent", location found offline.
package com.michaelflisar.gdprdialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class GDPR {
    private static final List<String> EEA_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK",
            "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO",
            "SK", "SI", "ES", "SE", "IS", "LI", "NO");
    private static GDPR instance;
    private Context context;

    public interface IGDPRCallback {
        void onConsentNeedsToBeRequested(GDPRPreperationData data);

        void onConsentInfoUpdate(GDPRConsentState consentState, boolean isNewState);
    }

    public static synchronized GDPR getInstance() {
        if (instance == null) {
            instance = new GDPR();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("gdpr_consent", Context.MODE_PRIVATE);
    }

    public GDPRConsentState getConsentState() {
        SharedPreferences prefs = prefs();
        return new GDPRConsentState(GDPRConsent.valueOf(prefs.getString("consent", GDPRConsent.UNKNOWN.name())),
                GDPRLocation.valueOf(prefs.getString("location", GDPRLocation.UNDEFINED.name())));
    }

    private GDPRConsentState saveConsentState(GDPRConsent consent, GDPRLocation location) {
        prefs().edit().putString("consent", consent.name()).putString("location", location.name()).apply();
        return new GDPRConsentState(consent, location);
    }

    public void resetConsent() {
        prefs().edit().clear().apply();
    }

    public <T extends AppCompatActivity & IGDPRCallback> void checkIfNeedsToBeShown(final T activity, final GDPRSetup setup) {
        final GDPRConsentState state = getConsentState();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (state.getConsent() != GDPRConsent.UNKNOWN) {
                    activity.onConsentInfoUpdate(state, false);
                    return;
                }
                GDPRLocation location = findLocation(setup);
                if (location == GDPRLocation.NOT_IN_EAA) {
                    activity.onConsentInfoUpdate(saveConsentState(GDPRConsent.AUTOMATIC_PERSONAL_CONSENT, location), true);
                } else {
                    activity.onConsentNeedsToBeRequested(new GDPRPreperationData(location));
                }
            }
        });
    }

    private GDPRLocation findLocation(GDPRSetup setup) {
        // Only the telephony and locale checks find a country here; any other check in the list is
        // passed over, whereas the library can also find the location over the network.
        for (GDPRLocationCheck check : setup.locationChecks) {
            String country = null;
            if (check == GDPRLocationCheck.TELEPHONY_MANAGER) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    country = tm.getSimCountryIso();
                    if (country == null || country.isEmpty()) {
                        country = tm.getNetworkCountryIso();
                    }
                }
            } else if (check == GDPRLocationCheck.LOCALE) {
                country = Locale.getDefault().getCountry();
            }
            if (country != null && !country.isEmpty()) {
                return EEA_COUNTRIES.contains(country.toUpperCase(Locale.US))
                        ? GDPRLocation.IN_EAA_OR_UNKNOWN : GDPRLocation.NOT_IN_EAA;
            }
        }
        return GDPRLocation.IN_EAA_OR_UNKNOWN;
    }

    public void showDialog(AppCompatActivity activity, GDPRSetup setup, GDPRLocation location) {
        BottomSheetDialog dialog = new BottomSheetDialog(activity, setup.customDialogTheme);
        int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        StringBuilder names = new StringBuilder();
        for (GDPRNetwork network : setup.networks) {
            names.append(names.length() > 0 ? ", " : "").append(network.getName());
        }
        TextView text = new TextView(activity);
        // Fixed English wording here, unlike the library, which builds its dialog from its own
        // layouts and translated string resources.
        text.setText("This app is paid for by ads from our partners (" + names + "). May they use data from this"
                + " device to show you personalised ads? You can change your choice later.\n\nPrivacy policy: "
                + setup.privacyPolicy);
        Linkify.addLinks(text, Linkify.WEB_URLS);
        layout.addView(text);
        addChoice(activity, dialog, layout, "Yes, personalised ads", GDPRConsent.PERSONAL_CONSENT, location);
        addChoice(activity, dialog, layout, "Only non-personalised ads", GDPRConsent.NON_PERSONAL_CONSENT_ONLY, location);
        if (setup.allowNoConsent) {
            addChoice(activity, dialog, layout, "No consent", GDPRConsent.NO_CONSENT, location);
        }
        dialog.setContentView(layout);
        dialog.setCancelable(!setup.forceSelection);
        dialog.show();
    }

    private void addChoice(final AppCompatActivity activity, final BottomSheetDialog dialog, LinearLayout layout,
                           String label, final GDPRConsent consent, final GDPRLocation location) {
        Button button = new Button(activity);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                GDPRConsentState state = saveConsentState(consent, location);
                if (activity instanceof IGDPRCallback) {
                    ((IGDPRCallback) activity).onConsentInfoUpdate(state, true);
                }
            }
        });
        layout.addView(button);
    }
}
