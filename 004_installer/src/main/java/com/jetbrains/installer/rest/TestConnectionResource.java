/*
 * Spring MVC controller for the wizard's connection test. It checks whether a proposed base URL
 * and listen settings would reach the service being configured. A POST validates the settings and
 * decides how the check can be done. It may start a temporary listener through
 * ValidationEndpointsManager or point at the wizard's own status endpoint, and can probe the URL
 * at once. The resulting TestEndpoint is kept in a static map under a random UUID. GET by id
 * returns it and stops its listener, DELETE stops the listener and drops the entry, and GET
 * without id lists all stored entries.
 */
package com.jetbrains.installer.rest;

import com.jetbrains.bundle.hub_client.util.validation.CertificateInfo;
import com.jetbrains.bundle.hub_client.util.validation.ValidationException;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.BundleDefaults;
import com.jetbrains.installer.model.KeyStoreHolder;
import com.jetbrains.installer.model.SecureContent;
import com.jetbrains.installer.model.StepsInfo;
import com.jetbrains.installer.model.TestConnection;
import com.jetbrains.installer.model.TestEndpoint;
import com.jetbrains.installer.model.WizardBackendConfig;
import com.jetbrains.installer.model.blocks.UpgradeSettings;
import com.jetbrains.installer.validation.BundlePropertiesValidator;
import com.jetbrains.installer.validation.ValidationEndpointsManager;
import com.jetbrains.installer.validation.ValidationError;
import com.jetbrains.service.util.SecureMode;
import com.jetbrains.service.util.UrlUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletRequest;

import org.bouncycastle.est.jcajce.JsseDefaultHostnameAuthorizer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/wizard/connections", produces = "application/json")
public class TestConnectionResource
{
  public static final String ID = "connections";

  @Autowired
  WizardBackendConfig wizardBackendConfig;

  @Autowired
  BundleDefaults bundleDefaults;

  @Autowired
  StepsInfo stepsInfo;

  @Autowired
  BundlePropertiesValidator bundlePropertiesValidator;

  @Autowired
  ValidationEndpointsManager validationEndpointsManager;

  @Resource(name = "defaultUpgradeSettings")
  private UpgradeSettings defaultUpgradeSettings;

  /**
   * Same path as the status() mapping. It is joined under "/api" and the wizard's own context to
   * build testing URLs for the case where the wizard itself answers on the target port.
   */
  private static final String TEST_CONNECTION_SERVICE_CONTEXT = "/wizard/connections/status";

  private final Logger LOG = LoggerFactory.getLogger(getClass());

  /**
   * Static, so it is shared by every instance and request, and concurrent-safe for parallel
   * requests. Entries stay until deleteEndpoint removes them.
   */
  private static Map<String, TestEndpoint> endpoints = new ConcurrentHashMap<>();

