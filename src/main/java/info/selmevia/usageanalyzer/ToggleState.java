package info.selmevia.usageanalyzer;

public class ToggleState {
    String label;
    boolean checked;
    boolean enabled;

    /**
     * A new toggle starts unchecked and disabled, with an empty label.
     */
    public ToggleState() {
        label = "";
        checked = false;
        enabled = false;
    }
}
