/*
 * Lets AuditLog load every stored record of a type and label each record with a logical id.
 */
package de.ei.eas2.config.audit;

import java.util.Collection;

public interface Auditable {
    public Collection<Auditable> getAllRecordsInDatabase();
    public String getLocalId();
}
