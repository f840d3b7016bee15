/*
 * Hosts a banner or MREC ad inside a preference row. Each bind stores the row view and the
 * activity, then either hides the ad area or calls showAd. showAd runs purchase, age, consent,
 * network and region checks in turn to decide whether to hide the layout or schedule a load.
 * scheduleAdLoad waits for SDK init through AppLovinWaiter and then runs loadMaxAd. loadMaxAd
 * builds a MaxAdView sized for the format, hides the placeholder text once an ad displays, and
 * adds the view to the row. pauseAds, resumeAds and destroyAds act on whichever ad views currently
 * exist and swallow any exception.
 */
package info.selmevia.usageanalyzer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.applovin.adview.AppLovinAdView;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;

import info.selmevia.age.AgeVerifier;

public class AdPreference extends Preference {

    // property
    private Context context = null;
    /**
     * Holds the view from the most recent load; every new load destroys and detaches the previous
     * one first.
     */
    private MaxAdView maxAdView = null;
    private AdTypes.AdSize adFormat;
    /**
     * Root view of the row from the last bind; showAd casts it to RelativeLayout, so the row
     * layout's root must be one.
     */
    private View holderView;
    private Activity activity;

    /**
     * Returns without loading unless AgeVerifier.fallbackUsed is set and neither accessBlocked nor
     * ageRestricted is. Do-not-sell is set before waiting. The runnable captures this row's layout
     * and format, so the load lands in the row bound when it was scheduled. The adFormat parameter
     * shadows the field.
     */
    private void scheduleAdLoad(final Context context, RelativeLayout rl, AdTypes.AdSize adFormat) {
        // proceed only when the age check was bypassed
        if (!AgeVerifier.fallbackUsed) return;
        if (AgeVerifier.accessBlocked || AgeVerifier.ageRestricted) return;
        AppLovinPrivacySettings.setDoNotSell(true, context);

        //Load Ads once
        final Runnable runnable = new Runnable() {
            public void run() {
                loadMaxAd(context, adFormat, rl);
            }
        };

        // wait AppLovin SDK Init
        AppLovinWaiter.startWaitForInit(activity, runnable);
    }

    private AppLovinAdView appLovinAdView;

