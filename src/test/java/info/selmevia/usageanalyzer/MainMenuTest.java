/*
 * Drives the main screen's options menu through Robolectric. Each test starts from the launcher
 * via StartTest and follows every started intent by hand, because Robolectric records started
 * activities instead of running them. The shared helpers tap menu items, open Settings for a
 * result and read back the action bar. A settings change only reaches the main screen once its
 * result is delivered, so tests assert after the helper returns. Steps that post work are followed
 * by idle() so later reads see a settled UI.
 */
package info.selmevia.usageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The main screen's menu: Settings, the Store icon, About, the log viewer and Share (the Store itself is in StoreTest). */
public class MainMenuTest extends AppTestBase {

    /** Taps a visible item of the activity's real options menu. */
    static void tap(Activity activity, int id) {
        // Idling first lets a pending menu rebuild finish, so findItem sees the current menu and
        // its visibility. Calling onOptionsItemSelected directly runs the activity's own handler,
        // as a real tap on the item would.
        idle();
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        assertTrue("menu item shown", item.isVisible());
        activity.onOptionsItemSelected(item);
        idle();
    }

    /**
     * The preference screen is the fragment hosted in R.id.content; the cast fails if any other
     * fragment sits there.
     */
    static PreferenceFragmentCompat settingsOf(AppPreferenceActivity prefs) {
        return (PreferenceFragmentCompat) prefs.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Opens Settings from the main menu, switches the given preference off and goes back. */
    static void switchOffInSettings(MainActivity main, String key) {
        tap(main, R.id.action_settings);
        // Settings must be opened with startActivityForResult, otherwise this request is null. Its
        // intent is reused below both to build the settings screen and to address the result.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AppPreferenceActivity.class.getName(), request.intent.getComponent().getClassName());
        ActivityController<AppPreferenceActivity> c = Robolectric.buildActivity(AppPreferenceActivity.class, request.intent).setup();
        idle();
        PreferenceFragmentCompat f = settingsOf(c.get());
        // Guards the starting state: with default settings the user has not bought ad removal and
        // is not age restricted, so the ad row must be there.
        assertNotNull("the ad row is shown to an unpaid adult", f.findPreference("ad_preference"));
        SwitchPreferenceCompat pref = f.findPreference(key);
        // The switch must start on; otherwise the click below would turn it on and the next
        // assertion would fail.
        assertTrue(pref.isChecked());

        RecyclerView list = f.getListView();
        // The RecyclerView binds only rows near the viewport, so the key's adapter position is
        // looked up and scrolled to first. Without the scroll and idle,
        // findViewHolderForAdapterPosition can return null for a row further down the list.
        int pos = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(pos);
        idle();
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        assertFalse(pref.isChecked());

        // Pressing up in settings must finish with RESULT_OK. The controller is then torn down
        // before the main screen gets the result, matching the order Android uses when returning.
        shadowOf(c.get()).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        c.pause().stop().destroy();
        // Robolectric does not route results by itself, so the OK result is handed to the main
        // activity for the original request. Changed settings are applied in the main screen's
        // result handling, and assertions only hold after this.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
    }

    /** The menu items the action bar shows as actions. */
    static List<ActionMenuItemView> toolbarActions(View view) {
        // Walks the view tree depth first. Items moved to the overflow are not ActionMenuItemViews
        // in this tree, so only items shown as actions are collected.
        List<ActionMenuItemView> found = new ArrayList<>();
        if (view instanceof ActionMenuItemView) {
            found.add((ActionMenuItemView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(toolbarActions(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    @Test
    public void settingsSwitchingCallLogOffRemovesItsTabOnReturn() {
        MainActivity main = StartTest.startFromLauncher();
        // The trailing separator matches how tabTitles joins titles, so contains() matches a whole
        // title and not the front of a longer one.
        String phone = main.getString(R.string.phone_call) + "|";
        assertTrue(StartTest.tabTitles(main).contains(phone));

        switchOffInSettings(main, AppSettings.callLogKey);
        String titles = StartTest.tabTitles(main);
        assertFalse(titles, titles.contains(phone));
        // Removing the call log tab leaves the apps tab first.
        assertTrue(titles, titles.startsWith(main.getString(R.string.apps) + "|"));
    }

    @Test
    public void storeIconShowsInTheToolbarUntilSwitchedOffInSettings() {
        MainActivity main = StartTest.startFromLauncher();
        List<ActionMenuItemView> actions = toolbarActions(main.getWindow().getDecorView());
        // With default settings exactly one action sits in the toolbar, the Store item, and it
        // carries an icon.
        assertEquals(1, actions.size());
        assertEquals("Store", actions.get(0).getItemData().getTitle().toString());
        assertNotNull(actions.get(0).getItemData().getIcon());
        actions.get(0).performClick();
        assertEquals(UpgradeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        switchOffInSettings(main, AppSettings.showStoreIconKey);
        // After the switch the Store item no longer appears as an action view, yet it stays
        // visible in the options menu under the same title.
        assertTrue(toolbarActions(main.getWindow().getDecorView()).isEmpty());
        MenuItem store = shadowOf(main).getOptionsMenu().findItem(R.id.action_store);
        assertTrue(store.isVisible());
        assertEquals("Store", store.getTitle().toString());
    }

    @Test
    public void settingsDropTheAdRowForBuyersAndAgeRestrictedUsers() {
        // Each case builds a fresh settings screen, because the rows are decided when the screen
        // is set up. The auto start row proves the list was built while the ad row was left out.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setBuyRemoveAd(true);
        ActivityController<AppPreferenceActivity> c = Robolectric.buildActivity(AppPreferenceActivity.class).setup();
        assertNull(settingsOf(c.get()).findPreference("ad_preference"));
        assertNotNull(settingsOf(c.get()).findPreference(AppSettings.autoStartKey));
        c.pause().stop().destroy();

        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setBuyRemoveAd(false);
        // ageRestricted is a static field, so this sets process-wide state directly instead of
        // going through the age check.
        info.selmevia.age.AgeVerifier.ageRestricted = true;
        c = Robolectric.buildActivity(AppPreferenceActivity.class).setup();
        assertNull(settingsOf(c.get()).findPreference("ad_preference"));
    }

    @Test
    public void aboutShowsVersionAndOpensLicenceText() {
        MainActivity main = StartTest.startFromLauncher();
        tap(main, R.id.action_about);
        Intent next = shadowOf(main).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        assertEquals("1.0.151", ((TextView) about.findViewById(R.id.tvVersionName)).getText().toString());
        assertEquals(about.getString(R.string.copyright_notice, Calendar.getInstance().get(Calendar.YEAR)),
                ((TextView) about.findViewById(R.id.tvBy)).getText().toString());

        about.findViewById(R.id.tvLicense).performClick();
        // The licence link opens a dialog whose message must name the bundled chart library and
        // its licence.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.contains("MPAndroidChart") && text.contains("Apache License 2.0"));

        about.findViewById(R.id.tvPrivacyPolicy).performClick();
        // The privacy policy opens as a VIEW intent whose data is the URL held in resources.
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(about.getString(R.string.privacy_policy_url), web.getDataString());
    }

    @Test
    public void debuggerListsTheServiceLogEntryAndClearEmptiesIt() throws Exception {
        MainActivity main = StartTest.startFromLauncher();
        // Starting the main screen starts BGService, which Robolectric only records. The service
        // is therefore created here from the recorded intent, after which the log holds exactly
        // the one entry checked below.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BGService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(BGService.class, service).create();

        tap(main, R.id.action_debugger);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), next.getComponent().getClassName());
        LogActivity log = Robolectric.buildActivity(LogActivity.class, next).setup().get();
        ListView list = log.findViewById(R.id.lvLog);
        assertEquals(1, list.getAdapter().getCount());
        TextView detail = list.getAdapter().getView(0, null, list).findViewById(R.id.tvMessage);
        assertEquals("***** RESTARTED BY SYSTEM ******", detail.getText().toString());
        // Ordinary entries are shown black; an entry marked as a fatal exception is shown red, as
        // the second row below proves.
        assertEquals(Color.BLACK, detail.getCurrentTextColor());

        // a pull sets the spinner and calls the listener once its animation ends; nothing draws
        // here, so the test does both: the newer entry shows and the spinner stops
        AppUtils.writeLog(log, "usageAnalyzer", "### FATAL EXCEPTION: test");
        SwipeRefreshLayout swipe = log.findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout keeps its listener in a private field with no getter, so reflection
        // fetches it in order to call onRefresh directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertFalse(swipe.isRefreshing());
        // The list is looked up again so the assertions read whatever adapter the refresh left in
        // place.
        list = log.findViewById(R.id.lvLog);
        assertEquals(2, list.getAdapter().getCount());
        detail = list.getAdapter().getView(1, null, list).findViewById(R.id.tvMessage);
        assertEquals(Color.RED, detail.getCurrentTextColor());

        // Clearing must empty the adapter and show the empty view in the list's place.
        shadowOf(log).clickMenuItem(R.id.action_clear);
        list = log.findViewById(R.id.lvLog);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, log.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void shareOffersAChooserWithTheStoreLink() {
        MainActivity main = StartTest.startFromLauncher();
        tap(main, R.id.action_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Share wraps an ACTION_SEND in a chooser titled with the share string. The shared text is
        // the app's store page address built from its package name, and the subject is the app
        // name.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(main.getString(R.string.share), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + main.getPackageName(),
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(main.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
