// Stand-in for the platform's static servlet: serves a web app's static files from its servlet
// context and answers the index page's own path and every other path with the index page.
package jetbrains.ring.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.ring.servlet.util.IndexFileHolder;

public class StaticServlet extends HttpServlet {
  private static final String DEFAULT_REPLACE_PATTERN = "${%s}";

  private IndexFileHolder indexFileHolder;
  private String cacheControl;
  private String welcomePage;

  @Override
  public void init() throws ServletException {
    welcomePage = param("welcomePage", "/index.html");
    cacheControl = getInitParameter("cacheControl");
    try {
      URL welcome = getServletContext().getResource(welcomePage);
      if (welcome == null) {
        throw new ServletException("No welcome page " + welcomePage);
      }
      indexFileHolder = createIndexFileHolder(welcome, param("replacePattern", DEFAULT_REPLACE_PATTERN),
          param("contextTag", "context"), cacheControl);
      indexFileHolder.setCacheContent(Boolean.parseBoolean(param("cacheWelcome", "false")));
    } catch (IOException e) {
      throw new ServletException(e);
    }
  }

  protected IndexFileHolder createIndexFileHolder(URL welcomePage, String replacePattern, String contextTag, String cacheControl) {
    return new IndexFileHolder(welcomePage, replacePattern, contextTag, cacheControl);
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String path = request.getPathInfo();
    URL resource = path == null || path.endsWith("/") || path.equals(welcomePage) ? null : getServletContext().getResource(path);
    if (resource == null || resource.getPath().endsWith("/")) {
      indexFileHolder.getIndexResource(request).send(response);
      return;
    }
    String mimeType = getServletContext().getMimeType(path);
    response.setContentType(mimeType != null ? mimeType : "application/octet-stream");
    if (cacheControl != null) {
      response.setHeader("Cache-Control", cacheControl);
    }
    try (InputStream in = resource.openStream()) {
      in.transferTo(response.getOutputStream());
    }
  }

  private String param(String name, String defaultValue) {
    String value = getInitParameter(name);
    return value != null ? value : defaultValue;
  }
}
