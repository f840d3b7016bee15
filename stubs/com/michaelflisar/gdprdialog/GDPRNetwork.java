// Stand-in for the GDPR dialog library (not served here): a named ad network.
package com.michaelflisar.gdprdialog;

public class GDPRNetwork {
    private final String name;

    public GDPRNetwork(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
