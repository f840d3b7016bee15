/*
 * Base class for the Robolectric tests. Before each test it puts the non-final static fields of
 * the listed app classes back to a stored snapshot and rebinds App.instance to the current
 * Application. It also clears the billing test purchases and JobIntentService's enqueuer cache.
 * Subclasses call inlineAsyncTasks to run AsyncTask background work at once, and idle to drain the
 * main looper so results arrive.
 */
package info.selmevia.usageanalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Robolectric gives each test a new Application but keeps the app's static state; each test
 * starts from the statics as they were when the classes were first loaded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static final Class<?>[] STATEFUL = {AppSettings.class, BGService.class, App.class,
            MainActivity.class, AdManager.class, GdprConsentManager.class,
            info.selmevia.age.AgeVerifier.class, info.selmevia.age.AgeConfig.class,
            info.selmevia.age.MockFlags.class, MediaFragment.class, StorageFragment.class,
            ApptimeWidgetService.class, BarchartWidgetService.class, PiechartWidgetService.class,
            ApptimeRemoteViewService.class, UsageStatsHelper.class, IfaceStats.class, NetStats.class};
    private static final Map<Field, Object> initial = new HashMap<>();

    @Before
    public void resetStatics() throws Exception {
        // The snapshot is taken once, during the first test's setup, and kept in the static map
        // for the rest of the run. Final fields are skipped because reflection cannot set them
        // back.
        if (initial.isEmpty()) {
            for (Class<?> c : STATEFUL) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        initial.put(f, f.get(null));
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> e : initial.entrySet()) {
            e.getKey().set(null, e.getValue());
        }
        // App.onCreate of this test's Application has already run; keep its instance
        App.instance = (App) RuntimeEnvironment.getApplication();
        BillingClient.clearPurchasesForTest();
        // JobIntentService keeps each service's enqueuer, bound to the first test's JobScheduler.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    /** AsyncTasks run their background part at once; their result comes on idle(). */
    static void inlineAsyncTasks() {
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                // Runs the task on the calling thread, so the background part is done before
                // execute returns; its result is still posted to the main looper.
                command.run();
            }
        });
    }

    static void idle() {
        // Runs every task queued on the paused main looper, including AsyncTask results and posted
        // UI work.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
