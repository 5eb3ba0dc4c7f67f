package jetbrains.jetpass.api.feature;

import jetbrains.jetpass.api.authority.AuthorityHolder;

/**
 * A feature switched on only for some users, groups or services.
 */
public interface ScopedFeature extends HubFeature {
    /**
     * The scopes are users, groups or services, all typed as AuthorityHolder.
     */
    Iterable<? extends AuthorityHolder> getScopes();
}
