/*
 * Marks bean factory methods whose DumpableBlock beans getBlocks collects for an upgrade; runtime
 * retention lets reflection find it.
 */
package com.jetbrains.installer.model.blocks;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface DumpOnUpgrade {

}
