package app.forum.model;

/** A row of the statistics card. */
public class StatisticsItem {
    public String label;
    public String value;
}
