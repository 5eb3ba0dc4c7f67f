// Stand-in for the web runtime's UserAgentUtil: the browser and operating system of the current request, read
// from its User-Agent header.
package jetbrains.mps.webr.runtime.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;

import webr.framework.controller.BaseApplication;

public final class UserAgentUtil {
  private static final Pattern IE_VERSION = Pattern.compile("MSIE ([0-9.]+)|Trident/.*rv:([0-9.]+)");

  private UserAgentUtil() {
  }

  private static String userAgent() {
    HttpServletRequest request = BaseApplication.getRequest();
    String userAgent = request == null ? null : request.getHeader("User-Agent");
    return userAgent == null ? "" : userAgent;
  }

  public static UserOS getUserOS() {
    String userAgent = userAgent();
    if (userAgent.contains("Windows")) {
      return UserOS.WINDOWS;
    }
    if (userAgent.contains("Macintosh") || userAgent.contains("Mac OS")) {
      return UserOS.MACINTOSH;
    }
    return userAgent.contains("Linux") ? UserOS.LINUX : UserOS.OTHER;
  }

  public static UserBrowser getUserBrowser() {
    return IE_VERSION.matcher(userAgent()).find() ? UserBrowser.INTERNET_EXPLORER : UserBrowser.OTHER;
  }

  /** The version of a browser this class knows (Internet Explorer); null for others. */
  public static String getKnownBrowserVersion() {
    Matcher matcher = IE_VERSION.matcher(userAgent());
    if (!matcher.find()) {
      return null;
    }
    return matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
  }
}
