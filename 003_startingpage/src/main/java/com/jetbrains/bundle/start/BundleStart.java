package com.jetbrains.bundle.start;

import com.jetbrains.bundle.api.internal.awc.ext.AdminConsoleExtensionProvider;
import com.jetbrains.bundle.api.internal.services.ServicesInformationHelper;
import com.jetbrains.bundle.api.internal.services.ServicesInformationProvider;
import com.jetbrains.bundle.api.internal.services.model.ProductState;
import com.jetbrains.bundle.api.internal.services.model.ServiceInfo;
import com.jetbrains.bundle.api.internal.services.model.ServiceStatus;
import com.jetbrains.bundle.awc.config.AppConfig;
import com.jetbrains.bundle.awc.service.impl.actions.HubMigrationHolder;
import com.jetbrains.bundle.launcher.conf.provider.BundleJvmOptionsProviderImpl;
import com.jetbrains.bundle.starting_page.config.StartingPageBackendInitializer;
import com.jetbrains.installer.config.InstallerWebApplicationInitializer;
import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.configs.AppJavaInfo;
import com.jetbrains.launcher.plugins.PluginContext;
import com.jetbrains.launcher.util.JavaUtil;
import com.jetbrains.service.util.BundleEnvironmentProperty;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.contract.service.context.CommonContextProvider;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;
import com.jetbrains.youtrack.service.YouTrackBeforeStartCallback;
import com.jetbrains.youtrack.service.YouTrackConfigureCallback;
import jetbrains.charisma.main.TrackerWebApp;
import jetbrains.hub.server.BundleServiceKt;
import jetbrains.hub.server.HubRestServlet;
import jetbrains.jetpass.oauth.interactive.HubPagesServlet;
import kotlinx.dnq.XdModel;

