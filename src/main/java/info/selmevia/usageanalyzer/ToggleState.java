package info.selmevia.usageanalyzer;

public class ToggleState {
    String label;
    boolean checked;
    boolean dangerous;

    /**
     * A new toggle starts unchecked and not dangerous, with an empty label.
     */
    public ToggleState() {
        label = "";
        checked = false;
        dangerous = false;
    }
}
