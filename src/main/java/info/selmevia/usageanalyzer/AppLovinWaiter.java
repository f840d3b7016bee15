/*
 * Bridges the asynchronous ad SDK start-up to screens that need it. startWaitForInit spawns a
 * thread that polls AdManager's static flags. Once init is done, or was never started, that thread
 * posts the runnable to the activity's UI thread. If init is still pending after the limit, the
 * thread is interrupted, or the activity is finishing, the runnable never runs. Every failure is
 * logged under the "usageAnalyzer" tag and never reaches the caller.
 */
package info.selmevia.usageanalyzer;

import android.app.Activity;
import android.util.Log;

/**
 * Waits on a background thread for ad SDK init to finish, then runs a callback on the UI thread.
 */
public class AppLovinWaiter {
    /**
     * Runs on the UI thread through runOnUiThread; a null runnable only logs the start message.
     */
    private static void runMediationTask(Runnable maxMediationOnUIThreadRunnable) {
        try {
            Log.d("usageAnalyzer", "### Mediation STARTED");
            if (maxMediationOnUIThreadRunnable != null) {
                maxMediationOnUIThreadRunnable.run();
            }
        } catch (Exception ex) {
            // Exceptions from the callback are logged and not rethrown on the UI thread.
            Log.e("usageAnalyzer", "### Exception in maxMediationOnUIThreadRunnable", ex);
        }
    }

    /**
     * Runs only on the worker thread created by startWaitForInit, because it may sleep for up to
     * 2500 ms in total.
     */
    private static void waitForInitThenRun(Activity activity, Runnable maxMediationOnUIThreadRunnable) {
        try {
            final int maxWaitMs = 2500; // maximum total wait
            final int stepMs = 50; // check interval
            // Polls every 50 ms for at most 2500 ms, which is up to 50 checks. The loop ends early
            // once init finishes, or at once if isSdkInitialized is false.
            int remainingWaitMs = maxWaitMs;

            // Wait while not finished and currently initialized
            while (remainingWaitMs > 0 && !AdManager.isInitFinished && AdManager.isSdkInitialized) {
                // Logged once per 50 ms step, so a full wait writes up to 50 error lines.
                Log.e("usageAnalyzer", "### AppLovin init not completed! waiting...");
                try {
                    Thread.sleep(stepMs);
                    remainingWaitMs -= stepMs;
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and gives up without running the callback.
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            // If init is still pending after the full wait, the callback is dropped rather than
            // run late.
            if (!AdManager.isInitFinished && AdManager.isSdkInitialized) {
                Log.e("usageAnalyzer", "### AppLovin init NOT completed after " + (maxWaitMs) + "ms");
                return;
            }

            // When isSdkInitialized is false the loop never waits, so this logs 0 ms and the
            // callback still runs.
            Log.d("usageAnalyzer", "### AppLovin init completed after " + (maxWaitMs - remainingWaitMs) + "ms");

            // Post mediation task to UI thread only if the activity is not finishing
            if (!activity.isFinishing()) {
                // isFinishing is checked again because the activity may have begun finishing
                // during the wait.
                activity.runOnUiThread(() -> runMediationTask(maxMediationOnUIThreadRunnable));
            }
        } catch (Exception ex) {
            // Catches anything else on the worker thread, so an unexpected error can't escape the
            // thread as an uncaught exception.
            Log.e("usageAnalyzer", "### Unexpected exception in waitForMediation thread", ex);
        }
    }

    /**
     * Starts a background thread that waits for SDK init completion and then runs the runnable on the UI thread.
     * If activity is null or finishing, it will not start the thread.
     */
    public static void startWaitForInit(Activity activity, Runnable maxMediationOnUIThreadRunnable) {
        // Checked here before any thread is created, and checked again after the wait.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Polling runs off the UI thread so Thread.sleep never blocks it.
        new Thread(() -> waitForInitThenRun(activity, maxMediationOnUIThreadRunnable)).start();
    }
}
