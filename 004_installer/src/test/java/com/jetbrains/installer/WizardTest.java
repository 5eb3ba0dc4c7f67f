/*
 * Drives the installer's configuration wizard over HTTP against a bundle started on an ephemeral
 * port in a class-wide temporary folder, with a stub hub served from an in-process HttpServer on
 * another ephemeral port. startBundle has to start the stub hub first, so hubUrl is known before
 * any test posts it; it then starts the bundle and reads the wizard token that the send helpers
 * append as the wizardToken query parameter. Most tests go through call or status, which reach the
 * shared start. Tests that need a start of their own create one, and
 * nextStartTakesTheWizardsSettings runs further instances as separate processes. The tests share
 * the data folder, the stored wizard state and the stub hub's service map, so what one test saves
 * is visible to the others.
 */
package com.jetbrains.installer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jetbrains.bundle.start.BundleStart;
import com.jetbrains.bundle.start.HostedPart;
import com.jetbrains.bundle.start.ProgramStartKt;
import com.jetbrains.bundle.start.WizardParameters;
import com.jetbrains.installer.config.InstallerWebApplicationInitializer;
import com.jetbrains.installer.database.PersistedYouTrackProperty;
import com.jetbrains.installer.model.blocks.HubBundleServiceInfo;
import com.jetbrains.service.util.ConfiguratorUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentEntityStores;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.FrameworkServlet;
import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.DNSName;
import sun.security.x509.GeneralName;
import sun.security.x509.GeneralNames;
import sun.security.x509.SubjectAlternativeNameExtension;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

import static com.jetbrains.installer.database.PersistedYouTrackProperty.DISABLE_INTERNAL_HUB;
import static com.jetbrains.installer.database.PersistedYouTrackProperty.HUB_URL;
import static com.jetbrains.installer.database.PersistedYouTrackProperty.PRODUCT_BUILD;
import static com.jetbrains.installer.database.PersistedYouTrackProperty.PRODUCT_MAJOR_MINOR_VERSION;
import static com.jetbrains.installer.database.PersistedYouTrackProperty.SECRET_IN_HUB;
import static com.jetbrains.installer.database.PersistedYouTrackProperty.SERVICE_ID_IN_HUB;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The wizard's jobs through the wizard as the start hosts it, and the validators' error paths. The
 * external hub is a small hub answering on this machine.
 */
class WizardTest {
  /**
   * One mapper parses responses, builds request bodies and is also used by the stub hub's handler.
   */
  private static final ObjectMapper JSON = new ObjectMapper();
  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  /**
   * Static, so JUnit makes one folder for the whole class and sets it before startBundle runs;
   * start() uses it as the data folder, and several tests create files under it.
   */
  @TempDir
  static Path dataDir;
  private static BundleStart start;
  private static HttpServer hub;
  private static String hubUrl;
  private static String token;
  /**
   * Filled by the stub hub with each service posted to it, keyed by the id in the posted JSON;
   * bundleServiceInExternalHub reads it.
   */
  private static final Map<String, String> hubServices = new HashMap<>();

  @BeforeAll
  static void startBundle() throws Exception {
    hub = startHub();
    hubUrl = "http://localhost:" + hub.getAddress().getPort() + "/hub";
    start = start();
    // This token belongs to the shared start; every call made with withToken set appends it.
    token = new WizardParameters(start).create().get("jetbrains.bundle.wizard.auth.token");
  }

  @AfterAll
  static void stopBundle() throws Exception {
    start.stop();
    // A delay of 0 closes the stub hub at once, without waiting for exchanges still in progress.
    hub.stop(0);
  }

  /**
   * Info and status answer without a token, while checkAuth needs one. The wrong token is written
   * into the path by hand with withToken false, so no second token is appended, and the reply
   * carries the INVALID_AUTH_TOKEN code.
   */
  @Test
  void infoStatusAndAuth() throws Exception {
    assertEquals("Issue Tracker", call("GET", "wizard/info", null, false).get("productPresentationName").asText());
    assertEquals(200, status("GET", "wizard/status", null, false));
    assertEquals(200, status("GET", "checkAuth", null, true));
    assertEquals("INVALID_AUTH_TOKEN", call("GET", "checkAuth?wizardToken=wrong", null, false).get("code").asText());
  }

