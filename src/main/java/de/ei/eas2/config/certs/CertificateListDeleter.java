package de.ei.eas2.config.certs;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.sql.SQLException;

/**
		Deletes all certificates from the DB
*/

public class CertificateListDeleter extends ConfigCommandRunner
{
    public CertificateListDeleter(IOHandler h, String commandString)
    {
        super(h, commandString);
    }
    
    @Override
    public void run()
    {

        try
        {
            String answer="OK";

            try
            {
                db.delAllCerts();
            }

            catch (SQLException e)
            {
                // An SQL failure becomes the answer text, flattened to one line. Only I/O errors
                // abort the command.
                answer=e.getMessage().replace('\n',' ');
            }

            h.writeString(answer);
        } catch (IOException e)
        {
            throw new CommandRunnerException(e);
        }
    }
}
