/*
 * Gives an implementing entity a version that is read from and written to its @Version field by
 * reflection through ReflectionUtil.
 */
package de.ei.eas2.db;

import de.ei.eas2.common.ReflectionUtil;

import java.lang.reflect.Field;
import java.util.function.Predicate;

public interface VersionAware {

    public static final long START_VALUE = 0L;

    public static final Predicate<Field> VERSION_FIELD_FILTER = field -> field.isAnnotationPresent(Version.class);

    default long getVersion() {
        final Long version = ReflectionUtil.getRequiredFieldValue(this, VERSION_FIELD_FILTER);
        // An unset field reads as START_VALUE, so a fresh entity reports version 0.
        return version != null ? version : START_VALUE;
    }

    default void patchVersion(long version) {
        ReflectionUtil.setRequiredFieldValue(this, VERSION_FIELD_FILTER, version);
    }
}
