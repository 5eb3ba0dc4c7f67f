// Stand-in for the web runtime's UrlUtil: absolute URLs of the old REST API's resources and of stored files,
// built on the application's base URL when one is set, else on the address of the request being served.
package webr.framework.url;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import javax.servlet.http.HttpServletRequest;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.RestRequests;

public final class UrlUtil {
  public static final String REST_PATH = "/rest";

  private static volatile String baseUrl;

  private UrlUtil() {
  }

  /** The application's base URL; none: the address of each request. */
  public static void setBaseUrl(String url) {
    baseUrl = url != null ? url.replaceAll("/+$", "") : null;
  }

  /** The application's root URL, without a trailing slash: the base URL set, else scheme, host, port and context path. */
  public static String getBaseUrl() {
    if (baseUrl != null) {
      return baseUrl;
    }
    HttpServletRequest request = RestRequests.current();
    if (request == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    sb.append(request.getScheme()).append("://").append(request.getServerName());
    int port = request.getServerPort();
    if (port > 0 && !(port == 80 && "http".equals(request.getScheme())) && !(port == 443 && "https".equals(request.getScheme()))) {
      sb.append(':').append(port);
    }
    String contextPath = request.getContextPath();
    if (contextPath != null && !"/".equals(contextPath)) {
      sb.append(contextPath);
    }
    return sb.toString();
  }

  public static Url getRestPathUri(String... pathElements) {
    return new Url(getBaseUrl() + REST_PATH).addPathElements(pathElements);
  }

  /** The URL that downloads the entity's file content. */
  public static String getPersistentFileUrl(Entity file, String name, String contentType, boolean forceDownload, boolean inline) {
    StringBuilder sb = new StringBuilder(getBaseUrl()).append("/_persistent/").append(encode(file.toIdString()));
    Object fileName = name != null ? name : file.getProperty("name");
    sb.append("?file=").append(encode(file.toIdString()));
    if (fileName != null) {
      sb.append("&name=").append(encode(fileName.toString()));
    }
    if (forceDownload) {
      sb.append("&download=true");
    }
    return sb.toString();
  }

  private static String encode(String s) {
    try {
      return URLEncoder.encode(s, StandardCharsets.UTF_8.name()).replace("+", "%20");
    } catch (java.io.UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public static final class Url {
    private final StringBuilder path;
    private final StringBuilder query = new StringBuilder();

    public Url(String base) {
      path = new StringBuilder(base);
    }

    public Url addPathElements(String... elements) {
      for (String e : elements) {
        if (path.length() == 0 || path.charAt(path.length() - 1) != '/') {
          path.append('/');
        }
        path.append(encode(e));
      }
      return this;
    }

    /** Adds name, value pairs: addQueryParameters("a", "1", "b", "2"). */
    public Url addQueryParameters(String... namesAndValues) {
      for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
        query.append(query.length() == 0 ? '?' : '&').append(encode(namesAndValues[i])).append('=').append(encode(namesAndValues[i + 1]));
      }
      return this;
    }

    public URI toURI() {
      try {
        return new URI(toString());
      } catch (URISyntaxException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public String toString() {
      return path.toString() + query;
    }
  }
}
