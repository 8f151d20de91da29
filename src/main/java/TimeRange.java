/**
 * Time span with an optional provider; start and end come straight from the two date fields.
 */
public final class TimeRange {
    public long start;
    public long end;
    public String provider;
}
