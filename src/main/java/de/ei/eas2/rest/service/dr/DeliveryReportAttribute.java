/*
 * Runtime annotation tying a document field to one delivery report attribute.
 */
package de.ei.eas2.rest.service.dr;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DeliveryReportAttribute {

	DeliveryReportAttributes value();
}
