// Stand-in for the platform's index-page holder: reads the index page and puts the request's
// context in place of the context tag.
package jetbrains.ring.servlet.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import jetbrains.ring.servlet.LookupResult;

public class IndexFileHolder {
  private final URL url;
  private final String placeholder;
  private final String cacheControl;
  private volatile String cached;
  private boolean cacheContent;

  /**
   * @param replacePattern a format whose %s is the context tag; the text it gives is replaced in the
   *                       page by the context path
   */
  public IndexFileHolder(URL url, String replacePattern, String contextTag, String cacheControl) {
    this.url = url;
    this.placeholder = String.format(replacePattern, contextTag);
    this.cacheControl = cacheControl;
  }

  public void setCacheContent(boolean cacheContent) {
    this.cacheContent = cacheContent;
  }

  public LookupResult.IndexResource getIndexResource(HttpServletRequest request) throws IOException {
    return getIndexResource(request.getContextPath() + request.getServletPath());
  }

  public LookupResult.IndexResource getIndexResource(String context) throws IOException {
    String base = context.endsWith("/") ? context : context + "/";
    return new LookupResult.IndexResource(read().replace(placeholder, base), cacheControl);
  }

  private String read() throws IOException {
    String content = cached;
    if (content == null) {
      try (InputStream in = url.openStream()) {
        content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      if (cacheContent) {
        cached = content;
      }
    }
    return content;
  }
}
