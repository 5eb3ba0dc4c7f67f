/*
 * Adapts an AdditionalKeystore to DumpableBlock. Dumping writes only the keystore password, under
 * the prefixed ADDITIONAL_KEYSTORE_PASSWORD bundle property, and getKeystore returns the wrapped
 * object.
 */
package com.jetbrains.installer.model.blocks;

import com.jetbrains.bundle.hub_client.util.validation.AdditionalKeystore;
import com.jetbrains.service.util.BundleProperty;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class AdditionalKeystoreWrapper implements DumpableBlock {
    @NotNull private final AdditionalKeystore additionalKeystore;

    public AdditionalKeystoreWrapper(@NotNull AdditionalKeystore additionalKeystore) {
        this.additionalKeystore = additionalKeystore;
    }

    @Override
    public void dump(@NotNull Properties properties, @NotNull DumpContext dumpContext) {
        // Properties.setProperty throws NullPointerException on a null value, so the password must
        // be non-null.
        properties.setProperty(BundleProperty.ADDITIONAL_KEYSTORE_PASSWORD.getPrefixedName(),
                additionalKeystore.getKeyStorePassword());
    }

    @NotNull public AdditionalKeystore getKeystore() { return additionalKeystore; }
}