  /**
   * The failures go only to this separate start's port, so the shared start keeps accepting its
   * token. Five requests with a wrong token come first; the sixth carries the token read in
   * startBundle and must still get 403 with TOO_MANY_FAILED_AUTHENTICATION_ATTEMPTS in its body.
   */
  @Test
  void repeatedFailuresAreThrottled() throws Exception {
    BundleStart other = start();
    try {
      String uri = "http://localhost:" + other.getPort() + "/wizard/api/checkAuth?wizardToken=";
      // The replies to these requests are not checked; only the number of failures matters.
      for (int i = 0; i < 5; i++) {
        CLIENT.send(HttpRequest.newBuilder(URI.create(uri + "wrong")).build(), HttpResponse.BodyHandlers.ofString());
      }
      HttpResponse<String> refused = CLIENT.send(HttpRequest.newBuilder(URI.create(uri + token)).build(), HttpResponse.BodyHandlers.ofString());
      assertEquals(403, refused.statusCode());
      assertTrue(refused.body().contains("TOO_MANY_FAILED_AUTHENTICATION_ATTEMPTS"));
    } finally {
      other.stop();
    }
  }

  /**
   * The default data folder is the data subfolder of the shared temp folder with a trailing slash,
   * for example /tmp/x/data/. The check endpoint validates the path of one property, and posting
   * the defaults with a base URL set gets that URL echoed back.
   */
  @Test
  void basicSettings() throws Exception {
    JsonNode settings = call("GET", "wizard/basic-settings/default", null, true);
    assertEquals(dataDir.resolve("data") + "/", settings.get("dataDir").asText());
    assertEquals(200, status("GET", "wizard/basic-settings/check?property=backupsDir&path=" + dataDir.resolve("backups"), null, true));
    ((ObjectNode) settings).put("baseUrl", "http://localhost:" + start.getPort() + "/tracker");
    assertEquals("http://localhost:" + start.getPort() + "/tracker", call("POST", "wizard/basic-settings", settings, true).get("baseUrl").asText());
  }

  /**
   * A base URL with no scheme must come back as a validation error that names the baseUrl field.
   */
  @Test
  void baseUrlWithoutScheme() throws Exception {
    ObjectNode settings = (ObjectNode) call("GET", "wizard/basic-settings/default", null, true);
    settings.put("baseUrl", "localhost:8080");
    assertTrue(errorFields(call("POST", "wizard/basic-settings", settings, true)).contains("baseUrl"));
  }

  /**
   * The keystore is written with one password but sent with a different store password, so
   * validation must fail with KEYSTORE_PASSWORD_INVALID. The alias server matches the entry that
   * keyStore creates.
   */
  @Test
  void wrongKeystorePassword() throws Exception {
    ObjectNode settings = (ObjectNode) call("GET", "wizard/basic-settings/default", null, true);
    settings.put("baseUrl", "https://localhost:8443");
    settings.set("serverConnectorModeSettings", JSON.readTree("{\"secureMode\":\"tls\",\"secureListenPort\":\"" + freePort() + "\"}"));
    settings.set("secureContent", JSON.createObjectNode().put("secureContentType", "keystore").put("keyStoreFile", keyStore("secret"))
        .put("keyStoreFileName", "server.p12").put("secureKeyStorePassword", "wrong").put("secureKeyStoreAlias", "server").put("aliasPassword", "secret"));
    assertTrue(errorCodes(call("POST", "wizard/basic-settings", settings, true)).contains("KEYSTORE_PASSWORD_INVALID"));
  }

  /**
   * Built-in hub settings are accepted and echoed back. An external hub URL on a port from
   * freePort, where nothing listens once the probe socket has closed, is refused on the hubUrl
   * field.
   */
  @Test
  void hubSettings() throws Exception {
    JsonNode internal = JSON.readTree("{\"disableInternalHub\":false,\"rootUser\":\"admin\",\"rootPassword\":\"pw\",\"allowAnonymousAccess\":true}");
    assertEquals("admin", call("POST", "wizard/hub-settings", internal, true).get("rootUser").asText());
    JsonNode external = JSON.createObjectNode().put("disableInternalHub", true).put("hubUrl", "http://localhost:" + freePort() + "/nohub");
    assertTrue(errorFields(call("POST", "wizard/hub-settings", external, true)).contains("hubUrl"));
  }

