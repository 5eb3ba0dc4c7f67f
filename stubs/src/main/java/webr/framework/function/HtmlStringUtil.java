// Stand-in for the web runtime's HtmlStringUtil: text made safe to put into HTML.
package webr.framework.function;

public final class HtmlStringUtil {
  private HtmlStringUtil() {
  }

  /** The text with the characters that mean something in HTML escaped; null gives an empty string. */
  public static String html(String text) {
    if (text == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public static String html(Object value) {
    return html(String.valueOf(value));
  }
}
