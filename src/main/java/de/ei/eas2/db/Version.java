/*
 * Marks the version field; kept at runtime so VersionAware finds it reflectively.
 */
package de.ei.eas2.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Version {
}
