// Stand-in for the GDPR dialog library (not served here): offline location checks, tried in order.
package com.michaelflisar.gdprdialog;

public enum GDPRLocationCheck {
    TELEPHONY_MANAGER,
    LOCALE;

    public static final GDPRLocationCheck[] DEFAULT = {TELEPHONY_MANAGER, LOCALE};
}
