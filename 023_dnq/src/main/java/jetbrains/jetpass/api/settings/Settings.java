package jetbrains.jetpass.api.settings;

import jetbrains.jetpass.api.IdItem;

/**
 * A group of server settings, stored as one item.
 */
public interface Settings extends IdItem {
}
