// Stand-in for the web runtime's JsStringUtil: text made safe to put between the quotes of a JavaScript string.
package jetbrains.mps.webr.javascript.runtime.escape;

public final class JsStringUtil {
  private JsStringUtil() {
  }

  /** The text escaped for a JavaScript string literal (without the quotes); null gives an empty string. */
  public static String stringLiteral(String text) {
    if (text == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      switch (c) {
        case '\\': sb.append("\\\\"); break;
        case '"': sb.append("\\\""); break;
        case '\'': sb.append("\\'"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        case '<': sb.append("\\u003c"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
