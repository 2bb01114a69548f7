/*
 * Produces detached, ASCII-armored OpenPGP signatures and packages them as MIME attachments. The
 * constructor resolves the signing key once through KeyRingReader from a user ID. Each process
 * call signs one byte array and replaces both results: the armored bytes and a MimeBodyPart named
 * pgp-signature.asc. The getters return the results of the most recent successful process call, or
 * null before the first one.
 */
package de.ei.eas2.crypt.pgp;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;

/**
 * sign data with OpenPGP
 */
public class PgpSigner implements PgpEncoder {

    private byte[] signedRaw = null;
    private MimeBodyPart mbp = null;

    private PGPSecretKey skey = null;

    /**
     * Any failure, including a missing ring or a ring without a signing key, is rethrown as "can't
     * initialize Signer" with the original as its cause. With a null fromUid no lookup happens and
     * skey stays null.
     */
    public PgpSigner(String fromUid) throws PGPException {
        try {
            KeyRingReader krr = new KeyRingReader();

            if (fromUid != null) {
                PgpSecRing secRing;
                secRing = krr.getSecRing(fromUid);
                if (secRing != null) {
                    skey = secRing.getSigningKey();
                }
                if (skey == null) {
                    throw new PGPException("signing key not found");
                }
            }
        } catch (Exception e) {
            throw new PGPException("can't initialize Signer", e);
        }
    }

    @Override
    public void process(byte[] data) throws Exception {
        try {
            // The private key is unlocked on every call with the passphrase the keys are generated with.
            PGPPrivateKey pgpPrivKey = skey.extractPrivateKey(
                    new JcePBESecretKeyDecryptorBuilder().setProvider("BC").build(KeyRingGenerator.PGP_PWD.toCharArray()));

            PGPPublicKey pgpPubKey = skey.getPublicKey();

            // The signature hash is SHA-256, while the public-key algorithm is taken from the
            // signing key itself.
            PGPSignatureGenerator sGen = new PGPSignatureGenerator(
                    new JcaPGPContentSignerBuilder(pgpPubKey.getAlgorithm(), PGPUtil.SHA256));

            // BINARY_DOCUMENT signs the bytes exactly as given, without line-ending normalisation,
            // so callers must pass the exact bytes the verifier will hash.
            sGen.init(PGPSignature.BINARY_DOCUMENT, pgpPrivKey);

            PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();

            // only the first user id is added as signer
            for (Iterator<?> it = pgpPubKey.getUserIDs(); it.hasNext();) {
                spGen.addSignerUserID(false, (String) it.next());
                sGen.setHashedSubpackets(spGen.generate());
                break;
            }

            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            ArmoredOutputStream aOut = new ArmoredOutputStream(bOut);


            sGen.update(data);
            sGen.generate().encode(aOut);

            // Closing the armored stream writes the armor checksum and footer. Reading bOut before
            // this would return an incomplete armor block.
            aOut.close();
            signedRaw = bOut.toByteArray();

            // create MimeBodyPart
            InternetHeaders headers = new InternetHeaders();
            headers.addHeader("Content-Type", "application/pgp-signature; name=pgp-signature.asc");
            headers.addHeader("Content-Disposition", "attachment; filename=pgp-signature.asc");

            // The part's content is the armored signature text, labelled with the PGP/MIME
            // signature content type.
            mbp = new MimeBodyPart(headers, signedRaw);
        } catch (Exception e) {
            // Every failure inside process, including a null skey, is reported as "signing error"
            // with its cause.
            throw new PGPException("signing error", e);
        }
    }

    @Override
    public byte[] getRawProcessingResult() {
        return signedRaw;
    }

    @Override
    public MimeBodyPart getMimeBodyPart() {
        return mbp;
    }
}
