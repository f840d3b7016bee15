package info.selmevia.usageanalyzer;

public class CounterState {
    public int count = 0;

    public String label = "";

    public int position = 0;
}
