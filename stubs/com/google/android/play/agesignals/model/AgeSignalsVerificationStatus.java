// Stand-in for Play Age Signals (not served here): status type, compared by the app with equals(Integer).
package com.google.android.play.agesignals.model;

public interface AgeSignalsVerificationStatus {
}
