// Stand-in for the language workbench's collections runtime's IterableUtils: joins the elements' texts.
package jetbrains.mps.internal.collections.runtime;

public final class IterableUtils {
  private IterableUtils() {
  }

  public static String join(Iterable<?> elements, String separator) {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (Object element : elements) {
      if (!first) {
        sb.append(separator);
      }
      sb.append(element);
      first = false;
    }
    return sb.toString();
  }
}
