/*
 * Simulates an asynchronous age check. checkMockKey waits about a second on a new background
 * thread, then reports success or failure through listeners posted to the main looper. The
 * listeners are set with the chained setters and are read only when the posted task runs.
 */
package info.selmevia.age;

import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public class MockAgeChecker {

    private SuccessCallback successListener;
    private FailureCallback failureListener;

    // Notifies main thread for failure
    private void notifyFailure(Exception e) {
        // Posting to the main looper lets callbacks update views even though the check ran on a
        // worker thread.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                if (failureListener != null) {
                    failureListener.onFailure(e);
                }
            }
        });
    }

    // Notifies main thread for success
    private void notifySuccess(int result) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                if (successListener != null) {
                    successListener.onSuccess(result);
                }
            }
        });
    }

    // Sets a FailureCallback. Returns self
    public MockAgeChecker setFailureListener(FailureCallback c) {
        this.failureListener = c;
        return this;
    }

    // Sets a SuccessCallback. Returns self
    public MockAgeChecker setSuccessListener(SuccessCallback c) {
        this.successListener = c;
        return this;
    }

    // Fakes checking the result of a certain key
    public void checkMockKey(String key) {
        // Only the key "success" succeeds and every other key becomes a failure. A null key makes
        // containsKey throw, and that is also reported as a failure.
        final Hashtable keys = new Hashtable();
        keys.put("success", "success");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    if ((keys.containsKey(key))) {
                        // The success value is fixed, and MockAgeVerification ignores it.
                        notifySuccess(100);
                    } else {
                        throw new Exception("*** Mock age key not found: '" + key + "'");
                    }
                } catch(Exception e) {
                    notifyFailure(e);
                }
            }
        }).start();
    }
}
