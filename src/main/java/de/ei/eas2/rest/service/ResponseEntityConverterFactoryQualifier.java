package de.ei.eas2.rest.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Qualifies a {@link ResponseEntityConverterFactory} bean and its injection points by the kind of
 * operation it serves, so each controller receives the factory of its own configuration.
 */
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.TYPE})
public @interface ResponseEntityConverterFactoryQualifier {

    // The operation type that bean and injection point must both name; Spring matches the
    // qualifier only when these values are equal.
    ResponseEntityConverterFactoryType value();
}
