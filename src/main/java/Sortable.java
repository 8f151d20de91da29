/**
 * Comparison contract for sorting, which Agent implements by name.
 */
public interface Sortable {
  public int compareTo(Sortable other);
}
