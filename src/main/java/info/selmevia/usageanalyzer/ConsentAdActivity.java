/*
 * Runs a GDPR consent check through the consent dialog library and, depending on consent,
 * age-verification flags and ad settings, loads AppLovin MAX banner, MREC or interstitial ads.
 * checkConsent saves its callbacks and asks the library whether the dialog is needed. The library
 * then calls onConsentInfoUpdate, which hands everything to GdprConsentManager, or
 * onConsentNeedsToBeRequested, which shows the dialog. showAd decides whether ads are allowed,
 * sets the AppLovin consent flag and, through the two loaders, waits for SDK init before createAd
 * builds the ad. Lifecycle overrides pause, resume and destroy the ad objects. Menu overrides
 * track the debug and consent items and show the consent item for EEA or undefined locations.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.applovin.adview.AppLovinAdView;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdkUtils;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.GDPRLocation;
import com.michaelflisar.gdprdialog.GDPRSetup;
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;
import info.selmevia.age.AgeVerifier;

/**
 * Implements the library callback interface so consent results are delivered to this activity.
 */
public class ConsentAdActivity extends AppCompatActivity implements GDPR.IGDPRCallback {
    
    /**
     * Set by checkConsent and passed to GdprConsentManager.handleConsentResult when the library
     * reports a result; any of them may be null.
     */
    private Runnable onConsentSuccess;
    private Runnable onConsentFailure;
    private Runnable onConsentSkip;
    /**
     * Defaults that hold until checkConsent overwrites them; both are forwarded unchanged to
     * handleConsentResult.
     */
    private boolean showGdprDialogForNoConsent = true;
    private boolean enableAgeGate = false;

    /**
     * GdprSetup object for use with the consent library
     */
    private GDPRSetup gdprSetup;
    /**
     * Set by updateMenuFlags when the inflated menu contains the item and never reset to false
     * here; onOptionsItemSelected ignores both ids until one is true.
     */
    private boolean hasDebugItem = false;
    private boolean hasConsentItem = false;

    private AppLovinAdView adView = null;
    /**
     * Assigned by createAd; destroyAds, pauseAds and resumeAds act on whatever these currently
     * hold.
     */
    private MaxAdView maxAdView = null;
    private MaxInterstitialAd interstitialAd = null;

    /**
     * Set by showAd; runAdHiddenCallback runs it when the interstitial closes or when
     * showInterstitial finds no ready ad.
     */
    private Runnable adHiddenCallback = null;

    enum AdType {
        BANNER,
        MREC,
        INTER
    }

    /**
     * Last type passed to showAd; showInterstitial does nothing unless it is INTER.
     */
    private AdType adType = AdType.BANNER;

    /**
     * This does nothing unless AgeVerifier.fallbackUsed is set and access is neither blocked nor
     * age-restricted. The ad is created only after AppLovinWaiter reports that the SDK is ready.
     */
    private void loadAdAfterConsent(Context context, RelativeLayout relativeLayout, AdType adType) {
        if (!AgeVerifier.fallbackUsed){
            return;
        }
        if (AgeVerifier.accessBlocked || AgeVerifier.ageRestricted){
            return;
        }

        // Opts out of data sale before waiting; createAd sets the same flag again.
        AppLovinPrivacySettings.setDoNotSell(true, context);

        // createAd runs only from AppLovinWaiter's callback once the SDK is initialised, using the
        // captured context and layout.
        AppLovinWaiter.startWaitForInit(this, new Runnable() {
            @Override
            public void run() {
                createAd(context, adType, relativeLayout);
            }
        });
    }

    private void loadAdWithoutConsent(Context context, RelativeLayout relativeLayout) {
        // The activity may be closing by the time this is reached, so no ad is requested.
        if (isFinishing()) {
            return;
        }

        if (!AgeVerifier.fallbackUsed){
            return;
        }
        if (AgeVerifier.accessBlocked || AgeVerifier.ageRestricted){
            return;
        }

        // Ads from this path are non-personalised because the consent flag is set to false.
        AppLovinPrivacySettings.setHasUserConsent(false, context);

        AppLovinWaiter.startWaitForInit(this, new Runnable() {
            @Override
            public void run() {
                // Always a banner; showAd routes interstitials to loadAdAfterConsent instead, so
                // only banner or MREC requests arrive here.
                createAd(context, AdType.BANNER, relativeLayout);
            }
        });
    }