    /**
     * Runs its own SDK initialize with App.appLovinConfig and, on completion, marks
     * AdManager.isSdkInitialized and reads the country code. It then builds an MREC AppLovinAdView
     * with a fresh view id and adds it to rl. User consent is forced to false both before and
     * after init.
     */
    private void loadAppLovinAd(final Context context, RelativeLayout rl) {
        if (context == null) {
            return;
        }

        // proceed only when the age check was bypassed
        if (!AgeVerifier.fallbackUsed) return;
        if (AgeVerifier.accessBlocked || AgeVerifier.ageRestricted) return;
        AppLovinPrivacySettings.setHasUserConsent(false, context);

        // init AppLovin and load ads
        AppLovinSdk.getInstance(context).initialize(App.appLovinConfig, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                AdManager.isSdkInitialized = true;
                AdManager.readCountryCode(configuration);

                if (context == null) {
                    return;
                }
                AdManager.muteAds(context);

                AppLovinPrivacySettings.setHasUserConsent(false, context);

                AppLovinAdSize adSize = AppLovinAdSize.MREC;
                appLovinAdView = new AppLovinAdView(adSize, context);

                appLovinAdView.setAdLoadListener(new AppLovinAdLoadListener() {
                    @Override
                    public void adReceived(AppLovinAd ad) {
                        hideAdText();
                    }

                    @Override
                    public void failedToReceiveAd(int errorCode) {
                    }
                });
                appLovinAdView.setId(ViewCompat.generateViewId());
                appLovinAdView.loadNextAd();

                rl.addView(appLovinAdView);
            }
        });

    }

    public AdPreference(Context context) {
        super(context);
        this.context = context;
    }

    public AdPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public AdPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Looks up the placeholder text in the last bound row. If no row has been bound, holderView is
     * null and the resulting NullPointerException is caught and printed.
     */
    private void hideAdText() {
        try {
            TextView tvAdText = holderView.findViewById(R.id.tvAdText);
            if (tvAdText != null) {
                tvAdText.setVisibility(View.GONE);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void loadMaxAd(final Context context, AdTypes.AdSize adSize, RelativeLayout rl) {
        if (context != null) {
            try {
                AdManager.muteAds(context);
                AppLovinPrivacySettings.setDoNotSell(true, context);

                // a rebound row replaces the ad view it got at its last bind
                if (maxAdView != null) {
                    // Destroy first, then detach, so a rebound row never holds two live ad views.
                    destroyAds();
                    if (maxAdView.getParent() instanceof ViewGroup)
                        ((ViewGroup) maxAdView.getParent()).removeView(maxAdView);
                }

                // MREC is a fixed 300x250 dp, converted to pixels; for example, at density 2.0 it
                // becomes 600x500 px.
                if (adSize == AdTypes.AdSize.MREC) {
                    String key = MainActivity.appKeyTwo;
                    maxAdView = new MaxAdView(key, context);
                    int width = AppLovinSdkUtils.dpToPx(context, 300);
                    int height = AppLovinSdkUtils.dpToPx(context, 250);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
                    maxAdView.setLayoutParams(lp);

                } else if (adSize == AdTypes.AdSize.BANNER) {
                    String key = MainActivity.appKeyOne;
                    maxAdView = new MaxAdView(key, context);
                    // Banner is full width and 50 dp tall. With the adaptive flag from AppUtils,
                    // the SDK is asked to adapt the banner.
                    int height = AppLovinSdkUtils.dpToPx(context, 50);

                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
                    maxAdView.setLayoutParams(lp);
                    if (AppUtils.useAdaptiveBanner())
                        maxAdView.setExtraParameter( "adaptive_banner", "true" );
                }

                // Any other format creates no new view and adds nothing. A previous view, if any,
                // has already been destroyed and detached.
                if (adSize == AdTypes.AdSize.MREC || adSize == AdTypes.AdSize.BANNER) {
                    if (maxAdView != null) {
                        // #00ffffff has alpha 00, so the view's own background is fully
                        // transparent.
                        maxAdView.setBackgroundColor(Color.parseColor("#00ffffff"));
                        maxAdView.setListener(new MaxAdViewAdListener() {
                            @Override
                            public void onAdExpanded(MaxAd ad) {
                            }

                            @Override
                            public void onAdCollapsed(MaxAd ad) {
                            }

                            @Override
                            public void onAdLoaded(final MaxAd maxAd) {
                            }

                            @Override
                            public void onAdDisplayed(MaxAd maxAd) {
                                hideAdText();
                            }

                            @Override
                            public void onAdHidden(MaxAd maxAd) {
                            }

                            @Override
                            public void onAdClicked(final MaxAd maxAd) {
                            }

                            @Override
                            public void onAdLoadFailed(final String adUnitId, final MaxError error) {
                            }

                            @Override
                            public void onAdDisplayFailed(final MaxAd maxAd, final MaxError error) {
                            }
                        });

                        // Load the ad
                        maxAdView.loadAd();
                        // Added right after loadAd starts; the placeholder text stays until
                        // onAdDisplayed hides it.
                        rl.addView( maxAdView );

                    }
                }

            } catch (Exception ex) {
                // Any failure while building or adding the view is printed, and the row is left as
                // it was.
                ex.printStackTrace();
            }
        }
    }


    /**
     * Does nothing before the first bind or without a context. It hides the adRelativeLayout child
     * by id, not the row root that showAd made visible.
     */
    public void hideAdLayout() {
        if (holderView != null) {
            if (context != null) {
                RelativeLayout rl = holderView.findViewById(R.id.adRelativeLayout);
                if (rl != null)
                    rl.setVisibility(View.GONE);
            }
        }
    }

    /**
     * References are not cleared after destroy, which is why loadMaxAd still finds maxAdView and
     * detaches it.
     */
    public void destroyAds(){
        try {
            if(maxAdView != null) {
                maxAdView.stopAutoRefresh();
                maxAdView.destroy();
            }

            if(appLovinAdView != null) {
                appLovinAdView.destroy();
            }
        } catch (Exception ex){
        }
    }

    /**
     * Stops MAX auto-refresh and pauses the older AppLovinAdView. Either may still be null if
     * nothing has loaded.
     */
    public void pauseAds(){
        try {
            if(maxAdView != null)
                maxAdView.stopAutoRefresh();

            if(appLovinAdView != null)
                appLovinAdView.pause();
        } catch (Exception ex){
        }
    }

    /**
     * getContext() must be an Activity or the cast throws. The row hides when the remove-ads
     * default flag is set or there is no network; otherwise it always asks for an MREC.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holderView = holder.itemView;
        activity = (Activity) getContext();
        boolean b = !AppSettings.buyRemoveAdDefault;
        if(!AppUtils.isNetworkAvailable(context) || !b) {
            hideAdLayout();
        } else {
            AdTypes.AdSize adFormat = AdTypes.AdSize.MREC;
            showAd(context, adFormat);
        }
    }

    public void resumeAds(){
        try {
            if(maxAdView != null)
                maxAdView.startAutoRefresh();

            if(appLovinAdView != null)
                appLovinAdView.resume();
        } catch (Exception ex){
        }
    }

    /**
     * The guards need a context, a bound row and a live activity. Interstitial requests are
     * ignored because this row only hosts inline formats.
     */
    public void showAd(Context context, AdTypes.AdSize adSize) {
        if (context == null) {
            return;
        }

        if (activity == null) {
            return;
        }

        if (holderView == null) {
            return;
        }

        if (activity.isFinishing()) {
            return;
        }

        if (adSize == AdTypes.AdSize.INTER) {
            // if interstitial ads, return.
            return;
        }

        this.adFormat = adSize;

        final RelativeLayout rl = (RelativeLayout) holderView;
        // Shown before the checks so an allowed rebind undoes an earlier hide of the row root.
        rl.setVisibility(View.VISIBLE);

        // Each check below runs only while no earlier one has blocked ads, so the first failing
        // reason wins.
        boolean needToPreventAds = false;

        // remove-ads purchase
        boolean b = !AppSettings.buyRemoveAdDefault;

        if(!needToPreventAds) {
            if (!b) needToPreventAds = true;
        }

        // age check
        if(!needToPreventAds) {
            if(AppSettings.hasAgeCheck() && !AgeGate.isAdult()) {
                needToPreventAds = true;
            }
        }

        // global user consent
        if(!needToPreventAds) {
            // Ads pass this check when the consent flow started and reported no consent needed, or
            // when age was verified.
            if ((GdprConsentManager.consentFlowStarted && !GdprConsentManager.consentRequired) || AgeVerifier.ageVerified) {
                // if consent flow completed, you may start ads now.
            } else {
                needToPreventAds = true;
            }
        }

        // check network connectivity
        if(!needToPreventAds) {
            boolean hasNetwork = AppUtils.isNetworkAvailable(context);
            if (!hasNetwork) needToPreventAds = true;
        }

        // region check: overrides the checks above
        if(AppSettings.outsideEeaDefault && AppSettings.hasBirthdateRecorded()) {
            // Replaces every earlier result. For example, if the device is offline but outside the
            // EEA with a recorded birthdate and the user is an adult, the flag becomes false
            // again.
            needToPreventAds = !AgeGate.isAdult();
        }

        // personal consent: overrides the checks above
        if(!AppSettings.outsideEeaDefault && !GdprConsentManager.personalConsent && AppSettings.hasAgeCheck()){
            // Also replaces earlier results inside the EEA when there is no personal consent and
            // an age check exists. This only allows or blocks here; the branch further down can
            // still skip loading when consent is required.
            needToPreventAds = !AgeGate.isAdult();
        }

        //hide if needToPreventAds
        if(needToPreventAds){
            hideAdLayout();
            return;
        }

        // Below are advertising are allowed
        if (GdprConsentManager.personalConsent) {
            // show personalized ads
            AppLovinPrivacySettings.setHasUserConsent(true, context);
        } else {
            // show non-personalized ads
            AppLovinPrivacySettings.setHasUserConsent(false, context);
        }

        // region check
        if(AppSettings.outsideEeaDefault) {
            // outside EEA
            scheduleAdLoad(context, rl, adSize);
        } else {
            // inside EEA
            if (GdprConsentManager.personalConsent) {
                // With personal consent, the EEA path loads just like the outside-EEA path.
                scheduleAdLoad(context, rl, adSize);
            } else {
                // No personal consent and consent still required: nothing is scheduled, and the
                // row stays visible with no ad added.
                if (GdprConsentManager.consentRequired) {
                    // Do nothing, watiing for consent
                } else {
                    // Consent not required, so non-personalized ads load, with consent set to
                    // false above.
                    scheduleAdLoad(context, rl, adSize);
                }
            }
        }

    }

}
