/*
 * Starts the bundle on a free port and checks its starting page API over HTTP. The first test adds
 * a part whose startup blocks on a latch, so it can read the state, started and services endpoints
 * mid-startup, then release the part and check the final answers. The second test starts the whole
 * program and follows the links it lists.
 */
package com.jetbrains.bundle.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;

class BundleStartTest {

  @Test
  void startingPageReportsThePartsWhileTheyStart() throws Exception {
    // release holds back the slow part's startup, and starting signals that startup has reached
    // that part.
    CountDownLatch release = new CountDownLatch(1);
    CountDownLatch starting = new CountDownLatch(1);
    List<HostedPart> parts = BundleStart.bundleParts();
    // The part's context listener blocks in contextInitialized, so start() does not return until
    // release is counted down or 30 seconds pass.
    parts.add(new HostedPart("slow", "Slow part", "/slow", false, true, start -> {
      ServletContextHandler context = new ServletContextHandler();
      context.addEventListener(new ServletContextListener() {
        @Override
        public void contextInitialized(ServletContextEvent event) {
          starting.countDown();
          try {
            release.await(30, TimeUnit.SECONDS);
          } catch (InterruptedException e) {
            throw new IllegalStateException(e);
          }
        }

        @Override
        public void contextDestroyed(ServletContextEvent event) {
        }
      });
      return context;
    }));
    Path data = Files.createTempDirectory("bundle");
    Properties settings = new Properties();
    // Port 0 lets the server pick a free port, and getPort() then reports the port it bound.
    settings.setProperty(BundleStart.PORT, "0");
    settings.setProperty(BundleStart.DATA_DIR, data.toString());
    BundleStart start = new BundleStart(settings, parts);
    // start() blocks until every part is up, so it runs on its own thread while the test queries
    // the server.
    Thread starter = new Thread(() -> {
      try {
        start.start();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    starter.start();
    try {
      assertTrue(starting.await(120, TimeUnit.SECONDS));
      String base = "http://localhost:" + start.getPort() + "/start/api/bundle/";
      // While a part is still starting, started answers 503 and the slow service reports STARTING.
      assertEquals("503 STARTING", get(base + "started"));
      assertEquals("200 {\"isStarting\":true}", get(base + "state"));
      assertTrue(get(base + "services/slow?fields=status").contains("\"status\":\"STARTING\""));

      release.countDown();
      // Waits for start() to return so that the answers below come from the finished startup.
      starter.join(120_000);
      assertEquals("200 OK", get(base + "started"));
      String services = get(base + "services?fields=status");
      assertTrue(services.contains("{\"id\":\"slow\",\"name\":\"Slow part\",\"homeUrl\":\"http://localhost:"
          + start.getPort() + "/slow/\",\"status\":{\"status\":\"RUNNING\""), services);
      assertTrue(services.contains("\"id\":\"startingPage\""), services);
      // Without fields=status, the status is reported as null.
      assertTrue(get(base + "services").contains("\"status\":null"));
      assertEquals("200 {\"productPresentationName\":\"Issue Tracker\",\"logsDirectory\":\""
          + data.resolve("logs") + "\",\"bundleBackendUrl\":\"http://localhost:" + start.getPort() + "/start/bundle/backend\"}",
          get(base + "info"));
      assertTrue(get("http://localhost:" + start.getPort() + "/start/any/page").contains("<base href=\"/start/\">"));
    } finally {
      // Counting down a second time is harmless, and it frees the starter thread if an assertion
      // failed before the first release.
      release.countDown();
      start.stop();
    }
  }

  @Test
  void startingPageListsTheAdminConsoleAndItsLinksAnswer() throws Exception {
    BundleStart start = ProgramStartKt.startProgram(Files.createTempDirectory("bundle"));
    try {
      String base = "http://localhost:" + start.getPort();
      assertTrue(get(base + "/start/api/bundle/services").contains("{\"id\":\"adminService\",\"name\":\"Admin console\",\"homeUrl\":\"" + base + "/awc/\""));
      String info = get(base + "/start/api/bundle/info");
      assertTrue(get(info.substring(info.indexOf("http://"), info.lastIndexOf('"'))).startsWith("200 "), info);
      assertTrue(get(base + "/start/index.html").contains("<base href=\"/start/\">"));
    } finally {
      start.stop();
    }
  }

  private static String get(String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    int code = connection.getResponseCode();
    // For codes of 400 and up the body is in the error stream, so the result is always the code
    // plus the body, as in "503 STARTING".
    try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
      return code + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
