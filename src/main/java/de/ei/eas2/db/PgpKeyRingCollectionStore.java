/*
 * Holds a PGP key ring as raw bytes together with an id and a version. KeyRingStoreType keeps one
 * shared instance each for ids 1 (Public) and 2 (Secret). build stores the bytes on that shared
 * instance and returns it, so repeated builds of one type return the same object with the latest
 * bytes. getSqlStatement builds its insert from hex read through a new Database, not from the
 * bytes held here.
 */
package de.ei.eas2.db;

import java.io.Serializable;
import java.util.Arrays;

public class PgpKeyRingCollectionStore implements VersionAware, Identifier<Long>, Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    private Long id;

    @Version
    private Long version;
    private byte[] keyRing;

    PgpKeyRingCollectionStore(final long id) {
        this.id = id;
    }
    PgpKeyRingCollectionStore(final byte[] keyRing) {
        this.keyRing = keyRing;
    }

    @Override
    public final String toString() {
        // An instance made from bytes alone has no id and prints as an empty string.
        if (id == null) {
            return "";
        }
        // Maps the id back to the enum name, so 1 gives "Public" and 2 gives "Secret". An id
        // matching neither makes get() throw NoSuchElementException.
        return Arrays.asList(KeyRingStoreType.values()).stream()
                .filter(v -> v.id().equals(getId().get()))
                .findAny()
                .get()
                .name();
    }

    /**
     * Never returns null; an unset key ring comes back as an empty array.
     */
    public final byte[] getKeyRing() {
        if (keyRing == null) {
            return new byte[]{};
        }
        return keyRing;
    }

    final void setKeyRing(final byte[] keyRing) {
        this.keyRing = keyRing;
    }

    public final String getSqlStatement() {
        Database database = newDataBase();
        String hex = database.getPgpKeyRingStoreAsHex(id);
        // A null or blank hex becomes the SQL literal null; otherwise it is wrapped in HEXTORAW
        // for the insert.
        String keyStore = (hex == null || hex.trim().isEmpty()) ? "null" : String.format("HEXTORAW('%s')", hex);
        String statement = "insert into PGPKEYRING (ID,KEYRING) values (";
        statement += Database.makeSqlString(id.longValue()) + ",";
        statement += keyStore + ")";
        return statement;
    }

    Database newDataBase() {
        return new Database();
    }

    public enum KeyRingStoreType {

        Public(new PgpKeyRingCollectionStore(1)),
        Secret(new PgpKeyRingCollectionStore(2));

        private final PgpKeyRingCollectionStore keyRingCollectionStore;


        private KeyRingStoreType(PgpKeyRingCollectionStore keyRingCollectionStore) {
            this.keyRingCollectionStore = keyRingCollectionStore;
        }

        /**
         * Mutates the enum's shared instance, so every caller of build for this type sees the
         * bytes from the most recent call.
         */
        public final PgpKeyRingCollectionStore build(final byte[] keyRing) {
            keyRingCollectionStore.setKeyRing(keyRing);
            return keyRingCollectionStore;
        }

        public final Long id() {
            return keyRingCollectionStore.getId().get();
        }
    }
}
