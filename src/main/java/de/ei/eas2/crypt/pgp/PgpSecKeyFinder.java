/*
 * Locates, among the recipients of a PGP encrypted data list, one whose secret key is held in a
 * given secret key ring collection. Callers construct it with the collection, call find with the
 * encrypted data list, and then read the matching encrypted-data object and secret key through the
 * getters. Both results are kept in fields between calls.
 */
package de.ei.eas2.crypt.pgp;

import java.util.Iterator;

import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgpSecKeyFinder {

    private static final Logger logger = LoggerFactory.getLogger(PgpSecKeyFinder.class);

    private PGPSecretKeyRingCollection pgpSec = null;

    protected PgpSecKeyFinder(PGPSecretKeyRingCollection pgpSec) {
        this.pgpSec = pgpSec;
    }

    private PGPPublicKeyEncryptedData encData = null;
    private PGPSecretKey secKey = null;

    /**
     * Tries recipients in list order and stops at the first key ID present in the collection. When
     * nothing matches, secKey ends up null while encData holds the last recipient tried. With an
     * empty list, both keep their previous values.
     */
    protected void find(PGPEncryptedDataList enc) throws PGPException {
        logger.debug("PGP searching secret key...");

        for (Iterator<?> dataObjects = enc.getEncryptedDataObjects(); dataObjects.hasNext();) {

            encData = (PGPPublicKeyEncryptedData) dataObjects.next();

            logger.trace("PGP trying {}", encData.getKeyID());

            secKey = pgpSec.getSecretKey(encData.getKeyID());
            if (secKey != null) {
                // The key ID is logged as upper-case hexadecimal; for example, ID 0x1a2b prints as
                // "1A2B".
                logger.debug("PGP found secret key {}", (Long.toHexString(encData.getKeyID()).toUpperCase()));
                return;
            }
        }
        logger.warn("PGP did not find secret key");
    }

    public PGPPublicKeyEncryptedData getEncryptedData() {
        return encData;
    }

    public PGPSecretKey getSecretKey() {
        return secKey;
    }
}
