package jetbrains.jetpass.auth.module.jira.rest.client.api;

import jetbrains.jetpass.auth.module.rest.client.api.ExternalPasswordAuthModule;

/**
 * A module that checks a login and password with a Jira server.
 */
public interface JiraAuthModule extends ExternalPasswordAuthModule {
}
