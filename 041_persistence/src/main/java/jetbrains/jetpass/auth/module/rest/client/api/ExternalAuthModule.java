package jetbrains.jetpass.auth.module.rest.client.api;

import jetbrains.jetpass.api.authority.module.UserCreationAuthModule;

/**
 * An auth module that asks an outside system; its group mappings put users into hub groups.
 */
public interface ExternalAuthModule extends UserCreationAuthModule {
    boolean isEnabled();

    String getUrl();

    String getServerUrl();

    /**
     * Each mapping puts users of one outside group into a hub group.
     */
    Iterable<? extends AuthModuleGroupMapping> getGroupMappings();
}
