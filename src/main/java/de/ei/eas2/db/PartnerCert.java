/*
 * Holds one partner certificate row (partner, key alias, start of use, private-key flag, global
 * and primary flags, id and version) and converts it to two text forms. The XML export record
 * carries only partner, alias, start time and private-key flag, and import rejects records of a
 * newer generation. The tab-separated dump carries all eight fields and writes the timestamp as
 * UTC text. The column-name constants are shared with the JDBC repository in this package, which
 * builds its SQL from them.
 */
package de.ei.eas2.db;

import de.ei.commons.exception.LoadException;
import de.ei.commons.util.DumpTools;
import de.ei.commons.xml.expimp.XMLExportable;
import de.ei.commons.xml.expimp.XMLImportable;
import de.ei.commons.xml.expimp.XMLInputDocument;
import de.ei.commons.xml.expimp.XMLOutputDocument;
import de.ei.commons.xml.expimp.XMLRecord;

import java.io.Serializable;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

import org.javers.core.metamodel.annotation.DiffIgnore;
import org.javers.core.metamodel.annotation.ValueObject;
import org.w3c.dom.Element;

@ValueObject
public class PartnerCert
      extends DbObject
      implements XMLExportable, XMLImportable, VersionAware, Serializable
{

    /**
     * Partner certificate table name.
     */
    static final String PARTNER_CERT_TABLE = "PARTNER_CERT";
    /**
     * Column names used both as XML field names and in the repository's SQL.
     */
    static final String ID_COLUMN = "ID";
    static final String PARTNERID_COLUMN = "PARTNERID";
    static final String KEYALIAS_COLUMN = "KEYALIAS";
    static final String TOUSEFROM_COLUMN = "TOUSEFROM";
    static final String PRIVATEKEY_COLUMN = "PRIVATEKEY";
    static final String VERSION_COLUMN = "VERSION";
    /**
     * Generation stamped on exported records; loadXmlRecord refuses any record whose generation is
     * higher.
     */
    private static final int generation = 1;
    /**
     * Null until the row is stored; the repository's save chooses insert over update on null. It
     * is excluded from JaVers diffs.
     */
    @DiffIgnore
    private Long id;
    private String partnerId;
    private String keyAlias;
    private Timestamp toUseFrom;
    private boolean privateKey;
    /**
     * Optimistic-locking counter that the repository compares and increments. Like id, it is
     * ignored in diffs.
     */
    @DiffIgnore
    @Version
    private Long version;
    /**
     * global and primary travel only in the dump line; neither the XML record nor the repository's
     * SQL reads or writes them.
     */
    private boolean global;
    private boolean primary;

    public PartnerCert()
    {
    }

    public Long getId()
    {
        return id;
    }

    public void setId( Long id )
    {
        this.id = id;
    }

    public String getPartnerId()
    {
        return partnerId;
    }

    public void setPartnerId( String pid )
    {
        this.partnerId = pid;
    }

    public String getKeyAlias()
    {
        return keyAlias;
    }

    public void setKeyAlias( String keyAlias )
    {
        this.keyAlias = keyAlias;
    }

    public Timestamp getToUseFrom()
    {
        return toUseFrom;
    }

    public void setToUseFrom( Timestamp toUseFrom )
    {
        this.toUseFrom = toUseFrom;
    }

    public boolean isPrivateKey()
    {
        return privateKey;
    }

    public void setPrivateKey( boolean privateKey )
    {
        this.privateKey = privateKey;
    }

    public boolean isGlobal()
    {
        return global;
    }

    public void setGlobal( boolean global )
    {
        this.global = global;
    }

    public boolean isPrimary()
    {
        return primary;
    }

    public void setPrimary( boolean primary )
    {
        this.primary = primary;
    }

    public void setVersion( final Long version )
    {
        this.version = version;
    }

// <editor-fold desc="XML Support">
    @Override
    public Element asXmlElement(XMLOutputDocument doc)
    {
        // The record takes its type from getXmlRecordType and the current generation, and each
        // field is named after its column constant.
        Element e = doc.makeRecord(getXmlRecordType(), generation);
        e.appendChild(doc.makeField(PARTNERID_COLUMN, getPartnerId()));
        e.appendChild(doc.makeField(KEYALIAS_COLUMN, getKeyAlias()));
        e.appendChild(doc.makeField(TOUSEFROM_COLUMN, getToUseFrom()));
        e.appendChild(doc.makeField(PRIVATEKEY_COLUMN, isPrivateKey()));
        return e;
    }

    @Override
    public void loadXmlRecord(XMLRecord xmlRecord)
           throws XMLInputDocument.ParseException
    {
        // check generation
        int g = xmlRecord.getGeneration();
        // Equal or older generations load. For example, a record of generation 2 fails against
        // generation 1.
        if (g > generation)
            throw new XMLInputDocument.ParseException(
                  String.format("%s: export generation too young (%d > %d)", getXmlRecordType(), g, generation));

        // load fields
        setPartnerId(xmlRecord.readFieldAsString(PARTNERID_COLUMN));
        setKeyAlias(xmlRecord.readFieldAsString(KEYALIAS_COLUMN));
        setToUseFrom(xmlRecord.readFieldAsTimestamp(TOUSEFROM_COLUMN));
        setPrivateKey(xmlRecord.readFieldAsBoolean(PRIVATEKEY_COLUMN));
    }

    @Override
    public String getXmlRecordType()
    {
        return "partnerCert"; //NON-NLS
    }
    // </editor-fold>

// <editor-fold desc="DB Support">
    @Override
    public String dumpObject()
    {
        // The field order must match load: id, partner, alias, time, privateKey, global, primary,
        // version. Null values become the text "null".
        return id + "\t" + partnerId + "\t" + keyAlias + "\t"
               + this.toString(toUseFrom) + "\t" + privateKey + "\t" + global + "\t" + primary + "\t" + getVersion();
    }

    /**
     * Formats in UTC with a single fraction digit, so sub-tenth precision is cut: seconds 05.123
     * are written as "05.1".
     */
    private String toString(Timestamp timestamp)
    {
        if (timestamp == null)
            return null;

        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S");
        // A fixed UTC zone keeps the text independent of the host zone and matches the zone used
        // when parsing in timestampOrNull.
        return f.format(timestamp.toInstant().atZone(ZoneId.of("UTC")));
    }

    @Override
    public Timestamp timestampOrNull(String s)
    {
        // Returns null when nullify maps the field to null, so an absent time stays null.
        if (nullify(s) == null)
            return null;

        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S").withZone(ZoneId.of("UTC"));
        // The text must match the pattern that toString(Timestamp) writes.
        final TemporalAccessor accessor = f.parse(s);
        return Timestamp.from(Instant.from(accessor));
    }

    @Override
    public void loadObject(String o)
           throws LoadObjectException
    {
        String[] fields = o.split("\t");
        try
        {
            // Parsing starts at field 0. IllegalArgumentException also covers
            // NumberFormatException from the id or version.
            load(fields, 0);
        }
        catch (ArrayIndexOutOfBoundsException | IllegalArgumentException | LoadException e)
        {
            throw new LoadObjectException(e);
        }
    }

    /**
     * Load data into object.
     * <p>
     * Reads the fields starting at the given index and returns the index
     * following the last field read.
     * </p>
     *
     * @param fields Field arrays
     * @param i      Current index
     *
     * @return New index
     * @throws LoadException if a field cannot be converted
     */
    int load(final String[] fields, final int i)
           throws LoadException
    {
        // Reads exactly eight fields from i and returns i + 8, so a caller can continue parsing a
        // longer line; starting at 3 returns 11.
        int index = i;
        setId(DumpTools.toLong(fields[index++]));
        setPartnerId(nullify(fields[index++]));
        setKeyAlias(nullify(fields[index++]));
        setToUseFrom(timestampOrNull(fields[index++]));
        // Boolean.parseBoolean gives true only for "true" in any letter case; anything else,
        // including "null", gives false.
        setPrivateKey(Boolean.parseBoolean(fields[index++]));
        setGlobal(Boolean.parseBoolean(fields[index++]));
        setPrimary(Boolean.parseBoolean(fields[index++]));
        // The version must be numeric, otherwise NumberFormatException is thrown.
        setVersion(Long.valueOf(fields[index++]));
        return index;
    }

    /**
     * Get string rep.
     *
     * @return short details.
     */
    @Override
    public String toString()
    {
        return getPartnerId() + " - " + getKeyAlias();
    }

    @Override
    public int compareTo(DbObject o)
    {
        PartnerCert a = (PartnerCert) o;
        // Orders by partner id, then by key alias. For example, ("A","k2") sorts after ("A","k1").
        int r = partnerId.compareTo(a.getPartnerId());
        return (r == 0) ? keyAlias.compareTo(a.getKeyAlias()) : r;
    }
    // </editor-fold>
}
