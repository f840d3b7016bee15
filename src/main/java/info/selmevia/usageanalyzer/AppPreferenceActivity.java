/*
 * Hosts a settings screen, inflated from a preference XML resource inside a nested fragment, and
 * reports to the caller whether any default shared preference changed while it was open. onCreate
 * stores the application context in a static field before the fragment is committed, and the
 * fragment reads that field directly; if it is still null, the fragment finishes its host. Two
 * listeners watch the same default preferences. The activity's listener sets a flag that finish()
 * turns into the result code, and the fragment's listener reloads AppSettings on every change. The
 * fragment also drops an ad row when ads are not allowed, and forwards pause, resume and destroy
 * to that row.
 */
package info.selmevia.usageanalyzer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import info.selmevia.age.AgeVerifier;

public class AppPreferenceActivity extends AppCompatActivity {
    /**
     * Static so the static nested SettingsFragment can read it without a host reference. onCreate
     * sets it before the fragment transaction is committed, and SettingsFragment.onCreate finishes
     * the host when it is still null.
     */
    private static Context appContext = null;

    /**
     * Set to true by prefsListener on any key change and never reset, so one change is enough to
     * make finish() return RESULT_OK.
     */
    private boolean prefsChanged = false;

    private SharedPreferences prefs;
    /**
     * Kept in a field so the listener stays strongly referenced while it is registered with the
     * preferences.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    private void setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getString(R.string.action_settings));
    }

    private void registerPrefsListener()
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Any write to any key of the default preferences, including writes made by the settings
        // fragment, sets the flag.
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                prefsChanged = true;
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    public void finish() {

        // report to the caller whether any preference was changed
        if (prefsChanged)
            setResult(RESULT_OK);
        else
            setResult(RESULT_CANCELED);

        AppUtils.log(this, "usageAnalyzer", "*** AppPreference FINISH");

        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored before the fragment is created, because SettingsFragment reads this static field
        // in its own onCreate.
        appContext = AppPreferenceActivity.this.getApplicationContext();

        AppUtils.applyTheme(appContext, this);

        setContentView(R.layout.activity_pref);

        // Registered before the fragment transaction is committed, so every preference write the
        // fragment makes afterwards is counted.
        registerPrefsListener();
        setupActionBar();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        SettingsFragment settingsFragment = new SettingsFragment();
        // The host is handed over through a public field, not through fragment arguments.
        settingsFragment.activity = this;//pass the reference to Fragment

        fragmentTransaction.replace(R.id.content, settingsFragment);
        // The replace runs asynchronously after this method returns, so the fragment's onCreate
        // sees appContext already set. Allowing state loss lets the commit go through even after
        // state has been saved.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow enabled in setupActionBar goes through finish(), so the
                // changed/unchanged result is still set.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reloads AppSettings from storage each time the screen pauses, so values edited here are
        // live when the previous screen resumes.
        AppSettings.getInstance(appContext).loadSettings();
    }

    /**
     * Preference fragment hosted by this activity.
     */

    public static class SettingsFragment extends PreferenceFragmentCompat {

        public AppPreferenceActivity activity = null;//reference to the hosting activity
        private SharedPreferences prefs = null;
        private SharedPreferences.OnSharedPreferenceChangeListener changeListener;

        private AdPreference adPreference;

        /**
         * Left empty; the hierarchy is inflated in onCreate with addPreferencesFromResource
         * instead.
         */
        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {

        }

