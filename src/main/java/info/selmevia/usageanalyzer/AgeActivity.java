/*
 * Entry screen that runs age verification before the main screen. onCreate either bypasses the
 * check or shows the layout and starts verification through the mock or real verifier, passing two
 * runnables: one initializes both ad managers, the other opens MainActivity. When the check is
 * bypassed or starting it throws, fallbackUsed is set, both ad managers are initialized directly
 * and the main screen opens. AdPreference requires fallbackUsed before it loads any ad.
 */
package info.selmevia.usageanalyzer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import info.selmevia.age.AgeChecker;
import info.selmevia.age.AgeConfig;
import info.selmevia.age.AgeVerifier;
import info.selmevia.age.MockAgeChecker;
import info.selmevia.age.MockAgeVerification;

public class AgeActivity extends AppCompatActivity {

    // property
    private Button okButton;

    private MockAgeChecker ageChecker;

    /**
     * The OK button starts hidden; when clicked, it finishes this screen and ends the process with
     * status -1.
     */
    private void setupLayout() {
        setContentView(R.layout.activity_age);
        okButton = findViewById(R.id.btnOK);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();

                System.exit(-1);
            }
        });
        okButton.setVisibility(View.GONE);
    }

    /**
     * The no-animation flag plus overridePendingTransition(0, 0) before and after finish keep both
     * the opening and the closing transition from animating. finish drops this screen from the
     * back stack, so back from the main screen does not return here.
     */
    private void launchMainActivity() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * AgeConfig.init() runs before useMockSdk is read, so the branch uses the freshly initialized
     * config. The verifier decides when each runnable is invoked, and ageChecker is only assigned
     * on the mock path.
     */
    private void startAgeCheck() {
        Runnable initAdsTask = new Runnable() {
            public void run() {
                AdsManager.initializeAds(getApplicationContext());
                AdManager.initializeAds(getApplicationContext());
            }
        };

        Runnable goToNextWorkflowTask = new Runnable() {
            public void run() {
                // go to next workflow
                launchMainActivity();
            }
        };

        AgeConfig.init();
        try {
            if (AgeConfig.useMockSdk) {
                ageChecker = MockAgeVerification.startMockVerification(this,
                        initAdsTask, goToNextWorkflowTask);
            } else {
                // age check startes here
                AgeVerifier.startVerification(this,
                        initAdsTask,
                        goToNextWorkflowTask);
            }

        } catch (Exception ex) {
            // A failure to start verification is treated like a bypass, so ads are initialized and
            // navigation continues instead of leaving the user on this screen.
            AgeVerifier.fallbackUsed = true;
            AdsManager.initializeAds(getApplicationContext());
            AdManager.initializeAds(getApplicationContext());

            goToNextWorkflowTask.run();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean hasAgeChecked = AgeChecker.hasAgeChecked(this);
        // The check runs unless skipCheck is set and an earlier check is recorded. For example,
        // with skipCheck true but no record, the check still runs.
        if (!AgeConfig.skipCheck || !hasAgeChecked) {
            setupLayout();
            startAgeCheck();
        } else {
            // bypass age check
            AgeVerifier.fallbackUsed = true;
            AdsManager.initializeAds(getApplicationContext());
            AdManager.initializeAds(getApplicationContext());
            launchMainActivity();
        }
    }

}
