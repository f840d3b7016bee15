/*
 * Checks on creation whether to ask the user to rate the app or to upgrade. It may also connect to
 * Play Billing to restore purchases. checkPrompt counts whole days since the last stored prompt
 * time and reads the AppSettings flags: the rate prompt wins, an owned purchase blocks the upgrade
 * prompt, and the upgrade prompt needs 14 days. Every dialog answer clears its matching ask
 * setting. The billing connection opened in onCreate is closed in onDestroy.
 */
package info.selmevia.usageanalyzer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.safedk.android.utils.Logger;

import java.util.Calendar;
import java.util.List;

public class UpgradePromptActivity extends ConsentAdActivity {

    /**
     * Refers to the activity itself. It is used for resources, settings and dialogs only from
     * onCreate onward.
     */
    private Context context = this;

    // google play billing service
    private BillingClient billingClient = null;


    public UpgradePromptActivity(){

    }

    /**
     * A null intent is ignored. ActivityNotFoundException is not caught here, so callers that open
     * outside apps catch it themselves.
     */
    private static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    private void checkPrompt(){
        long lastTime = AppUtils.getLastPromptTime(context);
        Calendar now = Calendar.getInstance();
        Calendar lastPrompt = Calendar.getInstance();
        lastPrompt.setTimeInMillis(lastTime);
        // For example, with the last prompt 20 days back, askRate off, nothing bought and
        // askUpgrade on, the upgrade dialog shows with 20.
        long diff = AppUtils.daysBetween(now.getTime(), lastPrompt.getTime());

        if(AppSettings.askRateDefault){
            if(diff>=1) {
                showRateDialog();
            }
        }else if(AppSettings.buyRemoveAdDefault || AppSettings.buyFullAppDefault){
            // no upgrade prompt once bought
        }else{
            // not pro version
            if(AppSettings.askUpgradeDefault && diff>=14){
                // The day count fills the app_urge_upgrade message.
                showUpgradeDialog((int)diff);
            }
        }
    }

    private void setupBilling(){
        billingClient = BillingClient.newBuilder(this)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

                    }
                }).enablePendingPurchases().build();

        // start billing client setup
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Purchases are restored only once setup reports OK. A disconnect is ignored and
                // is not retried.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    UpgradeActivity.restorePurchases(UpgradePromptActivity.this, billingClient, null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }


    private void showUpgradeDialog(final int days){
        final String title = context.getString(R.string.upgrade_now);
        final String message = context.getString(R.string.app_urge_upgrade, days);
        String yesBtnStr = context.getString(R.string.yes);
        String noBtnStr = context.getString(R.string.no);



        // Yes, No and dismissal all clear askUpgrade, so any response, even closing the dialog
        // without a button, stops this prompt.
        final DialogInterface.OnClickListener yesBtn = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // yes, upgrade and unlock
                AppSettings.getInstance(context).setAskUpgrade(false);

                Intent t = new Intent();
                t.setClass(context, UpgradeActivity.class);
                startActivitySafely(UpgradePromptActivity.this, t);

            }
        };

        final DialogInterface.OnClickListener noBtn = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // no, do not show it anymore
                AppSettings.getInstance(context).setAskUpgrade(false);
            }
        };

        final DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                AppSettings.getInstance(context).setAskUpgrade(false);
            }
        };



        AppUtils.showDialogWithDismiss(context, title, message, yesBtnStr, noBtnStr, yesBtn, noBtn, onDismiss);

    }

    private void showRateDialog(){

        String title = context.getString(R.string.rate);
        String message = context.getString(R.string.do_you_rate);
        String yesBtnStr = context.getString(R.string.yes);
        String noBtnStr = context.getString(R.string.no);

        DialogInterface.OnClickListener yesBtn = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                final String packageName = getPackageName();
                // Opens the store listing for this package. If no app handles the market URI, the
                // exception is caught and askRate is still cleared.
                Uri uri = Uri.parse("market://details?id=" + packageName);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);

                try {
                    startActivitySafely(UpgradePromptActivity.this, i);
                } catch (ActivityNotFoundException e) {
                }

                AppSettings.getInstance(context).setAskRate(false);

            }
        };

        DialogInterface.OnClickListener noBtn = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // no, do not show it anymore
                AppSettings.getInstance(context).setAskRate(false);

            }
        };



        AppUtils.showDialog(context, title, message, yesBtnStr, noBtnStr, yesBtn, noBtn);

    }

    /**
     * billingClient is null when onCreate skipped billing setup, and then there is nothing to
     * close.
     */
    private void endBilling() {
        try {
            // close billing
            if (billingClient != null)
                billingClient.endConnection();
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies the theme before billing setup and before any prompt dialog is built.
        AppUtils.applyActivityTheme(context, this);

        if(AppUtils.shouldSetupBilling(this)) {
            setupBilling();
        }

        checkPrompt();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        endBilling();
    }
}