        /**
         * Appends a category only when the launch count is above 2 (a count of 3 shows it, 2 does
         * not). Entry i reads index i of three parallel string arrays, so those arrays must match
         * in order and length. This app's own package is skipped, and so is one fixed package when
         * AppSettings.isJapanese is set.
         */
        private void addRelatedFunctions()
        {
            if (AppUtils.getLaunchCount(appContext) > 2)
            {
                String[] otherFuncDescArray = appContext.getResources().getStringArray(R.array.otherFunctionDescArray);
                String[] otherFuncNameArray = appContext.getResources().getStringArray(R.array.otherFunctionNameArray);
                String[] otherFunctionPackageArray = appContext.getResources().getStringArray(R.array.otherFunctionPackageArray);

                PreferenceCategory category = new PreferenceCategory(appContext);
                category.setTitle(appContext.getString(R.string.related_function));
                category.setIconSpaceReserved(false);

                getPreferenceScreen().addPreference(category);

                String packageName = appContext.getPackageName();

                for (int i = 0; i != otherFunctionPackageArray.length; ++i)
                {
                    final String pkg = otherFunctionPackageArray[i];

                    if (!pkg.equals(packageName) && !(AppSettings.isJapanese && pkg.equals("info.selmevia.autotask")))
                    {
                        Preference preference = new Preference(appContext);
                        // The package name doubles as the preference key, so keys stay unique as
                        // long as the package array has no duplicates.
                        preference.setKey(pkg);
                        preference.setTitle(otherFuncNameArray[i]);
                        preference.setSummary(otherFuncDescArray[i]);
                        preference.setIconSpaceReserved(false);


                        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            public boolean onPreferenceClick(Preference customPref) {

                                // Tries the market: URI first. When no activity can handle it,
                                // ActivityNotFoundException triggers the https store page instead.
                                Uri uri = Uri.parse("market://details?id=" + pkg);

                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
                                }

                                // Returning false leaves the click unconsumed, so the preference's
                                // default click handling still runs.
                                return false;
                            }
                        });

                        category.addPreference(preference);
                    }
                }
            }
        }

        private void initPlaceholders()
        {
        }

        /**
         * Skipped when appContext is null. Otherwise every key change reloads AppSettings
         * immediately, on top of the activity's reload in onPause.
         */
        private void registerSettingsListener()
        {
            if (appContext != null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

                changeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                        AppSettings.getInstance(appContext).loadSettings();
                    }
                };

                prefs.registerOnSharedPreferenceChangeListener(changeListener);
            }
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try
            {
                // Without the static context the fragment finishes its host and returns before
                // inflating anything. The try/catch covers only this step.
                if (appContext == null)
                {
                    if (getActivity() != null)
                        getActivity().finish();

                    return;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

           // Set shared preferences
            PreferenceManager.setDefaultValues(getActivity(),
                    R.xml.pref_main, false);

            // Inflates the same resource whose defaults were just written, so the widgets show the
            // stored values. Defaults are written only while readAgain is false and they have not
            // been set yet.
            addPreferencesFromResource(R.xml.pref_main);

            initPlaceholders();
            registerSettingsListener();

            // remove the ad preference when no ad should be shown
            adPreference = getPreferenceScreen().findPreference("ad_preference");

            if (adPreference != null)
            {
                // Ads show only when no age check is pending for a non-adult and the remove-ad
                // flag is not set. Example: hasAgeCheck true and isAdult false make the first term
                // false, so no ad. canShowAds can then force the value to false.
                boolean isShowAd = !(AppSettings.hasAgeCheck() && !AgeGate.isAdult())
                        && !AppSettings.buyRemoveAdDefault;

                isShowAd = AppUtils.canShowAds(appContext) ? isShowAd : false;

                // AgeVerifier.ageRestricted removes the row whatever isShowAd says.
                if (AgeVerifier.ageRestricted || !isShowAd) {
                    getPreferenceScreen().removePreference(adPreference);
                }
            }
        }

        @Override
        public void onDestroy() {

            // adPreference keeps its reference even after removal from the screen, so ad teardown
            // runs whenever the row was found in the XML.
            if (adPreference != null)
                adPreference.destroyAds();

            super.onDestroy();
        }

        @Override
        public void onPause() {
            super.onPause();

            if (adPreference != null)
                adPreference.pauseAds();
        }

        @Override
        public boolean onPreferenceTreeClick(@NonNull Preference preference) {
            preference.getKey();
            return super.onPreferenceTreeClick(preference);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Resumes ads on the same condition as pause: the row was found at creation, not
            // whether it is still displayed.
            if (adPreference != null)
                adPreference.resumeAds();
        }
    }
}
