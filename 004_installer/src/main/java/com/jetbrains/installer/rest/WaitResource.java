/*
 * Serves the wizard's final wait stage as JSON. A POST to /dump first prepares the upgrade in
 * upgrade mode and throws a validation error if it cannot. The first call that gets past that
 * point releases temporary files and validation endpoints, persists every configuration block and
 * sets the shared isFinished flag. GET /url renders the same blocks into properties to work out
 * where the browser should go after completion, and caches those answers in fields. The shared
 * upgradeMode flag picks whether upgrade or basic settings supply the access-check results.
 */
package com.jetbrains.installer.rest;

import com.jetbrains.bundle.hub_client.util.validation.ValidationException;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.BundleDefaults;
import com.jetbrains.installer.model.TestEndpoint;
import com.jetbrains.installer.model.WizardBackendConfig;
import com.jetbrains.installer.model.blocks.BasicSettings;
import com.jetbrains.installer.model.blocks.BlockService;
import com.jetbrains.installer.model.blocks.DumpContext;
import com.jetbrains.installer.model.blocks.DumpableBlock;
import com.jetbrains.installer.model.blocks.UpgradeSettings;
import com.jetbrains.installer.model.blocks.UpgradeSource;
import com.jetbrains.installer.validation.BundleUpgradeHelper;
import com.jetbrains.installer.validation.ValidationEndpointsManager;
import com.jetbrains.installer.validation.ValidationError;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.SecureMode;
import com.jetbrains.service.util.UrlUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(produces = "application/json", value = "/wizard/wait")
public class WaitResource {

    public static final String ID = "wait";

    /**
     * Shared completion flag: set only after the blocks are persisted, and once true it makes
     * /dump skip persisting.
     */
    @Resource(name = "isFinished")
    private AtomicBoolean isFinished;
    @Resource(name = "upgradeMode")
    private AtomicBoolean upgradeMode;
    @Resource(name = "basicSettings")
    private BasicSettings basicSettings;
    @Autowired
    private BlockService service;
    @Autowired
    WizardBackendConfig wizardBackendConfig;
    @Autowired
    private BundleUpgradeHelper upgradeHelper;
    @Autowired
    ValidationEndpointsManager validationEndpointsManager;
    @Resource(name = "upgradeSettings")
    private UpgradeSettings upgradeSettings;
    @Resource(name = "upgradeSource")
    private UpgradeSource upgradeSource;
    @Resource(name = "defaultUpgradeSettings")
    private UpgradeSettings defaultUpgradeSettings;
    @Autowired
    private BundleDefaults bundleDefaults;
    /**
     * These five values are filled together by the first /url call and then reused. They are
     * recomputed only while any of them is still null.
     */
    private String urlToShowAfterCompletionDerivedFromBaseUrl;
    private String urlToShowAfterCompletionDerivedFromUrlUserOpenedWizardBy;
    private String listenAddress;
    private String listenPort;
    private String secureMode;

