/*
 * Shows a banner ad inside the adRelativeLayout container of a subclass's layout, or hides that
 * container when ads should not appear. setup must run after the content view holding the
 * container is set. It stores the context, placement and size, and sizes the container. It then
 * hides the container when a purchase flag is set or the device is offline; otherwise it passes to
 * loadBannerIfAllowed. That method also requires a network and a large screen, and hands
 * showBanner to GdprConsentManager.ensureConsent as the follow-up action. showBanner creates and
 * loads the AdView kept in adView, and onDestroy releases it.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class BannerAdActivity extends AppCompatActivity
{
    /**
     * Null until setup runs; showBanner returns early while it is null, and the AppUtils checks
     * read it.
     */
    private Context context;
    /**
     * Holds the banner created by showBanner; destroyAdView destroys it and resets it to null, so
     * a second destroy does nothing.
     */
    private AdView adView;
    private String placementId = "IMG_16_9_APP_INSTALL#YOUR_PLACEMENT_ID";
    private boolean tallLayout = false;
    private boolean useLargeBanner = false;

    /**
     * Runs as the consent callback from loadBannerIfAllowed. It makes the container visible,
     * builds an AdView for placementId at the chosen height, starts the load and adds the view to
     * the container.
     */
    private void showBanner()
    {
        if(context == null) return;

        if(!AdsManager.initialized) return;
        if(GdprConsentManager.canShowAds()) return;

        RelativeLayout adRelativeLayout = findViewById(R.id.adRelativeLayout);
        adRelativeLayout.setVisibility(View.VISIBLE);

        // Every callback is empty, so load errors, clicks and impressions have no effect here.
        AdListener listener = new AdListener()
        {
            @Override
            public void onError(Ad ad, AdError adError)
            {
            }

            @Override
            public void onAdLoaded(Ad ad)
            {
            }

            @Override
            public void onAdClicked(Ad ad)
            {

            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        };

        // 50 is the default banner height; useLargeBanner switches to 90, matching the taller
        // container set by updateBannerHeight.
        AdSize adSize = AdSize.BANNER_HEIGHT_50;

        if(useLargeBanner)
            adSize = AdSize.BANNER_HEIGHT_90;

        adView = new AdView(this, placementId, adSize);

        adView.loadAd(
                adView.buildLoadAdConfig()
                        .withAdListener(listener)
                        .build()
        );

        adRelativeLayout.addView(adView);
    }

    /**
     * Only changes visibility to GONE and leaves any existing AdView in place; exceptions are
     * printed and swallowed.
     */
    private void hideBanner()
    {
        try
        {
            RelativeLayout adRelativeLayout = findViewById(R.id.adRelativeLayout);

            if (adRelativeLayout != null)
                adRelativeLayout.setVisibility(View.GONE);
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    private void destroyAdView()
    {
        try
        {
            if(adView != null)
            {
                adView.destroy();
                adView = null;
            }
        }
        catch(Exception ex) { ex.printStackTrace();}
    }

    /**
     * Sizes the container 10 dp taller than the banner it will hold: 60 dp for the 50-height
     * banner, 100 dp for the 90-height one. It runs from setup even when the container is hidden
     * afterwards.
     */
    private void updateBannerHeight()
    {
        RelativeLayout adRelativeLayout = findViewById(R.id.adRelativeLayout);
        adRelativeLayout.setVisibility(View.VISIBLE);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        tallLayout = false;

        if(AppUtils.isLargeScreen(context))
        {
            if(height >= 1850)
                tallLayout = true;
        }

        tallLayout = false;
        Log.d("usageAnalyzer", "*** change layout size");

        if(!useLargeBanner)
        {
            adRelativeLayout.getLayoutParams().height = AppUtils.dpToPx(context, 60.0f);
        }
        else
        {
            adRelativeLayout.getLayoutParams().height = AppUtils.dpToPx(context, 100.0f);
        }
    }

    /**
     * Three gates in order: network available, remove-ad not purchased, large screen. Failing any
     * of them hides the container; passing all of them defers showBanner until ensureConsent runs
     * the callback.
     */
    private void loadBannerIfAllowed()
    {
        if(AppUtils.isNetworkAvailable(context))
        {
            if(!AppSettings.buyRemoveAdDefault)
            {
                if(AppUtils.isLargeScreen(context))
                {
                    Runnable runAfter = new Runnable() {
                        @Override
                        public void run() {
                            showBanner();
                        }
                    };
                    GdprConsentManager.ensureConsent(context, runAfter);
                }
                else
                {
                    hideBanner();
                }
            }
            else
            {
                hideBanner();
            }
        }
        else
        {
            hideBanner();
        }
    }

    /**
     * Fields are stored before the null checks, so a later showBanner sees the given placement and
     * size even if setup returns early.
     */
    public void setup(Context context, String placementId, boolean useLargeBanner)
    {
        this.context = context;
        this.placementId = placementId;
        this.useLargeBanner = useLargeBanner;

        if(context == null) return;

        RelativeLayout adRelativeLayout = findViewById(R.id.adRelativeLayout);

        if(adRelativeLayout == null) return;

        adRelativeLayout.setVisibility(View.VISIBLE);

        // Ads stay off when either the remove-ad or the full-app purchase flag is set.
        boolean showAds = !AppSettings.buyRemoveAdDefault;

        if(AppSettings.buyFullAppDefault)
            showAds = false;

        updateBannerHeight();

        if(showAds)
        {
            // isOnline is checked here and isNetworkAvailable again in loadBannerIfAllowed, so
            // both must pass before a banner is requested.
            if(AppUtils.isOnline(context))
            {
                loadBannerIfAllowed();
            }
            else
            {
                hideBanner();
            }
        }
        else
        {
            hideBanner();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Releases the banner after the activity is torn down so its resources do not outlive the
        // activity.
        destroyAdView();
    }
}
