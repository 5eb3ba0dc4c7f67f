/*
 * A settings block that writes its values into the shared Properties passed to dump.
 */
package com.jetbrains.installer.model.blocks;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public interface DumpableBlock {

  void dump(@NotNull Properties properties, @NotNull DumpContext dumpContext);
}