import java.io.File;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CRL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.TrustManager;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.WebApplicationInitializer;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The program's start: one embedded Jetty on one port that hosts every part of the bundle under
 * its own context path. The starting page comes up first and reports the other parts while they
 * start.
 * <p>
 * Settings (system properties): bundle.port (default 8080, or the port the wizard set),
 * bundle.data.dir (default ./data), bundle.logs.dir (default the data dir's logs),
 * bundle.presentation.name.
 */
public class BundleStart implements ServicesInformationProvider {
  public static final String PORT = "bundle.port";
  public static final String DATA_DIR = "bundle.data.dir";
  public static final String LOGS_DIR = "bundle.logs.dir";
  public static final String PRESENTATION_NAME = "bundle.presentation.name";
  public static final String HTTPS_PORT = "bundle.https.port";

  private static final Logger LOG = LoggerFactory.getLogger(BundleStart.class);

  private final Properties settings;
  private final List<HostedPart> parts;
  private final Server server;
  private final ContextHandlerCollection contexts = new ContextHandlerCollection();
  private final ServerConnector connector;
  private ServerConnector httpsConnector;

  public BundleStart(Properties settings, List<HostedPart> parts) {
    this.settings = settings;
    this.parts = parts;
    server = new Server();
    connector = new ServerConnector(server);
    // An empty or missing bundle.port gives 8080. A non-numeric value throws NumberFormatException
    // here.
    connector.setPort(settings.getProperty(PORT, "").isEmpty() ? 8080 : Integer.parseInt(settings.getProperty(PORT)));
    server.addConnector(connector);
    server.setHandler(contexts);
  }

  /**
   * The parts of the bundle that are in the build, the starting page first.
   */
  public static List<HostedPart> bundleParts() {
    return new ArrayList<>(Arrays.asList(
        new HostedPart("startingPage", "Starting page", "/start", false, false,
            start -> webApp("web/starting_page", new StartingPageBackendInitializer())),
        new HostedPart("wizard", "Configuration wizard", "/wizard", false, false,
            start -> new WizardParameters(start).apply(webApp("web/wizard", new InstallerWebApplicationInitializer()))),
        new HostedPart("tracker", "Issue tracker", "/", false, true,
            start -> TrackerWebApp.createContext(start.getDataDirectory(), start.getSettings())),
        new HostedPart("hub", "Hub", "/hub", false, false, BundleStart::hubContext),
        new HostedPart("adminService", "Admin console", "/awc", true, false, BundleStart::adminConsoleContext)));
  }

  /**
   * The hub: its REST servlet under /api/rest, started with the context, with its data and logs in
   * the bundle's folders. Its entity classes are registered from where the hub's classes are loaded,
   * which its servlet cannot find inside the embedded server. Once it runs, it knows the bundle's
   * service (the wizard's id and secret), as which the admin console signs in to it.
   */
  static ServletContextHandler hubContext(BundleStart start) {
    // These are JVM-wide system properties, set before the hub's servlets are constructed.
    System.setProperty("hub.data.dir", new File(start.getDataDirectory(), "hub").getPath());
    System.setProperty("hub.logs.dir", new File(start.getLogsDirectory(), "hub").getPath());
    XdModel.INSTANCE.scanURLs("hub", new URL[] {HubRestServlet.class.getProtectionDomain().getCodeSource().getLocation()});
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    // The base URL uses the HTTP port from getPort(). This is the bound port when the hub is built
    // after the server has started, as start() does for every part but the first.
    context.setInitParameter("jetbrains.hub.base-url", "http://localhost:" + start.getPort() + "/hub");
    ServletHolder rest = new ServletHolder(new HubRestServlet());
    // A non-negative init order makes the servlet initialize when the context starts, not on its
    // first request.
    rest.setInitOrder(1);
    context.addServlet(rest, "/api/rest/*");
    ServletHolder pages = new ServletHolder(new HubPagesServlet());
    // One holder for all three paths, so they share one servlet instance.
    for (String path : new String[] {"/auth/*", "/error", "/verify/*"}) {
      context.addServlet(pages, path);
    }
    // httpsConnector is null when no keystore was given, and then no HTTPS URL is passed.
    if (start.httpsConnector != null) {
      context.setInitParameter(HubPagesServlet.HTTPS_URL, "https://localhost:" + start.httpsConnector.getLocalPort() + "/hub");
    }
    // The wizard's parameters are read now, at context creation, not when the context starts.
    // create() may write the secrets file on first use.
    Map<String, String> wizard = new WizardParameters(start).create();
    // The listener fires only after the context, and with it the REST servlet of init order 1, has
    // started.
    context.addLifeCycleListener(new AbstractLifeCycle.AbstractLifeCycleListener() {
      @Override
      public void lifeCycleStarted(LifeCycle event) {
        BundleServiceKt.registerBundleService(wizard.get("jetbrains.bundle.hub-service-id"), wizard.get("jetbrains.bundle.hub-service-secret"),
            start.getProductState().getProductPresentationName());
      }
    });
    return context;
  }

  /**
   * The admin console: its Spring MVC REST API under /api, with the bundle's side of the console,
   * whose token the start logs.
   */
  static ServletContextHandler adminConsoleContext(BundleStart start) {
    AdminConsole console = new AdminConsole(start);
    // Set before the Spring context, which ContextLoaderListener refreshes as the servlet context
    // starts.
    AdminConsoleExtensionProvider.setAdminConsoleExtension(console);
    AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
    spring.register(AppConfig.class);
    spring.scan("com.jetbrains.bundle.awc");
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.addEventListener(new ContextLoaderListener(spring));
    // Added after the Spring listener, so it runs after Spring's context is initialized.
    context.addEventListener(new HubMigrationHolder.ResetMigrationOnStartUpContextListener());
    ServletHolder dispatcher = new ServletHolder(new DispatcherServlet(spring));
    dispatcher.setInitOrder(1);
    context.addServlet(dispatcher, "/api/*");
    console.init();
    LOG.info("Admin console: http://localhost:{}/awc/api/checkAuth?awcToken={}", start.getPort(), console.getToken());
    return context;
  }

  public static void main(String[] args) throws Exception {
    BundleStart start = new BundleStart(System.getProperties(), bundleParts());
    start.start();
    start.server.join();
  }

  /**
   * Starts the server with the first part, then each other part in turn; a part that fails to
   * start is reported as failed and the others go on.
   */
  public void start() throws Exception {
    ServicesInformationHelper.setServicesInformationProvider(this);
    // Created before the launcher plug-ins and the wizard files under it are used.
    getDataDirectory().mkdirs();
    runLauncherPlugins();
    // Only when bundle.port is unset does jetbrains.youtrack.standalone.port apply. It is read
    // after runLauncherPlugins, so a value those plug-ins set as a system property is seen.
    // Otherwise the current port, 8080 by default, is kept.
    if (settings.getProperty(PORT, "").isEmpty()) {
      connector.setPort(Integer.getInteger("jetbrains.youtrack.standalone.port", getPort()));
    }
    // A null host makes Jetty listen on all interfaces.
    connector.setHost(System.getProperty("jetbrains.youtrack.standalone.host"));
    HostedPart first = parts.get(0);
    // The first part's context is added before server.start() so that it starts with the server,
    // and the starting page is up before any other part.
    contexts.addHandler(first.createContext(this));
    // Must run before server.start() so that the HTTPS connector is opened with the server and its
    // local port is known when the hub's context is built.
    addHttpsConnector();
    server.start();
    first.started();
    LOG.info("Started on port {}", getPort());
    // The loop starts after server.start(), so each part's factory sees the bound port from
    // getPort() and, for the hub, a started HTTPS connector. parts.get(0) throws on an empty list;
    // with one part the sub-list is empty and only the starting page runs.
    for (HostedPart part : parts.subList(1, parts.size())) {
      try {
        ServletContextHandler context = part.createContext(this);
        contexts.addHandler(context);
        context.start();
        // A context can finish start() without being available. Throwing here turns that into the
        // same FAILED state as an exception.
        if (!context.isAvailable()) {
          throw new IllegalStateException(part.getName() + " is unavailable");
        }
        part.started();
        LOG.info("Started {} at {}", part.getName(), part.getContextPath());
      } catch (Throwable e) {
        LOG.error("Failed to start " + part.getName(), e);
        part.failed(e);
      }
    }
  }

  /**
   * Does the launcher's part before the services start: logs the JVM options of the launcher's
   * plug-in (this JVM already runs), and once the wizard has written the bundle's settings, runs
   * the tracker service's configure and before-start plug-ins on them, which write the service's
   * configuration and set the system properties the services read. As a launcher, it adds the
   * bundle's conf folder, the bundle's defaults of the base URL, port, listen address, data and
   * logs folders that the settings lack, and whether the bundle's own hub is used (not when the
   * settings name another hub and do not say, as an upgrade's do).
   */
  private void runLauncherPlugins() {
    // Only logged; the options cannot apply to this already-running JVM.
    LOG.info("JVM options from the launcher plug-in: {}", new BundleJvmOptionsProviderImpl().getJvmOptions(new PluginContext(),
        new AppJavaInfo(JavaUtil.JavaVersion.current()), new AppFiles(getDataDirectory())));
    WizardParameters wizard = new WizardParameters(this);
    // Until the wizard has written its output file, nothing is configured here and the services
    // start unconfigured.
    if (wizard.getOutputFile().exists()) {
      Properties bundle = ConfiguratorUtils.loadPropertiesFile(wizard.getOutputFile());
      bundle.setProperty(BundleEnvironmentProperty.CONF_DIR.getPrefixedName(), wizard.getConfDirectory().getPath());
      Map<String, String> defaults = wizard.create();
      for (BundleProperty property : new BundleProperty[] {BundleProperty.BASE_URL, BundleProperty.LISTEN_PORT, BundleProperty.LISTEN_ADDRESS,
          BundleProperty.DATA_DIR, BundleProperty.LOGS_DIR}) {
        // putIfAbsent keeps what the wizard wrote. Only missing entries take the default from
        // create(), keyed jetbrains.bundle.<name>.default.
        bundle.putIfAbsent(property.getPrefixedName(), defaults.get("jetbrains.bundle." + property.getName() + ".default"));
      }
      // When the settings do not say, the bundle's hub is disabled exactly when a hub URL is set.
      bundle.putIfAbsent(BundleProperty.constructDisableServiceProperty("hub"), String.valueOf(bundle.getProperty(BundleProperty.HUB_URL.getPrefixedName()) != null));
      // Derived after the line above, so that it sees the default just added.
      bundle.setProperty("jetbrains.youtrack.hasEmbeddedHub", String.valueOf(PropertiesBasedConfigurationHelper.getHelper().isServiceEnabled(bundle, "hub")));
      Map<String, Object> info = new HashMap<>();
      info.put(CommonContextProvider.SERVICE_ID, WizardParameters.SERVICE_ID);
      info.put(CommonContextProvider.SERVICE_HOME, getDataDirectory());
      info.put(CommonContextProvider.BUNDLE_PROPERTIES, bundle);
      info.put(CommonContextProvider.SERVICE_CONFIG_FILE, new File(wizard.getConfDirectory(), WizardParameters.SERVICE_ID + ".properties"));
      // Configure runs before before-start on the same info map and bundle properties.
      new YouTrackConfigureCallback().perform(info);
      new YouTrackBeforeStartCallback().perform(info);
    }
  }

  /**
   * Serves HTTPS as well on the HTTPS port (bundle.https.port, default 8443) when a keystore is given:
   * on the command line (bundle.tls-server-cert-keystore-file and -password), else by the wizard's
   * certificate step. It asks the browser for a client certificate there, which the hub's auth
   * modules check, so it takes any the browser presents.
   */
  private void addHttpsConnector() {
    String file = BundleProperty.TLS_SERVER_CERT_KEYSTORE_FILE.getPrefixedName();
    File wizard = new WizardParameters(this).getOutputFile();
    // A keystore on the command line wins. Otherwise the wizard's output file is used when it
    // exists. Otherwise the settings, which then lack a keystore, are used.
    Properties tls = settings.getProperty(file, "").isEmpty() && wizard.exists() ? ConfiguratorUtils.loadPropertiesFile(wizard) : settings;
    // With no keystore there is no HTTPS connector and httpsConnector stays null.
    if (tls.getProperty(file, "").isEmpty()) {
      return;
    }
    SslContextFactory.Server ssl = new SslContextFactory.Server() {
      @Override
      protected TrustManager[] getTrustManagers(KeyStore trustStore, Collection<? extends CRL> crls) {
        return TRUST_ALL_CERTS;
      }
    };
    ssl.setKeyStorePath(tls.getProperty(file));
    ssl.setKeyStorePassword(tls.getProperty(BundleProperty.TLS_SERVER_CERT_KEYSTORE_PASSWORD.getPrefixedName()));
    ssl.setCertAlias(tls.getProperty(BundleProperty.TLS_SERVER_CERT_KEYSTORE_KEY_ALIAS.getPrefixedName()));
    ssl.setKeyManagerPassword(tls.getProperty(BundleProperty.TLS_SERVER_CERT_KEYSTORE_KEY_PASSWORD.getPrefixedName()));
    ssl.setWantClientAuth(true);
    SecureRequestCustomizer secure = new SecureRequestCustomizer();
    secure.setSniHostCheck(false);
    HttpConfiguration https = new HttpConfiguration();
    https.addCustomizer(secure);
    httpsConnector = new ServerConnector(server, ssl, new HttpConnectionFactory(https));
    // A non-numeric bundle.https.port throws NumberFormatException.
    httpsConnector.setPort(Integer.parseInt(settings.getProperty(HTTPS_PORT, "8443")));
    server.addConnector(httpsConnector);
  }

  public void stop() throws Exception {
    server.stop();
  }

  public int getPort() {
    // Before start the configured port is returned, after start the bound one. With bundle.port=0
    // this gives 0 before start and the port the OS picked after.
    return connector.getLocalPort() > 0 ? connector.getLocalPort() : connector.getPort();
  }

  public Properties getSettings() {
    return settings;
  }

  public File getDataDirectory() {
    // A relative path is resolved against the working directory at each call.
    return new File(settings.getProperty(DATA_DIR, "data")).getAbsoluteFile();
  }

  public File getLogsDirectory() {
    String logs = settings.getProperty(LOGS_DIR);
    return logs != null ? new File(logs).getAbsoluteFile() : new File(getDataDirectory(), "logs");
  }

  public List<HostedPart> getParts() {
    return parts;
  }

  /**
   * A context whose static files come from the classpath folder given and whose servlets and
   * filters the web app's own initializer registers as the context starts.
   */
  public static ServletContextHandler webApp(String resourceFolder, WebApplicationInitializer initializer) {
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setBaseResource(Resource.newClassPathResource(resourceFolder));
    context.addEventListener(new ServletContextListener() {
      @Override
      public void contextInitialized(ServletContextEvent event) {
        try {
          // Runs as the context starts. A ServletException becomes an unchecked exception, so the
          // context fails to start and start() marks the part failed.
          initializer.onStartup(event.getServletContext());
        } catch (ServletException e) {
          throw new IllegalStateException(e);
        }
      }

      @Override
      public void contextDestroyed(ServletContextEvent event) {
      }
    });
    return context;
  }

  @Override
  public List<ServiceInfo> getAllServices() {
    List<ServiceInfo> result = new ArrayList<>();
    for (HostedPart part : parts) {
      // Home URLs always end in "/": "/" stays "/", "/hub" becomes "/hub/".
      String homeUrl = part.getContextPath().endsWith("/") ? part.getContextPath() : part.getContextPath() + "/";
      result.add(new ServiceInfo(part.getId(), part.getName(), homeUrl, part.isInternal(), part.isDefault()));
    }
    return result;
  }

  @Override
  public Map<String, ServiceStatus> getStatuses(Collection<String> serviceIds) {
    // Keeps the order of the ids asked for. Unknown ids are left out, not mapped to null.
    Map<String, ServiceStatus> result = new LinkedHashMap<>();
    for (String id : serviceIds) {
      ServiceStatus status = getServiceStatus(id);
      if (status != null) {
        result.put(id, status);
      }
    }
    return result;
  }

  @Override
  public ServiceStatus getServiceStatus(String serviceId) {
    for (HostedPart part : parts) {
      if (part.getId().equals(serviceId)) {
        switch (part.getState()) {
          case RUNNING:
            return new ServiceStatus("RUNNING", part.getName() + " is running");
          case FAILED:
            return new ServiceStatus("FAILED", part.getName() + " failed to start: " + part.getFailure());
          // Covers STARTING, including parts not yet tried.
          default:
            return new ServiceStatus("STARTING", part.getName() + " is starting");
        }
      }
    }
    // null for an id no part has.
    return null;
  }

  @Override
  public boolean isBundleStarting() {
    for (HostedPart part : parts) {
      // True while any part, including one the loop has not reached, is still STARTING. FAILED
      // counts as finished.
      if (part.getState() == HostedPart.State.STARTING) {
        return true;
      }
    }
    return false;
  }

  @Override
  public ProductState getProductState() {
    // "/start" is the starting page's context path in bundleParts().
    return new ProductState(settings.getProperty(PRESENTATION_NAME, "Issue Tracker"), getLogsDirectory(), "/start");
  }
}
