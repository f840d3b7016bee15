/*
 * Checks where ads appear after the startup flow: the banner of a secondary screen and the ad row
 * in settings. It covers three users: a consenting adult, a user who declines consent, and a buyer
 * of ad removal. Each test walks the launch with StartupTestBase helpers first, because the
 * answers given there decide what the later screens show.
 */
package info.selmevia.usageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.ads.MaxAdView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J5: the banner of the secondary screens (setupAds) and the MREC row of the settings. */
public class StartupAdsTest extends StartupTestBase {

    private AppSummaryActivity summary() {
        // App.summaryItem is static and the activity is built without an intent, so the item
        // naming this app's own package is set before the screen is built.
        App.summaryItem = new AppUsageItem();
        App.summaryItem.packageName = ctx.getPackageName();
        AppSummaryActivity screen = Robolectric.buildActivity(AppSummaryActivity.class).setup().get();
        settle();
        return screen;
    }

    private View settingsAd() {
        // Returns the settings ad row, which is null when the screen leaves that row out.
        return settingsAdRow(Robolectric.buildActivity(AppPreferenceActivity.class).setup().get());
    }

    @Test
    public void afterConsentTheOtherScreensAndTheSettingsShowAds() {
        follow(launch());
        birthDate("6", "20", "1980");
        assertTrue(adShown(summary()));
        View row = settingsAd();
        assertNotNull(row);
        assertTrue("the MREC fills the row", adShown(row));
    }

    private static int adViews(View v) {
        // Counts MaxAdView instances anywhere under the view, nested ones included.
        int n = v instanceof MaxAdView ? 1 : 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            n += adViews(((ViewGroup) v).getChildAt(i));
        }
        return n;
    }

    @Test
    public void aReboundSettingsRowHoldsOneAdView() {
        follow(launch());
        birthDate("6", "20", "1980");
        AppPreferenceActivity prefs = Robolectric.buildActivity(AppPreferenceActivity.class).setup().get();
        assertEquals(1, adViews(settingsAdRow(prefs)));
        // Forcing the list to rebind its rows must keep a single ad view in the row, not add a
        // second one.
        findList(prefs.getWindow().getDecorView()).getAdapter().notifyDataSetChanged();
        View row = settingsAdRow(prefs);
        assertEquals(1, adViews(row));
        assertTrue(adShown(row));
    }

    @Test
    public void withoutConsentTheOtherScreensAndTheSettingsShowNone() {
        // The country is set before the launch so the whole startup flow runs with it.
        simCountry("de");
        follow(launch());
        answer("No consent");
        AppSummaryActivity screen = summary();
        assertFalse(adShown(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.adRelativeLayout).getVisibility());
        View row = settingsAd();
        assertNotNull(row);
        assertFalse(adShown(row));
        // The row stays, but shows neither an ad nor its placeholder text.
        assertFalse("no empty ad placeholder", row.findViewById(R.id.tvAdText).isShown());
    }

    @Test
    public void aRemoveAdBuyerSeesNoAd() {
        AppSettings.getInstance(ctx).setBuyRemoveAd(true);
        MainActivity main = follow(launch());
        // A buyer is asked neither for consent nor for a birth date, and the settings screen has
        // no ad row at all.
        assertNull("no consent or birth-date question", dialog());
        assertFalse(adShown(main));
        assertEquals(View.GONE, main.findViewById(R.id.adRelativeLayout).getVisibility());
        assertFalse(adShown(summary()));
        assertNull(settingsAd());
    }
}
