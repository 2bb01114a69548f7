/*
 * Validation group marker; extending Default also applies constraints declared without a group.
 */
package de.ei.eas2.rest.service.out;

import javax.validation.groups.Default;

public interface PartnerIdValidationGroup extends Default {
}
