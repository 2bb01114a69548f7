/*
 * Wraps a BouncyCastle public key ring and reads identity data from its first (master) key once,
 * at construction. It caches the first user ID as a UserID, an optional expiry date and the master
 * key ID as serial. The construction path fails with AddressException when the master key has no
 * user ID or the first one cannot be parsed as an address. getEncryptionKey searches the whole
 * ring, not just the master key.
 */
package de.ei.eas2.crypt.pgp;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;

import javax.mail.internet.AddressException;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;

public class PgpPubRing {

    private PGPPublicKeyRing ring = null;
    private UserID uid = null;
    private Date validTo = null;
    private long serial;

    /**
     * Package-private, so instances are built by classes in this package from rings they have
     * read.
     */
    PgpPubRing(PGPPublicKeyRing ring) throws AddressException {
        this.ring = ring;
        parseKeyRing();
    }

    private void parseKeyRing() throws AddressException {
        PGPPublicKey pkey = ring.getPublicKey();
        uid = new UserID(pkey.getUserIDs());
        // A valid-seconds value of 0 means the key does not expire; validTo then stays null.
        if (pkey.getValidSeconds() > 0) {
            validTo = new ValidDate(pkey.getCreationTime(), pkey.getValidSeconds());
        }
        serial = pkey.getKeyID();
    }

    public UserID getUid() {
        return uid;
    }

    public Date getValidTo() {
        return validTo;
    }

    public long getSerial() {
        return serial;
    }

    public PGPPublicKeyRing getRing() {
        return ring;
    }

    /**
     * Returns the first key in ring order that BouncyCastle reports as encryption-capable, which
     * may be the master key. Returns null when none is found.
     */
    public PGPPublicKey getEncryptionKey() {
        for(Iterator<?> pkeys = ring.getPublicKeys();pkeys.hasNext();) {
            PGPPublicKey pkey = (PGPPublicKey)pkeys.next();
            if(pkey.isEncryptionKey())
                return pkey;
        }
        return null;
    }

    public void encode(OutputStream out) throws IOException {
        ring.encode(out);
    }
}
