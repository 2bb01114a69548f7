/*
 * Contract for listing partners, all or by customer number, and for lookups that must succeed.
 */
package de.ei.eas2.db;

import java.util.List;

public interface PartnerRepository {

    List<Partner> getPartners();

    List<Partner> getPartnersByCustomerNumber(final String customerNumber);

    Partner requiredPartner(final String pid);

    Partner requiredPartner(final String as2From, final String as2To);

}
