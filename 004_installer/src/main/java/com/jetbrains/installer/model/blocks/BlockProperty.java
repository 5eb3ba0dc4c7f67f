/*
 * Marks a field for AbstractDumpableBlock.dump. value is the property key, and the empty default
 * means the field name is used. Runtime retention lets reflection see it.
 */
package com.jetbrains.installer.model.blocks;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface BlockProperty {
    String USE_DEFAULT_NAME = "";

    String value() default USE_DEFAULT_NAME;
}
