package jetbrains.jetpass.api.authority.module;

/**
 * An auth module that may create hub users for accounts it does not know yet.
 */
public interface UserCreationAuthModule extends AuthModule {
    /**
     * When false, unknown accounts are not turned into new hub users.
     */
    boolean isAllowedCreateNewUsers();
}
