// Stand-in for the GDPR dialog library (not served here): dialog options; only those the stand-in acts on are kept.
package com.michaelflisar.gdprdialog;

public class GDPRSetup {
    final GDPRNetwork[] networks;
    String privacyPolicy;
    int customDialogTheme;
    GDPRLocationCheck[] locationChecks = new GDPRLocationCheck[0];
    boolean allowNoConsent;
    boolean forceSelection;

    public GDPRSetup(GDPRNetwork... networks) {
        this.networks = networks;
    }

    public GDPRSetup withPrivacyPolicy(String privacyPolicy) {
        this.privacyPolicy = privacyPolicy;
        return this;
    }

    public GDPRSetup withCustomDialogTheme(int theme) {
        this.customDialogTheme = theme;
        return this;
    }

    public GDPRSetup withCheckRequestLocation(GDPRLocationCheck... checks) {
        this.locationChecks = checks;
        return this;
    }

    public GDPRSetup withAllowNoConsent(boolean allowNoConsent) {
        this.allowNoConsent = allowNoConsent;
        return this;
    }

    public GDPRSetup withForceSelection(boolean forceSelection) {
        this.forceSelection = forceSelection;
        return this;
    }

    /**
     * withBottomSheet and the builder methods below it ignore their argument and change nothing in
     * this stub, whereas the library's GDPRSetup records each of these options for its dialog.
     */
    public GDPRSetup withBottomSheet(boolean bottomSheet) {
        return this;
    }

    public GDPRSetup withExplicitAgeConfirmation(boolean explicitAgeConfirmation) {
        return this;
    }

    public GDPRSetup withExplicitNonPersonalisedConfirmation(boolean explicitNonPersonalisedConfirmation) {
        return this;
    }

    public GDPRSetup withNoToolbarTheme(boolean noToolbarTheme) {
        return this;
    }

    public GDPRSetup withPaidVersion(boolean allowNonPersonalisedOptionAsWell) {
        return this;
    }

    public GDPRSetup withShortQuestion(boolean shortQuestion) {
        return this;
    }

    public GDPRSetup withShowPaidOrFreeInfoText(boolean showPaidOrFreeInfoText) {
        return this;
    }
}
