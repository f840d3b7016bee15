/*
 * Robolectric tests that drive the upgrade store screen and read its product list row by row. The
 * first test makes the usage-access settings intent resolve, queues a remove_ad purchase in
 * BillingClient and opens the store from the main menu. It then clicks the remove_ad buy button
 * and checks that neither paid flag gets set. The second test starts the store for a user already
 * flagged as a remove_ad buyer. The third runs without the PlayServicesPresent shadow, so the Play
 * services check does not succeed. rows flattens the list so a whole product list compares in one
 * assertEquals.
 */
package info.selmevia.usageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The Store (UpgradeActivity) over the billing stand-in. */
public class StoreTest extends AppTestBase {

    /** Play services present on the device. */
    @Implements(GoogleApiAvailabilityLight.class)
    public static class PlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * Each row comes from the adapter's getView with no recycled view, so it reads what the
     * adapter renders, not what the ListView has laid out; two products give e.g. "all_feature
     * /Item all_feature|remove_ad /Item remove_ad|".
     */
    static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            s.append(((TextView) row.findViewById(R.id.tvName)).getText()).append('/')
                    .append(((TextView) row.findViewById(R.id.tvDescription)).getText()).append('|');
        }
        return s.toString();
    }

    @Test
    @Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
    public void storeListsProductsAndAPurchaseLeavesTheAppUnpaid() throws Exception {
        // the usage-access settings screen resolves, so the all-features product is offered
        ResolveInfo settings = new ResolveInfo();
        // The package manager can only hand this entry back for the intent once it carries an
        // activity name, a package and application info.
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.name = "UsageAccessSettings";
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.applicationInfo = new ApplicationInfo();
        settings.activityInfo.applicationInfo.packageName = "com.android.settings";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), settings);
        // The purchase is in place before the store starts; the checks after the buy click expect
        // that it leaves both paid flags false.
        BillingClient.addPurchaseForTest(new Purchase("{\"productId\":\"remove_ad\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"t1\"}", "c2lnbmF0dXJl"));

        MainActivity main = StartTest.startFromLauncher();
        MainMenuTest.tap(main, R.id.action_store);
        // The menu tap only records the intent, so the store is built from that intent to start it
        // as the menu would.
        Intent next = shadowOf(main).getNextStartedActivity();
        UpgradeActivity store = Robolectric.buildActivity(UpgradeActivity.class, next).setup().get();
        // The product rows are only read after idle() has run the pending work.
        idle();
        ListView list = store.findViewById(R.id.lvProduct);
        assertEquals("all_feature /Item all_feature|remove_ad /Item remove_ad|", rows(list));
        // Row 1 is remove_ad, following the order asserted just above.
        Button buy = list.getAdapter().getView(1, null, list).findViewById(R.id.btnBuy);
        assertTrue(buy.getText().length() > 0 && buy.isEnabled());

        buy.performClick();
        idle();
        assertFalse(AppSettings.buyRemoveAdDefault);
        assertFalse(AppSettings.getInstance(store).isBuyRemoveAd());
        assertFalse(AppSettings.getInstance(store).isBuyFullApp());
        // After the click the remove_ad button stays enabled, matching the unpaid flags.
        assertTrue(list.getAdapter().getView(1, null, list).findViewById(R.id.btnBuy).isEnabled());
    }

    @Test
    @Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
    public void donationIsOfferedOnlyToBuyersAndAllFeaturesOnlyWithUsageAccess() {
        // Marks remove_ad as bought before the store starts. No usage-access entry is registered
        // here, so all_feature is missing and donation_repeat appears instead.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setBuyRemoveAd(true);
        UpgradeActivity store = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        idle();
        assertEquals("remove_ad /Item remove_ad|donation_repeat /Item donation_repeat|",
                rows((ListView) store.findViewById(R.id.lvProduct)));
    }

    @Test
    public void withoutPlayServicesTheStoreShowsItsMessage() {
        // Without the shadow the availability check does not return SUCCESS, so no products load
        // and the empty view shows the message.
        UpgradeActivity store = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        idle();
        assertEquals(0, ((ListView) store.findViewById(R.id.lvProduct)).getAdapter().getCount());
        assertEquals("Google Play Service is unavailable (invalid).",
                ((TextView) store.findViewById(R.id.emptyView)).getText().toString());
    }
}
