/*
 * Writes a block's annotated fields into a Properties object using reflection. dump walks the
 * non-static declared fields of the runtime class and of its superclasses, stopping before
 * AbstractDumpableBlock. It keeps only fields marked @BlockProperty and skips null values. It
 * recurses into nested AbstractDumpableBlock values using the same Properties and context. Every
 * other value's toString is written under the annotation's name, or under the field name when that
 * name is empty. Subclasses can override doDumpProperty to change how each key/value pair is
 * stored.
 */
package com.jetbrains.installer.model.blocks;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractDumpableBlock implements DumpableBlock {
    @Override
    public void dump(@NotNull Properties properties, @NotNull DumpContext context) {
        // Subclass fields come before superclass fields. When two fields map to the same key,
        // setProperty keeps the value written last.
        for (Field field : getClassFields(getClass(), true)) {
            BlockProperty blockProperty = field.getAnnotation(BlockProperty.class);
            if (blockProperty == null) continue;

            field.setAccessible(true);

            Object value;
            try {
                value = field.get(this);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Cannot get wizard's value", e);
            }

            if (value == null) continue;

            // A nested block's own annotation name is not used; its inner fields supply the keys.
            // A DumpableBlock that does not extend this class takes the else branch and is written
            // via toString.
            if (value instanceof AbstractDumpableBlock) {
                ((AbstractDumpableBlock)value).dump(properties, context);
            } else {
                String propertyName = blockProperty.value();

                // The empty string is BlockProperty.USE_DEFAULT_NAME.
                if ("".equals(propertyName)) {
                    propertyName = field.getName();
                }

                doDumpProperty(properties, propertyName, value.toString());
            }
        }
    }

    protected void doDumpProperty(Properties properties, String name, String value) {
        properties.setProperty(name, value);
    }

    @NotNull
    private static List<Field> getClassFields(Class clazz, boolean includeSuper) {
        List<Field> fieldsList = new ArrayList<>();

        addClassFieldsToList(clazz, fieldsList, false);

        Class superClazz = clazz.getSuperclass();

        // Terminates because the class passed in is always the runtime class of a concrete
        // subclass, so the superclass chain reaches AbstractDumpableBlock.
        while (includeSuper && !AbstractDumpableBlock.class.equals(superClazz)) {
            addClassFieldsToList(superClazz, fieldsList, false);
            superClazz = superClazz.getSuperclass();
        }

        return fieldsList;
    }

    /**
     * Both calls pass includeStatic as false, so static fields such as key constants are never
     * dumped.
     */
    private static void addClassFieldsToList(Class clazz, List<Field> fieldsList, boolean includeStatic) {
        final Field[] superClassFields = clazz.getDeclaredFields();

        for (Field field : superClassFields) {
            if (includeStatic || !Modifier.isStatic(field.getModifiers())) {
                fieldsList.add(field);
            }
        }
    }
}