  /**
   * With a login and password, the step posts its service to the stub, which marks it trusted only
   * for Basic credentials. After that, external hub settings that point at the stub are accepted.
   */
  @Test
  void bundleServiceInExternalHub() throws Exception {
    // the step makes the service trusted in the hub before its licence check, which refuses the hub (see below)
    call("POST", "hub/bundle-service?redirectUri=http://localhost/wizard&login=admin&password=pw",
        JSON.createObjectNode().put("hubUrl", hubUrl + "/"), true);
    // Searches the raw JSON text the stub stored, so a single trusted service anywhere in the map
    // is enough to pass.
    assertTrue(hubServices.values().stream().anyMatch(service -> service.contains("\"trusted\":true")));
    JsonNode external = JSON.createObjectNode().put("disableInternalHub", true).put("hubUrl", hubUrl);
    assertEquals(hubUrl, call("POST", "wizard/hub-settings", external, true).get("hubUrl").asText());
  }

  /**
   * The stub answers settings/license with an empty object, so the step reports
   * HUB_LICENSE_IS_NOT_VALID; the whole response serves as the assertion message.
   */
  @Test
  void bundleServiceStepRefusesHubWithoutLicence() throws Exception {
    JsonNode refused = call("POST", "hub/bundle-service?redirectUri=http://localhost/wizard&login=admin&password=pw",
        JSON.createObjectNode().put("hubUrl", hubUrl), true);
    assertTrue(errorCodes(refused).contains("HUB_LICENSE_IS_NOT_VALID"), refused.toString());
  }

  /**
   * Nothing in this class writes a licence key to the shared start's bundle.properties, and there
   * the licence-key step answers 404, unlike in newLicenseKeyIsRefused.
   */
  @Test
  void licenseKeyStepWithoutBundleKey() throws Exception {
    assertEquals(404, status("POST", "wizard/license-key", JSON.createObjectNode().put("key", "AAAA-BBBB").put("userName", "someone"), true));
  }

  /**
   * Uses a folder for this test alone whose conf/internal/bundle.properties already holds a key
   * and a user name. Posting a different key must be answered with status INVALID_KEY, and the key
   * never reaches the shared start.
   */
  @Test
  void newLicenseKeyIsRefused(@TempDir Path dir) throws Exception {
    Files.createDirectories(dir.resolve("conf/internal"));
    Files.writeString(dir.resolve("conf/internal/bundle.properties"), "service.youtrack.license-key=AAAA-BBBB\nservice.youtrack.license-user-name=someone\n");
    BundleStart keyed = ProgramStartKt.startProgram(dir);
    try {
      // The send overload that takes a bundle fetches that start's own token.
      JsonNode key = JSON.readTree(send(keyed, "POST", "wizard/license-key", JSON.createObjectNode().put("key", "CCCC-DDDD").put("userName", "someone")).body());
      assertEquals("INVALID_KEY", key.get("status").asText(), key.toString());
    } finally {
      keyed.stop();
    }
  }

  /**
   * Only the first agreement in the list is checked.
   */
  @Test
  void licenseAgreements() throws Exception {
    JsonNode agreement = call("GET", "license-agreements", null, true).get(0);
    assertTrue(agreement.get("document").asText().contains("License agreement"));
  }

  /**
   * A self-signed certificate is stored, listed, fetched by its SHA-1 fingerprint, deleted and
   * then found missing; the list size of 1 holds only if no other test on the shared start stores
   * a certificate. In the PEM case the host is read back from the certificate:
   * CN=tracker.example.test becomes the DNS name tracker.example.test, which returns as
   * certificateUrl.
   */
  @Test
  void certificates() throws Exception {
    String der = Base64.getEncoder().encodeToString(certificate(keyPair(), "CN=hub.example.test").getEncoded());
    String fingerprint = call("POST", "wizard/certificates", JSON.createObjectNode().put("base64Der", der), true).get("fingerprintSHA1").asText();
    assertEquals(1, call("GET", "wizard/certificates", null, true).size());
    assertEquals(der, call("GET", "wizard/certificates/" + fingerprint, null, true).get("base64Der").asText());
    assertEquals(200, status("DELETE", "wizard/certificates/" + fingerprint, null, true));
    assertEquals(404, status("GET", "wizard/certificates/" + fingerprint, null, true));
    JsonNode pem = JSON.createObjectNode().put("secureContentType", "privateKeyAndCert").put("certificate", pem(certificate(keyPair(), "CN=tracker.example.test")));
    assertEquals("tracker.example.test", call("POST", "wizard/cert", pem, true).get("certificateUrl").asText());
  }

