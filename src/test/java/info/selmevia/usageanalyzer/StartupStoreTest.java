/*
 * Robolectric tests for the store work done at start-up: restoring purchases from BillingClient,
 * and the rate and upgrade prompts, which are timed from the package's first install time.
 * startOnDay moves that time back by whole days and builds MainActivity directly, without the age
 * screen, so each call is one more app start. The class-level Config adds
 * StoreTest.PlayServicesPresent as a shadow. The prompt test relies on its calls running in order,
 * because declining the rate prompt and accepting the upgrade both clear AppSettings flags that
 * later starts read.
 */
package info.selmevia.usageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** J7: the purchase restore at start and the rate and upgrade prompts of UpgradePromptActivity. */
@Config(shadows = StoreTest.PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class StartupStoreTest extends StartupTestBase {

    /**
     * Sets the install time that many days back plus one extra minute, so the elapsed time is
     * always just past the whole-day count. For 15, that is 15 × 86400000 + 60000 ms before now.
     */
    private MainActivity startOnDay(int days) {
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - days * 86400000L - 60000L;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    @Test
    public void restoreGrantsNoPurchaseWithoutAValidSignature() throws Exception {
        AppSettings settings = AppSettings.getInstance(ctx);
        settings.setBuyRemoveAd(true);
        settings.setBuyFullApp(true);
        // The billing client reports a remove_ad purchase whose signature does not verify. The
        // restore must then clear both purchase flags set above, the static default included.
        BillingClient.addPurchaseForTest(new Purchase("{\"productId\":\"remove_ad\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-1\"}", "c2lnbmF0dXJl"));
        startOnDay(0);
        assertFalse(settings.isBuyRemoveAd());
        assertFalse(settings.isBuyFullApp());
        assertFalse(AppSettings.buyRemoveAdDefault);
    }

    @Test
    public void rateAfterADayThenOneUpgradePromptAfterFourteenDays() {
        startOnDay(0);
        assertNull("nothing on the first day", dialog());

        startOnDay(1);
        AlertDialog rate = (AlertDialog) dialog();
        assertEquals(ctx.getString(R.string.do_you_rate), ((TextView) rate.findViewById(android.R.id.message)).getText().toString());
        // Declining the rate prompt on day 1 clears askRate, so later starts show no rate prompt.
        rate.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(AppSettings.getInstance(ctx).isAskRate());

        startOnDay(13);
        assertNull("no prompt before 14 days", dialog());

        MainActivity main = startOnDay(15);
        AlertDialog upgrade = (AlertDialog) dialog();
        // On day 15 the upgrade text is formatted with 15, the days since install. Accepting opens
        // UpgradeActivity and clears askUpgrade, so day 30 shows nothing.
        assertEquals(ctx.getString(R.string.app_urge_upgrade, 15), ((TextView) upgrade.findViewById(android.R.id.message)).getText().toString());
        upgrade.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), store.getComponent().getClassName());
        assertFalse(AppSettings.getInstance(ctx).isAskUpgrade());

        startOnDay(30);
        assertNull("asked once only", dialog());
    }
}
