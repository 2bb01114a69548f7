/*
 * Swing table model for certificate and key entries stored on a configuration server, along with
 * the commands that change them. Every server operation opens its own connection from
 * ConnectionFactory, writes one tab-separated command string and reads plain-text answers, some
 * with a length-prefixed byte transfer. Two arrays are kept: as2certs holds the rows under the
 * current filter, and allcerts holds every entry. allcerts feeds the alias lists, the duplicate
 * check and the alias uniqueness check. The constructor calls refreshList, so both arrays are
 * filled before any row accessor or index-based operation runs.
 */
package de.ei.eas2.gui.certs;

import de.ei.eas2.common.Helper;
import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.KeysDontMatchException;
import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.crypt.PubKeyHandler;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.DuplicateKeyException;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.gui.ExceptionDeserializabler;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.ValidityChecker;
import de.ei.eas2.gui.y.YAbstractTableModel;
import de.ei.eas2.mime.Encoding;
import de.ei.eas2.tcpip.IOHandler;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.event.TableModelEvent;

/**
 * Also acts as a ValidityChecker, so a new alias can be rejected if it already names an entry.
 */
public final class ModelCerts extends YAbstractTableModel implements ValidityChecker {
    /**
     * Filter that the no-argument refreshList reuses: 1 shows rows with PRIV = 0, 2 shows rows
     * with PRIV = 1, and any other value shows all rows.
     */
    private int lastRefreshMode = 0;
    /**
     * Static, so each construction overwrites it, and the texts from the last constructed instance
     * apply to every instance.
     */
    private static String[] colNames = null;
    /**
     * Rows the table shows, in server order; row indexes from the view go straight into this
     * array.
     */
    private As2Cert[] as2certs = null;
    /**
     * Unfiltered entries, loaded on every refresh whatever the mode, so alias lists and duplicate
     * checks cover keys that the filter hides.
     */
    private As2Cert[] allcerts = null;
    /**
     * Aliases from allcerts, rebuilt on each refreshList and read by exists.
     */
    private HashSet<String> allAliases = null;
    /**
     * Set by refreshList(String) to the last loaded record whose flag is nonzero; records without
     * the flag never reset it, and single-alias reloads in refreshCert can also set it.
     */
    private As2Cert dflt1 = null;
    private As2Cert dflt2 = null;
    private final KeystoreTemplate keystoreOperations = new KeystoreTemplate();
    MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());
    /**
     * Read once at construction; when true the table drops the two default-key columns and shows 3
     * columns instead of 5.
     */
    private boolean connectVersion = GuiMain.getSrvCss().isConnectVersion();

    private final ExceptionDeserializabler exceptionDeserializabler = new ExceptionDeserializabler();

    /**
     * Field initializers run before this body, so connectVersion is already set when
     * getColumnCount sizes colNames; with 5 columns the keys Gui.ModelCerts.Col.1 through
     * Gui.ModelCerts.Col.5 are looked up.
     */
    public ModelCerts() throws IOException, DbObject.LoadObjectException {
        super();
        colNames = new String[getColumnCount()];
        for (int i = 0; i < getColumnCount(); ++i) {
            colNames[i] = msg.getString("Gui.ModelCerts.Col." + (i + 1));
        }
        refreshList();
    }

    public void refreshList() throws IOException, DbObject.LoadObjectException {
        refreshList(lastRefreshMode);
    }

    /**
     * Makes two server round trips: one with the filter clause for the visible rows and one with
     * an always-true clause for allcerts. For example, mode 2 shows only PRIV = 1 rows, but
     * allAliases and the duplicate check still see every entry.
     */
    public void refreshList(final int mode) throws IOException, DbObject.LoadObjectException {
        lastRefreshMode = mode;
        String where;
        switch (mode) {
        case 1:
            where = "PRIV = 0";
            break;
        case 2:
            where = "PRIV = 1";
            break;
        default:
            where = "1 = 1";
            break;
        }

        as2certs = refreshList(where);
        allcerts = refreshList("1 = 1");

        allAliases = new HashSet<>();
        for (int i = 0; i < allcerts.length; ++i) {
            allAliases.add(allcerts[i].getAlias());
        }
        // Must follow the loading of both arrays, because every visible row is compared against
        // all entries.
        markDuplicates();
        fireTableChanged(new TableModelEvent(this));
    }



    /**
     * Clears the flags first, then marks a visible row as duplicate when any entry under a
     * different alias has a certificate with an equal serial. Rows or entries without a
     * certificate are skipped on both sides. For example, if aliases A and B both carry serial 42,
     * both rows are flagged, and each turns blue unless an earlier colour rule wins.
     */
    private void markDuplicates() {


        for (int i = 0; i < as2certs.length; ++i) {
            if (as2certs[i].getCert() != null) {
                as2certs[i].getCert().setDuplicate(false);
            }
        }

        for (int i = 0; i < as2certs.length; ++i) {
            final As2Cert c1 = as2certs[i];
            if (c1.getCert() == null) {
                continue;
            }
            for (int j = 0; j < allcerts.length; ++j) {
                final As2Cert c2 = allcerts[j];
                if (!c1.getAlias().equals(c2.getAlias()) && c2.getCert() != null) {
                    if (c1.getCert().getSerial().equals(c2.getCert().getSerial())) {
                        c1.getCert().setDuplicate(true);
                    }
                }
            }
        }
    }

    /**
     * Sends CERTS-LIST with the clause, reads a count, then reads that many records and parses
     * each with loadObject; a count of 0 returns an empty array. It also updates dflt1 and dflt2
     * as a side effect, which the default-alias getters depend on.
     */
    public As2Cert[] refreshList(final String sql) throws IOException, DbObject.LoadObjectException {
        try (final IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
            ioH.writeString("CERTS-LIST\t" + sql);
            final int size = ioH.readInteger();
            final As2Cert[] certs = new As2Cert[size];
            String record = "";
            for (int i = 0; i < certs.length; ++i) {
                record = ioH.readString();
                final As2Cert c = new As2Cert();
                c.loadObject(record);
                certs[i] = c;
                if (c.getDflt1() != 0) {
                    dflt1 = c;
                }
                if (c.getDflt2() != 0) {
                    dflt2 = c;
                }
            }
            return certs;
        }
    }

    @Override
    public int getColumnCount() {
        // Must stay consistent with getValueAt and the colNames keys: columns 3 and 4 exist only
        // when connectVersion is false.
        return connectVersion ? 3 : 5;
    }

    @Override
    public int getRowCount() {
        return as2certs.length;
    }

    @Override
    public String getColumnName(final int columnIndex) {
        return colNames[columnIndex];
    }

    @Override
    public Class<?> getColumnClass(final int columnIndex) {
        // Columns 2 to 4 report Boolean, so the table renders the flag columns as checkboxes,
        // while alias and name stay text.
        if (columnIndex > 1) {
            return Boolean.class;
        }
        return String.class;
    }

    @Override
    public Object getValueAt(final int rowIndex, final int columnIndex) {
        final As2Cert c = as2certs[rowIndex];
        Object value;
        switch (columnIndex) {
        case 0:
            value = c.getAlias();
            break;
        case 1:
            value = c.getName();
            break;
        case 2:
            // The PRIV, DFLT1 and DFLT2 values are ints; any nonzero value shows as true.
            value = c.getPriv() != 0;
            break;
        case 3:
            value = c.getDflt1() != 0;
            break;
        case 4:
            value = c.getDflt2() != 0;
            break;
        default:
            // Reached only for an index outside the five known columns.
            value = "?";
            break;
        }
        return value;
    }

    @Override
    public As2Cert getValueAt(final int index) {
        return as2certs[index];
    }

    /**
     * The first match wins: a missing certificate is gray, then expired is red, not yet valid is
     * magenta, nearly expired is orange, and duplicate is blue. An expired duplicate therefore
     * shows red. Null keeps the table's default colour.
     */
    @Override
    public Color getRowForgroundColor(final int index) {
        final As2Cert c = as2certs[index];
        if (c.getCert() == null) {
            return Color.GRAY;
        }
        if (c.getCert().isExpired()) {
            return Color.RED;
        }
        if (c.getCert().isNotYetValid()) {
            return Color.MAGENTA;
        }
        if (c.getCert().isNearlyExpired()) {
            return Color.ORANGE;
        }
        if (c.getCert().isDuplicate()) {
            return Color.BLUE;
        }
        return null;
    }

    /**
     * Reads allcerts, so the result does not depend on the current filter; entries with PRIV = 0
     * count as public-only keys.
     */
    public ArrayList<String> getPubKeyAliases() {
        final ArrayList<String> al = new ArrayList<>();
        for (int i = 0; i < allcerts.length; ++i) {
            if (allcerts[i].getPriv() == 0) {
                al.add(allcerts[i].getAlias());
            }
        }
        return al;
    }

    /**
     * Counterpart of getPubKeyAliases: collects entries whose PRIV flag is nonzero, again from the
     * unfiltered array.
     */
    public ArrayList<String> getPrivKeyAliases() {
        final ArrayList<String> al = new ArrayList<>();
        for (int i = 0; i < allcerts.length; ++i) {
            if (allcerts[i].getPriv() != 0) {
                al.add(allcerts[i].getAlias());
            }
        }
        return al;
    }

    /**
     * Returns "-" when no loaded record has carried the first default flag.
     */
    public String get1stDefaultAlias() {
        if (dflt1 != null) return dflt1.getAlias();
        return "-";
    }

    public String get2ndDefaultAlias() {
        if (dflt2 != null) return dflt2.getAlias();
        return "-";
    }

    /**
     * Searches only the visible rows, so it returns -1 both for an unknown alias and for an alias
     * that the current filter hides.
     */
    public int getIndexForAlias(final String alias) {
        for (int i = 0; i < as2certs.length; ++i) {
            if (as2certs[i].getAlias().equals(alias)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * PubKeyHandler reads the file first, so an unreadable key throws ReadPubKeyException before
     * the server is contacted. The raw file bytes are then sent. The full refresh makes the
     * returned index point at the new row, or -1 if the filter hides it.
     */
    private int importPubKey(final Path f, final String alias, final boolean isCertReply)
            throws PubKeyHandler.ReadPubKeyException, IOException, KeysDontMatchException, DbObject.LoadObjectException {
        final PubKeyHandler pkh = new PubKeyHandler(f);
        pkh.readPubKey();
        pkh.close();
        final byte[] bb = Files.readAllBytes(f);
        doImportPubKey(alias, isCertReply, bb);
        refreshList();
        return getIndexForAlias(alias);
    }

    /**
     * Unlike the file variant, this does not refresh, so the table shows the new entry only after
     * the caller runs refreshList.
     */
    public void importPubKey(final String alias,final byte[] bb) throws IOException, KeysDontMatchException {
        doImportPubKey(alias, false, bb);
    }

    /**
     * Protocol: send the command, read and ignore an acknowledgement, send the byte count, read
     * another acknowledgement, send the bytes, then read the final answer. A null alias leaves
     * both the alias and the cert-reply flag out of the command. Null bytes return without
     * contacting the server.
     */
    private void doImportPubKey(final String alias,final boolean isCertReply,final byte[] bb) throws IOException, KeysDontMatchException {
        if (bb == null) {
            return;
        }
        try (final IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
            final String user = PropertyReader.getEas2GuiClientName();
            if (alias != null) {
                ioH.writeString("CERTS-IMPORT_PUBKEY\t" + user + "\t" + alias + "\t" + isCertReply);
            } else {
                ioH.writeString("CERTS-IMPORT_PUBKEY\t" + user);
            }
            ioH.readString();
            ioH.writeString(String.valueOf(bb.length));
            ioH.readString();
            ioH.writeFile(bb);
            String answer = ioH.readString();
            // A duplicate-key answer is rethrown as DuplicateKeyException; any other answer that
            // is not OK becomes KeysDontMatchException carrying the server text.
            if (exceptionDeserializabler.isExceptionOfType(answer, DuplicateKeyException.class)) {
                exceptionDeserializabler.throwExceptionIfMatch(answer, DuplicateKeyException.class);
            }
            if (!answer.equals("OK")) {
                throw new KeysDontMatchException(answer);
            }
        }
    }

    public int importPubKey(final Path f, final String alias)
            throws PubKeyHandler.ReadPubKeyException, IOException, KeysDontMatchException, DbObject.LoadObjectException {
        return importPubKey(f, alias, false);
    }

    /**
     * Takes the alias from the chosen row and sets the cert-reply flag, so the uploaded
     * certificate is sent as a reply for that existing entry.
     */
    public void importCertReply(final Path f, final int index)
            throws PubKeyHandler.ReadPubKeyException, IOException, KeysDontMatchException, DbObject.LoadObjectException {
        final String alias = as2certs[index].getAlias();
        importPubKey(f, alias, true);
    }

    /**
     * After the server delete succeeds, the row is removed locally without reloading. It returns
     * the row to select next: with 5 rows, deleting index 2 returns 2 and deleting index 4 returns
     * 3. Deleting the only row returns -1. allcerts and allAliases keep the alias until the next
     * refreshList.
     */
    public int deleteKey(final int index) throws IOException, SQLException, DbObject.LoadObjectException {
        deleteKey(as2certs[index].getAlias(), as2certs[index].getVersion());
        final As2Cert[] ca = new As2Cert[as2certs.length - 1];
        System.arraycopy(as2certs, 0, ca, 0, index);
        System.arraycopy(as2certs, index + 1, ca, index, as2certs.length - index - 1);
        as2certs = ca;
        fireTableChanged(new TableModelEvent(this));
        if (index < as2certs.length) {
            return index;
        }
        return index - 1;
    }

    /**
     * The version goes to the server, which uses it to detect that someone else changed the entry
     * in the meantime.
     */
    public void deleteKey(final String alias, final long version) throws IOException, SQLException, DbObject.LoadObjectException {
        try (final IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
            final String user = PropertyReader.getEas2GuiClientName();
            ioH.writeString("CERTS-DELETE\t" + user + "\t" + alias + "\t" + version);
            String answer = ioH.readString();
            if (!answer.equals("OK")) {
                if (exceptionDeserializabler.isExceptionOfType(answer, OptimisticLockingException.class)) {
                    // Статья записи уже была изменена кем-то. Перечитываем ее.
                    refreshCert(getIndexForAlias(alias), alias);
                    exceptionDeserializabler.throwExceptionIfMatch(answer, OptimisticLockingException.class);
                }
                // Any answer that is not OK and is not an optimistic-locking answer surfaces as
                // SQLException with the server text.
                throw new SQLException(answer);
            }
        }
    }

    /**
     * On success only the visible rows are cleared; allcerts, allAliases and the default
     * references stay as they were until the next refreshList.
     */
    public void deleteAllKeys() throws IOException {
        try (final IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
            ioH.writeString("CERTS-TRUNCATE");
            String answer = ioH.readString();
            if (answer.equals("OK")) {
                as2certs = new As2Cert[0];
                fireTableChanged(new TableModelEvent(this));
                return;
            }
            throw new IOException(answer);
        }
    }

    /**
     * Re-reads only the edited alias instead of the whole list, so the row gets its new version
     * and values with a single query.
     */
    public void setAs2Cert(final int index, final String mail, final String comment)
            throws IOException, SQLException, DbObject.LoadObjectException {
        final String alias = as2certs[index].getAlias();
        setAs2Cert(alias, mail, comment, as2certs[index].getVersion());
        refreshCert(index, alias);
        fireTableChanged(new TableModelEvent(this));
    }

    /**
     * Single quotes in the alias are escaped before they go into the ALIAS clause. If the server
     * returns no record, the old row object stays in place.
     */
    private void refreshCert(int index, final String alias) throws IOException, DbObject.LoadObjectException {
        final As2Cert results[] = refreshList(
                String.format("ALIAS='%s'", Helper.escapeSingleQuotes(alias))
        );
        if (results != null && results.length > 0) {
            as2certs[index] = results[0];
        }
    }

    /**
     * Same answer handling as deleteKey: an optimistic-locking answer re-reads the row and
     * rethrows, and other answers that are not OK become SQLException.
     */
    public void setAs2Cert(final String alias, final String mail, final String comment, final long version)
            throws IOException, SQLException, DbObject.LoadObjectException {
        try (final IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
            final String user = PropertyReader.getEas2GuiClientName();
            ioH.writeString("CERTS-UPDATE\t" + user + "\t" + alias + "\t" + mail + "\t" + comment + "\t" + version + "\t.");
            String answer = ioH.readString();
            if (!answer.equals("OK")) {
                if (exceptionDeserializabler.isExceptionOfType(answer, OptimisticLockingException.class)) {
                    // Статья записи уже была изменена кем-то. Перечитываем ее.
                    refreshCert(getIndexForAlias(alias), alias);
                    exceptionDeserializabler.throwExceptionIfMatch(answer, OptimisticLockingException.class);
                }
                throw new SQLException(answer);
            }
        }
    }

    /**
     * Slot 1 is sent as the field after the alias. A full refresh follows because setting a
     * default changes the flags shown on other rows as well.
     */
    public void setDefaultKey(final int index) throws IOException, DbObject.LoadObjectException {
        setDefaultKey(as2certs[index].getAlias(), as2certs[index].getVersion());
        refreshList();
    }

    public void setDefaultKey(final String alias, final long version) throws IOException, DbObject.LoadObjectException {
        try (final IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
            final String user = PropertyReader.getEas2GuiClientName();
            ioH.writeString("CERTS-SET_DEFAULT_KEY\t" + user + "\t" + alias + "\t1\t" + version);
            final String response = ioH.readString();
            // Only an optimistic-locking answer is acted on; any other response is read and
            // ignored.
            if(exceptionDeserializabler.isExceptionOfType(response, OptimisticLockingException.class)) {
                refreshCert(getIndexForAlias(alias), alias); // Подтягиваем обновленную версию
                exceptionDeserializabler.throwExceptionIfMatch(response,OptimisticLockingException.class);
            }
        }
    }

    /**
     * Same as setDefaultKey, but sends slot 2, which targets the second default column and dflt2.
     */
    public void set2ndDefaultKey(final int index) throws IOException, DbObject.LoadObjectException {
        set2ndDefaultKey((as2certs[index].getAlias()), as2certs[index].getVersion());
        refreshList();
    }

    public void set2ndDefaultKey(final String alias, final long version) throws IOException, DbObject.LoadObjectException {
        try (final IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
            final String user = PropertyReader.getEas2GuiClientName();
            ioH.writeString("CERTS-SET_DEFAULT_KEY\t" + user + "\t" + alias + "\t2\t" + version);
            final String response = ioH.readString();
            if(exceptionDeserializabler.isExceptionOfType(response, OptimisticLockingException.class)) {
                refreshCert(getIndexForAlias(alias), alias); // Подтягиваем обновленную версию
                exceptionDeserializabler.throwExceptionIfMatch(response,OptimisticLockingException.class);
            }
        }
    }

    /**
     * Removes a trailing .der or .pem in any letter case (4 characters) and writes both forms. For
     * example, "cert.PEM" gives "cert.der" and "cert.pem", while "cert.crt" gives "cert.crt.der"
     * and "cert.crt.pem". The .pem file wraps the Base64 text from Encoding in certificate header
     * and footer lines.
     */
    public void exportPubKey(final int index, final Path f) throws IOException {
        final byte[] bb = getPubKey(index);
        String prefix = f.toString();
        if (prefix.toLowerCase().endsWith(".der") || prefix.toLowerCase().endsWith(".pem")) {
            prefix = prefix.substring(0, prefix.length() - 4);
        }
        final String derfile = prefix + ".der";
        final String cerfile = prefix + ".pem";
        try (FileOutputStream fout = new FileOutputStream(derfile)) {
            fout.write(bb);
        }
        try (FileOutputStream fout = new FileOutputStream(cerfile)) {
            fout.write("-----BEGIN CERTIFICATE-----\r\n".getBytes());
            fout.write(Encoding.base64Encode(bb));
            fout.write("-----END CERTIFICATE-----\r\n".getBytes());
        }
    }

    /**
     * The first answer must be a decimal byte count, otherwise Integer.valueOf throws
     * NumberFormatException. The client confirms with OK, then reads exactly that many bytes.
     */
    public byte[] getPubKey(final int index) throws IOException {
        try (final IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
            final String alias = as2certs[index].getAlias();
            ioH.writeString("CERTS-EXPORT_PUBKEY\t" + alias);
            final String answer = ioH.readString();
            final int len = Integer.valueOf(answer).intValue();
            ioH.writeString("OK");
            return ioH.readFile(len);
        }
    }

    /**
     * Writes the server bytes unchanged to the given path, replacing any existing file.
     */
    public void exportPrivKey(final int index, final Path f, final String password) throws IOException {
        final byte[] bb = getPrivKey(index, password);
        try (OutputStream fout = Files.newOutputStream(f)) {
            fout.write(bb);
        }
    }

    public byte[] getPrivKey(final int index, final String password) throws IOException {
        try (final IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
            final String alias = as2certs[index].getAlias();
            // A null password leaves the field out of the command instead of sending an empty
            // value.
            if (password != null) {
                ioH.writeString("CERTS-EXPORT_PRIVKEY\t" + alias + "\t" + password);
            } else {
                ioH.writeString("CERTS-EXPORT_PRIVKEY\t" + alias);
            }
            final String answer = ioH.readString();
            final int len = Integer.valueOf(answer).intValue();
            ioH.writeString("OK");
            return ioH.readFile(len);
        }
    }

    /**
     * Uses the same length-then-bytes exchange as getPubKey, then the same two-file output as
     * exportPubKey, with .csr and request header lines; "req.csr" yields "req.der" and "req.csr".
     */
    public void exportCertReq(final int index, final Path f) throws IOException {
        try (final IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
            final String alias = as2certs[index].getAlias();
            ioH.writeString("CERTS-EXPORT_CERTREQ\t" + alias);
            final String answer = ioH.readString();
            final int len = Integer.valueOf(answer).intValue();
            ioH.writeString("OK");
            final byte[] bb = ioH.readFile(len);
            String prefix = f.toString();
            if (prefix.toLowerCase().endsWith(".der") || prefix.toLowerCase().endsWith(".csr")) {
                prefix = prefix.substring(0, prefix.length() - 4);
            }
            final String derfile = prefix + ".der";
            final String cerfile = prefix + ".csr";
            try (FileOutputStream fout = new FileOutputStream(derfile)) {
                fout.write(bb);
            }
            try (FileOutputStream fout = new FileOutputStream(cerfile)) {
                fout.write("-----BEGIN CERTIFICATE REQUEST-----\r\n".getBytes());
                fout.write(Encoding.base64Encode(bb));
                fout.write("-----END CERTIFICATE REQUEST-----\r\n".getBytes());
            }
        }
    }

    /**
     * The key store type is guessed from the file bytes and password, and that type is sent with
     * the upload. A full refresh follows, so the returned index reflects the new row.
     */
    public int importPrivKey(final Path f, final String alias, final String pwd) throws IOException, DbObject.LoadObjectException {
        final byte[] bb = Files.readAllBytes(f);
        final String type = this.keystoreOperations.tryGuessKeyStoreType(bb, pwd);
        doImportPrivKey(bb, alias, pwd, type);
        refreshList();
        return getIndexForAlias(alias);
    }

    /**
     * The key store is serialised in its own type with the fixed default password, and the same
     * password is sent so the server can open it.
     */
    public int importPrivKey(final KeyStore ks,final String alias) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, DbObject.LoadObjectException {
        String password = "eas2pw"; // Default password
        final String kstype = ks.getType();
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ks.store(buf,password.toCharArray());
        final byte[] bb = buf.toByteArray();
        doImportPrivKey(bb, alias, password, kstype);
        refreshList();
        return getIndexForAlias(alias);
    }

    /**
     * Assumes a JKS key store under the default password and does not refresh, so the caller must
     * reload the list.
     */
    public void importPrivKey(final String alias,final byte[] bb) throws IOException, DbObject.LoadObjectException {
        String password = "eas2pw"; // Default password
        final String type = "JKS";
        doImportPrivKey(bb, alias, password, type);
    }

    /**
     * Same acknowledgement and length exchange as doImportPubKey. Password and type come before
     * the alias, so the optional alias is last; when the alias is null the command ends after the
     * type. Null bytes return without contacting the server.
     */
    private void doImportPrivKey(final byte[] bb,final String alias,final String pwd,final String type) throws IOException, DbObject.LoadObjectException {
        if (bb == null) {
            return;
        }
        try (final IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
            final String user = PropertyReader.getEas2GuiClientName();
            if (alias != null) {
                ioH.writeString("CERTS-IMPORT_PRIVKEY\t" + user + "\t" + pwd + "\t" + type + "\t" + alias);
            } else {
                ioH.writeString("CERTS-IMPORT_PRIVKEY\t" + user + "\t" + pwd + "\t" + type);
            }
            ioH.readString();
            ioH.writeString(String.valueOf(bb.length));
            ioH.readString();
            ioH.writeFile(bb);
            final String answer = ioH.readString();
            // A duplicate-key answer is rethrown as its own type; any other answer that is not OK
            // is thrown with its text, which the callers show as a key store error.
            if (exceptionDeserializabler.isExceptionOfType(answer, DuplicateKeyException.class)) {
                exceptionDeserializabler.throwExceptionIfMatch(answer, DuplicateKeyException.class);
            }
            if (!answer.equals("OK")) {
                throw new IllegalStateException(answer);
            }
        }
    }

    /**
     * The server sends the log as one string with <br> and <tab> markers, which are turned back
     * into newlines and tabs for display.
     */
    public String getAuditLogForCert(final String alias) throws IOException {
        try (final IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
            ioH.writeString("CERTS-AUDITLOG\t" + alias);
            final String answer = ioH.readString();
            return answer.replace("<br>", "\n").replace("<tab>", "\t");
        }
    }

    /**
     * Exact, case-sensitive match against every alias from the last refreshList, whatever the
     * filter.
     */
    public boolean exists(final String alias) {
        return allAliases.contains(alias);
    }

    /**
     * The source argument is not used. Surrounding spaces are trimmed, so " A1 " is checked as
     * "A1". The value is rejected if it already exists or equals "null" in any letter case.
     */
    @Override
    public boolean checkValidity(final Object source,String valueToCheck) {
        // Проверяем значение на уникальность
        valueToCheck = valueToCheck.trim();
        if (exists(valueToCheck)) return false;
        if (valueToCheck.equalsIgnoreCase("null")) return false;
        return true;
    }
}