  /**
   * The listing path ends with a slash, and the test only looks for the name inner somewhere in
   * the response.
   */
  @Test
  void folderBrowser() throws Exception {
    Files.createDirectories(dataDir.resolve("browse/inner"));
    assertTrue(call("GET", "browse?path=" + dataDir.resolve("browse") + "/", null, true).toString().contains("inner"));
  }

  /**
   * Asks the wizard to open a test listener for a base URL on a free port. A 200 from its
   * stateTestingUrl shows the listener answers, and the endpoint can then be read by its id and
   * deleted.
   */
  @Test
  void baseUrlReachability() throws Exception {
    int port = freePort();
    JsonNode request = JSON.createObjectNode().put("baseUrl", "http://localhost:" + port).put("nonSecureListenPort", String.valueOf(port))
        .put("listenAddress", "0.0.0.0").put("secureMode", "disable");
    JsonNode endpoint = call("POST", "wizard/connections", request, true);
    String id = endpoint.get("id").asText();
    HttpResponse<String> probe = CLIENT.send(HttpRequest.newBuilder(URI.create(endpoint.get("stateTestingUrl").asText())).build(),
        HttpResponse.BodyHandlers.ofString());
    assertEquals(200, probe.statusCode());
    assertEquals(id, call("GET", "wizard/connections/" + id, null, true).get("id").asText());
    assertEquals(200, status("DELETE", "wizard/connections/" + id, null, true));
  }

  /**
   * Uses send rather than call so that both the 400 status and the error body naming baseUrl can
   * be checked.
   */
  @Test
  void malformedBaseUrlInReachabilityTest() throws Exception {
    JsonNode request = JSON.createObjectNode().put("baseUrl", "localhost:8080").put("nonSecureListenPort", "8080")
        .put("listenAddress", "0.0.0.0").put("secureMode", "disable");
    HttpResponse<String> refused = send("POST", "wizard/connections", request, true);
    assertEquals(400, refused.statusCode());
    assertTrue(errorFields(JSON.readTree(refused.body())).contains("baseUrl"), refused.body());
  }