  /**
   * Validation errors are collected in result and thrown together as ValidationException. Port,
   * scheme and address conflicts instead return an invalid TestEndpoint early. Those early returns
   * skip the endpoints.put at the end, so their ids cannot be fetched later.
   */
  @RequestMapping(method = RequestMethod.POST)
  @ResponseBody
  public TestEndpoint createEndpoint(@RequestBody TestConnection data) throws ValidationException {
    String id = UUID.randomUUID().toString();
    ValidationResult result = new ValidationResult();
    String url = data.getUrl();
    String nonSecureListenPort = data.getNonSecureListenPort();
    String listenAddress = data.getListenAddress();
    String secureMode = data.getSecureMode();
    String secureListenPort = data.getSecureListenPort();

    boolean useOldServerCert = data.isUseOldServerCertFlag();

    // Reusing the old certificate takes the secure content from the upgrade context instead of the
    // request, and that content skips validate() below.
    SecureContent secureContent = useOldServerCert ? defaultUpgradeSettings.getContext().getExtractedSecureContent(): data.getSecureContent();

    bundlePropertiesValidator.validateUrl(url, "baseUrl", result);
    bundlePropertiesValidator.validateListenAddress(listenAddress, result);

    if (!secureMode.equals(SecureMode.DISABLE.getName()) && !UrlUtil.isSecuredUrl(url)) {
      return TestEndpoint.createInvalidEndpoint(id, "Base URL should start from https");
    }

    // validateUrl only records errors in result and does not throw, so a malformed URL is
    // answered here with the error it recorded.
    URL baseUrl;
    try {
      baseUrl = new URL(url);
    } catch (MalformedURLException e) {
      throw new ValidationException(result);
    }

    if (secureMode.equals(SecureMode.DISABLE.getName()))  {
      bundlePropertiesValidator.validateListenPort(nonSecureListenPort, result, "nonSecureListenPort");
    } else {
      bundlePropertiesValidator.validateListenPort(secureListenPort, result, "secureListenPort");
      // The redirection port is checked only when redirection is enabled and a port was actually
      // sent.
      if (data.isRedirectionFromHttpEnabled() && nonSecureListenPort != null) {
        bundlePropertiesValidator.validateListenPort(nonSecureListenPort, result, "nonSecureListenPort");
      }

      if (!useOldServerCert) {
        secureContent.validate(result);
      }

      CertificateInfo certificateInfo = secureContent.getCertificateInfo();

      // Runs only when everything so far is valid and a certificate could be read. A hostname
      // mismatch becomes a baseUrl error. Any unexpected exception from the verifier is only
      // logged, so the check then counts as passed.
      if (!result.hasErrors() && certificateInfo != null) {
        String hostnameFromBaseUrl = baseUrl.getHost();
        try {
          JsseDefaultHostnameAuthorizer hostnameVerifier = new JsseDefaultHostnameAuthorizer(null);
          boolean match = hostnameVerifier.verify(hostnameFromBaseUrl, certificateInfo.getCertificate());
          if (!match) {
            result.addError(ValidationError.HOSTNAME_FROM_BASE_URL_DOES_NOT_MATCH_CERTIFICATE.toErrorInfo(Collections.singletonMap("hostname", hostnameFromBaseUrl), "baseUrl"));
          }
        } catch (Exception e) {
          LOG.debug("Hostname verification failed unexpectedly", e);
        }
      }
    }

    if (result.hasErrors()) {
      throw new ValidationException(result);
    }

    // An absent listen address falls back to the bundle's default address, which getTestEndpoint
    // then compares against the wizard's own.
    listenAddress = listenAddress != null ? listenAddress : bundleDefaults.getListenAddress();
    int portFromBaseUrl = UrlUtil.getPort(baseUrl);

    if (!secureMode.equals(SecureMode.DISABLE.getName())) {
      // The comparison is textual. With base URL port 8443, secureListenPort "8443" passes, while
      // "443" or "08443" returns an invalid endpoint.
      if (!String.valueOf(portFromBaseUrl).equals(secureListenPort)) {
        return TestEndpoint.createInvalidEndpoint(id, "Port in base URL doesn't match with secure listen port");
      } else if (data.isRedirectionFromHttpEnabled() && secureListenPort.equals(nonSecureListenPort)) {
        return TestEndpoint.createInvalidEndpoint(id, "Secure listen port should differ from non secure redirection port");
      }
    }

    // DISABLE mode tests the non-secure port; every other mode tests the secure port.
    String portToCheck = resolveDynamicEndpointPort(nonSecureListenPort, secureMode, secureListenPort);
    TestEndpoint endpoint = getTestEndpoint(id, portToCheck, listenAddress, url, useOldServerCert, secureMode, secureListenPort, nonSecureListenPort, secureContent, result);

    // Only TLS mode, and only states that allow checking, get an immediate server-side probe. Its
    // outcome is recorded on the endpoint before it is stored.
    if (secureMode.equals(SecureMode.TLS.getName()) && (endpoint.getState() == TestEndpoint.State.readyToCheck || endpoint.getState() == TestEndpoint.State.readyToCheckAndNeedUserAcceptanceOnSuccess)) {
      checkBaseUrlAccessibility(endpoint);
    }

    endpoints.put(id, endpoint);
    return endpoint;
  }

