// Stand-in for the platform's static-servlet lookup result: what a request to a static servlet
// resolves to, ready to be written to the response.
package jetbrains.ring.servlet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

public abstract class LookupResult {
  public abstract void send(HttpServletResponse response) throws IOException;

  /**
   * The index page with the request's context filled in.
   */
  public static class IndexResource extends LookupResult {
    private final byte[] content;
    private final String cacheControl;

    public IndexResource(String content, String cacheControl) {
      this.content = content.getBytes(StandardCharsets.UTF_8);
      this.cacheControl = cacheControl;
    }

    @Override
    public void send(HttpServletResponse response) throws IOException {
      response.setContentType("text/html;charset=UTF-8");
      if (cacheControl != null) {
        response.setHeader("Cache-Control", cacheControl);
      }
      response.setContentLength(content.length);
      response.getOutputStream().write(content);
    }
  }
}
