package de.ei.eas2.crypt.algo;

import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;

/**
 * This class contains all supported signature algorithms as ASN1 OIDs
 *
 */
public class SigAlgs
{
    /** signature algorithms map */
    private static final Map<String, ASN1ObjectIdentifier> sigAlgMap = new TreeMap<>();
    /** digest algorithms */
    private static final Map<String, String> algOidMap = new TreeMap<>();
    /** encryption algorithms of signatures */
    private static final Map<String, String> encryptionOidMap = new TreeMap<>();

    // initialize data
    static
    {
        // from PKCS object identifiers
        sigAlgMap.put("", null);
        // Like the cipher table, the "" entry above maps to null and appears first in
        // getSignatureAlgorithms.
        sigAlgMap.put("MD2withRSA", PKCSObjectIdentifiers.md2WithRSAEncryption);
        sigAlgMap.put("MD5withRSA", PKCSObjectIdentifiers.md5WithRSAEncryption);
        sigAlgMap.put("SHA1withRSA", PKCSObjectIdentifiers.sha1WithRSAEncryption);
        sigAlgMap.put("SHA224withRSA", PKCSObjectIdentifiers.sha224WithRSAEncryption);
        sigAlgMap.put("SHA256withRSA", PKCSObjectIdentifiers.sha256WithRSAEncryption);
        sigAlgMap.put("SHA384withRSA", PKCSObjectIdentifiers.sha384WithRSAEncryption);
        sigAlgMap.put("SHA512withRSA", PKCSObjectIdentifiers.sha512WithRSAEncryption);
        sigAlgMap.put("SHA512(224)withRSA", PKCSObjectIdentifiers.sha512_224WithRSAEncryption);
        sigAlgMap.put("SHA512(256)withRSA", PKCSObjectIdentifiers.sha512_256WithRSAEncryption);

        // RSASSA-PSS signatures
        sigAlgMap.put("SHA1withRSAANDMGF1", PKCSObjectIdentifiers.id_RSASSA_PSS);
        // All PSS names share the single id_RSASSA_PSS OID, so the hash is not recoverable from
        // the OID; a reverse lookup by OID cannot tell these five apart.
        sigAlgMap.put("SHA224withRSAANDMGF1", PKCSObjectIdentifiers.id_RSASSA_PSS);
        sigAlgMap.put("SHA256withRSAANDMGF1", PKCSObjectIdentifiers.id_RSASSA_PSS);
        sigAlgMap.put("SHA384withRSAANDMGF1", PKCSObjectIdentifiers.id_RSASSA_PSS);
        sigAlgMap.put("SHA512withRSAANDMGF1", PKCSObjectIdentifiers.id_RSASSA_PSS);

        // from TeleTrusT algorithms
        sigAlgMap.put("RIPEMD128withRSA", TeleTrusTObjectIdentifiers.rsaSignatureWithripemd128);
        // TreeMap ordering is case-sensitive, so "RIPEMD..." sorts before "SHA..." but
        // "MD2withRSA" lands before them too.
        sigAlgMap.put("RIPEMD160withRSA", TeleTrusTObjectIdentifiers.rsaSignatureWithripemd160);
        sigAlgMap.put("RIPEMD256withRSA", TeleTrusTObjectIdentifiers.rsaSignatureWithripemd256);

        // digest algorithms
        algOidMap.put(NISTObjectIdentifiers.id_sha224.getId(), "SHA-224");
        // Keys are dotted OID strings, matched exactly; no normalization is applied to lookups.
        algOidMap.put(NISTObjectIdentifiers.id_sha256.getId(), "SHA-256");
        algOidMap.put(NISTObjectIdentifiers.id_sha384.getId(), "SHA-384");
        algOidMap.put(NISTObjectIdentifiers.id_sha512.getId(), "SHA-512");
        algOidMap.put(NISTObjectIdentifiers.id_sha512_224.getId(), "SHA-512(224)");
        algOidMap.put(NISTObjectIdentifiers.id_sha512_256.getId(), "SHA-512(256)");
        algOidMap.put(PKCSObjectIdentifiers.md2.getId(), "MD2");
        algOidMap.put(PKCSObjectIdentifiers.md5.getId(), "MD5");
        // SHA1 comes from the OIW arc, not NIST, and is named without a hyphen unlike the SHA-2
        // entries.
        algOidMap.put(OIWObjectIdentifiers.idSHA1.getId(), "SHA1");
        algOidMap.put(TeleTrusTObjectIdentifiers.ripemd128.getId(), "RIPEMD-128");
        algOidMap.put(TeleTrusTObjectIdentifiers.ripemd160.getId(), "RIPEMD-160");
        algOidMap.put(TeleTrusTObjectIdentifiers.ripemd256.getId(), "RIPEMD-256");

        // encryption algorithms of signatures
        encryptionOidMap.put(PKCSObjectIdentifiers.rsaEncryption.getId(), "RSA");
        // Only these two signature encryption OIDs are named; any other returns the OID itself.
        encryptionOidMap.put(PKCSObjectIdentifiers.id_RSASSA_PSS.getId(), "RSASSA-PSS");
    }


    /**
     * Return the algorithm name for the specified OID
     *
     * @param oid unique algorithm identifier 
     * @return digest algorithm name, or the OID itself if unknown
     */
    public static String getDigestAlgorithmName(String oid) {
        // Unknown or null OIDs return the argument unchanged; TreeMap.get rejects null with
        // NullPointerException.
        String algName = algOidMap.get(oid);
        if (algName != null) {
            return algName;
        }
        return oid;
    }


    /**
     * Return the encryption algorithm name for the specified OID
     *
     * @param oid unique algorithm identifier
     * @return encryption algorithm name, or the OID itself if unknown
     */
    public static String getEncryptionAlgorithmName(String oid) {
        // Same fall-through as getDigestAlgorithmName: the OID string is returned when no name is
        // mapped.
        String algName = encryptionOidMap.get(oid);
        if (algName != null) {
            return algName;
        }
        return oid;
    }


    /**
     * Return the gathered signature algorithms
     *
     * @return list of signature algorithm names
     */
    public static String[] getSignatureAlgorithms() {
        // Includes the leading "" entry, so callers see one more name than there are usable
        // algorithms.
        return sigAlgMap.keySet().toArray(new String[0]);
    }


    /**
     * This exception is thrown if an unsupported signature algorithm should be used
     */
    public static class UnsupportedAlgorithmException extends Exception {

        /**
         * Constructor
         *
         * @param algorithmId algorithm id
         */
        public UnsupportedAlgorithmException(String algorithmId) {
            super(algorithmId);
        }
    }
}
