/*
 * Builds JAX-RS clients for the hub whose TLS setup trusts both the platform's default trust store
 * and the additional keystore given to the constructor. Each getHubClient call makes a new client
 * and SSL context from the same keystore and password, so entries added to that keystore object
 * count for clients made later. A server certificate passes when either source accepts it, and the
 * keystore also supplies the key managers.
 */
package com.jetbrains.bundle.hub_client.util;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import jetbrains.jetpass.client.hub.HubClient;

import org.jetbrains.annotations.NotNull;

/**
 * Makes hub clients that trust the system's certificate authorities and the certificates of the
 * bundle's additional keystore, and that show the hub the keystore's own key, if it holds one.
 */
public class HubClientProvider {
  private final KeyStore additionalKeyStore;
  private final String keyPassword;

  public HubClientProvider(@NotNull KeyStore additionalKeyStore, String keyPassword) {
    this.additionalKeyStore = additionalKeyStore;
    this.keyPassword = keyPassword;
  }

  @NotNull
  public HubClient getHubClient(@NotNull String hubUrl) {
    Client client = ClientBuilder.newBuilder().sslContext(createSslContext()).register(JacksonJsonProvider.class).build();
    return new HubClient(hubUrl, client);
  }

  private SSLContext createSslContext() {
    try {
      final List<X509TrustManager> managers = new ArrayList<>();
      // Null makes the factory load the platform's default trust store, so the first pass yields
      // the system authorities and the second the additional keystore's entries.
      for (KeyStore keyStore : new KeyStore[]{null, additionalKeyStore}) {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        for (TrustManager manager : factory.getTrustManagers()) {
          if (manager instanceof X509TrustManager) {
            managers.add((X509TrustManager) manager);
          }
        }
      }
      SSLContext context = SSLContext.getInstance("TLS");
      KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      // A null password becomes an empty char array, which the key manager factory accepts.
      keyManagers.init(additionalKeyStore, keyPassword != null ? keyPassword.toCharArray() : new char[0]);
      context.init(keyManagers.getKeyManagers(), new TrustManager[]{new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
          // This context only connects out, so it is never asked to judge a client chain; any call
          // throws.
          throw new UnsupportedOperationException();
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
          java.security.cert.CertificateException failure = null;
          // Managers are tried in list order, defaults first, and the first to accept ends the
          // check; if all refuse, the last refusal is rethrown, or a generic one when the list is
          // empty.
          for (X509TrustManager manager : managers) {
            try {
              manager.checkServerTrusted(chain, authType);
              return;
            } catch (java.security.cert.CertificateException e) {
              failure = e;
            }
          }
          throw failure != null ? failure : new java.security.cert.CertificateException("No trust manager");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
          // Joins the issuers of all managers, so a handshake sees the authorities of both stores.
          List<X509Certificate> issuers = new ArrayList<>();
          for (X509TrustManager manager : managers) {
            Collections.addAll(issuers, manager.getAcceptedIssuers());
          }
          return issuers.toArray(new X509Certificate[0]);
        }
      }}, null);
      return context;
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Cannot set up TLS for the hub client", e);
    }
  }
}
