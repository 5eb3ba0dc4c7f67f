package com.jetbrains.installer.util;

import com.jetbrains.bundle.hub_client.util.HubClientProvider;
import com.jetbrains.bundle.hub_client.util.HubUtil;
import com.jetbrains.bundle.hub_client.util.validation.HubUrlValidator;
import com.jetbrains.installer.model.WizardBackendConfig;
import com.jetbrains.installer.model.blocks.BasicSettings;
import com.jetbrains.service.util.UrlUtil;

import java.util.List;

import javax.annotation.Resource;

import jetbrains.jetpass.client.accounts.ServiceClient;
import jetbrains.jetpass.client.hub.HubClient;
import jetbrains.jetpass.rest.dto.ServiceJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Spring-wired helper that wraps Hub client calls for the setup wizard.
 */
public class WizardHubUtil {

    @Autowired
    private WizardBackendConfig wizardBackendConfig;
    @Autowired
    HubClientProvider hubClientProvider;
    @Resource(name="basicSettings")
    BasicSettings basicSettings;

    /**
     * Get Service from the Hub.
     *
     * @param serviceClient  service client.
     * @param serviceId    service id.
     * @return  service.
     */
    @Nullable
    public ServiceJSON getService(@NotNull ServiceClient serviceClient, @NotNull String serviceId) {
        // Passes null as the second argument and returns whatever the service client gives, which
        // may be null.
        return serviceClient.getService(serviceId, null);
    }

    /**
     * Create Service on the Hub
     *
     * @param serviceId    service id.
     * @param serviceSecret   service secret.
     * @param name  service name.
     * @param redirectUris   list of redirectUris for this service
     * @return  copy of service returned by service.
     */
    @NotNull
    public ServiceJSON createService(ServiceClient serviceClient, String serviceId, String serviceSecret, String name, List<String> redirectUris) {
        // Only id, secret, name and redirect URIs are set; the three other service fields are
        // passed as null.
        return  HubUtil.createService(serviceClient, serviceId, serviceSecret, name, null, null, null, redirectUris);
    }

    @NotNull
    public ServiceClient getServiceClientByIdAndSecret(HubClient hubClient, String serviceId, String serviceSecret) {
        // Signs in with the service credentials and returns that account's service client.
        return HubUtil.getAccountsClientByIdAndSecret(hubClient, serviceId, serviceSecret).getServiceClient();
    }

    @NotNull
    public HubUrlValidator getHubUrlValidatorForCleanInstallation(){
        // Uses the base URL taken from the injected basicSettings bean.
        return getHubUrlValidatorForBaseUrl(basicSettings.getBaseUrl());
    }

    @NotNull
    public HubUrlValidator getHubUrlValidatorForBaseUrl(@Nullable String baseUrl){
        // A null base URL is treated as not secured; otherwise UrlUtil decides whether it counts
        // as secured.
        return new HubUrlValidator(hubClientProvider, baseUrl != null && UrlUtil.isSecuredUrl(baseUrl), wizardBackendConfig.getProductName());
    }
}
