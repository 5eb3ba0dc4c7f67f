/*
 * Starts and tracks small HTTP or HTTPS servers that answer every request on a given path with a
 * fixed JSON success body. Servers live in a static map keyed by address and port.
 * startServiceEndpoint reuses a running server for the same key instead of binding again, and the
 * stop methods remove entries from that map. SSL contexts are built from a KeyStoreHolder, and a
 * client variant first strips the server private key. Keystore errors become KEYSTORE_FILE_INVALID
 * validation errors.
 */
package com.jetbrains.installer.validation;

import com.jetbrains.bundle.hub_client.util.validation.ErrorInfo;
import com.jetbrains.bundle.hub_client.util.validation.ValidationException;
import com.jetbrains.installer.filters.HttpServerCorsFilter;
import com.jetbrains.installer.model.KeyStoreContent;
import com.jetbrains.installer.model.KeyStoreHolder;
import com.jetbrains.service.util.UrlUtil;
import com.jetbrains.service.util.ssl.KeystoreUtil;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.util.encoders.Base64;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ValidationEndpointsManager {
  /**
   * Sent with status 200 for every request to an endpoint's context, whatever the method.
   */
  public static final String CHECK_STATUS_RESPONSE = "{\"status\":\"Success\"}";
  /**
   * Running servers keyed by address and port. The map is static, so every instance of this class
   * shares it.
   */
  private static final Map<EndpointKey, HttpServer> ENDPOINTS = new HashMap<>();
  private final Logger LOG = LoggerFactory.getLogger(getClass());

  /**
   * Start listening the port specified
   * @param listenAddress IP address to bind to
   * @param listenPort Port to bind to
   * @param contextPath Relative path on which will service will listen
   * @param keyStoreHolder Contains keystore to be used for SSL if not null
   * @return SSL context of the endpoint, or null if it serves plain HTTP
   */
  public synchronized SSLContext startServiceEndpoint(@NotNull String listenAddress, @NotNull String listenPort,
                                                      @NotNull String contextPath, @Nullable KeyStoreHolder keyStoreHolder) {
    EndpointKey endpointKey = new EndpointKey(listenAddress, listenPort);

    // When a server already runs on this address and port, it is kept as it is. The given
    // contextPath and keyStoreHolder are ignored, and the existing server's context is returned,
    // or null if it serves plain HTTP.
    HttpServer endpoint = ENDPOINTS.get(endpointKey);
    SSLContext sslContext;
    if (endpoint == null) {
      // The SSL context is built before binding, so an invalid keystore fails with
      // KEYSTORE_FILE_INVALID before any socket is opened.
      sslContext = keyStoreHolder != null ? buildSslContext(keyStoreHolder) : null;
      endpoint = startServiceEndpoint(listenAddress, listenPort, contextPath, sslContext);
      // Registered only after a successful start, because the private overload throws on failure.
      ENDPOINTS.put(endpointKey, endpoint);
    } else {
      sslContext = endpoint instanceof HttpsServer ? ((HttpsServer) endpoint).getHttpsConfigurator().getSSLContext() : null;
    }

    return sslContext;
  }

  /**
   * Creates an unbound server, adds the status context with a CORS filter, then binds with a
   * backlog of 5 and starts. Any failure, including a non-numeric port rejected by
   * Integer.parseInt, stops the partly built server. It is then reported as
   * COULD_NOT_LISTEN_ON_ADDRESS_AND_PORT against secureListenPort or nonSecureListenPort,
   * depending on whether SSL is used.
   */
  private HttpServer startServiceEndpoint(@NotNull String listenAddress, @NotNull String listenPort,
                        @NotNull String contextPath, @Nullable SSLContext sslContext) {
    HttpServer endpoint = null;
    try {
      if (sslContext != null) {
        endpoint = HttpsServer.create();
        HttpsConfigurator configurator = new HttpsConfigurator(sslContext);
        ((HttpsServer) endpoint).setHttpsConfigurator(configurator);
      } else {
        endpoint = HttpServer.create();
      }
      HttpContext httpContext = getTestHttpContext(contextPath, endpoint);
      httpContext.getFilters().add(new HttpServerCorsFilter());
      InetSocketAddress bindAddress = new InetSocketAddress(listenAddress, Integer.parseInt(listenPort));
      endpoint.bind(bindAddress, 5);
      endpoint.start();
      return endpoint;
    } catch (Exception e) {
      if (endpoint != null) {
        // Exceptions while stopping are only logged, so the listen error is the one that surfaces.
        stopEndpoint(endpoint);
      }
      ErrorInfo errorInfo = constructValidationError(listenAddress, listenPort,
        sslContext != null ? "secureListenPort" : "nonSecureListenPort");
      throw new ValidationException(errorInfo);
    }
  }

  /**
   * Combining with an empty base URL turns contextPath into the context path. The handler logs the
   * request, writes CHECK_STATUS_RESPONSE as UTF-8 and closes the exchange.
   */
  private HttpContext getTestHttpContext(@NotNull String contextPath, HttpServer endpoint) {
    return endpoint.createContext(UrlUtil.combineUrls("", contextPath), new HttpHandler() {
        @Override
        public void handle(HttpExchange httpExchange) throws IOException {

          logRequest(httpExchange);

          byte[] response = CHECK_STATUS_RESPONSE.getBytes("UTF-8");
          // The length given here fixes the response length, so it must equal the byte count
          // written next.
          httpExchange.sendResponseHeaders(200, response.length);
          httpExchange.getResponseBody().write(response);
          httpExchange.close();
        }
      });
  }

  private void logRequest(HttpExchange httpExchange) {
    // Only the first Host header is logged. A missing or empty header list logs no origin.
    final List<String> hostHeaders = httpExchange.getRequestHeaders().get("Host");
    final String hostHeader = hostHeaders != null && !hostHeaders.isEmpty() ? hostHeaders.get(0) : null;
    LOG.debug(String.format("Status request is received %s", hostHeader != null ? "from " + hostHeader : ""));
  }

  private ErrorInfo constructValidationError(@NotNull String listenAddress,
                                             @NotNull String listenPort, @NotNull String jsonPropertyName) {
    Map<String, String> parameters = new HashMap<>();
    parameters.put("address", listenAddress);
    parameters.put("port", listenPort);
    return ValidationError.COULD_NOT_LISTEN_ON_ADDRESS_AND_PORT.
      toErrorInfo(parameters, String.format("Can not listen on %s:%s", listenAddress, listenPort), jsonPropertyName);
  }

  /**
   * Always reports against the baseUrl property, with the exception's message as the only
   * parameter.
   */
  private ErrorInfo constructInvalidKeystoreValidationError(@NotNull Exception e) {
    Map<String, String> parameters = new HashMap<>();
    parameters.put("message", e.getMessage());
    return ValidationError.KEYSTORE_FILE_INVALID.
      toErrorInfo(parameters, "baseUrl");
  }

  /**
   * Calls KeystoreUtil.removeServerPrivateKey on the holder's keystore, then builds the context
   * from that holder. Any failure, including one from the removal, becomes KEYSTORE_FILE_INVALID.
   */
  public SSLContext buildClientSslContext(@NotNull KeyStoreHolder keyStoreHolder) {
    try {
      KeystoreUtil.removeServerPrivateKey(keyStoreHolder.getKeyStore());
      return buildSslContext(keyStoreHolder);
    } catch (Exception e) {
      throw new ValidationException(constructInvalidKeystoreValidationError(e));
    }
  }

  /**
   * The same keystore feeds both the key manager factory and the trust manager factory.
   */
  @NotNull
  public SSLContext buildSslContext(@NotNull KeyStoreHolder keyStoreHolder) {
    try {
      KeyStore keyStore = keyStoreHolder.getKeyStore();

      // build key manager factory
      SSLContext sslContext = SSLContext.getInstance("TLS");
      String defaultAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
      KeyManagerFactory keyStoreFactory = KeyManagerFactory.getInstance(defaultAlgorithm);
      // A non-empty key password is used directly. Otherwise the keystore password is tried first,
      // then an empty password if the key cannot be recovered. A failure with the empty password
      // propagates as KEYSTORE_FILE_INVALID.
      if (keyStoreHolder.getKeyPassword().length > 0) {
        keyStoreFactory.init(keyStore, keyStoreHolder.getKeyPassword());
      } else {
        // first try to use keystore password as key password
        try {
          keyStoreFactory.init(keyStore, keyStoreHolder.getPassword());
        } catch (UnrecoverableKeyException e) {
          // if not succeeded, then use empty key password
          keyStoreFactory.init(keyStore, "".toCharArray());
        }
      }

      // build trust manager factory
      TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustFactory.init(keyStore);

      // A fresh SecureRandom seeds the context. Any checked or runtime failure above is wrapped
      // into a ValidationException.
      sslContext.init(keyStoreFactory.getKeyManagers(), trustFactory.getTrustManagers(), new SecureRandom());
      return sslContext;
    } catch (Exception e) {
      throw new ValidationException(constructInvalidKeystoreValidationError(e));
    }
  }

  /**
   * Builds a new set, so callers can iterate it while endpoints are stopped. Every address bound
   * on that port is included.
   */
  public synchronized Set<EndpointKey> getEndpointKeysByListenPort(@NotNull String listenPort) {
    Set<EndpointKey> endpointKeys = new HashSet<>();
    for (EndpointKey endpointKey : ENDPOINTS.keySet()) {
      if (endpointKey.listenPort.equals(listenPort)) {
        endpointKeys.add(endpointKey);
      }
    }
    return endpointKeys;
  }

  /**
   * Returns false when no server is registered for exactly this address and port. The same port on
   * a different address does not match.
   */
  public synchronized boolean stopEndpoint(@NotNull String listenAddress, @NotNull String listenPort) {
      EndpointKey endpointKey = new EndpointKey(listenAddress, listenPort);
      return stopEndpoint(endpointKey);
  }

  public synchronized void stopAllEndpoints() {
    try {
      // iterate over a copy, stopping an endpoint removes it from the map
      for (EndpointKey endpointKey : new HashSet<>(ENDPOINTS.keySet())) {
        stopEndpoint(endpointKey);
      }
    } catch (Exception e) {
      // Exceptions are only logged at debug level, so shutdown never throws to the caller.
      LOG.debug("Can not stop HTTP endpoints used for validation", e);
    }
  }

  /**
   * The server is stopped before its entry is removed. The overload below swallows stop errors, so
   * an entry that is found is always removed and true is returned.
   */
  private boolean stopEndpoint(EndpointKey endpointKey) {
    HttpServer endpoint = ENDPOINTS.get(endpointKey);
    if (endpoint != null) {
      stopEndpoint(endpoint);
      ENDPOINTS.remove(endpointKey);
      return true;
    }
    return false;
  }

  private void stopEndpoint(@NotNull HttpServer endpoint) {
    try {
      // A delay of 0 means there is no wait for exchanges in progress to finish.
      endpoint.stop(0);
    } catch (Exception e) {
      LOG.debug("Can not stop HTTP endpoint used for validation", e);
    }
  }

  /**
   * Manual launcher. It Base64-encodes a local JKS file into a KeyStoreContent, starts an HTTPS
   * status endpoint on all interfaces at port 443, and waits for one byte on standard input. The
   * finally block stops the endpoint whether or not startup succeeded.
   */
  public static void main(String[] args) {
    ValidationEndpointsManager validationEndpointsManager = new ValidationEndpointsManager();
    String listenAddress = "0.0.0.0";
    String listenPort = "443";
    try {
      KeyStoreContent keyStoreContent = new KeyStoreContent();
      keyStoreContent.setKeyStoreFileName(new File("C:\\Users\\user\\Downloads\\bnd_1644_keystore.jks").getAbsolutePath());
      byte[] bytes = Files.readAllBytes(Paths.get("C:\\Users\\user\\Downloads\\bnd_1644_keystore.jks"));
      keyStoreContent.setKeyStoreFile(new String(Base64.encode(bytes), Charset.forName("UTF-8")));
      keyStoreContent.setAliasPassword("ALIAS_PASSWORD");
      keyStoreContent.setSecureKeyStoreAlias("selfsigned");
      keyStoreContent.setSecureKeystorePassword("KEYSTORE_PASSWORD");

      KeyStoreHolder keyStoreHolder = keyStoreContent.buildKeyStore();
      validationEndpointsManager.startServiceEndpoint(listenAddress, listenPort, "/api/wizard/connections/status", keyStoreHolder);
      System.out.println("Press any key to stop the service...");
      System.in.read();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      validationEndpointsManager.stopEndpoint(listenAddress, listenPort);
    }
  }

  /**
   * Key of ENDPOINTS. Address and port are compared as strings, so "0443" and "443" are different
   * keys even though both bind port 443.
   */
  public static class EndpointKey {
    private final String listenAddress;
    private final String listenPort;

    public EndpointKey(@NotNull String listenAddress, @NotNull String listenPort) {
      this.listenAddress = listenAddress;
      this.listenPort = listenPort;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      EndpointKey that = (EndpointKey) o;

      if (!listenAddress.equals(that.listenAddress)) return false;
      if (!listenPort.equals(that.listenPort)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      // 31 times the address hash plus the port hash. This uses the same two fields as equals,
      // which keeps the pair consistent.
      int result = listenAddress.hashCode();
      result = 31 * result + listenPort.hashCode();
      return result;
    }

    public String getListenAddress() {
      return listenAddress;
    }

    public String getListenPort() {
      return listenPort;
    }
  }
}
