/**
 * Time span with an optional label; start and end come straight from the two date fields.
 */
public final class TimeRange {
    public long start;
    public long end;
    public String label;
}
