package de.ei.eas2.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a field as primary key (id field) within an {@link Identifier}.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Id {

}
