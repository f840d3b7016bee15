/*
 * Application subclass that keeps a static handle to itself along with shared static fields, and
 * installs a process-wide crash handler at startup. onCreate stores the instance and clears
 * started, then applies a StrictMode VM policy built with no options set, and then installs the
 * handler. On an uncaught exception the handler logs the stack trace and writes it through
 * AppUtils.writeLog. It then schedules a one-shot broadcast to BootReceiver five seconds later and
 * ends the process.
 */
package info.selmevia.usageanalyzer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.StrictMode;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

public class App extends MultiDexApplication {
    public static App instance;
    public static boolean sdkInitialized;
    public static AppInfo3 trafficApp;
    public static AppUsageItem summaryItem;
    public static boolean started;
    public static AppLovinSdkInitializationConfiguration appLovinConfig;

    public static App getInstance() {
        return instance;
    }

    @Override
    public Context getApplicationContext() {
        return super.getApplicationContext();
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Linfo/selmevia/usageanalyzer/App;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        super.onCreate();
        // Set before the crash handler is installed, because the handler's finally block reaches
        // the context through getInstance.
        instance = this;

        started = false;

        StrictMode.VmPolicy vm = new StrictMode.VmPolicy.Builder()
                .build();

        StrictMode.setVmPolicy(vm);

        this.installCrashHandler();
    }

    private void installCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            // Once set, any later uncaught exception skips reporting. That early return still
            // passes through finally, so a repeat call still schedules the restart and exits.
            public boolean handling = false;

            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    if (handling) {
                        return; //prevent loop
                    }
                    handling = true;
                    Log.e("usageAnalyzer", "### FATAL EXCEPTION: " + t.getName() + "\n", e);
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));

                    AppUtils.writeLog(App.this.getApplicationContext(), "usageAnalyzer", "### FATAL EXCEPTION: " + e.getMessage() + "\n" + errors.toString());
                } catch (Throwable ex) {
                    try {
                        // A DeadObjectException raised while reporting is dropped without logging.
                        // Any other failure is logged once, and errors from that logging are
                        // ignored.
                        if (!(ex instanceof DeadObjectException)) {
                            Log.e("usageAnalyzer", "### Error reporting crash", ex);
                        }
                    } catch (Throwable ignored) {
                    }
                } finally {
                    // schedule a restart through BootReceiver
                    Intent intent = new Intent(App.getInstance().getBaseContext(), BootReceiver.class);
                    // The alarm set next uses RTC wall-clock time, 5000 ms from now, and does not
                    // wake a sleeping device. FLAG_ONE_SHOT lets the pending intent be used only
                    // once.
                    PendingIntent startIntent = PendingIntentFactory.getBroadcastPendingIntent(App.getInstance().getBaseContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
                    ((AlarmManager) App.getInstance().getBaseContext().getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 5000, startIntent);
                    // Reached whether reporting succeeded or failed, and only after the alarm is
                    // registered, so the process ends with status 10 and the restart is already
                    // scheduled.
                    System.exit(10); // force stop the app
                }
            }
        });
    }
}
