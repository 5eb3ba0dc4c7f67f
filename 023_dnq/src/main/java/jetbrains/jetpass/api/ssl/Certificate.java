package jetbrains.jetpass.api.ssl;

import jetbrains.jetpass.api.IdItem;

/**
 * A trusted certificate; the data is the certificate in Base64.
 */
public interface Certificate extends IdItem {
    String getName();

    /**
     * Base64 text, not raw bytes; decode it before parsing.
     */
    String getData();

    boolean isDisabled();
}
