/*
 * Persistence operations for PartnerCert rows. save stores a new or changed row, lookups return an
 * Optional or an iterator over matching rows, and bulk delete and rename act on the partner id.
 * getSqlStatement renders an insert as SQL text.
 */
package de.ei.eas2.db;

import java.sql.SQLException;
import java.util.Optional;

public interface PartnerCertRepository
{

    PartnerCert save( PartnerCert partnerCert ) throws SQLException;

    Optional<PartnerCert> findById( Long id ) throws SQLException;

    PartnerCertRepositoryJDBCImpl.PartnerCertIterator findByPartnerId( String partnerId ) throws SQLException;

    PartnerCertRepositoryJDBCImpl.PartnerCertIterator findAll() throws SQLException;

    void delete( PartnerCert partnerCert ) throws SQLException;

    void deleteByPartnerId( String partnerId ) throws SQLException;

    boolean existsById( Long id );

    void updatePartnerId( String oldPartnerId, String newPartnerId ) throws SQLException;

    String getSqlStatement( PartnerCert partnerCert );
}
