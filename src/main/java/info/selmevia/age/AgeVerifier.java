/*
 * Runs a Play age-signals check and turns its outcome into shared static flags plus callbacks.
 * startVerification sends the request, and the task's success path goes to handleResult while its
 * failure path goes to handleError; MockAgeVerification also calls both handlers with made-up
 * input. The flags are static and are overwritten by whichever handler runs last, so other code
 * should read them after the callbacks have fired. onOldLogic marks the path where normal app
 * behaviour continues. onFinish runs unless the result blocks access; in that case the activity's
 * message view and OK button are updated instead.
 */
package info.selmevia.age;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.model.AgeSignalsVerificationStatus;

import info.selmevia.usageanalyzer.GdprConsentManager;
import info.selmevia.usageanalyzer.R;

public class AgeVerifier {

    /**
     * Each path through the handlers below assigns all four flags, so no value carries over from
     * an earlier check.
     */
    public static boolean ageVerified = false;
    public static boolean ageChecked = false;
    public static boolean ageRestricted = false;
    public static boolean accessBlocked = false;

    /**
     * Both handlers set this to true whatever the outcome, so it records that a handler has run,
     * not which path was taken.
     */
    public static boolean fallbackUsed = false;

    // ================= START AGE SIGNALS =================

    public static AgeSignalsManager startVerification(Activity activity,
                                                      Runnable onOldLogic,
                                                      Runnable onFinish) {
        // The manager is returned to the caller, but the outcome arrives only through the
        // listeners attached to the task, not through the return value.
        AgeSignalsManager ageSignalsManager =
                AgeSignalsManagerFactory.create(activity);

        ageSignalsManager
                .checkAgeSignals(AgeSignalsRequest.builder().build())
                .addOnSuccessListener(result -> handleResult(activity, result, onOldLogic, onFinish))
                .addOnFailureListener(e -> handleError(e, onOldLogic, onFinish));

        return ageSignalsManager;
    }

    // ================= ERROR HANDLER =================
    public static void handleError(@NonNull Exception e,
                                   Runnable onOldLogic,
                                   Runnable onFinish) {
        try {
            Log.d("usageAnalyzer", "### AGE GENERIC ERROR: " + e.getMessage());

            // The two exception types only change what is logged. Every error leads to the same
            // reset and fallback.
            if (e instanceof UnsupportedOperationException) {
                Log.d("usageAnalyzer", "### UnsupportedOperationException: " + e.getMessage());
            } else if (e instanceof ApiException) {
                int statusCode = ((ApiException) e).getStatusCode();
                Log.d("usageAnalyzer", "### ApiException (" + statusCode + "): " + e.getMessage());
            }
            // Clearing all flags treats an error like an unrecognised user, not a blocked one.
            ageVerified = false;
            ageChecked = false;
            ageRestricted = false;
            accessBlocked = false;
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            // This runs in finally, so the fallback and onFinish still happen if logging or the
            // reset throws. onOldLogic runs first, then onFinish.
            Log.d("usageAnalyzer", "*** Fallback to old app logic");
            fallbackUsed = true;
            if (onOldLogic != null) onOldLogic.run();

            // onFinish always runs after an error
            if (onFinish != null) onFinish.run();
        }
    }

    // ================= RESULT HANDLER =================

