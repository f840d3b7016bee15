// Stand-in for Play Age Signals (not served here): the result shape the app's code subclasses.
package com.google.android.play.agesignals;

import com.google.android.gms.internal.playcore_age_signals.zzbv;
import com.google.android.play.agesignals.model.AgeSignalsVerificationStatus;

public abstract class AgeSignalsResult {
    public abstract String installId();

    public abstract AgeSignalsVerificationStatus userStatus();

    public abstract int ageLower();

    public abstract int ageUpper();

    public abstract zzbv mostRecentApprovalDate();
}
