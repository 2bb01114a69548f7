/*
 * Wraps a BouncyCastle secret key ring and, when constructed, reads the first user ID and the
 * optional expiry of its first secret key. The expiry comes from the public half of that key,
 * because validity is stored on the public key. Construction fails with AddressException when no
 * user ID exists or the first one cannot be parsed as an address. getSigningKey then supplies the
 * key that PgpSigner uses.
 */
package de.ei.eas2.crypt.pgp;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;

import javax.mail.internet.AddressException;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;

public class PgpSecRing {

    private PGPSecretKeyRing ring = null;
    private UserID uid = null;
    private Date validTo = null;

    PgpSecRing(PGPSecretKeyRing ring) throws AddressException {
        this.ring = ring;
        parseKeyRing();
    }

    private void parseKeyRing() throws AddressException {
        PGPSecretKey skey = ring.getSecretKey();
        uid = new UserID(skey.getUserIDs());

        PGPPublicKey pkey = skey.getPublicKey();
        // Zero valid seconds means no expiry, so validTo stays null.
        if (pkey.getValidSeconds() > 0) {
            validTo = new ValidDate(pkey.getCreationTime(), pkey.getValidSeconds());
        }
    }

    public UserID getUid() {
        return uid;
    }

    public Date getValidTo() {
        return validTo;
    }

    public PGPSecretKeyRing getRing() {
        return ring;
    }

    /**
     * Returns the first secret key in ring order that is marked as signing-capable, or null when
     * there is none.
     */
    public PGPSecretKey getSigningKey() {
        for (Iterator<?> skeys = ring.getSecretKeys(); skeys.hasNext();) {
            PGPSecretKey skey = (PGPSecretKey) skeys.next();
            if (skey.isSigningKey()) {
                return skey;
            }
        }
        return null;
    }

    public void encode(OutputStream out) throws IOException {
        ring.encode(out);
    }

}
