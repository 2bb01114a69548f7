/*
 * Reflection helpers that find fields by a predicate and then read or write them, lifting access
 * checks for instance fields. getFields walks the superclass chain and stops at the first class
 * that has any matching field. getSingleRequiredField insists on exactly one match, and the
 * required get and set methods run that lookup on the object's runtime class.
 */
package de.ei.eas2.common;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public abstract class ReflectionUtil {
    public static Collection<Field> getFields(
            final Class<?> clazz,
            final Predicate<Field> filter) {

        Collection<Field> fields = new ArrayList<>();
        Class<?> superClass = clazz;
        // walk up the class hierarchy until the first class with matching fields
        do {
            fields.addAll(Arrays.asList(superClass.getDeclaredFields())
                    .stream()
                    .filter(field -> filter.test(field))
                    .collect(Collectors.toSet()));
            superClass = superClass.getSuperclass();
        } while (fields.isEmpty() && superClass != null);
        return fields;
    }

    public static Field getSingleRequiredField(
            final Class<?> clazz,
            final Predicate<Field> filter) {

        Collection<Field> fields = getFields(clazz, filter);
        // Zero matches or several matches both fail; two matches give "One field expected, found:
        // 2".
        if (fields.size() != 1) {
            throw new IllegalStateException("One field expected, found: " + fields.size());
        }
        return fields.stream().findAny().get();
    }

    public static <T> T getRequiredFieldValue(
            final Object target,
            final Predicate<Field> filter) {

        Field field = getSingleRequiredField(target.getClass(), filter);
        return getField(target, field);
    }

    @SuppressWarnings("unchecked")
    private static <T> T getField(final Object target, final Field field) {
        // Instance fields are made accessible. For a static field accessibility is set to false,
        // so reading it succeeds only where normal access rules allow, and any failure is rethrown
        // as IllegalStateException.
        field.setAccessible(!Modifier.isStatic(field.getModifiers()));
        try {
            // The cast is unchecked, so a wrong T surfaces as ClassCastException where the caller
            // assigns the result.
            return (T) field.get(target);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static void setFieldValue(
            final Object target,
            final Field field,
            final Object value) {

        field.setAccessible(!Modifier.isStatic(field.getModifiers()));
        try {
            field.set(target, value);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static void setRequiredFieldValue(
            final Object target,
            final Predicate<Field> filter,
            final Object value) {

        Field field = getSingleRequiredField(target.getClass(), filter);
        setFieldValue(target, field, value);
    }
}
