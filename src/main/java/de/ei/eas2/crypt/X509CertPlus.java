/*
 * Bundles a keystore alias with a certificate, and for key entries also its chain and private key,
 * and exposes the subject's CN, O, C and e-mail values. It can be filled in three ways: from an
 * existing chain and key, from a single certificate, or by generating a new RSA key pair with a
 * self-signed certificate. keyCert decides where the certificate is kept. Key entries keep it as
 * chain[0] and leave cert null, while plain certificates keep it in cert and leave chain null.
 * Every constructor ends with setDN, which reads the subject from whichever place applies.
 */
package de.ei.eas2.crypt;

import de.ei.commons.util.StringUtil;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class X509CertPlus {
    private String alias = null;
    private X509Certificate cert = null;
    private Certificate[] chain = null;
    private PrivateKey key = null;
    /**
     * True when the certificate is held in chain rather than in cert; setDN relies on it to pick
     * the right field.
     */
    private boolean keyCert = false;
    private X509DN dn = null;

    public X509CertPlus(final String alias, final Certificate[] chain, final PrivateKey key) {
        this.alias = alias;
        this.chain = chain;
        this.key = key;
        keyCert = true;
        setDN();
    }

    public X509CertPlus(final String alias, final X509Certificate cert) {
        this(alias, cert, false);
    }

    /**
     * With forcePrivate, the certificate is stored as a one-element chain with no private key, so
     * isKeyCert is true while getKey and getCert both return null.
     */
    public X509CertPlus(final String alias, final X509Certificate cert, final boolean forcePrivate) {
        this.alias = alias;
        if (forcePrivate) {
            chain = new Certificate[1];
            chain[0] = cert;
            key = null;
            keyCert = true;
        }
        else {
            this.cert = cert;
        }
        setDN();
    }

    /**
     * The key pair is always RSA from the BC provider with keylen bits. algorithm names only the
     * signature algorithm given to JcaContentSignerBuilder. The dn string serves as both subject
     * and issuer, so the certificate signs itself.
     */
    public X509CertPlus(
            final String alias,
            final String algorithm,
            final String dn,
            final int keylen,
            final Date validFrom,
            final Date validTo
    ) throws NoSuchAlgorithmException,
    		 NoSuchProviderException,
    		 OperatorCreationException,
    		 CertificateException {
        super();

        // Both guards run before any field is set, so an empty algorithm or alias throws
        // IllegalArgumentException before any key is generated.
        algorithmExistsGuard(algorithm);
        aliasExistsGuard(alias);

        this.alias = alias;

        // Generator key pair
        KeyPairGenerator kpGen;
            kpGen = KeyPairGenerator.getInstance("RSA", "BC");
            kpGen.initialize(keylen, new SecureRandom());

            final KeyPair kp = kpGen.generateKeyPair();

            // create a self-signed certificate
            final X500Name name = new X500Name(dn);
            final PublicKey pubKey = kp.getPublic();
            // The serial is the current time in milliseconds since the epoch.
            final BigInteger serial = BigInteger.valueOf(System.currentTimeMillis());

    		final X509v3CertificateBuilder v3CertGen = new JcaX509v3CertificateBuilder(name,
                                        																				 serial,
                                        																				 validFrom,
                                        																				 validTo,
                                        																				 name,
                                        																				 pubKey);

            final X509CertificateHolder certHolder = v3CertGen.build(new JcaContentSignerBuilder(algorithm).setProvider("BC").build(kp.getPrivate()));

            final JcaX509CertificateConverter conv = new JcaX509CertificateConverter();
            conv.setProvider("BC");

            final X509Certificate[] certChain = new X509Certificate[1];
            certChain[0] = conv.getCertificate(certHolder);
            chain = certChain;
            key = kp.getPrivate();
            keyCert = true;
            setDN();
    }

    private void aliasExistsGuard(final String aliasName) {
        if (StringUtil.isEmpty(aliasName)) {
            throw new IllegalArgumentException("Parameter alias is required.");
        }
    }

    private void algorithmExistsGuard(final String algorithm) {
        if (StringUtil.isEmpty(algorithm)) {
            throw new IllegalArgumentException("Parameter algorithm is required.");
        }
    }

    /**
     * Requires the selected certificate to be non-null. For key entries, chain[0] must be an
     * X509Certificate or the cast fails.
     */
    private void setDN() {
    		X509Certificate c = null;
        if (keyCert) {
            c = (X509Certificate) chain[0];
        }
        else {
            c = cert;
        }

        final String dnStr = c.getSubjectX500Principal().getName();
        dn = new X509DN(dnStr);
    }

    public void setAlias(final String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Null for key entries, whose certificate is chain[0] instead.
     */
    public X509Certificate getCert() {
        return cert;
    }

    public Certificate[] getChain() {
        return chain;
    }

    public PrivateKey getKey() {
        return key;
    }

    /**
     * Returns null when the subject has no such attribute, because X509DN leaves unmatched fields
     * null.
     */
    public String getDnCN() {
        return dn.getDnCN();
    }

    public String getDnO() {
        return dn.getDnO();
    }

    public String getDnC() {
        return dn.getDnC();
    }

    public String getDnEMAIL() {
        return dn.getDnEMAIL();
    }

    public boolean isKeyCert() {
        return keyCert;
    }
}
