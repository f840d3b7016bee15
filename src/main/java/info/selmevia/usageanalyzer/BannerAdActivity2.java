/*
 * Base activity that places an AppLovin MAX banner in the adRelativeLayout view and manages its
 * auto refresh across the activity lifecycle. setupAds is the entry point and must run after the
 * layout holding adRelativeLayout is set. It checks purchases and ad settings, then
 * checkAndShowAds asks GdprConsentManager.ensureConsent to run initAdConsent. initAdConsent sets
 * the AppLovin privacy flags and hands loadBannerAd to AppLovinWaiter, and loadBannerAd builds the
 * banner. The context, adUnitId and adView fields carry state between these deferred steps and the
 * onPause, onResume and onDestroy hooks.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdkUtils;

import info.selmevia.age.AgeVerifier;

public class BannerAdActivity2 extends AppCompatActivity {
    /**
     * context and adUnitId are set by setupAds and read later by the deferred loadBannerAd. adView
     * stays null until a banner is built, and the lifecycle helpers skip it while null.
     */
    private Context context;
    private String adUnitId = "";
    private MaxAdView adView = null;

    /**
     * Hides the ad container; exceptions from the lookup are printed and swallowed.
     */
    private void hideAdLayout() {
        try {
            View adRelativeLayout = findViewById(R.id.adRelativeLayout);
            if (adRelativeLayout != null) {
                adRelativeLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used on a load or display failure: hides the banner and stops its auto refresh.
     */
    private void hideAdView(MaxAdView adView) {
        if (adView != null) {
            try {
                adView.setVisibility(View.GONE);
                adView.stopAutoRefresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs as the consent callback and acts only when AgeVerifier.fallbackUsed is set and access
     * is neither blocked nor age restricted. It passes the personal-consent choice to AppLovin and
     * always sets do-not-sell before the banner load is queued.
     */
    private void initAdConsent() {
        if (!AgeVerifier.fallbackUsed) {
            return;
        }

        if (!AgeVerifier.accessBlocked
                && !AgeVerifier.ageRestricted) {
            if (GdprConsentManager.personalConsent) {
                AppLovinPrivacySettings.setHasUserConsent(true, context);
            } else {
                AppLovinPrivacySettings.setHasUserConsent(false, context);
            }
            AppLovinPrivacySettings.setDoNotSell(true, context);

            Runnable doTask = new Runnable() {
                @Override
                public void run() {
                    loadBannerAd();
                }
            };
            // The load is deferred to AppLovinWaiter rather than called directly.
            AppLovinWaiter.startWaitForInit(this, doTask);
        }
    }

    /**
     * Builds a full-width 50 dp MaxAdView for adUnitId, starts loading it and adds it to
     * adRelativeLayout; it does nothing when context is null or AdManager.isSdkInitialized is
     * false.
     */
    private void loadBannerAd() {
        if (context == null) {
            return;
        }

        if (AdManager.isSdkInitialized) {
            if (!GdprConsentManager.canShowAds()) {
                AdManager.muteAds(context);
                final RelativeLayout adLayout = findViewById(R.id.adRelativeLayout);
                adLayout.setVisibility(View.VISIBLE);

                Log.d("usageAnalyzer", "*** Ads AppLovin perpareAppLovinMaxAds...");
                adView = new MaxAdView(adUnitId, this);

                // The banner height is 50 dp converted to pixels, inside the 60 dp container that
                // showAdLayout sets.
                int width = ViewGroup.LayoutParams.MATCH_PARENT;
                int heightPx = AppLovinSdkUtils.dpToPx(this, 50);
                adView.setLayoutParams(new FrameLayout.LayoutParams(width, heightPx));
                adView.setBackgroundColor(Color.parseColor("#aaaaaa"));

                adView.setListener(new MaxAdViewAdListener() {
                    @Override
                    public void onAdExpanded(MaxAd ad) {
                    }

                    @Override
                    public void onAdCollapsed(MaxAd ad) {
                    }

                    @Override
                    public void onAdLoaded(MaxAd ad) {
                    }

                    @Override
                    public void onAdDisplayed(MaxAd ad) {
                    }

                    @Override
                    public void onAdHidden(MaxAd ad) {
                    }

                    @Override
                    public void onAdClicked(MaxAd ad) {
                    }

                    // Either failure hides the container as well as the grey banner view.
                    @Override
                    public void onAdLoadFailed(String adUnitId, MaxError error) {
                        adLayout.setVisibility(View.GONE);
                        hideAdView(adView);
                    }

                    @Override
                    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                        adLayout.setVisibility(View.GONE);
                        hideAdView(adView);
                    }
                });
                // Load the advertisement
                adView.loadAd();
                // The view is added after loadAd is called; if that load fails, the listener hides
                // the container again.
                adLayout.addView(adView);
            }
        }
    }

    /**
     * Called from onDestroy; it stops refresh before destroying the banner and ignores all
     * exceptions.
     */
    private void destroyBanner() {
        try {
            if (adView != null) {
                adView.stopAutoRefresh();
                adView.destroy();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Paired with resumeBanner through onPause and onResume, so auto refresh is stopped while the
     * activity is paused.
     */
    private void pauseBanner() {
        try {
            if (adView != null) {
                adView.stopAutoRefresh();
            }
        } catch (Exception e) {
        }
    }

    private void resumeBanner() {
        try {
            if (adView != null) {
                adView.startAutoRefresh();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyBanner();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseBanner();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeBanner();
    }

    /**
     * Makes the container visible and 60 dp tall; it has no null check, so it relies on setupAds
     * having found the view.
     */
    private void showAdLayout() {
        View adRelativeLayout = findViewById(R.id.adRelativeLayout);
        adRelativeLayout.setVisibility(View.VISIBLE);

        adRelativeLayout.getLayoutParams().height = AppUtils.dpToPx(context, 60.0F);
    }

    /**
     * Each gate must pass: ads can be requested, remove-ads was not bought, and the app is in full
     * feature mode. Then ensureConsent receives initAdConsent as its callback, and a false return
     * hides the container. Any failed gate also hides it.
     */
    private void checkAndShowAds() {
        if (AppUtils.canRequestAds(context)) {
            if (!AppSettings.buyRemoveAdDefault) {
                if (AppUtils.isFullFeatureMode(context)) {
                    Runnable doTask = new Runnable() {
                        @Override
                        public void run() {
                            initAdConsent();
                        }
                    };
                    if (!GdprConsentManager.ensureConsent(context, doTask)) {
                        hideAdLayout();
                    }
                } else {
                    hideAdLayout();
                }
            } else {
                hideAdLayout();
            }
        } else {
            hideAdLayout();
        }
    }

    private void showLayout(RelativeLayout relativeLayout) {
        if (relativeLayout != null) {
            try {
                relativeLayout.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores context and adUnitId, then returns early on a null context, an uninitialized SDK or a
     * missing adRelativeLayout. Either purchase flag (remove ads or full app) turns ads off;
     * otherwise AppUtils.isAdsEnabled decides whether checkAndShowAds runs. The container is shown
     * and sized first, then hidden on any negative outcome.
     */
    public void setupAds(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;

        if (context == null) {
            return;
        }

        if (!AdManager.isSdkInitialized) {
            return;
        }

        View relativeLayout = findViewById(R.id.adRelativeLayout);
        if (relativeLayout == null) {
            return;
        }

        relativeLayout.setVisibility(View.VISIBLE);

        boolean showAd = true;
        if (AppSettings.buyRemoveAdDefault) {
            showAd = false;
        }

        if (AppSettings.buyFullAppDefault) {
            showAd = false;
        }

        showAdLayout();
        if (showAd) {
            if (AppUtils.isAdsEnabled(context)) {
                checkAndShowAds();
            } else {
                hideAdLayout();
            }
        } else {
            hideAdLayout();
        }
    }
}
