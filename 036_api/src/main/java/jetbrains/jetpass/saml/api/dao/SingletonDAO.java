/*
 * Contract for a store holding one object, read without an id: get must not return null.
 */
package jetbrains.jetpass.saml.api.dao;

import jetbrains.jetpass.api.IdItem;

import org.jetbrains.annotations.NotNull;

public interface SingletonDAO<I extends IdItem> {
    @NotNull I get();
    void update(@NotNull I object);
}
