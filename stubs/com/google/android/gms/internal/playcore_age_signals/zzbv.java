// Stand-in for the Play Age Signals approval-date type (not served here); used only as a return type.
package com.google.android.gms.internal.playcore_age_signals;

public class zzbv {
}
