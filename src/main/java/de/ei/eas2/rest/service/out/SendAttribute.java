/*
 * Annotation, visible at runtime, that tags an element with one TransactionSendAttribute key.
 */
package de.ei.eas2.rest.service.out;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SendAttribute {

	TransactionSendAttribute value();

}