    @RequestMapping(value = "/dump", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, String> dump(final HttpServletRequest request) throws IOException {
        // The upgrade is prepared before anything is persisted, so a failure here throws before
        // isFinished is set and a later call can try again.
        if (upgradeMode.get()) {
            final ValidationResult validationResult = new ValidationResult();
            final Path preparedSourceLocation = upgradeSource.getPreparedSourceLocation();
            // A null location means no source was prepared. The error is reported against the
            // dataDir field.
            if (preparedSourceLocation == null) {
                final String message = "Invalid upgrade source location";
                validationResult.addError(ValidationError.UPGRADE_LOCATION_PROCESSING_ERROR.toErrorInfo(Collections.singletonMap("error", message), "dataDir"));
                throw new ValidationException(validationResult);
            }

            final UpgradeSettings settings = upgradeSettings;
            final ValidationResult upgradeResult = upgradeHelper.prepareUpdate(upgradeSource.getType(), settings, preparedSourceLocation);
            if (upgradeResult.hasErrors()) {
                throw new ValidationException(upgradeResult);
            }
        }

        final Map<String, String> result = new HashMap<>();

        // Only a call that finds isFinished false releases resources and persists. Later calls
        // just report success.
        if (!isFinished.get()) {
            // Temporary files and test endpoints are released before the blocks are written.
            releaseTemporaryResources();
            final List<DumpableBlock> blocks = getDumpableBlocks(request);
            service.persist(blocks);
            isFinished.set(true);
        }

        // The same success answer is returned whether or not this call persisted anything.
        result.put("dump", "success");
        return result;
    }

    @NotNull
    private List<DumpableBlock> getDumpableBlocks(HttpServletRequest request) {
        // The list from getBlocks must accept additions, since one more block is appended to it
        // below.
        final List<DumpableBlock> blocks = service.getBlocks(upgradeMode.get());
        // This extra block records the Referer header of the current request as
        // wizard-actual-client-url. Without that header it writes nothing.
        blocks.add(new DumpableBlock() {
            @Override
            public void dump(@NotNull final Properties properties, @NotNull DumpContext dumpContext) {
                final String referer = request.getHeader("Referer");
                if (referer != null) {
                    properties.put("wizard-actual-client-url", referer);
                }
            }
        });
        return blocks;
    }

    private void releaseTemporaryResources() {
        upgradeHelper.clearTemporaryFiles();
        validationEndpointsManager.stopAllEndpoints();
    }

    @RequestMapping(value = "/ping", method = RequestMethod.GET)
    @ResponseBody
    public Map<String, String> ping() throws IOException {
        final Map<String, String> result = new HashMap<>();
        result.put("ping", "success");
        return result;
    }

    @RequestMapping(value = "/url", method = RequestMethod.GET)
    @ResponseBody
    public Map<String, Object> getUrlToShowAfterCompletion(final HttpServletRequest request) throws IOException {
        final Map<String, Object> result = new HashMap<>();
        // If any cached value is missing, all five are derived again from one fresh rendering of
        // the blocks.
        if (urlToShowAfterCompletionDerivedFromBaseUrl == null
          || urlToShowAfterCompletionDerivedFromUrlUserOpenedWizardBy == null
          || listenAddress == null
          || listenPort == null
          || secureMode == null
        ) {
            final List<DumpableBlock> blocks = getDumpableBlocks(request);
            // The rendered properties feed both URL resolvers and the listen fallbacks below, so
            // all of them see the same configuration.
            final Properties configuredProperties = service.dump(blocks);
            urlToShowAfterCompletionDerivedFromBaseUrl = resolveUrlToShowAfterCompletion(configuredProperties);
            urlToShowAfterCompletionDerivedFromUrlUserOpenedWizardBy = resolveUrlToShowAfterCompletionDerivedFromUrlUserAccessWizardBy(configuredProperties, request);
            // Configured values win, bundle defaults otherwise.
            listenAddress = configuredProperties.containsKey(BundleProperty.LISTEN_ADDRESS.getPrefixedName())
              ? configuredProperties.getProperty(BundleProperty.LISTEN_ADDRESS.getPrefixedName())
              : bundleDefaults.getListenAddress();

            listenPort = configuredProperties.containsKey(BundleProperty.LISTEN_PORT.getPrefixedName())
              ? configuredProperties.getProperty(BundleProperty.LISTEN_PORT.getPrefixedName())
              : bundleDefaults.getBundleListenPort();

            secureMode = configuredProperties.containsKey(BundleProperty.SECURE_MODE.getPrefixedName())
              ? configuredProperties.getProperty(BundleProperty.SECURE_MODE.getPrefixedName())
              : bundleDefaults.getSecureMode().getName();
        }
        result.put("urlToShowAfterCompletion", urlToShowAfterCompletionDerivedFromBaseUrl);
        result.put("urlToShowAfterCompletionContext", wizardBackendConfig.getUrlToShowAfterCompletionContext());
        result.put("urlToShowAfterCompletionDerivedFromUrlUserOpenedWizardBy", urlToShowAfterCompletionDerivedFromUrlUserOpenedWizardBy);

        final boolean isBaseUrlAccessibleFromWizard;
        final TestEndpoint.BaseUrlBackendAccessState baseUrlBackendAccessState;
        final TestEndpoint.State testEndpointState;
        // In upgrade mode the access-check results come from upgradeSettings, otherwise from
        // basicSettings.
        if (upgradeMode.get()) {
            isBaseUrlAccessibleFromWizard = upgradeSettings.getBaseUrlAccessibleFromWizard();
            baseUrlBackendAccessState = upgradeSettings.getBaseUrlBackendAccessState();
            testEndpointState = upgradeSettings.getTestEndpointState();
        } else {
            isBaseUrlAccessibleFromWizard = basicSettings.getBaseUrlAccessibleFromWizard();
            baseUrlBackendAccessState = basicSettings.getBaseUrlBackendAccessState();
            testEndpointState = basicSettings.getTestEndpointState();
        }
        result.put("baseUrlAccessibleFromWizard", Boolean.TRUE.equals(isBaseUrlAccessibleFromWizard));

        // The two state keys are left out of the response when no state has been recorded.
        if (baseUrlBackendAccessState != null) {
            result.put("baseUrlBackendAccessState", baseUrlBackendAccessState.name());
        }

        if (testEndpointState != null) {
            result.put("testEndpointState", testEndpointState.name());
        }

        result.put("listenAddressAfterCompletion", listenAddress);
        result.put("listenPortAfterCompletion", listenPort);
        result.put("secureMode", secureMode);
        return result;
    }

     /**
      * Builds the redirect URL from configuration in three cases. If base_url is set, its
      * protocol, host, port and path are kept and the wizard context is appended after a slash.
      * Otherwise, if the URL depends on the bundle port and listen.port is set, only the port of
      * the predefined URL is replaced. Otherwise the predefined URL is used unchanged. The
      * predefined URL is parsed first, so a malformed one throws MalformedURLException even when
      * base_url wins.
      */
     String resolveUrlToShowAfterCompletion(final Properties configuredProperties) throws MalformedURLException {
        final URL predefinedRedirectUrl = new URL(wizardBackendConfig.getUrlToShowAfterCompletion());
        final URL resultRedirectUrl;
        // читаем - есть ли base_url
        if (configuredProperties.containsKey(BundleProperty.BASE_URL.getPrefixedName())) {
            // и если есть, то читаем контекст из конфигурации мастера и добавляем к base_url
            final String predefinedRedirectUrlContext = wizardBackendConfig.getUrlToShowAfterCompletionContext();
            // A malformed base_url throws MalformedURLException here.
            final URL baseUrlSetByUser = new URL(configuredProperties.getProperty(BundleProperty.BASE_URL.getPrefixedName()));
            // We already have a context as part of base url. Now we just consider it's an absolute path.
            resultRedirectUrl = new URL(baseUrlSetByUser.getProtocol(),
                    baseUrlSetByUser.getHost(),
                    baseUrlSetByUser.getPort(),
                    UrlUtil.ensureEndsWithSlash(baseUrlSetByUser.getFile()) + UrlUtil.ensureStartsWithoutSlash(predefinedRedirectUrlContext));
        }
        else if (wizardBackendConfig.isUrlToShowDependsOnBundlePort() && configuredProperties.containsKey(BundleProperty.LISTEN_PORT.getPrefixedName())) {
            // останется только поменять порт в дефолтном урле редиректа
            // (listen.port не может быть null, если мы добрались до этого шага)
            resultRedirectUrl = new URL(predefinedRedirectUrl.getProtocol(),
                    predefinedRedirectUrl.getHost(),
                    Integer.parseInt(configuredProperties.getProperty(BundleProperty.LISTEN_PORT.getPrefixedName())),
                    predefinedRedirectUrl.getFile());
        } else {
            // Reached when there is no base_url and either the redirect does not follow the bundle
            // port or no listen.port is configured.
            resultRedirectUrl = predefinedRedirectUrl;
        }
        return resultRedirectUrl.toString();

    }

    String resolveUrlToShowAfterCompletionDerivedFromUrlUserAccessWizardBy(
      @NotNull final Properties configuredProperties,
      final HttpServletRequest request
    ) throws MalformedURLException {
        final int port;

        if (configuredProperties.containsKey(BundleProperty.LISTEN_PORT.getPrefixedName())) {
            final String configuredListenPort = configuredProperties.getProperty(BundleProperty.LISTEN_PORT.getPrefixedName());
            if (configuredListenPort.equals(bundleDefaults.getBundleListenPort())) {
                // Default port configured: keep the port the wizard was opened by.
                port = request.getServerPort();
            }
            else {
                // A non-numeric configured port throws NumberFormatException here.
                port = Integer.parseInt(configuredListenPort);
            }
        }
        else {
            // Without a configured listen.port, the port the wizard was reached on is kept.
            port = request.getServerPort();
        }

        final String predefinedRedirectUrlContext = wizardBackendConfig.getUrlToShowAfterCompletionContext();
        final String filePath;

        // есть ли base_url
        if (configuredProperties.containsKey(BundleProperty.BASE_URL.getPrefixedName())) {
            // франкенштейн... от базового урла берем только его часть file, от конфигурации мастера берем часть контекст
            final String fileFromBaseUrl = new URL(configuredProperties.getProperty(BundleProperty.BASE_URL.getPrefixedName())).getFile();
            filePath = UrlUtil.ensureEndsWithSlash(fileFromBaseUrl) + UrlUtil.ensureStartsWithoutSlash(predefinedRedirectUrlContext);
        } else {
            // The leading slash from getFile is kept here, as in the base_url branch.
            filePath = new URL(wizardBackendConfig.getUrlToShowAfterCompletion()).getFile();
        }

        // The scheme becomes https only when secure mode is TLS. In every other case the request's
        // own scheme is reused.
        final URL resultRedirectUrl = new URL(isTlsEnabled(configuredProperties) ? "https" : request.getScheme(),
          request.getServerName(),
          port,
          filePath);

        return resultRedirectUrl.toString();
    }

    private boolean isTlsEnabled(@NotNull Properties configuredProperties) {
        // A missing secure-mode property gives null from getProperty, so the comparison is false
        // and TLS counts as off.
        return SecureMode.TLS.getName().equals(configuredProperties.getProperty(BundleProperty.SECURE_MODE.getPrefixedName()));
    }
}
