/*
 * Runs an in-app store screen. It checks that Play services are available, connects a
 * BillingClient, requests details for a list of one-time product IDs, and shows them in a ListView
 * through ProductAdapter, which is backed by the shared products list. Query results, purchase
 * updates and restored purchases all change ProductInfo entries in products and then post a redraw
 * through runOnUiThread. Each purchase passes a signature check against getLicenseKey before it is
 * stored as a flag in AppSettings. The donation product is consumed and the others are
 * acknowledged. restorePurchases also clears the remove-ad and full-app flags for SKUs that are
 * not found among verified owned purchases.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class UpgradeActivity extends AppCompatActivity {
    /**
     * Static, so every instance shares it. restorePurchases resets it and appends each verified
     * owned SKU followed by "; ", e.g. owning remove_ad and all_feature gives "remove_ad;
     * all_feature; ".
     */
    public static String purchasedSkus = "";
    /**
     * Set to this at the start of onCreate. initViews dereferences it, and onPurchaseCompleted and
     * recordLastCheckTime return early while it is null.
     */
    private Context activityContext = null;
    private TextView emptyTextView;
    private ListView productList;
    private ProductAdapter productAdapter;
    /**
     * The single list read by ProductAdapter, filled by the query callback and flagged by
     * markOwned and markPending. The adapter is built on this same list, and its getCount and
     * getView read the field directly.
     */
    private List<ProductInfo> products = new ArrayList<>();
    /**
     * Stays null unless Play services report SUCCESS, because only then does
     * startBillingConnection create it; launchPurchaseFlow and endBillingConnection check for
     * null.
     */
    private BillingClient billingClient = null;
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            try {
                // A null BillingResult becomes -1, which is not OK, so the purchase list is
                // ignored.
                int responseCode = billingResult != null ? billingResult.getResponseCode() : -1;
                if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Handed to acknowledgeOrConsume from onPurchaseCompleted; it must be non-null there, because
     * acknowledgeOrConsume skips the acknowledge call when it gets null.
     */
    private AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: recordLastCheckTime reads activityContext, and initViews calls
        // getString on it and would throw if it were null.
        this.activityContext = this;
        AppUtils.initActivity(this, this);
        recordLastCheckTime();
        // The layout must exist before initBilling, or showPlayServicesError and the later
        // refreshes would find no emptyTextView and write no status text.
        setupLayout();
        setupActionBar();
        initBilling();
    }

    /**
     * Returns the GoogleApiAvailabilityLight status code, or -1 when the instance is null or the
     * call throws; showPlayServicesError handles -1 as a case of its own.
     */
    private int checkPlayServices() {
        try {
            GoogleApiAvailabilityLight instance = GoogleApiAvailabilityLight.getInstance();
            if (instance != null) {
                return instance.isGooglePlayServicesAvailable(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Connects billing only on ConnectionResult.SUCCESS. Any other status, including the -1 from
     * checkPlayServices, leaves billingClient null and puts a message in the empty view.
     */
    private void initBilling() {
        int playServicesStatus = checkPlayServices();
        if (playServicesStatus == ConnectionResult.SUCCESS) {
            startBillingConnection();
        } else {
            showPlayServicesError(playServicesStatus);
        }
    }

    /**
     * Builds the client with purchasesUpdatedListener and pending purchases enabled, then starts
     * the asynchronous connection. queryProducts runs only from the setup callback after an OK
     * result, so products are only requested on a connected client.
     */
    private void startBillingConnection() {
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProducts();
                } else {
                    // products is still empty here, so the refresh replaces the loading text with
                    // the no-product message.
                    onBillingSetupFailed(billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Requests details for the IDs from getProductIds and sets the loading text. The response
     * callback rebuilds products, sorts it, restores owned state and refreshes the list.
     */
    private void queryProducts() {
        // The callback only appends, so clearing first keeps a repeated query from duplicating
        // rows.
        products.clear();
        ArrayList<String> productIds = getProductIds();

        try {
            billingClient.queryProductDetailsAsync(
                    buildQueryParams(productIds),
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                             @NonNull List<ProductDetails> productDetailsList) {
                            onProductsLoaded();

                            // Builds one ProductInfo per returned product. An empty list leaves
                            // products empty, and the final refresh then shows the no-product
                            // message.
                            for (ProductDetails product : productDetailsList) {
                                String productId = product.getProductId();
                                String formattedPrice = formatPrice(product.getOneTimePurchaseOfferDetails());
                                String productType = product.getProductType();
                                String title = product.getTitle();
                                // Keeps only the text before the first '(', e.g. "Remove Ads
                                // (app)" becomes "Remove Ads " with its trailing space kept.
                                if (title.contains("(")) {
                                    title = title.substring(0, title.indexOf("("));
                                }
                                String description = product.getDescription();

                                ProductInfo item = new ProductInfo();
                                item.productId = productId;
                                item.title = title;
                                item.description = description;
                                item.formattedPrice = formattedPrice;
                                item.productType = productType;
                                item.productDetails = product;
                                products.add(item);
                            }

                            try {
                                // The repeatable donation is always listed last
                                Collections.sort(products, new Comparator<ProductInfo>() {
                                    @Override
                                    public int compare(ProductInfo o1, ProductInfo o2) {
                                        // Apart from the donation, IDs sort alphabetically, e.g.
                                        // all_feature, remove_ad, then donation_repeat.
                                        if (o1.productId.equals(donationRepeatSku)) {
                                            return 1;
                                        }

                                        if (o2.productId.equals(donationRepeatSku)) {
                                            return -1;
                                        }

                                        return o1.productId.compareTo(o2.productId);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Runs after products is filled, so markOwned and markPending can find
                            // matching rows. The restore query is asynchronous and its callback
                            // does not redraw, so the flags it sets show when the adapter next
                            // redraws, e.g. through notifyAdapter in onResume.
                            restorePurchases(UpgradeActivity.this, billingClient, products);
                            refreshProductList();
                        }
                    });
            // Runs right after the query is dispatched. It changes the text only while products is
            // empty, so a response that has already filled the list is not overwritten.
            showLoadingState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onProductsLoaded() {
    }

    private void onBillingSetupFailed(BillingResult billingResult) {
        refreshProductList();
    }

    /**
     * PURCHASED goes through signature verification in onPurchaseCompleted. PENDING only flags the
     * matching row so its button shows the pending label, and any other state is ignored.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase == null) {
            return;
        }

        int purchaseState = purchase.getPurchaseState();
        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
            onPurchaseCompleted(purchase);
        } else if (purchaseState == Purchase.PurchaseState.PENDING) {
            markPending(products, getPurchaseSku(purchase));
        }
    }

    /**
     * Verifies the purchase JSON and its signature against getLicenseKey before doing anything
     * else. Only then is the purchase acknowledged or consumed, its flag stored and its row marked
     * owned; a failed check shows a toast and changes no state.
     */
    private void onPurchaseCompleted(Purchase purchase) {
        if (this.activityContext == null || purchase == null) {
            return;
        }

        String purchaseData = purchase.getOriginalJson();
        if (purchaseData == null) {
            return;
        }

        if (AppUtils.verifyPurchase(getLicenseKey(), purchaseData, purchase.getSignature())) {
            acknowledgeOrConsume(purchase, billingClient, acknowledgeListener);

            // getPurchaseSku returns "" when the SKU cannot be read, which matches none of the
            // branches below or any row.
            String sku = getPurchaseSku(purchase);
            if (sku.equals(removeAdSku)) {
                AppSettings.getInstance(this).setBuyRemoveAd(true);
                this.showToast(this, this.getString(R.string.ad_removed), Toast.LENGTH_LONG);
            } else if (sku.equals(allFeatureSku)) {
                AppSettings.getInstance(activityContext).setBuyFullApp(true);

                DialogInterface.OnClickListener onClickOk = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
                AppUtils.showMessageDialog(activityContext, activityContext.getString(R.string.store),
                        activityContext.getString(R.string.all_preimum_feature_unlocked),
                        activityContext.getString(R.string.ok),
                        onClickOk, 16);
            } else if (sku.equals(donationRepeatSku)) {
                // The donation stores no setting. acknowledgeOrConsume consumes it so that it can
                // be bought again.
                showToast(activityContext, activityContext.getString(R.string.thankyou_donation), Toast.LENGTH_LONG);
            }

            // Runs for every verified SKU, the donation included, so the donation button stays
            // disabled until the next query rebuilds products.
            markOwned(products, sku);
            refreshProductList();
        } else {
            this.showToast(this, this.getString(R.string.data_signature_verification_failed), Toast.LENGTH_LONG);
        }
    }

    /**
     * Sets purchased and clears pending on each row whose productId equals sku. A null list or an
     * unknown sku changes nothing, and the adapter is not notified here.
     */
    private static void markOwned(List<ProductInfo> products, String sku) {
        if (products != null) {
            for (int i = 0; i != products.size(); i++) {
                ProductInfo p = products.get(i);
                if (p.productId.equals(sku)) {
                    p.purchased = true;
                    p.pending = false;
                }
            }
        }
    }

    /**
     * The mirror of markOwned: it sets pending and clears purchased, so the two flags never both
     * end up true on a matching row.
     */
    private static void markPending(List<ProductInfo> products, String sku) {
        if (products != null) {
            for (int i = 0; i != products.size(); i++) {
                ProductInfo p = products.get(i);
                if (p.productId.equals(sku)) {
                    p.pending = true;
                    p.purchased = false;
                }
            }
        }
    }

    /**
     * The donation SKU is consumed on every call, which keeps it repeatable. Every other SKU is
     * acknowledged only if it is not yet acknowledged and a listener is given. A null purchase or
     * client returns without any call, and exceptions are printed.
     */
    public static void acknowledgeOrConsume(Purchase purchase, BillingClient billingClient, AcknowledgePurchaseResponseListener acknowledgeListener) {
        if (purchase == null || billingClient == null) {
            return;
        }

        try {
            String sku = getPurchaseSku(purchase);
            if (sku.equals(donationRepeatSku)) {
                billingClient.consumeAsync(
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build(),
                        new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                            }
                        });
            } else {
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    if (acknowledgeListener != null) {
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the remove-ad and full-app SKUs map to AppSettings flags, so the donation and unknown
     * SKUs grant nothing. sku must be non-null, since equals is called on it.
     */
    public static void grantEntitlement(Context context, String sku) {
        if (sku.equals(removeAdSku)) {
            AppSettings.getInstance(context).setBuyRemoveAd(true);
        } else if (sku.equals(allFeatureSku)) {
            AppSettings.getInstance(context).setBuyFullApp(true);
        }
    }

    /**
     * Returns a new table on each call, which matters because restorePurchases removes owned SKUs
     * from it. Only the keys are read; each value is true.
     */
    public static Hashtable<String, Boolean> getAllSkus() {
        Hashtable<String, Boolean> res = new Hashtable<String, Boolean>();
        res.put(removeAdSku, true);
        res.put(allFeatureSku, true);
        res.put(donationRepeatSku, true);
        return res;
    }

    /**
     * Revokes each key and ignores the values. E.g. if only remove_ad is owned, all_feature and
     * donation_repeat remain, so only the full-app flag is cleared.
     */
    public static void revokeUnownedPurchases(Context context, Hashtable<String, Boolean> unownedPurchases) {
        if (unownedPurchases != null) {
            Enumeration<String> e = unownedPurchases.keys();
            while (e.hasMoreElements()) {
                String k = e.nextElement().toString();
                revokeEntitlement(context, k);
            }
        }
    }

    /**
     * The counterpart of grantEntitlement: the donation and unknown SKUs change no flag.
     */
    public static void revokeEntitlement(Context context, String sku) {
        if (sku.equals(removeAdSku)) {
            AppSettings.getInstance(context).setBuyRemoveAd(false);
        } else if (sku.equals(allFeatureSku)) {
            AppSettings.getInstance(context).setBuyFullApp(false);
        }
    }

    /**
     * Uses only the first SKU of the purchase. A null purchase, or an exception such as one from
     * an empty SKU list, gives "".
     */
    private static String getPurchaseSku(Purchase purchase) {
        if (purchase != null) {
            try {
                return purchase.getSkus().get(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    // Joins the two decoded key parts; empty unless the first part has the expected length
    public static String getLicenseKey() {
        // The key is decoded again on every call, and restorePurchases calls this once for each
        // purchase it checks.
        if (keyPartOne.length() == 188) {
            String tPart1 = AppUtils.decodeKeyPart(keyPartOne, keySeed);
            String tPart2 = AppUtils.decodeKeyPart(keyPartTwo, keySeed);
            return tPart1 + tPart2;
        }
        return "";
    }

    /**
     * Reconciles AppSettings with the owned in-app purchases. It starts from every known SKU,
     * takes out each verified PURCHASED one and grants it, then revokes whatever is left. Nothing
     * changes unless the response is OK, and a null client or context returns before any query.
     */
    public static void restorePurchases(Context context, BillingClient billingClient, List<ProductInfo> products) {
        if (billingClient == null || context == null) {
            return;
        }

        billingClient.queryPurchasesAsync(
                buildPurchaseQueryParams(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Hashtable<String, Boolean> unownedPurchases = getAllSkus();

                            if (purchases != null) {
                                // Reset only when a list arrives, so the string reflects just this
                                // query.
                                purchasedSkus = "";
                                for (Purchase purchase : purchases) {
                                    String purchaseData = purchase.getOriginalJson();
                                    int purchaseState = purchase.getPurchaseState();
                                    String signature = purchase.getSignature();
                                    String sku = getPurchaseSku(purchase);

                                    // A purchase with a null or empty signature, or one that fails
                                    // verification, is skipped entirely. It stays in the unowned
                                    // set, and its flag is revoked below.
                                    if ((signature != null) && !signature.equals("") && AppUtils.verifyPurchase(getLicenseKey(), purchaseData, signature)) {
                                        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                                            if (unownedPurchases.containsKey(sku)) {
                                                unownedPurchases.remove(sku);
                                            }

                                            if (products != null) {
                                                markOwned(products, sku);
                                            }

                                            grantEntitlement(context, sku);

                                            purchasedSkus += sku + "; ";

                                            acknowledgeOrConsume(purchase, billingClient, new AcknowledgePurchaseResponseListener() {
                                                @Override
                                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                }
                                            });
                                        } else if (purchaseState == Purchase.PurchaseState.PENDING) {
                                            // markPending checks for a null list itself. A pending
                                            // SKU also stays in the unowned set, so its flag is
                                            // revoked until it completes.
                                            markPending(products, sku);
                                        }
                                    }
                                }
                            }

                            // Runs after the loop, so only SKUs missing from the verified owned
                            // purchases are revoked. An empty purchase list clears both the
                            // remove-ad and full-app flags.
                            revokeUnownedPurchases(context, unownedPurchases);
                        }
                    }
                });
    }

    /**
     * Asks only for INAPP purchases, the same type buildProductList uses for the product query.
     */
    @NonNull
    private static QueryPurchasesParams buildPurchaseQueryParams() {
        return QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
    }

    /**
     * Static seed that getLicenseKey passes to AppUtils.decodeKeyPart along with each key part.
     */
    public static String keySeed = "";

    @NonNull
    private QueryProductDetailsParams buildQueryParams(ArrayList<String> productIds) {
        return QueryProductDetailsParams.newBuilder()
                .setProductList(buildProductList(productIds))
                .build();
    }

    @NonNull
    private ArrayList<QueryProductDetailsParams.Product> buildProductList(ArrayList<String> productIds) {
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String productId : productIds) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
        }
        return productList;
    }

    /**
     * Returns "" when the product has no one-time offer, so its buy button shows no price text.
     */
    private String formatPrice(ProductDetails.OneTimePurchaseOfferDetails details) {
        return details != null ? details.getFormattedPrice() : "";
    }

    private void showLoadingState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (products.size() == 0 && emptyTextView != null) {
                    emptyTextView.setText(R.string.loading);
                }
                if (productAdapter != null) {
                    productAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Wraps a single ProductDetails in a one-element list, because launchPurchaseFlow buys one
     * product at a time.
     */
    @NonNull
    private ArrayList<BillingFlowParams.ProductDetailsParams> buildFlowParams(ProductDetails productDetails) {
        ArrayList<BillingFlowParams.ProductDetailsParams> flowParams = new ArrayList<>();
        flowParams.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
        );
        return flowParams;
    }

    /**
     * getCount and getView read the activity's products field instead of the adapter's own
     * storage, so calling notifyDataSetChanged after changing products is enough to redraw the
     * rows.
     */
    class ProductAdapter extends ArrayAdapter<ProductInfo> {
        Context context;
        int layoutId;

        public ProductAdapter(Context context, int layoutId) {
            super(context, layoutId, products);
            this.context = context;
            this.layoutId = layoutId;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return products == null ? 0 : products.size();
        }

        /**
         * Reuses a recycled row and the ProductViewHolder in its tag. A new row is inflated and
         * tagged only when row is null.
         */
        @Override
        public View getView(int position, View row, ViewGroup parent) {
            ProductViewHolder holder = null;

            if (row == null) {
                row = View.inflate(getContext(), this.layoutId, null);
                holder = new ProductViewHolder(row);
                row.setTag(holder);
            } else {
                holder = (ProductViewHolder) row.getTag();
            }

            ProductInfo data = products.get(position);

            Button buyButton = holder.buyButton;
            holder.nameView.setText(data.title);
            holder.descriptionView.setText(data.description);
            buyButton.setText(data.formattedPrice);

            // The row's ProductInfo is stored on the button, so the click listener reads the item
            // currently bound even after the row is recycled.
            buyButton.setTag(data);

            // An owned product gets a disabled button. A pending product has purchased cleared, so
            // its button stays enabled but shows the pending label instead of the price.
            if (data.purchased) {
                buyButton.setEnabled(false);
            } else {
                buyButton.setEnabled(true);
            }

            if (data.pending) {
                buyButton.setText(getString(R.string.pending_transaction_state));
            }

            // A new listener is set on every bind, and it reads the button's tag at click time.
            buyButton.setOnClickListener(new View.OnClickListener() {
                //Purchase button clicked
                @Override
                public void onClick(View view) {
                    ProductInfo tag = (ProductInfo) view.getTag();
                    if (tag != null) {
                        launchPurchaseFlow(tag.productDetails);
                    }
                }
            });

            return row;
        }

        /**
         * Opens the billing UI for one product; its outcome arrives through
         * purchasesUpdatedListener. Nothing happens when billingClient is null, e.g. when Play
         * services were unavailable at startup.
         */
        private void launchPurchaseFlow(ProductDetails productDetails) {
            try {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(buildFlowParams(productDetails))
                        .build();

                if (billingClient != null) {
                    BillingResult result = billingClient.launchBillingFlow(UpgradeActivity.this, billingFlowParams);
                    int responseCode = result.getResponseCode();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static encoded key halves that getLicenseKey decodes; keyPartOne must be exactly 188
     * characters or getLicenseKey returns "".
     */
    public static String keyPartOne = "";
    public static String keyPartTwo = "";

    /**
     * The up arrow enabled in setupActionBar arrives as android.R.id.home and closes the screen;
     * the super call still runs for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the three views of a product_list_row, so getView can skip findViewById when it binds
     * a recycled row.
     */
    static class ProductViewHolder {
        public TextView nameView;
        public TextView descriptionView;
        public Button buyButton;

        public ProductViewHolder(View view) {
            nameView = view.findViewById(R.id.tvName);
            descriptionView = view.findViewById(R.id.tvDescription);
            buyButton = view.findViewById(R.id.btnBuy);
        }
    }

    /**
     * Product IDs that are queried, compared with purchase SKUs and mapped to AppSettings flags.
     * They are non-final statics, so reassigning one changes all of those comparisons.
     */
    public static String removeAdSku = "remove_ad";
    public static String allFeatureSku = "all_feature";
    public static String donationRepeatSku = "donation_repeat";

    /**
     * remove_ad is always requested. all_feature is added only when BGService.usageAccessGranted
     * is true after checkUsageAccess, and donation_repeat only when either AppSettings default
     * flag is set. E.g. with usage access and neither flag set, the list is remove_ad,
     * all_feature.
     */
    private ArrayList<String> getProductIds() {
        String sku = "";
        ArrayList<String> productList = new ArrayList<>();
        sku = removeAdSku;
        productList.add(sku);

        BGService.checkUsageAccess(this);
        if (BGService.usageAccessGranted) {
            sku = allFeatureSku;
            productList.add(sku);
        }

        if ((AppSettings.buyRemoveAdDefault || AppSettings.buyFullAppDefault)) {
            sku = donationRepeatSku;
            productList.add(sku);
        }

        if (AppSettings.isChinese) {
        }

        return productList;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Ends the billing connection along with the activity; endBillingConnection skips a client
     * that was never created and prints any exception.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.endBillingConnection();
    }

    private void endBillingConnection() {
        try {
            if (this.billingClient != null) {
                this.billingClient.endConnection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps billing response codes to readable text for showBillingError; any code outside -3 to 8
     * gives "-".
     */
    private String getBillingResponseMessage(int responseCode) {
        switch (responseCode) {
            case -3:
                return "The request has reached the maximum timeout before Google Play responds.";
            case -2:
                return "Requested feature is not supported by Play Store on the current device.";
            case -1:
                return "Play Store service is not connected now - potentially transient state.";
            case 0:
                return "Success";
            case 1:
                return "User press back or canceled a dialog";
            case 2:
                return "Network connection is down";
            case 3:
                return "The Google Play Billing AIDL version is not supported for the type requested";
            case 4:
                return "Requested product is not available for purchase";
            case 5:
                return "Developer error: Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for billing, or does not have the necessary permissions in its manifest.";
            case 6:
                return "Fatal error during the API action";
            case 7:
                return "Failure to purchase since item is already owned";
            case 8:
                return "Failure to consume since item is not owned";
            default:
                return "-";
        }
    }

    private void setupLayout() {
        setContentView(R.layout.activity_upgrade);
        initViews();
    }

    /**
     * Shows the up arrow that onOptionsItemSelected handles. The title is set only when an action
     * bar exists.
     */
    private void setupActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            setTitle(getString(R.string.store));
        }
    }

    /**
     * The list uses emptyTextView as its empty view, so that text is what the user sees until
     * products has rows. queryProducts, refreshProductList and showPlayServicesError write their
     * status messages into it.
     */
    private void initViews() {
        this.emptyTextView = findViewById(R.id.emptyView);
        this.productList = findViewById(R.id.lvProduct);
        this.emptyTextView.setText(this.activityContext.getString(R.string.loading));
        this.productList.setEmptyView(this.emptyTextView);
        this.productAdapter = new ProductAdapter(this.activityContext, R.layout.product_list_row);
        this.productList.setAdapter(this.productAdapter);
    }

    /**
     * Redraws the rows so flags changed while the screen was paused, e.g. by restorePurchases,
     * become visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        notifyAdapter();
    }

    private void notifyAdapter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (UpgradeActivity.this.productAdapter != null) {
                    UpgradeActivity.this.productAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Posted to the UI thread. An empty products list switches the empty view to the no-product
     * message; in any case the rows are redrawn.
     */
    private void refreshProductList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (UpgradeActivity.this.products.size() == 0 && UpgradeActivity.this.emptyTextView != null) {
                    UpgradeActivity.this.emptyTextView.setText(R.string.no_iab_product);
                }
                if (UpgradeActivity.this.productAdapter != null) {
                    UpgradeActivity.this.productAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * -1 is the value checkPlayServices returns when the check could not run. The other codes map
     * to ConnectionResult constants, with a generic message as the fallback.
     */
    private void showPlayServicesError(int status) {
        if (this.emptyTextView != null) {
            if (status == -1) {
                this.emptyTextView.setText("Google Play Service is unavailable. Please try again later.");
            } else if (status == ConnectionResult.SERVICE_MISSING) {
                this.emptyTextView.setText("Google Play services is missing on this device.");
            } else if (status == ConnectionResult.SERVICE_UPDATING) {
                this.emptyTextView.setText("Google Play service is currently being updated. Please try again later.");
            } else if (status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                this.emptyTextView.setText("The installed version of Google Play services is out of date. Please upgrade Google Play Service.");
            } else if (status == ConnectionResult.SERVICE_DISABLED) {
                this.emptyTextView.setText("The installed version of Google Play services has been disabled.");
            } else if (status == ConnectionResult.SERVICE_INVALID) {
                this.emptyTextView.setText("Google Play Service is unavailable (invalid).");
            } else {
                this.emptyTextView.setText("Google Play Service is unavailable.");
            }
        }
    }

    /**
     * Puts the readable reason right after the no-product string, e.g. code 2 appends "Network
     * connection is down"; the empty append adds no separator.
     */
    private void showBillingError(int responseCode) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.no_iab_product));
            sb.append("");
            sb.append(getBillingResponseMessage(responseCode));
            showToast(this, sb.toString(), Toast.LENGTH_LONG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a log entry before finishing; this also runs on the up-arrow path in
     * onOptionsItemSelected.
     */
    @Override
    public void finish() {
        AppUtils.writeLog(this, "usageAnalyzer", "*** UpgradeActivity FINISH");
        super.finish();
    }

    /**
     * Stores the current time in milliseconds as the last time the store was opened. It is skipped
     * while activityContext is unset, which is why onCreate assigns that first.
     */
    private void recordLastCheckTime() {
        if (this.activityContext != null) {
            AppSettings.getInstance(this.activityContext).setLastTimeOpenStoreTime(Calendar.getInstance().getTimeInMillis());
        }
    }

    /**
     * Posts through runOnUiThread so that it can be called from the billing callbacks; a null
     * context shows nothing.
     */
    private void showToast(final Context context, final String message, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (context != null) {
                    Toast.makeText(context, message, duration).show();
                }
            }
        });
    }

    /**
     * Static variant that posts to the main Looper, so it needs no activity instance. Exceptions
     * from the toast are caught and printed.
     */
    private static void showToastOnMainThread(final Context context, final String message, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (context != null) {
                        Toast.makeText(context, message, duration).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