    /**
     * Called when a banner or MREC is displayed; a missing tvAdText view or a lookup error is
     * ignored.
     */
    private void hideAdText() {
        try {
            TextView textView = findViewById(R.id.tvAdText);
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the ad object for adType, sizes it, attaches a listener and starts loading. Banners
     * and MRECs are added to relativeLayout, while an interstitial is only loaded and waits for
     * showInterstitial. A null context does nothing, and any exception is printed and swallowed.
     */
    private void createAd(Context context, AdType adType, RelativeLayout relativeLayout){
        try {
            if (context != null) {
                AdManager.muteAds(context);
                AppLovinPrivacySettings.setDoNotSell(true, context);

                if (adType == AdType.MREC){
                    maxAdView = new MaxAdView(MainActivity.mrecAdUnitId, context);
                    // MREC is fixed at 300x250 dp converted to pixels, for example 600x500 px on a
                    // screen with density 2.
                    int width = AppLovinSdkUtils.dpToPx(context, 300);
                    int heightPx = AppLovinSdkUtils.dpToPx(context, 250);
                    maxAdView.setLayoutParams(new FrameLayout.LayoutParams(width, heightPx));
                }else if (adType == AdType.BANNER){
                    maxAdView = new MaxAdView(MainActivity.bannerAdUnitId, context);
                    // Banner fills the width at 50 dp high; when AppUtils.useAdaptiveBanner is
                    // true, the adaptive_banner extra parameter is also set.
                    int heightPx = AppLovinSdkUtils.dpToPx(context, 50);
                    maxAdView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx));
                    if (AppUtils.useAdaptiveBanner()){
                        maxAdView.setExtraParameter("adaptive_banner", "true");
                    }
                }else if (adType == AdType.INTER){
                    // The interstitial is built with the activity itself, not the passed context.
                    interstitialAd = new MaxInterstitialAd(MainActivity.interAdUnitId, this);
                }

                if (adType == AdType.MREC || adType == AdType.BANNER) {
                    if (maxAdView == null) {
                        return;
                    }
                    // ARGB colour with alpha 00, so the view's background is fully transparent.
                    maxAdView.setBackgroundColor(Color.parseColor("#00ffffff"));
                    maxAdView.setListener(new MaxAdViewAdListener() {
                        @Override
                        public void onAdLoaded(MaxAd ad) {

                        }

                        @Override
                        public void onAdDisplayed(MaxAd ad) {
                            // Display is the only banner event handled; the other callbacks are
                            // empty.
                            hideAdText();
                        }

                        @Override
                        public void onAdHidden(MaxAd ad) {

                        }

                        @Override
                        public void onAdClicked(MaxAd ad) {

                        }

                        @Override
                        public void onAdLoadFailed(String adUnitId, MaxError error) {

                        }

                        @Override
                        public void onAdDisplayFailed(MaxAd ad, MaxError error) {

                        }

                        @Override
                        public void onAdExpanded(MaxAd ad) {

                        }

                        @Override
                        public void onAdCollapsed(MaxAd ad) {

                        }
                    });
                    // Loading starts before the view is attached; relativeLayout must be non-null
                    // here, which showAd checks for banner and MREC, and any failure is caught
                    // below.
                    maxAdView.loadAd();
                    relativeLayout.addView(maxAdView);
                }else if (adType == AdType.INTER){
                    if (interstitialAd == null) return;

                    interstitialAd.setListener(new MaxAdListener() {
                        @Override
                        public void onAdLoaded(MaxAd ad) {

                        }

                        @Override
                        public void onAdDisplayed(MaxAd ad) {
                        }

                        @Override
                        public void onAdHidden(MaxAd ad) {
                            // Closing the interstitial returns control to the callback given to
                            // showAd.
                            runAdHiddenCallback();
                        }

                        @Override
                        public void onAdClicked(MaxAd ad) {

                        }

                        @Override
                        public void onAdLoadFailed(String adUnitId, MaxError error) {

                        }

                        @Override
                        public void onAdDisplayFailed(MaxAd ad, MaxError error) {

                        }
                    });
                    // Only loads the interstitial; showInterstitial displays it once isReady is
                    // true.
                    interstitialAd.loadAd();
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Called from onDestroy. Banner refresh is stopped before destroy, and any exception is
     * silently dropped.
     */
    private void destroyAds(){
        try {
            if (maxAdView != null) {
                maxAdView.stopAutoRefresh();
                maxAdView.destroy();
            }

            if (adView != null) {
                adView.destroy();
            }

            if (interstitialAd != null) {
                interstitialAd.destroy();
            }
        }catch (Exception ex){
        }
    }
    /**
     * Called from onPause so banners stop refreshing while the activity is not in front; the
     * interstitial is left untouched.
     */
    private void pauseAds(){
        try {
            if (maxAdView != null) {
                maxAdView.stopAutoRefresh();
            }

            if (adView != null) {
                adView.pause();
            }
        }catch (Exception ex){
        }
    }

    /**
     * Counterpart of pauseAds, called from onResume.
     */
    private void resumeAds(){
        try {
            if (maxAdView != null) {
                maxAdView.startAutoRefresh();
            }
            if (adView != null) {
                adView.resume();
            }
        }catch (Exception ex){
        }
    }

    private void showDebugger(){
        // Opens LogActivity when the debugger menu item is chosen.
        startActivity(new Intent(this, LogActivity.class));
    }

    @Override
    public void onConsentInfoUpdate(GDPRConsentState result, boolean isNewState){
        // Passes on the callbacks and flags stored by the last checkConsent call, plus the setup
        // it built.
        GdprConsentManager.handleConsentResult(result, isNewState, this, gdprSetup, this, onConsentSuccess, onConsentFailure, onConsentSkip, showGdprDialogForNoConsent, enableAgeGate);
    }

    @Override
    public void onConsentNeedsToBeRequested(GDPRPreperationData data) {
        if (isFinishing()) {
            return;
        }
        // App.started is set before the dialog is shown for the location the library reported.
        App.started = true;
        GDPR.getInstance().showDialog(this, gdprSetup, data.getLocation());
    }

    public void runAdHiddenCallback() {
        try {
            // A null callback is allowed, and exceptions it throws are printed rather than
            // propagated.
            if (adHiddenCallback == null) {
                return;
            }
            adHiddenCallback.run();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops silently unless AgeVerifier.fallbackUsed is set. A previously verified age runs
     * successEvent at once without touching the library. Blocked or restricted access runs no
     * callback at all. Otherwise the callbacks and flags are saved for onConsentInfoUpdate, and
     * the library is initialised and asked whether the dialog is needed.
     */
    protected void checkConsent(final Context context, Runnable successEvent, Runnable failureEvent, Runnable skipEvent, boolean showGdprDialogForNoConsent, boolean enableAgeGate) {
        try {
            if (!AgeVerifier.fallbackUsed){
                return;
            }

            if (AgeVerifier.ageVerified){
                // age verified before
                if (successEvent != null){
                    successEvent.run();
                }
                return;
            }

            if (AgeVerifier.accessBlocked || AgeVerifier.ageRestricted){
                return;
            }

            Log.d("usageAnalyzer", "*** STATE check...");

            this.onConsentSuccess = successEvent;
            this.onConsentFailure = failureEvent;
            this.onConsentSkip = skipEvent;
            this.showGdprDialogForNoConsent = showGdprDialogForNoConsent;
            this.enableAgeGate = enableAgeGate;

            // init must come before checkIfNeedsToBeShown; the setup carries the privacy policy
            // URL from string resources.
            GDPR.getInstance().init(this);
            gdprSetup = GdprConsentManager.buildGdprSetup(context.getString(R.string.privacy_policy_url));
            GDPR.getInstance().checkIfNeedsToBeShown(this, gdprSetup);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("usageAnalyzer", "*** ERR: " + ex.getMessage());
        }
    }

    /**
     * Sets the layout to GONE when ads are available or disabled, and to INVISIBLE, which keeps
     * its space, when ads are enabled but not available.
     */
    public void hideAdLayout(int layoutResId) {
        try {
            RelativeLayout relativeLayout = findViewById(layoutResId);
            if (relativeLayout != null) {
                if (AppUtils.isAdAvailable(this)) {
                    relativeLayout.setVisibility(View.GONE);
                } else if (AppUtils.isAdEnabled(this)) {
                    relativeLayout.setVisibility(View.INVISIBLE);
                } else {
                    relativeLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Items are found only if the menu is already inflated when onCreateOptionsMenu reaches this
     * call.
     */
    public void updateMenuFlags(Menu menu) {
        MenuItem debugItem = null;
        MenuItem consentItem = null;
        if (menu != null){
            debugItem = menu.findItem(R.id.action_debugger);
            consentItem = menu.findItem(R.id.update_consent);

            if (debugItem != null){
                hasDebugItem = true;
            }

            if (consentItem != null){
                hasConsentItem = true;
            }
        }
    }

    /**
     * Shows the consent item only after the consent flow has started and the library places the
     * user in the EEA, an unknown location or an undefined location. It is never hidden here, so
     * its default visibility comes from the menu resource.
     */
    public void updateConsentMenuItem(Menu menu) {
        if (!hasConsentItem){
            return;
        }

        if (!GdprConsentManager.consentFlowStarted) return;

        if (menu != null) {
            try {
                GDPRConsentState consentState = GDPR.getInstance().getConsentState();
                if (consentState != null) {
                    GDPRLocation location = consentState.getLocation();
                    if (location != null) {
                        if (location == GDPRLocation.IN_EAA_OR_UNKNOWN ||
                                location == GDPRLocation.UNDEFINED) {
                            MenuItem item = menu.findItem(R.id.update_consent);
                            if (item != null) {
                                item.setVisible(true);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        updateMenuFlags(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        destroyAds();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Both ids are handled only after one of the items was seen; the event always goes on to
        // super.
        if (hasDebugItem || hasConsentItem) {
            int itemId = item.getItemId();
            if (itemId == R.id.update_consent) {
                resetConsent();
            } else if (itemId == R.id.action_debugger) {
                showDebugger();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        pauseAds();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateConsentMenuItem(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumeAds();
    }

    /**
     * The ok checks run in order, and later rules overwrite earlier ones. For example, with
     * outsideEeaDefault true and a birthdate recorded, ok becomes AgeGate.isAdult(). A false
     * isAdEnabled comes last and vetoes them all.
     */
    public void showAd(Context context, int layoutId, AdType adType, Runnable adHiddenCallback) {
        if (context == null) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        // Stored before any check, so showInterstitial and the interstitial's onAdHidden use these
        // values even when no ad gets loaded.
        this.adType = adType;
        this.adHiddenCallback = adHiddenCallback;

        RelativeLayout relativeLayout = findViewById(layoutId);

        if (adType == AdType.BANNER || adType == AdType.MREC) {
            // Banner and MREC need the container, and a missing one ends the call. The container
            // is made visible before the checks and hidden again if they fail.
            if (relativeLayout == null) return;
            relativeLayout.setVisibility(View.VISIBLE);
        }

        boolean ok = false;

        // Example: the consent flow has started, consent is not required, outsideEeaDefault is
        // false, there is no personal consent, the age check is on and the user is a minor. This
        // rule sets ok to true, then the age-check rule below resets it to false.
        if (GdprConsentManager.consentFlowStarted && !GdprConsentManager.consentRequired) {
            ok = true;
        }

        if (AgeVerifier.ageVerified){
            ok = true;
        }

        if (AppSettings.outsideEeaDefault && AppSettings.hasBirthdateRecorded()) {
            ok = AgeGate.isAdult();
        }

        if (!AppSettings.outsideEeaDefault && !GdprConsentManager.personalConsent && AppSettings.hasAgeCheck()) {
            ok = false;
            if (AgeGate.isAdult()) {
                ok = true;
            }
        }

        if (!AppUtils.isAdEnabled(context)) {
            ok = false;
        }

        if (!ok) {
            if (adType == AdType.BANNER || adType == AdType.MREC) {
                hideAdLayout(layoutId);
            }
            return;
        }

        // The AppLovin consent flag is set to match personal consent every time an ad is allowed.
        if (GdprConsentManager.personalConsent) {
            AppLovinPrivacySettings.setHasUserConsent(true, context);
        } else {
            AppLovinPrivacySettings.setHasUserConsent(false, context);
        }

        // With outsideEeaDefault or personal consent, the normal loader is used. Without personal
        // consent and with consent not required, interstitials use the normal loader and banners
        // or MRECs the non-consent loader. With consent required, nothing loads even though ok was
        // true.
        if (AppSettings.outsideEeaDefault) {
            loadAdAfterConsent(context, relativeLayout, adType);
        }else {
            if (GdprConsentManager.personalConsent) {
                loadAdAfterConsent(context, relativeLayout, adType);
            } else {
                if (!GdprConsentManager.consentRequired) {
                    if (adType == AdType.INTER) {
                        loadAdAfterConsent(context, relativeLayout, adType);
                    } else {
                        loadAdWithoutConsent(context, relativeLayout);
                    }
                }
            }
        }
    }

    /**
     * Hides adRelativeLayout and stops when the age is restricted or ads are off. Otherwise it
     * checks consent and, on success, shows a banner in that layout; the failure callback does
     * nothing and no skip callback is given.
     */
    public void prepareConsent(){
        Log.d("usageAnalyzer", "*** prepareConsent2022");

        boolean buyRemoveAd = AppSettings.buyRemoveAdDefault;
        // buyRemoveAd ends true if the purchase default is set, ads are unavailable or ads are
        // disabled. For example, ads that are available and enabled with the default false keep it
        // false.
        buyRemoveAd = !AppUtils.isAdAvailable(this) || buyRemoveAd;

        boolean rr = AppUtils.isAdEnabled(this);

        buyRemoveAd = !rr || buyRemoveAd;

        if (AgeVerifier.ageRestricted || buyRemoveAd) {
            hideAdLayout(R.id.adRelativeLayout);
            return;
        }

        checkConsent(this, new Runnable() {
            @Override
            public void run() {
                showAd(ConsentAdActivity.this, R.id.adRelativeLayout, AdType.BANNER, null);
            }
        }, new Runnable() {
            @Override
            public void run() {
            }
        }, null, true, true);
    }

    /**
     * Consent check with no callbacks, skipped when the remove-ads purchase default is set.
     */
    public void requestConsentIfNeeded() {
        boolean buyRemoveAd = AppSettings.buyRemoveAdDefault;
        if (!buyRemoveAd) {
            checkConsent(this, null, null, null, true, true);
        }
    }

    /**
     * The runnable is passed as the skip callback; nothing runs when the age is restricted or the
     * remove-ads default is set.
     */
    public void requestConsent(Runnable runnable) {
        boolean buyRemoveAd = AppSettings.buyRemoveAdDefault;
        if (AgeVerifier.ageRestricted) {
            return;
        }
        if (buyRemoveAd) {

        }else{
            checkConsent(this, null, null, runnable, true, true);
        }
    }

    /**
     * Stored consent is cleared first, so the following check asks again. enableAgeGate is false
     * here.
     */
    public void resetConsent(){
        GDPR.getInstance().resetConsent();
        checkConsent(this, null, null, null, true, false);
    }

    /**
     * Works only after showAd was called with INTER. If the interstitial is missing or not ready,
     * the hidden callback runs at once so the caller continues without an ad.
     */
    public void showInterstitial() {
        if (adType != AdType.INTER) return;
        try {
            if (interstitialAd != null && interstitialAd.isReady()) {
                interstitialAd.showAd();
            }else{
                runAdHiddenCallback();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
