/*
 * Implements the partner certificate repository with JDBC statements from a ConnectionManager
 * created once per instance. save picks insert or update by whether the id is null, and both
 * re-read the row through findById so the caller gets the stored id and version. Update and delete
 * apply optimistic locking through a version condition. When no row is affected, existsById tells
 * a version conflict apart from a missing row. Multi-row reads go through the inner
 * PartnerCertIterator, which runs a count query and a select over the same where clause.
 */
package de.ei.eas2.db;

import de.ei.eas2.common.ReflectionUtil;
import de.ei.eas2.db.conn.ConnectionManager;
import de.ei.eas2.db.conn.ManagedPreparedStatement;
import de.ei.eas2.db.conn.ManagedReadStatement;
import de.ei.eas2.db.conn.ManagedWriteStatement;
import de.ei.eas2.threads.Eas2Thread;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;
import java.util.Optional;

public class PartnerCertRepositoryJDBCImpl
      implements PartnerCertRepository
{

    /**
     * Column prefix with the value list left open. add completes it with placeholders, and
     * getSqlStatement with literal values.
     */
    private static final String INSERT_STATEMENT = String.format("insert into %s (%s, %s, %s, %s) values (",
                                                          PartnerCert.PARTNER_CERT_TABLE, PartnerCert.PARTNERID_COLUMN,
                                                          PartnerCert.KEYALIAS_COLUMN, PartnerCert.TOUSEFROM_COLUMN,
                                                          PartnerCert.PRIVATEKEY_COLUMN);
    /**
     * Set by the constructor; if creation fails, a panic shutdown is requested and this stays
     * null.
     */
    private ConnectionManager connectionManager;

    public PartnerCertRepositoryJDBCImpl()
    {
        try
        {
            connectionManager = new ConnectionManager();
        }
        catch( final SQLException e )
        {
            Eas2Thread.doPanicShutdown(e);
        }
    }

    @Override
    public PartnerCert save( PartnerCert partnerCert ) throws SQLException
    {
        // A null id means the row was never stored, so it is inserted.
        if( partnerCert.getId() == null )
        {
            return add( partnerCert );
        }
        else
        {
            return update( partnerCert );
        }
    }

    private PartnerCert add( PartnerCert partnerCert ) throws SQLException
    {
        // Four placeholders, bound below in the column order of INSERT_STATEMENT.
        final String sql = INSERT_STATEMENT
                           + "?,?,?,?)";

        try (final ManagedPreparedStatement stat = connectionManager.createPreparedStatement( sql ))
        {
            int i = 1;
            stat.setString( i++, partnerCert.getPartnerId() );
            stat.setString( i++, partnerCert.getKeyAlias() );
            stat.setTimestamp( i++, partnerCert.getToUseFrom() );
            // The flag is stored as 1 or 0 and read back through getBoolean.
            stat.setInt( i++, partnerCert.isPrivateKey() ? 1 : 0 );

            // Returns the key generated by the database; a null result is treated as a failed
            // insert.
            final Long id = stat.executeInsertForGeneratedId();
            if( id == null )
            {
                throw new SQLException( "Insert PartnerCert failed (no id generated)." );
            }
            // Re-reads the row so the result carries the database's id and version. A row missing
            // here raises NoSuchElementException, wrapped as SQLException.
            return findById( id ).orElseThrow();
        }
        catch( final IOException | NoSuchElementException e )
        {
            throw new SQLException( e );
        }
    }

    /**
     * Writes version + 1 and matches the row by id only while the stored version is at most the
     * caller's. Suppose the caller holds version 3 and the row has 3: the row matches and becomes
     * 4. If another writer already raised it to 4, then 4 <= 3 fails and no row is updated.
     */
    private PartnerCert update( PartnerCert partnerCert ) throws SQLException
    {
        // Version increment and verify
        final String sql = String
                           .format( "update %s set %s = ?, %s = ?, %s = ?, %s = ?, %s = ? where %s = ? and %s <= ?",
                                    PartnerCert.PARTNER_CERT_TABLE, PartnerCert.PARTNERID_COLUMN, PartnerCert.KEYALIAS_COLUMN,
                                    PartnerCert.TOUSEFROM_COLUMN, PartnerCert.PRIVATEKEY_COLUMN, PartnerCert.VERSION_COLUMN,
                                    PartnerCert.ID_COLUMN, PartnerCert.VERSION_COLUMN );

        try (final ManagedPreparedStatement stat = connectionManager.createPreparedStatement( sql ))
        {
            int i = 1;
            stat.setString( i++, partnerCert.getPartnerId() );
            stat.setString( i++, partnerCert.getKeyAlias() );
            stat.setTimestamp( i++, partnerCert.getToUseFrom() );
            stat.setInt( i++, partnerCert.isPrivateKey() ? 1 : 0 );
            // The version must be non-null here, since unboxing null would throw.
            stat.setLong( i++, partnerCert.getVersion() + 1 ); // Version increment
            stat.setLong( i++, partnerCert.getId() );
            stat.setLong( i++, partnerCert.getVersion() ); // Optimistic locking check

            final int updated = stat.executeUpdate();
            // Zero rows means either a newer version is stored or the id is gone.
            if( updated == 0 )
            {

                // Distinguish between optimistic locking problem and missing record.
                if( existsById( partnerCert.getId() ) )
                {
                    // The exception carries the id and the stale version that the caller held.
                    throw new OptimisticLockingException( partnerCert.getId(),
                                                          partnerCert.getVersion() );
                }
                else
                {
                    throw new SQLException(
                          String.format( "PartnerCert record with id '%d' does not exist. Update not possible.",
                                  partnerCert.getId() ) );
                }
            }
            // return the saved item
            return findById( partnerCert.getId() ).orElseThrow();
        }
        catch( final IOException | NoSuchElementException e )
        {
            throw new SQLException( e );
        }
    }

    @Override
    public Optional<PartnerCert> findById( Long id ) throws SQLException
    {
        try (final ManagedReadStatement stat = connectionManager.createReadStatement())
        {
            final String sql = String.format( "select * from %s where %s = '%d'",
                                       PartnerCert.PARTNER_CERT_TABLE,
                                       PartnerCert.ID_COLUMN, id );

            try (final ResultSet rs = stat.executeQuery( sql ))
            {
                // Only the first matching row is mapped.
                if( rs.next() )
                {
                    return Optional.of( getPartnerCert( rs ) );
                }
            }
        }
        catch( final IOException e )
        {
            throw new SQLException( e );
        }
        // Reached when no row matched.
        return Optional.empty();
    }

    /**
     * Maps the current result-set row. The version is written via ReflectionUtil into the field
     * selected by VersionAware.VERSION_FIELD_FILTER. global and primary are not read and keep
     * their default false.
     */
    private static PartnerCert getPartnerCert( final ResultSet rs ) throws SQLException
    {
        final PartnerCert partnerCert = new PartnerCert();
        // Per JDBC, getLong returns 0 for an SQL NULL.
        partnerCert.setId( rs.getLong( PartnerCert.ID_COLUMN ) );
        partnerCert.setPartnerId( rs.getString( PartnerCert.PARTNERID_COLUMN ) );
        partnerCert.setKeyAlias( rs.getString( PartnerCert.KEYALIAS_COLUMN ) );
        partnerCert.setToUseFrom( rs.getTimestamp( PartnerCert.TOUSEFROM_COLUMN ) );
        partnerCert.setPrivateKey( rs.getBoolean( PartnerCert.PRIVATEKEY_COLUMN ) );
        ReflectionUtil.setRequiredFieldValue( partnerCert, VersionAware.VERSION_FIELD_FILTER,
                                              rs.getLong( PartnerCert.VERSION_COLUMN ) );
        return partnerCert;
    }

    @Override
    public PartnerCertIterator findByPartnerId( String partnerId ) throws SQLException
    {
        // The partner id is rendered as an SQL literal by Database.makeSqlString and becomes the
        // iterator's where clause.
        return new PartnerCertIterator( String.format( "%s = %s",
                                                       PartnerCert.PARTNERID_COLUMN,
                                                       Database.makeSqlString( partnerId ) ) );
    }

    @Override
    public PartnerCertIterator findAll() throws SQLException
    {
        // "1 = 1" matches every row, so findAll reuses the same iterator code.
        return new PartnerCertIterator( "1 = 1" );
    }

    @Override
    public void delete( PartnerCert partnerCert ) throws SQLException
    {

        try (final ManagedWriteStatement stat = connectionManager.createWriteStatement())
        {
            // Deletes only while the stored version is at most the caller's, the same rule as
            // update.
            final String sql = String.format( "delete from %s where %s = '%d' and %s <= '%d'",
                                              PartnerCert.PARTNER_CERT_TABLE, PartnerCert.ID_COLUMN,
                                              partnerCert.getId(), PartnerCert.VERSION_COLUMN,
                                              partnerCert.getVersion() );

            final int count = stat.executeUpdate( sql );
            // Zero deleted rows is resolved like an update: an existing row means a version
            // conflict.
            if( count < 1 )
            {
                if( existsById( partnerCert.getId() ) )
                {
                    throw new OptimisticLockingException( partnerCert.getId(),
                                                          partnerCert.getVersion() );
                }
                else
                {
                    throw new SQLException( "Cannot delete a nonexistent record." );
                }
            }
        }
        catch( final IOException e )
        {
            throw new SQLException( e );
        }
    }

    @Override
    public void deleteByPartnerId( String partnerId ) throws SQLException
    {
        // Removes all certificates of the partner without any version check; deleting zero rows is
        // not an error.
        final String sql = String.format( "delete from %s where %s = ?",
                                          PartnerCert.PARTNER_CERT_TABLE,
                                          PartnerCert.PARTNERID_COLUMN );

        try (final ManagedPreparedStatement stat = connectionManager.createPreparedStatement( sql ))
        {
            stat.setString( 1, partnerId );

            stat.executeUpdate();
        }
        catch( final IOException e )
        {
            throw new SQLException( e );
        }
    }

    /**
     * Any IOException or SQLException yields false. update and delete then report a missing record
     * rather than a version conflict.
     */
    @Override
    public boolean existsById( Long id )
    {

        try (final ManagedReadStatement stat = connectionManager.createReadStatement())
        {
            final String sql
                  = String.format( "select %s from %s where %s = '%d'", PartnerCert.ID_COLUMN,
                            PartnerCert.PARTNER_CERT_TABLE, PartnerCert.ID_COLUMN, id );

            try (final ResultSet rs = stat.executeQuery( sql ))
            {
                if( rs.next() )
                {
                    return true;
                }
            }
        }
        catch( final IOException | SQLException ignore )
        {
            // any failure is treated as not existing
        }
        return false;
    }

    @Override
    public void updatePartnerId( String oldPartnerId, String newPartnerId ) throws SQLException
    {
        // Moves every row of the old partner id to the new one; versions are left unchanged.
        final String sql
              = String.format( "update %s set %s = ? where %s = ?", PartnerCert.PARTNER_CERT_TABLE,
                               PartnerCert.PARTNERID_COLUMN, PartnerCert.PARTNERID_COLUMN );

        try (final ManagedPreparedStatement stat = connectionManager.createPreparedStatement( sql ))
        {
            int i = 1;
            stat.setString( i++, newPartnerId );
            stat.setString( i++, oldPartnerId );

            stat.executeUpdate();
        }
        catch( final IOException e )
        {
            throw new SQLException( e );
        }
    }

    @Override
    public String getSqlStatement( PartnerCert partnerCert )
    {
        // Builds the insert with literal values. id, version, global and primary are not included.
        String s = INSERT_STATEMENT;
        s += Database.makeSqlString( partnerCert.getPartnerId() ) + ",";
        s += Database.makeSqlString( partnerCert.getKeyAlias() ) + ",";
        s += Database.makeSqlString( partnerCert.getToUseFrom() ) + ",";
        s += Database.makeSqlString( partnerCert.isPrivateKey() ) + ")";

        return s;
    }

    /**
     * Iterates over rows matching a where clause. count, size and rs are inherited from
     * Database.IteratorBase and filled by select.
     */
    public class PartnerCertIterator
          extends Database.IteratorBase
    {

        public PartnerCertIterator( String condition ) throws SQLException
        {

            final String countQuery = String.format( "select count(%s) from %s where %s",
                                                     PartnerCert.ID_COLUMN,
                                                     PartnerCert.PARTNER_CERT_TABLE, condition );
            final String selectQuery = String.format( "select * from %s where %s",
                                                      PartnerCert.PARTNER_CERT_TABLE, condition );

            // Both queries use the same condition, so size is the number of rows matched when the
            // count ran.
            select( countQuery, selectQuery );
        }

        @Override
        public PartnerCert next()
        {
            try
            {
                // Stops after size rows even if the result set holds more, and signals the end
                // with null instead of throwing.
                if( count >= size )
                {
                    return null;
                }
                else if( rs.next() )
                {
                    count++;
                    return getPartnerCert( rs );
                }
            }
            catch( final SQLException ex )
            {
                // A read failure triggers a panic shutdown, and the method then returns null.
                Eas2Thread.doPanicShutdown(ex);
            }
            // Also reached when the result set ends before size rows were returned.
            return null;
        }
    }
}