  /**
   * Any HTTP response counts as reachable, whatever the status code. The given SSL context
   * replaces the default socket factory only for HTTPS connections. The connection is always
   * disconnected, even when connect or getResponseCode throws.
   */
  private int connectToUrl(@NotNull URL url, @Nullable SSLContext sslContext) throws IOException {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("GET");
      if (connection instanceof HttpsURLConnection) {
        if (sslContext != null) {
          ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
        }
      }
      connection.connect();
      return connection.getResponseCode();
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * The first attempt uses the JVM's default trust. If only the TLS handshake fails and the
   * endpoint carries an SSL context, a second attempt uses that context. Success on the retry
   * means the service is reachable but its certificate is not trusted by default, hence
   * untrustedCertificate. Every other I/O failure yields fail.
   */
  private void checkBaseUrlAccessibility(@NotNull TestEndpoint testEndpoint) {
    URL siteURL;
    TestEndpoint.BaseUrlBackendAccessState baseUrlBackendAccessState;
    try {
      siteURL = new URL(testEndpoint.getStateTestingUrl());
    } catch (MalformedURLException e) {
      // The testing URL is always built by this class from an already validated base URL.
      throw new IllegalStateException(String.format("Test endpoint URL %s should not be malformed at this point", testEndpoint.getStateTestingUrl()));
    }

    try {
      connectToUrl(siteURL, null);
      baseUrlBackendAccessState = TestEndpoint.BaseUrlBackendAccessState.ok;
    } catch (IOException e) {
      if (e instanceof SSLHandshakeException && testEndpoint.getSslContext() != null) {
        try {
          connectToUrl(siteURL, testEndpoint.getSslContext());
          baseUrlBackendAccessState = TestEndpoint.BaseUrlBackendAccessState.untrustedCertificate;
        } catch (IOException e1) {
          LOG.debug(String.format("Service is not accessible by URL %s even with appropriate SSL context", testEndpoint.getStateTestingUrl()), e1);
          baseUrlBackendAccessState = TestEndpoint.BaseUrlBackendAccessState.fail;
        }
      } else {
        LOG.debug(String.format("Service is not accessible by URL %s", testEndpoint.getStateTestingUrl()), e);
        baseUrlBackendAccessState = TestEndpoint.BaseUrlBackendAccessState.fail;
      }
    }

    testEndpoint.setBaseUrlBackendAccessState(baseUrlBackendAccessState);
  }

  /**
   * Chooses how the check can run, given what the wizard already occupies. There are three cases:
   * the wizard holds both the port and the address; the port differs from the wizard's main port;
   * or the port matches while the address differs. Each case ends in a dynamic listener, a check
   * against the wizard's own status URL, or an impossible-to-check endpoint with an explanation.
   */
  @NotNull
  private TestEndpoint getTestEndpoint(String id, String portToCheck, String listenAddress, String url, boolean useOldServerCert, String secureMode, String secureListenPort, String nonSecureListenPort, SecureContent secureContent, ValidationResult result) {
    TestEndpoint endpoint;
    boolean portIsOccupiedByWizard = portToCheck.equals(bundleDefaults.getBundleListenPort());
    SecureMode wizardSecureMode = bundleDefaults.getSecureMode();
    // The wizard's redirection port only matters when the wizard runs TLS with its redirection
    // flag set to true; otherwise it stays null and matches no port.
    boolean wizardRedirectionPortIsUsed = SecureMode.TLS == wizardSecureMode && Boolean.parseBoolean(bundleDefaults.getTlsRedirectionFromHttpFlag());
    String wizardRedirectionPort = wizardRedirectionPortIsUsed ? bundleDefaults.getTlsRedirectionFromHttpListenPort() : null;
    boolean addressIsOccupiedByWizard = listenAddress.equalsIgnoreCase(bundleDefaults.getListenAddress());

    // The wizard itself occupies the target, so no new listener can bind there. If exactly one
    // side uses DISABLE, the schemes differ and the wizard cannot stand in. Otherwise the check
    // goes to the wizard's own status endpoint through the proposed base URL.
    if (portIsOccupiedByWizard && addressIsOccupiedByWizard) {
      if ((secureMode.equals(SecureMode.DISABLE.getName()) && bundleDefaults.getSecureMode() != SecureMode.DISABLE)
        || (!secureMode.equals(SecureMode.DISABLE.getName()) && bundleDefaults.getSecureMode() == SecureMode.DISABLE))
      {
        endpoint = TestEndpoint.createImpossibleToCheckEndpoint(id, TestEndpoint.State.impossibleToCheckError, "It is not possible to check base URL accessibility. Wizard occupies target listen port and address and its secure mode differs from selected one");
      } else {
        if (secureMode.equals(SecureMode.DISABLE.getName())) {
          endpoint = TestEndpoint.createValidEndpoint(id, TestEndpoint.State.readyToCheck, null, buildWizardBasedStateTestingUrl(url), portToCheck, listenAddress, null);
        } else {
          // With the old certificate the wizard already serves it, so a client context built from
          // it allows the handshake retry. Newly uploaded certificates are not what the wizard
          // serves, so no check is possible.
          if (useOldServerCert) {
            endpoint = TestEndpoint.createValidEndpoint(id, TestEndpoint.State.readyToCheck, null, buildWizardBasedStateTestingUrl(url), portToCheck, listenAddress, buildClientSslContext(secureContent));
          } else {
            endpoint = TestEndpoint.createImpossibleToCheckEndpoint(id, TestEndpoint.State.impossibleToCheckNewServerCertWarning, "It is not possible to check base URL accessibility. Wizard occupies target listen port and address, but new TLS certificate files were uploaded. Continue with the current settings if you are sure base URL is valid and matches uploaded server certificate, or change listen port to another value");
          }
        }
      }
    } else if (!portIsOccupiedByWizard) {
      // The port differs from the wizard's main port. A temporary listener can be started unless
      // the port is the wizard's redirection port.
      if (!portToCheck.equals(wizardRedirectionPort)) {
        endpoint = startDynamicTestingEndpoint(id, result, url, nonSecureListenPort, listenAddress, secureMode, secureListenPort, secureContent);
      } else {
        if (secureMode.equals(SecureMode.TLS.getName())) {
          endpoint = TestEndpoint.createImpossibleToCheckEndpoint(id, TestEndpoint.State.impossibleToCheckError, "It is not possible to check base URL accessibility. Wizard occupies target listen port and address for none-secure redirection endpoint. ");
        } else {
          if (!addressIsOccupiedByWizard && !"0.0.0.0".equals(bundleDefaults.getListenAddress()) && !"0.0.0.0".equals(listenAddress)) {
            endpoint = startDynamicTestingEndpoint(id, result, url, nonSecureListenPort, listenAddress, secureMode, secureListenPort, secureContent);
          } else {
            endpoint = TestEndpoint.createImpossibleToCheckEndpoint(id, TestEndpoint.State.impossibleToCheckWarning, String.format("It is not possible to check base URL accessibility. Configuration Wizard occupies listen port %s for none-secure redirection endpoint." +
              "Continue with the current settings if you are sure base URL is valid, or change the listen port to another value", portToCheck));
          }
        }
      }
    } else {
      // Same port on a different address. Two specific addresses can both bind, so a temporary
      // listener is possible; a wildcard on either side makes the ports clash.
      if (!"0.0.0.0".equals(bundleDefaults.getListenAddress()) && !"0.0.0.0".equals(listenAddress)) {
        endpoint = startDynamicTestingEndpoint(id, result, url, nonSecureListenPort, listenAddress, secureMode, secureListenPort, secureContent);
      } else {
        if ((secureMode.equals(SecureMode.DISABLE.getName()) && bundleDefaults.getSecureMode() != SecureMode.DISABLE)
          || (!secureMode.equals(SecureMode.DISABLE.getName()) && bundleDefaults.getSecureMode() == SecureMode.DISABLE))
        {
          endpoint = TestEndpoint.createImpossibleToCheckEndpoint(id, TestEndpoint.State.impossibleToCheckError, "It is not possible to check base URL accessibility. Wizard occupies target listen port and its secure mode differs from selected one ");
        } else {
          if (!secureMode.equals(SecureMode.DISABLE.getName()) && !useOldServerCert) {
            endpoint = TestEndpoint.createImpossibleToCheckEndpoint(id, TestEndpoint.State.impossibleToCheckNewServerCertWarning, "It is not possible to check base URL accessibility. Wizard occupies target listen port, but new TLS certificate files were uploaded. Continue with the current settings if you are sure base URL is valid and matches uploaded server certificate, or change listen port to another value");
          } else {
            // Success only proves that the wizard on its current address is reachable. The user
            // must therefore accept that the new address would behave the same.
            final String stateComment = String.format(
              "Service started on listen address %s is accessible by given base URL. " +
                "And new listen address %s is a valid one. " +
                "Though it is not possible to check automatically if service being deployed on the new listen address would be still accessible by the base URL. " +
                "Continue with the current settings if you are sure new listen address and base URL are valid, or change the listen address back to %s",
                bundleDefaults.getListenAddress(),
                listenAddress,
                bundleDefaults.getListenAddress()
            );
            endpoint = TestEndpoint.createValidEndpoint(id, TestEndpoint.State.readyToCheckAndNeedUserAcceptanceOnSuccess, stateComment, buildWizardBasedStateTestingUrl(url), portToCheck, listenAddress, null);
          }
        }
      }
    }
    return endpoint;
  }

  /**
   * listenPort is the non-secure port. The choice mirrors the one in createEndpoint.
   */
  private String resolveDynamicEndpointPort(String listenPort, String secureMode, String secureListenPort) {
    return secureMode.equals(SecureMode.DISABLE.getName()) ? listenPort : secureListenPort;
  }

  /**
   * Error property name for a failed bind check, matching the names used during request
   * validation.
   */
  private String resolveDynamicEndpointPortPropertyName(String secureMode) {
    return secureMode.equals(SecureMode.DISABLE.getName()) ? "nonSecureListenPort" : "secureListenPort";
  }

  /**
   * Fails with ValidationException if the address and port cannot be bound. It serves base URL +
   * "/dynamic.ext" from a temporary listener. In secure modes it first builds a keystore from the
   * secure content; the returned SSL context is kept for the handshake retry in
   * checkBaseUrlAccessibility. A keystore failure returns an invalid endpoint, which
   * createEndpoint still stores.
   */
  @NotNull
  private TestEndpoint startDynamicTestingEndpoint(String id, ValidationResult result, String url, String listenPort, String listenAddress, String secureMode, String secureListenPort, SecureContent secureContent) {
    final String dynamicEndpointPort = resolveDynamicEndpointPort(listenPort, secureMode, secureListenPort);
    bundlePropertiesValidator.checkCanListenOn(listenAddress, Integer.parseInt(dynamicEndpointPort), result, resolveDynamicEndpointPortPropertyName(secureMode));
    if (result.hasErrors()) {
      throw new ValidationException(result);
    }
    URL dynamicEndpointUrl;
    try {
      dynamicEndpointUrl = new URL(UrlUtil.combineUrls(url, "/dynamic.ext"));
    } catch (MalformedURLException e) {
      throw new IllegalStateException("Unexpected exception, should never be thrown. URL "+url+" should has been validated to this moment already");
    }
    if (secureMode.equals(SecureMode.DISABLE.getName())) {
      // The listener serves only the path part of the URL, so the base URL's context path is
      // preserved.
      validationEndpointsManager.startServiceEndpoint(listenAddress, dynamicEndpointPort, dynamicEndpointUrl.getPath(), null);
      return TestEndpoint.createValidEndpoint(id, TestEndpoint.State.readyToCheck, null, dynamicEndpointUrl.toString(), dynamicEndpointPort, listenAddress, null);
    } else {
      KeyStoreHolder keyStoreHolder;
      try {
        keyStoreHolder = secureContent.buildKeyStore();
      } catch (Exception e) {
        return TestEndpoint.createInvalidEndpoint(id, "Failed to build keystore for validation endpoint: " + e.getMessage());
      }
      SSLContext sslContext = validationEndpointsManager.startServiceEndpoint(listenAddress, dynamicEndpointPort, dynamicEndpointUrl.getPath(), keyStoreHolder);
      return TestEndpoint.createValidEndpoint(id, TestEndpoint.State.readyToCheck, null, dynamicEndpointUrl.toString(), dynamicEndpointPort, listenAddress, sslContext);
    }
  }

  /**
   * Returns null when there is no secure content or the keystore cannot be built. The endpoint
   * then has no context, and checkBaseUrlAccessibility skips the retry.
   */
  private SSLContext buildClientSslContext(SecureContent secureContent) {
    if (secureContent == null) return null;
    KeyStoreHolder keyStoreHolder;
    try {
      keyStoreHolder = secureContent.buildKeyStore();
    } catch (Exception e) {
      LOG.error("Fail building keystore from TLS settings", e);
      return null;
    }
    return validationEndpointsManager.buildClientSslContext(keyStoreHolder);
  }

  /**
   * The body is fixed. The first Host header is only logged, showing which host name reached the
   * service.
   */
  @RequestMapping(value = "/status", method = RequestMethod.GET)
  @ResponseBody
  public String status(@RequestHeader HttpHeaders headers) throws ValidationException {
    List<String> hostHeaders = headers.get("Host");
    final String hostHeader = hostHeaders == null || hostHeaders.isEmpty() ? null : hostHeaders.get(0);
    LOG.debug(String.format("Status request is received %s", hostHeader != null ? "from " + hostHeader : ""));
    return "{\"status\":\"Success\"}";
  }

  @RequestMapping(method = RequestMethod.GET)
  @ResponseBody
  public TestEndpoint[] getAllEndpoints() throws ValidationException {
    // A snapshot of all stored entries, in no particular order.
    return endpoints.values().toArray(new TestEndpoint[0]);

  }

  /**
   * Reading an endpoint ends its temporary listener, but the entry stays in the map until DELETE.
   * An unknown id raises UnknownResourceException with the request URI.
   */
  @RequestMapping(value = "/{id}", method = RequestMethod.GET)
  @ResponseBody
  public TestEndpoint getEndpoint(HttpServletRequest request, @PathVariable("id") String id) throws ValidationException, UnknownResourceException {
    TestEndpoint endpoint = endpoints.get(id);
    if (endpoint == null) {
      throw new UnknownResourceException(request.getRequestURI());
    }
    validationEndpointsManager.stopEndpoint(endpoint.getListenAddress(), endpoint.getListenPort());
    return endpoint;
  }

  @RequestMapping(value = "/{id}", method = RequestMethod.DELETE)
  @ResponseBody
  public void deleteEndpoint(HttpServletRequest request, @PathVariable("id") String id) throws ValidationException, UnknownResourceException {
    TestEndpoint endpoint = endpoints.get(id);
    if (endpoint == null) {
      throw new UnknownResourceException(request.getRequestURI());
    }
    String listenAddress = endpoint.getListenAddress();
    String listenPort = endpoint.getListenPort();
    // The listener is stopped only when both the address and the port were recorded.
    if (listenAddress != null && listenPort != null) {
      validationEndpointsManager.stopEndpoint(listenAddress, listenPort);
    }
    endpoints.remove(id);
  }

  public static void main(String[] args) throws Exception {
    System.out.println(URLEncoder.encode("http://host.example/", "UTF-8"));
  }

  @NotNull
  private String buildWizardBasedStateTestingUrl(@NotNull String url) {
    return UrlUtil.combineUrls(url, UrlUtil.combineUrls(calculateWizardOwnContext(), UrlUtil.combineUrls("/api", TEST_CONNECTION_SERVICE_CONTEXT)));
  }

  @NotNull
  private String calculateWizardOwnContext() {
    String bundleBaseUrl = bundleDefaults.getBaseUrl();
    String wizardBaseUrl = wizardBackendConfig.getWizardBaseUrl();
    if (wizardBaseUrl.startsWith(bundleBaseUrl)) {
      return wizardBaseUrl.substring(bundleBaseUrl.length(), wizardBaseUrl.length());
    } else {
      return "";
    }
  }
}