  /**
   * A zip with no database in it and a path that does not exist are both refused on
   * sourceLocation. Basic settings with their defaults still save with 200 afterwards.
   */
  @Test
  void upgradeSourceIsChecked() throws Exception {
    Path backup = dataDir.resolve("backup.zip");
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(backup))) {
      zip.putNextEntry(new ZipEntry("readme.txt"));
      zip.write("no database here".getBytes(StandardCharsets.UTF_8));
    }
    assertTrue(errorFields(call("POST", "wizard/upgrade-source", JSON.createObjectNode().put("sourceLocation", backup.toString()), true)).contains("sourceLocation"));
    assertTrue(errorFields(call("GET", "wizard/upgrade-source/check?property=sourceLocation&path=" + dataDir.resolve("missing"), null, true)).contains("sourceLocation"));
    assertEquals(200, status("POST", "wizard/basic-settings", call("GET", "wizard/basic-settings/default", null, true), true));
  }

  /**
   * A separate start in a fresh folder: after its upgrade source is refused, the dump step still
   * succeeds, as it does for a new installation.
   */
  @Test
  void rejectedUpgradeSourceLeavesAFreshInstall(@TempDir Path dir) throws Exception {
    BundleStart fresh = ProgramStartKt.startProgram(dir);
    try {
      assertEquals(400, send(fresh, "POST", "wizard/upgrade-source", JSON.createObjectNode().put("sourceLocation", dir.resolve("missing").toString())).statusCode());
      assertEquals("success", JSON.readTree(send(fresh, "POST", "wizard/wait/dump", JSON.createObjectNode()).body()).get("dump").asText());
    } finally {
      fresh.stop();
    }
  }

  /**
   * Builds an old data folder by hand, a Xodus store in a subfolder named after the service id,
   * and checks that the wizard reads its version and external hub back.
   */
  @Test
  void upgradeFromOldDataDirectory() throws Exception {
    Path old = dataDir.resolve("old");
    PersistentEntityStore store = PersistentEntityStores.newInstance(old.resolve(WizardParameters.SERVICE_ID).toFile());
    store.computeInTransaction(txn -> {
      // PRODUCT_BUILD gets 100, DISABLE_INTERNAL_HUB gets true and the version gets 0.9, while the
      // service id, the secret and the hub URL all get hubUrl; of these, only the version, the
      // build and the hub URL are checked later.
      for (PersistedYouTrackProperty property : new PersistedYouTrackProperty[]{PRODUCT_MAJOR_MINOR_VERSION, PRODUCT_BUILD,
          SERVICE_ID_IN_HUB, SECRET_IN_HUB, HUB_URL, DISABLE_INTERNAL_HUB}) {
        // getFirst gives null when no entity of that type exists yet; reusing the first entity
        // puts properties that share an entity type on one entity instead of on one entity each.
        Entity entity = txn.getAll(property.getDbEntityName()).getFirst();
        (entity != null ? entity : txn.newEntity(property.getDbEntityName())).setProperty(property.getDbPropName(),
            property == PRODUCT_BUILD ? 100 : property == DISABLE_INTERNAL_HUB ? true : property == PRODUCT_MAJOR_MINOR_VERSION ? "0.9" : hubUrl);
      }
      // computeInTransaction commits when the lambda returns; the null is an unused result.
      return null;
    });
    // Closing the environment releases the store's files before the wizard opens the same folder.
    store.getEnvironment().close();
    call("POST", "wizard/upgrade-source", JSON.createObjectNode().put("sourceLocation", old.toString()), true);
    JsonNode settings = call("GET", "wizard/upgrade-settings", null, true);
    // The version and the build are joined with a dot: 0.9 and 100 give 0.9.100.
    assertEquals("0.9.100", settings.get("oldProductVersion").asText());
    assertEquals(hubUrl, settings.get("externalHubUrl").asText());
    // Posting the reported settings back as the candidate keeps the external hub URL.
    assertEquals(hubUrl, call("POST", "wizard/upgrade-settings/candidate", settings, true).get("externalHubUrl").asText());
    assertEquals(200, status("POST", "wizard/basic-settings", call("GET", "wizard/basic-settings/default", null, true), true));
  }

  /**
   * Dumping writes the wizard's output file, whose last line must be
   * wizard.configuration.finished=true. A new start built from the same settings then sets the
   * database.location system property to the data folder recorded in that file.
   */
  @Test
  void dumpAndNextStart() throws Exception {
    assertEquals("success", call("GET", "wizard/wait/ping", null, true).get("ping").asText());
    assertTrue(call("GET", "wizard/wait/url", null, true).get("urlToShowAfterCompletion").asText().startsWith("http://localhost:"));
    assertEquals("success", call("POST", "wizard/wait/dump", JSON.createObjectNode(), true).get("dump").asText());
    // WizardParameters gives the output file path for this start's settings.
    Path output = new WizardParameters(start).getOutputFile().toPath();
    assertTrue(Files.readString(output).trim().endsWith("wizard.configuration.finished=true"));
    Properties written = new Properties();
    written.load(Files.newInputStream(output));
    // the starting page alone: a tracker would keep its database in the data folder that the other tests install to
    BundleStart next = new BundleStart(start.getSettings(), BundleStart.bundleParts().subList(0, 1));
    next.start();
    next.stop();
    // Paths.get normalises the recorded value before the comparison, for example dropping a
    // trailing slash.
    assertEquals(Paths.get(written.getProperty("bundle.data-dir")).toString(), System.getProperty("database.location"));
  }

  /**
   * A wizard run that chooses a base URL, a port, a data folder and an external hub (a second instance); the next start, in
   * a JVM of its own, takes them, and logins at the tracker are checked at the external hub until the admin console switches
   * back to the built-in one.
   */
  @Test
  void nextStartTakesTheWizardsSettings() throws Exception {
    Path home = Files.createDirectories(dataDir.resolve("next"));
    int port = freePort();
    int hubPort = freePort();
    String external = "http://localhost:" + hubPort + "/hub";
    // The external hub runs as its own process on hubPort, with its data under home/external; it
    // is awaited only after the wizard has finished.
    Process hubProgram = ProgramStartKt.startProgramProcess(hubPort, home.resolve("external").toFile());
    Process next = null;
    // A one-element array lets the lambda below, which runs when the wizard part starts, hand out
    // the servlet context it builds.
    ServletContextHandler[] context = new ServletContextHandler[1];
    Properties settings = new Properties();
    // Port 0 applies to the wizard alone; the tracker's port goes into the wizard's basic settings
    // below.
    settings.setProperty(BundleStart.PORT, "0");
    settings.setProperty(BundleStart.DATA_DIR, home.toString());
    // Only the first bundle part plus a wizard part that records its context, so that context can
    // be searched for the Spring bean further down.
    BundleStart wizard = new BundleStart(settings, List.of(BundleStart.bundleParts().get(0), new HostedPart("wizard", "Configuration wizard",
        "/wizard", false, false, s -> context[0] = new WizardParameters(s).apply(BundleStart.webApp("web/wizard", new InstallerWebApplicationInitializer())))));
    try {
      wizard.start();
      String api = "http://localhost:" + wizard.getPort() + "/wizard/api/wizard/";
      // This start has its own token, read the same way as in startBundle.
      String auth = "?wizardToken=" + new WizardParameters(wizard).create().get("jetbrains.bundle.wizard.auth.token");
      ObjectNode basic = (ObjectNode) JSON.readTree(http("GET", api + "basic-settings/default" + auth, null, null).body());
      // The base URL uses the host tracker.localhost, so later checks can tell links built from
      // the configured URL apart from the localhost host that requests use.
      basic.put("baseUrl", "http://tracker.localhost:" + port).put("dataDir", home.resolve("tracker-data").toString());
      ((ObjectNode) basic.get("serverConnectorModeSettings")).put("nonSecureListenPort", String.valueOf(port));
      assertEquals(200, http("POST", api + "basic-settings" + auth, basic.toString(), null).statusCode());
      // the bundle-service step refuses any hub at its licence check: what it records of a hub that trusts the bundle's service
      HubBundleServiceInfo service = WebApplicationContextUtils.getWebApplicationContext(context[0].getServletContext(),
          FrameworkServlet.SERVLET_CONTEXT_PREFIX + "InstallerServletDispatcher").getBean(HubBundleServiceInfo.class);
      // Setting both hub URLs and trusted on the bean lets the hub-settings step accept the
      // external hub without the bundle-service step having run.
      service.setHubUrl(external);
      service.setOriginalHubUrl(external);
      service.setTrusted(true);
      String hubSettings = JSON.createObjectNode().put("disableInternalHub", true).put("hubUrl", external).toString();
      assertEquals(200, http("POST", api + "hub-settings" + auth, hubSettings, null).statusCode());
      assertEquals(200, http("POST", api + "wait/dump" + auth, "{}", null).statusCode());
      // Stopped before the next start, so the new process begins only after the wizard's output is
      // written and its listener is closed.
      wizard.stop();

      // No port is passed, yet the process is awaited on the port chosen in basic settings, so it
      // has to take that port from the wizard's output.
      next = ProgramStartKt.startProgramProcess(null, home.toFile());
      ProgramStartKt.awaitProgram(hubProgram, hubPort);
      ProgramStartKt.awaitProgram(next, port);
      // The tracker's data goes to the folder chosen in basic settings.
      assertTrue(Files.isDirectory(home.resolve("tracker-data/tracker")));
      ProgramStartKt.addHubUser(external, "outsider", "outside-secret");
      String tracker = "http://localhost:" + port + "/rest/";
      // A user known only to the external hub can log in, and a wrong password is refused, so
      // logins are being checked at that hub.
      assertEquals(200, http("POST", tracker + "user/login?login=outsider&password=outside-secret", null, null).statusCode());
      assertEquals(403, http("POST", tracker + "user/login?login=outsider&password=wrong", null, null).statusCode());
      // Fetched with the built-in admin's Basic credentials; the group link has to carry the
      // configured base URL host, not the localhost the request used.
      String outsider = http("GET", tracker + "admin/user/outsider", null, "admin:PleaseChangeMyPassword1").body();
      assertTrue(outsider.contains("http://tracker.localhost:" + port + "/rest/admin/user/outsider/group"), outsider);

      // The admin console's token is read from its properties file under conf/internal.
      String awcToken = ConfiguratorUtils.loadPropertiesFile(home.resolve("conf/internal/admin-console.properties").toFile()).getProperty("token");
      // A null url switches the tracker back to the built-in hub; after that the outsider is
      // refused and the built-in admin can log in.
      assertEquals(200, http("POST", "http://localhost:" + port + "/awc/api/hub/external/switch?awcToken=" + awcToken, "{\"url\":null}", null).statusCode());
      assertEquals(403, http("POST", tracker + "user/login?login=outsider&password=outside-secret", null, null).statusCode());
      assertEquals(200, http("POST", tracker + "user/login?login=admin&password=PleaseChangeMyPassword1", null, null).statusCode());
      next.destroy();
      // waitFor makes sure the old process has exited and freed the port before the same folder
      // starts again. The outsider still being refused afterwards shows that the switch was kept.
      next.waitFor();
      next = ProgramStartKt.startProgramProcess(null, home.toFile());
      ProgramStartKt.awaitProgram(next, port);
      assertEquals(403, http("POST", tracker + "user/login?login=outsider&password=outside-secret", null, null).statusCode());
    } finally {
      // Runs whether or not the test failed; next may still be null if the failure came before it
      // was started.
      wizard.stop();
      hubProgram.destroy();
      if (next != null) {
        next.destroy();
      }
    }
  }

  /**
   * Port 0 gives an ephemeral port, read back through getPort. Every bundle started here shares
   * the class's data folder, including the extra one in repeatedFailuresAreThrottled.
   */
  private static BundleStart start() throws Exception {
    Properties settings = new Properties();
    settings.setProperty(BundleStart.PORT, "0");
    settings.setProperty(BundleStart.DATA_DIR, dataDir.toString());
    BundleStart bundle = new BundleStart(settings, BundleStart.bundleParts());
    bundle.start();
    return bundle;
  }

  private static int status(String method, String path, JsonNode body, boolean withToken) throws Exception {
    return send(method, path, body, withToken).statusCode();
  }

  /**
   * Parses the body as JSON whatever the status, so error responses come back as their error
   * object; a body that is not JSON makes readTree throw.
   */
  private static JsonNode call(String method, String path, JsonNode body, boolean withToken) throws Exception {
    return JSON.readTree(send(method, path, body, withToken).body());
  }

  /**
   * Always targets the shared start. With withToken false no token is sent, and any wizardToken
   * already in the path stays as written.
   */
  private static HttpResponse<String> send(String method, String path, JsonNode body, boolean withToken) throws Exception {
    return send(start, withToken ? token : null, method, path, body);
  }

  /** A call to the wizard of another start, with its token. */
  private static HttpResponse<String> send(BundleStart bundle, String method, String path, JsonNode body) throws Exception {
    // Fetches the token of the given start on every call, so it works for starts other than the
    // shared one.
    return send(bundle, new WizardParameters(bundle).create().get("jetbrains.bundle.wizard.auth.token"), method, path, body);
  }

  private static HttpResponse<String> send(BundleStart bundle, String token, String method, String path, JsonNode body) throws Exception {
    // The token joins with & when the path already has a query and with ? otherwise:
    // browse?path=/x becomes browse?path=/x&wizardToken=T, and checkAuth becomes
    // checkAuth?wizardToken=T. The path goes into the URI as given, with no encoding.
    String uri = "http://localhost:" + bundle.getPort() + "/wizard/api/" + path + (token != null ? (path.contains("?") ? "&" : "?") + "wizardToken=" + token : "");
    return http(method, uri, body == null ? null : body.toString(), null);
  }

  /**
   * A JSON request, with the HTTP Basic credentials "login:password" when given.
   */
  private static HttpResponse<String> http(String method, String uri, String body, String credentials) throws Exception {
    // Without a body the request is sent with an empty body, as the GET and DELETE calls are.
    HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body);
    // Every request asks for JSON; Content-Type is added only when there is a body.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(uri)).method(method, publisher).header("Accept", "application/json");
    if (body != null) {
      request.header("Content-Type", "application/json");
    }
    if (credentials != null) {
      // For example, the credentials user:pw become the header Basic dXNlcjpwdw==.
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }
    return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Collects every field value at any depth and renders the list as text, such as [baseUrl,
   * dataDir], so the callers' contains is a substring match; with no errors the text is [].
   */
  private static String errorFields(JsonNode result) {
    return result.findValuesAsText("field").toString();
  }

  /**
   * Works like errorFields but collects error values, such as KEYSTORE_PASSWORD_INVALID.
   */
  private static String errorCodes(JsonNode result) {
    return result.findValuesAsText("error").toString();
  }

  /**
   * Binds port 0 so the system chooses a port, then closes the socket before returning, so nothing
   * listens on the returned port; hubSettings relies on that for a hub URL that cannot be reached.
   */
  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private static KeyPair keyPair() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    // 2048-bit RSA keys, used both for the certificate signatures and for the keystore entry.
    generator.initialize(2048);
    return generator.generateKeyPair();
  }

  /**
   * Self-signed: the issuer equals the subject, and the certificate is signed with the pair's own
   * private key.
   */
  private static X509Certificate certificate(KeyPair keys, String subject) throws Exception {
    X509CertInfo info = new X509CertInfo();
    info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
    info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(BigInteger.ONE));
    info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(AlgorithmId.get("SHA256withRSA")));
    info.set(X509CertInfo.SUBJECT, new X500Name(subject));
    info.set(X509CertInfo.ISSUER, new X500Name(subject));
    info.set(X509CertInfo.KEY, new CertificateX509Key(keys.getPublic()));
    CertificateExtensions extensions = new CertificateExtensions();
    // substring(3) drops a leading CN=, so the subject must be exactly CN= followed by a host
    // name: CN=hub.example.test gives the DNS name hub.example.test.
    extensions.set(SubjectAlternativeNameExtension.NAME,
        new SubjectAlternativeNameExtension(new GeneralNames().add(new GeneralName(new DNSName(subject.substring(3))))));
    info.set(X509CertInfo.EXTENSIONS, extensions);
    // Valid from one minute ago (60,000 ms) until one day ahead (86,400,000 ms), so it is already
    // valid when the server checks it.
    info.set(X509CertInfo.VALIDITY, new CertificateValidity(new Date(System.currentTimeMillis() - 60_000), new Date(System.currentTimeMillis() + 86_400_000L)));
    X509CertImpl certificate = new X509CertImpl(info);
    certificate.sign(keys.getPrivate(), "SHA256withRSA");
    return certificate;
  }

  private static String pem(X509Certificate certificate) throws Exception {
    // The MIME encoder breaks the Base64 text into lines of at most 76 characters between the
    // header and footer lines.
    return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(certificate.getEncoded()) + "\n-----END CERTIFICATE-----\n";
  }

  private static String keyStore(String password) throws Exception {
    KeyPair keys = keyPair();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    // Loading with null initialises an empty store; setKeyEntry throws on a store that was never
    // loaded.
    keyStore.load(null, null);
    // A single entry under the alias server, with its key protected by the same password as the
    // store; the chain is one self-signed certificate for CN=localhost.
    keyStore.setKeyEntry("server", keys.getPrivate(), password.toCharArray(), new Certificate[]{certificate(keys, "CN=localhost")});
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    keyStore.store(out, password.toCharArray());
    // Returned as Base64 text because the wizard takes the keystore file inside the JSON field
    // keyStoreFile.
    return Base64.getEncoder().encodeToString(out.toByteArray());
  }

  /**
   * A hub on this machine that knows its public settings, gives service tokens, has no licence key
   * and keeps the services registered in it; a service made by a signed-in user is trusted.
   */
  private static HttpServer startHub() throws IOException {
    // The handler writes into the class-wide hubServices map through this alias.
    Map<String, String> services = hubServices;
    // Port 0 picks a free port, and a backlog of 0 leaves the queue length to the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/hub/api/rest/", exchange -> {
      // The part of the path after the context prefix selects the answer:
      // /hub/api/rest/settings/public becomes settings/public, and getPath holds no query string.
      String path = exchange.getRequestURI().getPath().substring("/hub/api/rest/".length());
      String method = exchange.getRequestMethod();
      if (path.equals("settings/public") || path.equals("settings/license")) {
        // The licence endpoint answers with an empty object, so the stub has no licence key.
        answer(exchange, 200, path.equals("settings/public") ? "{\"id\":\"test-hub\"}" : "{}");
      } else if (path.equals("oauth2/token")) {
        // Every token request gets the same bearer token, whatever credentials it carries.
        answer(exchange, 200, "{\"access_token\":\"service-token\",\"token_type\":\"Bearer\"}");
      } else if (path.equals("services") && method.equals("POST")) {
        // The service is marked trusted only when posted with Basic credentials, and it is stored
        // as JSON text under its own id; a later post with the same id replaces the earlier one.
        JsonNode service = JSON.readTree(exchange.getRequestBody());
        ((ObjectNode) service).put("trusted", exchange.getRequestHeaders().getFirst("Authorization").startsWith("Basic"));
        services.put(service.get("id").asText(), service.toString());
        answer(exchange, 200, service.toString());
      } else if (path.startsWith("services/") && services.containsKey(path.substring(9))) {
        answer(exchange, 200, services.get(path.substring(9)));
      } else {
        // Any other path, and any method other than POST on services, gets 404 with an empty
        // object.
        answer(exchange, 404, "{}");
      }
    });
    server.start();
    return server;
  }

  /**
   * The length sent is the UTF-8 byte count rather than the character count, so text with
   * multi-byte characters is framed correctly; close ends the exchange after the single write.
   */
  private static void answer(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
