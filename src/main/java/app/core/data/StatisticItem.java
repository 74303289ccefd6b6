package app.core.data;

/** One row of the forum statistics card: a label and its formatted figure. */
public class StatisticItem {
    public String label;
    public String value;
}
