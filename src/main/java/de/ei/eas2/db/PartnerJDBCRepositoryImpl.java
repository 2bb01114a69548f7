/*
 * Serves partners from a Database instance, turning partner IDs into Partner objects. Both list
 * methods fetch the matching IDs first and then load each partner by ID. The two required lookups
 * throw PartnerDoesNotExistException when the lookup yields null, so callers get a partner or an
 * exception. The world-wildcard flag comes from PropertyReader and is applied only to the
 * sender/receiver lookup.
 */
package de.ei.eas2.db;

import de.ei.eas2.common.PropertyReader;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PartnerJDBCRepositoryImpl implements PartnerRepository {

    private Database db = new Database();

    /**
     * Read once when the instance is created, so a later change to the property has no effect on
     * an existing repository.
     */
    private boolean allowWorldWildcard = PropertyReader.isSmtpRecvEnableWorldWildcard();

    @Autowired
    PartnerJDBCRepositoryImpl() {

    }

    @Override
    @Nonnull
    public List<Partner> getPartners() {
        // One getPartner call per listed ID, so listing n partners costs n+1 database calls.
        return Arrays
                .stream(db.listPartners())
                .map(pid -> db.getPartner(pid))
                .collect(Collectors.toList());
    }

    @Override
    @Nonnull
    public List<Partner> getPartnersByCustomerNumber(final String customerNumber) {
        return db.listPartners(customerNumber)
                .stream()
                .map(pid -> db.getPartner(pid))
                .collect(Collectors.toList());
    }

    @Override
    public Partner requiredPartner(final String pid) {
        Partner p = db.getPartner(pid);
        if (p == null) {
            throw new PartnerDoesNotExistException(pid);
        }
        return p;
    }

    @Override
    public Partner requiredPartner(final String as2From, final String as2To) {
        // The wildcard flag is passed through unchanged; how it widens the match is decided inside
        // Database.
        Partner p = db.getPartner(as2From, as2To, allowWorldWildcard);
        if (p == null) {
            throw new PartnerDoesNotExistException(as2From, as2To);
        }
        return p;
    }


    public static class PartnerDoesNotExistException extends RuntimeException {

        public PartnerDoesNotExistException(String pid) {
            super(pid);
        }

        public PartnerDoesNotExistException(String as2From, String as2To) {
            // The message joins both IDs with a slash, e.g. "A" and "B" give "A/B".
            super(as2From + "/" + as2To);
        }

    }

}
