/*
 * Field-level checks for bundle properties that append errors to a caller-supplied
 * ValidationResult, tagged with a property name, instead of throwing. validateUrl rejects empty or
 * malformed URLs and base URLs whose path contains the wizard's own context. The listen checks
 * parse and range-check the port, resolve a null address from defaults, and then probe the address
 * or port through ServiceUtil.isPortAvailable. The probe is skipped when the wizard itself already
 * holds the port or a registered validation endpoint covers it. The only state is the injected
 * configuration and endpoint beans.
 */
package com.jetbrains.installer.validation;

import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.BundleDefaults;
import com.jetbrains.installer.model.WizardBackendConfig;
import com.jetbrains.installer.model.WizardInfo;
import com.jetbrains.service.util.ServiceUtil;
import com.jetbrains.service.util.UrlUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BundlePropertiesValidator {
    @Autowired
    private WizardInfo wizardInfo;

    @Autowired
    WizardBackendConfig wizardBackendConfig;

    @Autowired
    BundleDefaults bundleDefaults;

    @Autowired
    ValidationEndpointsManager validationEndpointsManager;

    protected final Logger LOG = LoggerFactory.getLogger(getClass().getName());

    /**
     * Only a null or empty password is rejected; no length or character rules apply.
     */
    public void validateBundleRootPassword(String password, @NotNull ValidationResult result) {
        if (StringUtils.isEmpty(password))
            result.addError(ValidationError.PROPERTY_MUST_NOT_BE_EMPTY.toErrorInfo("Root password cannot be empty", "rootPassword"));
    }

    /**
     * An empty value or a value java.net.URL cannot parse adds one error and returns early, so the
     * context check below only sees parseable URLs.
     */
    public void validateUrl(String value, @NotNull String propertyName, @NotNull ValidationResult result) {
        if (StringUtils.isEmpty(value)) {
            result.addError(ValidationError.PROPERTY_MUST_NOT_BE_EMPTY.toErrorInfo("URL cannot be empty", propertyName));
            return;
        }

        URL newBaseUrl;
        try {
            newBaseUrl = new URL(value);
        } catch (MalformedURLException e) {
            result.addError(ValidationError.MALFORMED_BASE_URL.toErrorInfo(Collections.singletonMap("error", e.getMessage()), e.getMessage(), propertyName));
            return;
        }

        // If either the wizard URL or the default base URL fails to parse, the context check is
        // skipped and only a debug message is logged; no error is added.
        String wizardUrlAsString = wizardBackendConfig.getWizardBaseUrl();
        String baseUrlAsString = bundleDefaults.getBaseUrl();

        try {
            URL wizardUrl = new URL(wizardUrlAsString);
            String wizardContext = UrlUtil.trimSlashes(wizardUrl.getPath());
            URL baseUrl = new URL(baseUrlAsString);
            String baseUrlContext = UrlUtil.trimSlashes(baseUrl.getPath());

            // Applies only when the wizard context differs from the default base context and
            // extends it, or the base context is empty. Example: wizard context "hub/abc" and base
            // context "hub" give wizardOwnContext "/abc"; a new base URL whose path contains
            // "hub/abc" is then rejected.
            if (!wizardContext.equals(baseUrlContext) && (baseUrlContext.isEmpty() || UrlUtil.isContextStartedWith(wizardContext, baseUrlContext))) {
                String wizardOwnContext = wizardContext.substring(baseUrlContext.length(), wizardContext.length());

                if (newBaseUrl.getPath().contains(wizardContext))
                {
                    result.addError(ValidationError.WIZARD_CRYPTIC_SUB_CONTEXT_IN_BASE_URL.toErrorInfo(Collections.singletonMap("entry", wizardOwnContext),
                            "Base URL context path contains not allowed entry: " + wizardOwnContext, propertyName));
                }
            }
        }
        catch (MalformedURLException e) {
             LOG.debug("Either wizardUrl {} or baseUrl {} is malformed", wizardUrlAsString, baseUrlAsString);
        }
    }

    /**
     * At most one error is added because the checks are chained. A 1-character name is too short
     * and a 33-character name is too long. Otherwise the whole name must consist of word
     * characters, letters from several extended Latin and Cyrillic ranges, or the symbols @ $ + =
     * | . -
     */
    public void validateBundleRootUser(String userName, @NotNull ValidationResult result) {
        if (StringUtils.isEmpty(userName)) {
            result.addError(ValidationError.PROPERTY_MUST_NOT_BE_EMPTY.toErrorInfo("Root user cannot be empty", "rootUser"));
        } else {
            if (userName.length() < 2) {
                result.addError(ValidationError.PROPERTY_TOO_SHORT.toErrorInfo(Collections.singletonMap("size", "2"), "Root user name is too short", "rootUser"));
            } else if (userName.length() > 32) {
                result.addError(ValidationError.PROPERTY_TOO_LONG.toErrorInfo(Collections.singletonMap("size", "32"), "Root user name is too long", "rootUser"));
            } else if (!userName.matches("^[\\w\\u00C0-\\u01BF\\u01C4-\\u024F\\u0400-\\u04FF@$+=|.-]+$")) {
                result.addError(ValidationError.PROPERTY_CONTAINS_INCORRECT_CHARACTERS.toErrorInfo("Root user name contains incorrect characters", "rootUser"));
            }
        }
    }

    /**
     * The port is validated first, then the address. The combined probe runs only when both are
     * usable, so a bad port skips it, although validateListenAddress may still have probed the
     * address alone.
     */
    public void validateBundleListenAddressAndPort(String listenAddress, String listenPortAsString, @NotNull ValidationResult result, String jsonPropertyName) {
        Integer listenPort = validateListenPort(listenPortAsString, result, jsonPropertyName);
        listenAddress = validateListenAddress(listenAddress, result);
        if (listenAddress != null && listenPort != null) {
            checkCanListenOn(listenAddress, listenPort, result, jsonPropertyName);
        }
    }

    /**
     * A null address is an error when the backend flag marks it editable; otherwise the default is
     * substituted and returned. A given address equal to the default, ignoring case, is not
     * probed. Any other address is probed without a port under "listenAddress". The return value
     * is null only when the error was added.
     */
    @Nullable
    public String validateListenAddress(String listenAddress, @NotNull ValidationResult result) {
        if (listenAddress == null) {
            if (wizardBackendConfig.isListenAddressEditableFlag()) {
                result.addError(ValidationError.PROPERTY_MUST_NOT_BE_EMPTY.toErrorInfo("Listen address is required", "listenAddress"));
            } else {
                listenAddress = bundleDefaults.getListenAddress();
            }
        } else if (!listenAddress.equalsIgnoreCase(bundleDefaults.getListenAddress())) {
            checkCanListenOn(listenAddress, null, result, "listenAddress");
        }
        return listenAddress;
    }

    /**
     * Returns the port only when it parses and lies in 1..65535. "0" or "65536" add
     * LISTEN_PORT_IS_OUT_OF_BOUNDS with from/to parameters, "abc" or " 80" add
     * PROPERTY_MUST_BE_A_NUMBER, and null adds an empty-property error.
     */
    @Nullable
    public Integer validateListenPort(@Nullable String listenPortAsString
                                    , @NotNull ValidationResult result
                                    , @NotNull String jsonPropertyName) {

        Integer listenPort = null;
        if (listenPortAsString == null) {
            result.addError(ValidationError.PROPERTY_MUST_NOT_BE_EMPTY.toErrorInfo("Listen port is required", jsonPropertyName));
        } else {
            try {
                Integer tmpListenPort = Integer.parseInt(listenPortAsString);
                if (tmpListenPort < 1 || tmpListenPort > 65535) {
                    Map<String, String> parameters = new HashMap<String, String>();
                    parameters.put("from", Integer.toString(1, 10));
                    parameters.put("to", Integer.toString(65535, 10));
                    result.addError(ValidationError.LISTEN_PORT_IS_OUT_OF_BOUNDS.toErrorInfo(parameters, String.format("Listen port should be between %s and %s", 1, 65535), jsonPropertyName));
                } else {
                    listenPort = tmpListenPort;
                }
            } catch (NumberFormatException e) {
                result.addError(ValidationError.PROPERTY_MUST_BE_A_NUMBER.toErrorInfo("Listen port should be a number, but '" + listenPortAsString + "' was provided.", jsonPropertyName));

            }
        }
        return listenPort;
    }

    /**
     * Returns true without probing when the address is not editable (per wizardInfo) and no port
     * is given, or when a port is given and an already started endpoint covers it. Otherwise it
     * probes, adds an error if the probe is false or throws, and returns the probe result.
     */
    public boolean checkCanListenOn(@NotNull String listenAddress, @Nullable Integer listenPort, @NotNull ValidationResult result, @NotNull String jsonPropertyName) {
        if (!wizardInfo.isListenAddressEditable() && listenPort==null)
        {
            return true;
        }
        if (listenPort!=null && checkIfThereIsValidStartedEndpoint(listenAddress, listenPort))
        {
            return true;
        }

        boolean checkResult = false;
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("address", listenAddress);
        // For an address-only check, 0 is passed both to the probe and as the "port" error
        // parameter; the message then omits the ":port" suffix.
        int portForCheck = (listenPort != null ? listenPort : 0);
        parameters.put("port", Integer.toString(portForCheck, 10));

        try {
            checkResult = ServiceUtil.isPortAvailable(listenAddress, portForCheck, true);
            if (!checkResult)
                result.addError(ValidationError.COULD_NOT_LISTEN_ON_ADDRESS_AND_PORT.toErrorInfo(parameters, String.format("Could not listen on %s%s", listenAddress, (listenPort != null ? ":" + listenPort : "")), jsonPropertyName));
        } catch (Exception e) {
            result.addError(ValidationError.COULD_NOT_LISTEN_ON_ADDRESS_AND_PORT.toErrorInfo(parameters, String.format("Could not listen on %s%s%s", listenAddress, (listenPort != null ? ":" + listenPort : ""), (e.getMessage() != null ? " : " + e.getMessage() : "")), jsonPropertyName));
        }
        return checkResult;
    }

    /**
     * A port equal to the default bundle port, or to the TLS redirection port when one is set, is
     * treated as held by the wizard since startup, so only the address is compared. Other ports
     * are looked up among the registered validation endpoints, and any endpoint whose address is
     * covered counts.
     */
    private boolean checkIfThereIsValidStartedEndpoint(@NotNull String listenAddress, @NotNull Integer listenPort) {
        boolean isOccupiedByWizardSinceStartup = listenPort.equals(Integer.parseInt(bundleDefaults.getBundleListenPort())) ||
                bundleDefaults.getTlsRedirectionFromHttpListenPort() != null && listenPort.equals(Integer.parseInt(bundleDefaults.getTlsRedirectionFromHttpListenPort()));

        if (isOccupiedByWizardSinceStartup)
        {
            return checkIfThereIsValidStartedEndpoint(listenAddress);
        }

        Set<ValidationEndpointsManager.EndpointKey> endpoints = validationEndpointsManager.getEndpointKeysByListenPort(listenPort.toString());
        for (ValidationEndpointsManager.EndpointKey endpoint : endpoints)
        {
             if (checkIfThereIsValidStartedEndpoint(endpoint.getListenAddress()))
             {
                 return true;
             }
        }
        return false;
    }



    private boolean checkIfThereIsValidStartedEndpoint(@NotNull String listenAddress) {
        if (listenAddress.equals(bundleDefaults.getListenAddress()))
        {
            return true;
        }
        if ("0.0.0.0".equals(bundleDefaults.getListenAddress()))
        {
            return true;
        }
        if ("0.0.0.0".equals(listenAddress)) {
            return true;
        }
        return false;
    }
}
