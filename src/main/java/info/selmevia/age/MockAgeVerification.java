/*
 * Feeds AgeVerifier's handlers a scripted outcome in place of a real Play request.
 * startMockVerification wires a MockAgeChecker so that success builds a result from MockFlags and
 * passes it to handleResult, and failure passes the exception to handleError, with the same
 * callbacks as the real path. MockFlags.mockKey decides between success and failure, and the
 * boolean flags decide which status branch runs.
 */
package info.selmevia.age;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.internal.playcore_age_signals.zzbv;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.model.AgeSignalsVerificationStatus;

public class MockAgeVerification {

    public static MockAgeChecker startMockVerification(Activity activity,
                                                       Runnable onOldLogic,
                                                       Runnable onFinish) {
        MockAgeChecker mockAgeChecker = new MockAgeChecker();
        mockAgeChecker
                .setSuccessListener(new SuccessCallback() {
                    @Override
                    public void onSuccess(int result) {
                        // Create a mock response from the mock flags
                        AgeSignalsResult mockResult = createMockResult();
                        // Handle it using the EXACT same handleResult method
                        AgeVerifier.handleResult(activity, mockResult, onOldLogic, onFinish);
                    }
                })
                .setFailureListener(new FailureCallback() {
                    @Override
                    public void onFailure(Exception e) {
                        AgeVerifier.handleError(e, onOldLogic, onFinish);
                    }
                });

        // This returns at once. The handlers run later on the main thread, after the checker's
        // delay.
        mockAgeChecker.checkMockKey(MockFlags.mockKey);

        return mockAgeChecker;
    }

    // Creates a fake response based on the boolean flags:
    private static AgeSignalsResult createMockResult() {
        // userStatus is recomputed on each call, so it reflects the flags at the moment
        // handleResult reads it.
        return new AgeSignalsResult() {

            @NonNull
            @Override
            public String installId() {
                return "12345678";
            }

            @NonNull
            @Override
            public AgeSignalsVerificationStatus userStatus() {
                // Flags are tested in a fixed order and the first true one wins; for example,
                // supervised and supervisedDenied both true give code 1. With none set the code is
                // 999, which handleResult sends to its fallback branch.
                if (MockFlags.ageVerified) {
                    return FakeValues.createFakeIntValue(AgeSignalsVerificationStatus.class, 0);
                } else if (MockFlags.supervised) {
                    return FakeValues.createFakeIntValue(AgeSignalsVerificationStatus.class, 1);
                } else if (MockFlags.supervisedPending) {
                    return FakeValues.createFakeIntValue(AgeSignalsVerificationStatus.class, 2);
                } else if (MockFlags.supervisedDenied) {
                    return FakeValues.createFakeIntValue(AgeSignalsVerificationStatus.class, 3);
                } else if (MockFlags.unknownStatus) {
                    return FakeValues.createFakeIntValue(AgeSignalsVerificationStatus.class, 4);
                }
                return FakeValues.createFakeIntValue(AgeSignalsVerificationStatus.class, 999);
            }

            // handleResult never reads the age bounds or approval date, so constant values are
            // enough.
            @Override
            public int ageLower() {
                return 0;
            }

            @Override
            public int ageUpper() {
                return 0;
            }

            @Override
            public zzbv mostRecentApprovalDate() {
                return null;
            }
        };
    }

}
