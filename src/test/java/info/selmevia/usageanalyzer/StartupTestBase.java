/*
 * Shared helpers for the start-up tests, built on AppTestBase. Each test starts from installedNow,
 * which sets ctx, resets the install time to now and turns off both AppLovin privacy flags.
 * launch() builds AgeActivity and settles. follow() takes the intent the age screen started and
 * builds MainActivity from it. dialog(), find(), answer() and birthDate() then act on the latest
 * showing dialog, while adShown and settingsAdRow search view trees for ad views.
 */
package info.selmevia.usageanalyzer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinPrivacySettings;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Helpers for the start-up jobs: the launcher, the consent sheet, the birth-date gate, ad views. */
public abstract class StartupTestBase extends AppTestBase {
    /**
     * The application context, set again before every test and used by subclass tests and the
     * helpers.
     */
    Context ctx;

    @Before
    public void installedNow() {
        ctx = RuntimeEnvironment.getApplication();
        // the prompts count days from the install time (Robolectric's is 0)
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).firstInstallTime = System.currentTimeMillis();
        // Both AppLovin flags start false, so a test that asserts consent or do-not-sell is true
        // sees only what the app set.
        AppLovinPrivacySettings.setHasUserConsent(false, ctx);
        AppLovinPrivacySettings.setDoNotSell(false, ctx);
    }

    /**
     * Sets the SIM country that the consent sheet's region check reads. Tests that never call it
     * leave the SIM country unchanged.
     */
    void simCountry(String iso) {
        shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(iso);
    }

    /** Runs the main looper while the app's worker threads (age mock, AppLovin waiter) finish. */
    static void settle() {
        // Thirty rounds of a 50 ms sleep followed by idle() give about 1.5 s of wall time for
        // background threads to post their results. An interrupt is rethrown unchecked so the test
        // fails.
        for (int i = 0; i < 30; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    static AgeActivity launch() {
        // setup() drives the activity to resumed, and settle() then lets the age check finish
        // before the caller reads flags or the next intent.
        AgeActivity age = Robolectric.buildActivity(AgeActivity.class).setup().get();
        settle();
        return age;
    }

    static MainActivity follow(AgeActivity age) {
        // Fails the test when the age screen started nothing, as happens for blocking answers.
        Intent next = shadowOf(age).getNextStartedActivity();
        assertNotNull("the age check opens the main screen", next);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle();
        return main;
    }

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns the latest dialog only while it is showing, so a dismissed sheet or gate reads
        // as null.
        return d != null && d.isShowing() ? d : null;
    }

    static View find(View v, String text) {
        // A depth-first search for the first TextView, Buttons included, whose text equals the
        // label exactly. It returns null when nothing matches.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Taps an answer of the consent sheet. */
    static void answer(String label) {
        // The match is cast to Button, so the label must belong to a Button on the showing dialog.
        // A missing label or dialog throws.
        Button b = (Button) find(dialog().getWindow().getDecorView(), label);
        b.performClick();
        settle();
    }

    /** Fills the birth-date gate and taps OK; returns the gate. */
    static Dialog birthDate(String month, String day, String year) {
        // Acts on whichever dialog is showing, so the birth-date gate must be open. The gate is
        // returned even after OK so that callers can check isShowing.
        Dialog gate = dialog();
        ((TextView) gate.findViewById(R.id.txtMonth)).setText(month);
        ((TextView) gate.findViewById(R.id.txtDay)).setText(day);
        ((TextView) gate.findViewById(R.id.txtYear)).setText(year);
        gate.findViewById(R.id.btnAgeOk).performClick();
        settle();
        return gate;
    }

    static boolean adShown(android.app.Activity activity) {
        return adShown(activity.getWindow().getDecorView());
    }

    /** A shown ad view of the stand-in (its placeholder) is on the screen or in the row. */
    static boolean adShown(View v) {
        // A MaxAdView counts only if isShown, meaning it and all its ancestors are visible and
        // attached. Its children are not searched.
        if (v instanceof MaxAdView) return v.isShown();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (adShown(((ViewGroup) v).getChildAt(i))) return true;
            }
        }
        return false;
    }

    /** The bound row of the settings list that holds the ad preference, or null. */
    static View settingsAdRow(AppPreferenceActivity prefs) {
        // The settings RecyclerView binds no rows until it is measured and laid out, so it gets a
        // 1080 × 4000 pixel frame before its children are scanned for tvAdText.
        RecyclerView list = findList(prefs.getWindow().getDecorView());
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        settle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.tvAdText) != null) return list.getChildAt(i);
        }
        return null;
    }

    static RecyclerView findList(View v) {
        // A depth-first search for the first RecyclerView in the tree. It returns null when there
        // is none.
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = findList(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }
}
