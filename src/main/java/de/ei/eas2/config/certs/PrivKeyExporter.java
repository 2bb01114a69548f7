/*
 * Exports the private key and certificate of an alias from its stored keystore and sends them with
 * the same length, acknowledgement, payload exchange as the other exporters.
 */
package de.ei.eas2.config.certs;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

/**
	Sends the private key of a certificate to the client
*/

public class PrivKeyExporter extends ConfigCommandRunner
{
    private final KeystoreTemplate keystoreOperations = new KeystoreTemplate();

    public PrivKeyExporter(IOHandler h, String commandString)
    {
        super(h, commandString);
    }
    
    public void run()
    {
        String alias = commandTokens[1];
        String password = null;

        // The password token is optional; without it null is passed to the export.
        if (commandTokens.length > 2)
        {
            password = commandTokens[2];
        }

        try
        {
            byte[] bytes;

            try
            {
                bytes = keystoreOperations.exportPrivateKeyCertificate(db.getAs2KeyStore4Alias(alias), alias, password);
            } catch (KeystoreTemplate.KeyStoreOperationException ex)
            {
                // A failed export is reported as a zero-length payload rather than an error.
                bytes = new byte[0];
            }

            h.writeString(String.valueOf(bytes.length));
            h.readString();
            h.writeFile(bytes);
        } catch (IOException e)
        {
            throw new CommandRunnerException(e);
        }
    }
}