    public static void handleResult(Activity activity, AgeSignalsResult result,
                                    Runnable onOldLogic,
                                    Runnable onFinish) {
        try{
            result.installId();
            AgeSignalsVerificationStatus status = result.userStatus();

            // Status codes are matched with equals against Integer values. The proxies built by
            // FakeValues answer these comparisons by their wrapped int; for example, a fake
            // holding 3 makes equals(3) true and lands in the denied branch.
            if (status != null) {
                // Code 0 gives full access and also grants personal consent, with no consent
                // prompt required.
                if (status.equals(0)) {
                    ageVerified = true;
                    ageChecked = true;
                    ageRestricted = false;
                    accessBlocked = false;
                    GdprConsentManager.personalConsent = true;
                    GdprConsentManager.consentRequired = false;
                    Log.d("usageAnalyzer", "### AGE VERIFIED -> full access");
                    if (onOldLogic != null) onOldLogic.run();
                } else if (status.equals(3)) {
                    ageVerified = false;
                    ageChecked = true;
                    ageRestricted = true;
                    accessBlocked = true;
                    Log.d("usageAnalyzer", "### AGE SUPERVISED_APPROVAL_DENIED -> BLOCK access completely");

                    // Each view is null-checked because findViewById returns null when the
                    // activity lacks that ID. A missing view only skips its own update.
                    if (activity != null) {
                        TextView tvMessage = activity.findViewById(R.id.tvMessage);
                        Button btnOK = activity.findViewById(R.id.btnOK);

                        if (tvMessage != null) {
                            tvMessage.setText(activity.getString(R.string.play_age_supervised_denied));
                        }
                        if (btnOK != null) {
                            btnOK.setVisibility(View.VISIBLE);
                        }
                    }

                } else if (status.equals(2)) {
                    ageVerified = false;
                    ageChecked = true;
                    ageRestricted = true;
                    accessBlocked = true;
                    Log.d("usageAnalyzer", "### AGE SUPERVISED_APPROVAL_DENIED -> BLOCK access temporarily");

                    if (activity != null) {
                        TextView tvMessage = activity.findViewById(R.id.tvMessage);
                        Button btnOK = activity.findViewById(R.id.btnOK);

                        if (tvMessage != null) {
                            tvMessage.setText(activity.getString(R.string.play_age_supervised_pending));
                        }
                        if (btnOK != null) {
                            btnOK.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (status.equals(1)) {
                    // Code 1 is restricted but not blocked, so onFinish still runs in finally, yet
                    // onOldLogic is not called.
                    ageVerified = false;
                    ageChecked = true;
                    ageRestricted = true;
                    accessBlocked = false;
                    Log.d("usageAnalyzer", "### AGE SUPERVISED -> Remove Ads");
                } else if (status.equals(4)) {
                    ageVerified = false;
                    ageChecked = true;
                    ageRestricted = true;
                    accessBlocked = true;
                    Log.d("usageAnalyzer", "### AGE UNKNOWN -> Cannot verify age, please visit Google Play to resolve the issue.");

                    if (activity != null) {
                        TextView tvMessage = activity.findViewById(R.id.tvMessage);
                        Button btnOK = activity.findViewById(R.id.btnOK);

                        if (tvMessage != null) {
                            tvMessage.setText(activity.getString(R.string.play_age_not_verified_google_play_resolve));
                        }
                        if (btnOK != null) {
                            btnOK.setVisibility(View.VISIBLE);
                        }
                    }

                }else {
                    // Any other code, such as the 999 the mock produces when no flag is set,
                    // resets the flags and continues with the old logic.
                    ageVerified = false;
                    ageChecked = false;
                    ageRestricted = false;
                    accessBlocked = false;
                    Log.d("usageAnalyzer", "### AGE (EMPTY) -> All others users, OLD logic");
                    if (onOldLogic != null) onOldLogic.run();
                }
            } else {
                ageVerified = false;
                ageChecked = false;
                ageRestricted = false;
                accessBlocked = false;
                Log.d("usageAnalyzer", "### AGE (userStatus is null) -> OLD logic");
                if (onOldLogic != null) onOldLogic.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An exception anywhere above leaves accessBlocked false here, so the finally block
            // still runs onFinish.
            ageVerified = false;
            ageChecked = false;
            ageRestricted = false;
            accessBlocked = false;
            Log.d("usageAnalyzer", "### AGE (onSuccessHandler exception: " +e.getMessage()+ ") -> OLD logic");
            if (onOldLogic != null) onOldLogic.run();
        } finally {
            fallbackUsed = true;
            // onFinish is held back only for blocked outcomes. For example, code 2 sets
            // accessBlocked, and nothing more is called here.
            if(!accessBlocked && onFinish != null) onFinish.run();
        }
    }
}
