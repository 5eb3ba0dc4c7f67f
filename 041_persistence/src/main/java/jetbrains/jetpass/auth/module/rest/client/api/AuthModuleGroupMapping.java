package jetbrains.jetpass.auth.module.rest.client.api;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.authority.UserGroup;

/**
 * Users in the outside system's group of this name are put into the hub group.
 */
public interface AuthModuleGroupMapping extends IdItem {
    ExternalAuthModule getAuthModule();

    /**
     * Users in the outside group of this name are put into getGroup().
     */
    String getExternalGroupName();

    UserGroup getGroup();
}
