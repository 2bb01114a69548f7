/*
 * Sends the raw keystore bytes stored for an alias to the client as a length, an ignored
 * acknowledgement read, then the bytes.
 */
package de.ei.eas2.config.certs;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

/**
		Returns the keystore stored for an alias
*/

public class KeystoreReader extends ConfigCommandRunner
{
    public KeystoreReader(IOHandler h, String commandString)
    {
        super(h,commandString);
    }
    
    public void run()
    {
        String alias = commandTokens[1];

        try
        {
            byte[] bytes = db.getAs2KeyStore4Alias(alias);

            // A missing keystore is sent as length 0 with an empty payload, so the exchange still
            // completes.
            if (bytes == null)
            {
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
