/*
 * Sends the local PGP key to the remote server over an already open configuration session and
 * wraps either the server's reply or the I/O failure in a CopyResult.
 */
package de.ei.eas2.gui.c2r.pgp;

import de.ei.eas2.crypt.pgp.PgpKey;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.gui.c2r.ClientServerIO;
import de.ei.eas2.gui.c2r.CopyResult;
import de.ei.eas2.gui.y.YStateHoldingLabel;

import java.io.IOException;

public class PgpKeyCopyHandler
{
	
	private ConnectionFactory.ConfigurationSession cfgSession;
	private YStateHoldingLabel stateLabel;


	public PgpKeyCopyHandler(ConnectionFactory.ConfigurationSession cfgSession, YStateHoldingLabel stateLabel)
	{
		this.cfgSession = cfgSession;
		this.stateLabel = stateLabel;
	}
	
	
	public CopyResult copyPgpKeyToRemote()
	{
		assert cfgSession != null : "no configuration session present - check constructor call!";
		
		CopyResult res = new CopyResult();
		try
		{
			// The cast holds because the checker always reports a PgpKeyCheckResult under the PGP
			// key category, which is what updates this label.
			PgpKeyCheckResult checkResult = (PgpKeyCheckResult) stateLabel.getStateDetails();
			PgpKey localPgpKey = checkResult.getLocalPgpKey();
			res.setMessageFromRemote(ClientServerIO.addPgpKeyToRemote(cfgSession, localPgpKey));
		}
		catch(IOException e)
		{
			// The failure is stored in the result instead of propagating, so the caller always
			// gets a result to show.
			res.setException(e);
			
		}
		return res;
	}
}
