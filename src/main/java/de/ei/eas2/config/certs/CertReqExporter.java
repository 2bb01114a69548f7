/*
 * Builds a certification request from the keystore stored under the command's alias and sends it
 * to the client as a byte count followed by the raw bytes.
 */
package de.ei.eas2.config.certs;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

/**
		Exports a certificate request
*/

public class CertReqExporter extends ConfigCommandRunner
{
    private final KeystoreTemplate keystoreOperations = new KeystoreTemplate();

    public CertReqExporter(IOHandler h, String commandString)
    {
        super(h,commandString);
    }
    
    public void run()
    {
        String alias = commandTokens[1];

        try
        {
            byte[] bytes = keystoreOperations.getCertificationRequest(db.getAs2KeyStore4Alias(alias), alias);
            h.writeString(String.valueOf(bytes.length));
            // The client's reply is read and ignored; it is the go-ahead before the payload.
            h.readString();
            h.writeFile(bytes);
        } catch (IOException ex)
        {
            throw new CommandRunnerException(ex);
        }
    }
}
