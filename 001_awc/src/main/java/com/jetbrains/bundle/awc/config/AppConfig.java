/*
 * Configures Spring MVC for the admin console REST API and builds its service graph. Every request
 * passes a no-store caching interceptor and then an authentication interceptor. Almost every bean
 * starts from the AdminConsoleExtension: its keystore settings become an AdditionalKeystore, then
 * a HubClientProvider. That provider feeds both the HubUrlValidator and the
 * MigrationServicesProvider, which backs the HubManagerService. Bean methods call each other
 * directly. Because the class is a @Configuration, Spring routes those calls through its proxy, so
 * each call returns the single container instance rather than a new object.
 */
package com.jetbrains.bundle.awc.config;

import com.jetbrains.bundle.api.internal.awc.ext.AdminConsoleExtension;
import com.jetbrains.bundle.api.internal.awc.ext.AdminConsoleExtensionProvider;
import com.jetbrains.bundle.api.internal.awc.ext.model.KeyStoreSettings;
import com.jetbrains.bundle.awc.rest.AuthInterceptor;
import com.jetbrains.bundle.awc.service.HubManagerService;
import com.jetbrains.bundle.awc.service.MigrationServicesProvider;
import com.jetbrains.bundle.awc.service.impl.HubManagerServiceImp;
import com.jetbrains.bundle.awc.service.impl.MigrationServicesProviderImpl;
import com.jetbrains.bundle.awc.service.impl.actions.HubActionExecutor;
import com.jetbrains.bundle.awc.service.impl.actions.HubMigrationHolder;
import com.jetbrains.bundle.hub_client.util.HubClientProvider;
import com.jetbrains.bundle.hub_client.util.validation.AdditionalKeystore;
import com.jetbrains.bundle.hub_client.util.validation.HubUrlValidator;
import com.jetbrains.bundle.util.auth.Authenticator;
import com.jetbrains.bundle.util.auth.impl.AuthenticatorCountingAttemptsImpl;
import com.jetbrains.service.util.UrlUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.CacheControl;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.mvc.WebContentInterceptor;

/**
 * Spring configuration of the admin console REST API.
 */
@Configuration
@EnableWebMvc
public class AppConfig implements WebMvcConfigurer {
  @Override
  public void addInterceptors(InterceptorRegistry registry) {
    // Interceptors run their pre-handling in registration order, so the caching headers are set
    // before the authentication check runs.
    WebContentInterceptor interceptor = new WebContentInterceptor();
    // A cache period of 0 together with CacheControl.noStore() makes every API response
    // non-cacheable, so clients always fetch fresh console state.
    interceptor.setCacheSeconds(0);
    interceptor.setCacheControl(CacheControl.noStore());
    registry.addInterceptor(interceptor);
    // Going through the proxied bean method gives the interceptor the same authenticator bean, and
    // therefore the same failed-attempt count, that the rest of the context uses.
    HandlerInterceptor authInterceptor = new AuthInterceptor(this.getAuthenticator());
    registry.addInterceptor(authInterceptor);
  }

  @Bean
  @NotNull
  public AdminConsoleExtension getAdminConsoleExtension() {
    // Every other bean reaches the extension through this method. As a singleton bean, init()
    // therefore runs once, before anything reads keystore settings or product state from it.
    AdminConsoleExtension adminConsoleExtension = AdminConsoleExtensionProvider.getAdminConsoleExtension();
    adminConsoleExtension.init();
    return adminConsoleExtension;
  }

  @Bean
  @NotNull
  public HubManagerService getHubToHubMigrationService() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
    return new HubManagerServiceImp(this.getMigrationServicesProvider());
  }

  @Bean
  @NotNull
  AdditionalKeystore getAdditionalKeystore() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
    KeyStoreSettings keyStoreSettings = this.getAdminConsoleExtension().getKeyStoreSettings();
    // The keystore file is made absolute so that a relative path is resolved once, against the
    // process working directory, before it reaches the keystore loader.
    Path additionalKeystorePath = keyStoreSettings.getKeyStoreFile().getAbsoluteFile().toPath();
    String additionalKeystorePassword = keyStoreSettings.getKeyStorePassword();
    return new AdditionalKeystore(additionalKeystorePath, additionalKeystorePassword);
  }

  @Bean
  @NotNull
  public HubClientProvider getHubClientProvider() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
    AdditionalKeystore additionalKeystore = this.getAdditionalKeystore();
    // The Hub client uses the additional keystore and its password, so connections to an external
    // Hub can rely on certificates stored there.
    return new HubClientProvider(additionalKeystore.getKeyStore(), additionalKeystore.getKeyStorePassword());
  }

  @Bean
  @NotNull
  public HubMigrationHolder getHubMigrationHolder() {
    return new HubMigrationHolder(getAdminConsoleExtension());
  }

  @Bean
  public HubActionExecutor getHubImportActionExecutor() {
    return new HubActionExecutor();
  }

  @Bean
  public MigrationServicesProvider getMigrationServicesProvider() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
    return new MigrationServicesProviderImpl(
        this.getAdminConsoleExtension(),
        getHubClientProvider(),
        getHubMigrationHolder(),
        this.getHubImportActionExecutor(),
        this.getHubUrlValidator()
    );
  }

  @Bean
  public Authenticator getAuthenticator() {
    return new AuthenticatorCountingAttemptsImpl(this.getAdminConsoleExtension());
  }

  @Bean
  public HubUrlValidator getHubUrlValidator() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
    return new HubUrlValidator(
        getHubClientProvider(),
        UrlUtil.isSecuredUrl(getAdminConsoleExtension().getProductState().getDefaultServiceUrl()),
        getAdminConsoleExtension().getProductState().getProductName()
    );
  }
}
