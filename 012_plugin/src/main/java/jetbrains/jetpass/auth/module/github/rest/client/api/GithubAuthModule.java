package jetbrains.jetpass.auth.module.github.rest.client.api;

import java.util.List;
import jetbrains.jetpass.auth.module.rest.client.api.ExternalOAuth2Module;

/**
 * A module that logs users in with their GitHub accounts; the scope the hub asks for, and the
 * organizations whose members may log in (all users when none are given).
 */
public interface GithubAuthModule extends ExternalOAuth2Module {
  /**
   * Space-separated scopes, such as "read:org user:email", which new modules get.
   */
  String getScope();

  List<String> getAllowedOrganizations();
}
