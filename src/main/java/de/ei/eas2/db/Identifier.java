package de.ei.eas2.db;

import de.ei.eas2.common.ReflectionUtil;

import java.lang.reflect.Field;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * An object that has a field marked as primary key with {@link Id}.
 * {@link #getId()} returns its value, or an empty Optional if the value is null.
 */
public interface Identifier<T> {

  public static final Predicate<Field> ID_FIELD_FILTER = f -> f.isAnnotationPresent(Id.class);

  public default Optional<T> getId() {
    final T id = ReflectionUtil.getRequiredFieldValue(this, ID_FIELD_FILTER);
    return id != null ? Optional.of(id) : Optional.empty();
  }
}
