/*
 * Loads the keystore stored for an alias, takes the certificate under that alias and sends its
 * encoded bytes to the client using the length, acknowledgement, payload exchange.
 */
package de.ei.eas2.config.certs;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateEncodingException;

/**
		Exports the encoded certificate of an alias to the client
*/

public class PubKeyExporter extends ConfigCommandRunner
{
    private final KeystoreTemplate keystoreOperations = new KeystoreTemplate();

    public PubKeyExporter(IOHandler h, String commandString)
    {
        super(h, commandString);
    }

    @Override
    public void run()
    {
        String alias = commandTokens[1];

        try
        {
            byte[] bytes = null;

            try
            {
                KeyStore keyStore = keystoreOperations.readKeystore(db.getAs2KeyStore4Alias(alias));
                bytes = keyStore.getCertificate(alias).getEncoded();
            } catch(IllegalArgumentException | CertificateEncodingException | KeyStoreException ex)
            {
                bytes = new byte[0];
            }

            // The length goes first so the client knows how many bytes to expect from writeFile.
            h.writeString(String.valueOf(bytes.length));
            h.readString();
            h.writeFile(bytes);

        } catch (IOException e)
        {
            throw new CommandRunnerException(e);
        }
    }
}
