package de.ei.eas2.crypt.algo;

import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;

/**
 * This class provides methods to
 *     <ul>
 *         <li>gather the available ciphers</li>
 *         <li>gather the ASN1 OIDs of the ciphers</li>
 *         <li>get the names of algorithms from the OID</li>
 *     </ul>
 */
public class Ciphers
{
    /** ciphers map */
    private static final Map<String, ASN1ObjectIdentifier> cipherMap = new TreeMap<>();
    /** cipher algorithm names by OID */
    private static final Map<String, String> algOidMap = new TreeMap<>();

    // initialize data
    static
    {
        // from ASN1 Object identifiers from org.bouncycastle.cms.CMSAlgorithm
        cipherMap.put("", null);
        // The empty-name entry above maps to null, so getCiphers lists "" as a choice while
        // getAlgorithmOID rejects it with UnsupportedCipherException.
        cipherMap.put("DES-CBC", CMSAlgorithm.DES_CBC);
        cipherMap.put("DES-EDE3-CBC", CMSAlgorithm.DES_EDE3_CBC);
        cipherMap.put("RC2-CBC", CMSAlgorithm.RC2_CBC);
        cipherMap.put("IDEA-CBC", CMSAlgorithm.IDEA_CBC);
        cipherMap.put("CAST5-CBC", CMSAlgorithm.CAST5_CBC);
        cipherMap.put("AES128-CBC", CMSAlgorithm.AES128_CBC);
        cipherMap.put("AES192-CBC", CMSAlgorithm.AES192_CBC);
        cipherMap.put("AES256-CBC", CMSAlgorithm.AES256_CBC);
        cipherMap.put("AES128-CCM", CMSAlgorithm.AES128_CCM);
        cipherMap.put("AES192-CCM", CMSAlgorithm.AES192_CCM);
        cipherMap.put("AES256-CCM", CMSAlgorithm.AES256_CCM);
        cipherMap.put("AES128-GCM", CMSAlgorithm.AES128_GCM);
        cipherMap.put("AES192-GCM", CMSAlgorithm.AES192_GCM);
        cipherMap.put("AES256-GCM", CMSAlgorithm.AES256_GCM);
        cipherMap.put("CAMELLIA128-CBC", CMSAlgorithm.CAMELLIA128_CBC);
        cipherMap.put("CAMELLIA192-CBC", CMSAlgorithm.CAMELLIA192_CBC);
        cipherMap.put("CAMELLIA256-CBC", CMSAlgorithm.CAMELLIA256_CBC);
        cipherMap.put("GOST28147-GCFB", CMSAlgorithm.GOST28147_GCFB);
        cipherMap.put("SEED-CBC", CMSAlgorithm.SEED_CBC);

        // from ASN1 Object identifiers
        algOidMap.put(CMSAlgorithm.DES_CBC.getId(), "DES-CBC");
        // Keyed by dotted OID string, the reverse of cipherMap; the empty entry has no counterpart
        // here.
        algOidMap.put(CMSAlgorithm.DES_EDE3_CBC.getId(), "DES-EDE3-CBC");
        algOidMap.put(CMSAlgorithm.RC2_CBC.getId(), "RC2-CBC");
        algOidMap.put(CMSAlgorithm.IDEA_CBC.getId(), "IDEA-CBC");
        algOidMap.put(CMSAlgorithm.CAST5_CBC.getId(), "CAST5-CBC");
        algOidMap.put(CMSAlgorithm.AES128_CBC.getId(), "AES128-CBC");
        algOidMap.put(CMSAlgorithm.AES192_CBC.getId(), "AES192-CBC");
        algOidMap.put(CMSAlgorithm.AES256_CBC.getId(), "AES256-CBC");
        algOidMap.put(CMSAlgorithm.AES128_CCM.getId(), "AES128-CCM");
        algOidMap.put(CMSAlgorithm.AES192_CCM.getId(), "AES192-CCM");
        algOidMap.put(CMSAlgorithm.AES256_CCM.getId(), "AES256-CCM");
        algOidMap.put(CMSAlgorithm.AES128_GCM.getId(), "AES128-GCM");
        algOidMap.put(CMSAlgorithm.AES192_GCM.getId(), "AES192-GCM");
        algOidMap.put(CMSAlgorithm.AES256_GCM.getId(), "AES256-GCM");
        algOidMap.put(CMSAlgorithm.CAMELLIA128_CBC.getId(), "CAMELLIA128-CBC");
        algOidMap.put(CMSAlgorithm.CAMELLIA192_CBC.getId(), "CAMELLIA192-CBC");
        algOidMap.put(CMSAlgorithm.CAMELLIA256_CBC.getId(), "CAMELLIA256-CBC");
        algOidMap.put(CMSAlgorithm.GOST28147_GCFB.getId(), "GOST28147-GCFB");
        algOidMap.put(CMSAlgorithm.SEED_CBC.getId(), "SEED-CBC");
    }


    /**
     * Return the ASN1 object identifier for the specified cipher algorithm name
     *
     * @param name cipher algorithm name
     * @return name OID
     * @throws UnsupportedCipherException if the name is unknown or empty
     */
    public static ASN1ObjectIdentifier getAlgorithmOID(String name) throws UnsupportedCipherException {
        // Keys are matched after upper-casing, so "aes128-cbc" finds "AES128-CBC"; a null name
        // throws NullPointerException before the lookup.
        ASN1ObjectIdentifier oid = cipherMap.get(name.toUpperCase());
        if (oid != null) {
            return oid;
        }
        // Reached for unknown names and for the empty name, whose entry exists but holds null.
        throw new UnsupportedCipherException(name);
    }


    /**
     * Return the algorithm name for the specified OID
     *
     * @param oid algorithm OID
     * @return cipher algorithm name, or the OID itself if unknown
     */
    public static String getAlgorithmName(String oid) {
        // Unknown OIDs fall through and are returned unchanged, so callers always get a printable
        // value.
        String algName = algOidMap.get(oid);
        if (algName != null) {
            return algName;
        }
        return oid;
    }


    /**
     * Return the ciphers
     *
     * @return list of cipher algorithm names
     */
    public static String[] getCiphers() {
        // TreeMap keys come out in ascending string order, so "" is always first and "AES128-CBC"
        // sorts before "CAMELLIA128-CBC".
        return cipherMap.keySet().toArray(new String[0]);
    }


    /**
     * This exception is thrown if an unsupported cipher should be used
     */
    public static class UnsupportedCipherException extends Exception {

        /**
         * Constructor
         *
         * @param algorithmName cipher algorithm name
         */
        public UnsupportedCipherException(String algorithmName) {
            super(algorithmName);
        }
    }
}
