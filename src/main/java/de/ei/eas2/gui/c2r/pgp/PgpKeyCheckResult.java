/*
 * Result of the PGP key check: a TestResult extended with how the local key relates to the remote
 * key list, plus both keys involved. The name and email getters return null when the matching key
 * is unset, so messages can be built without null checks on the keys.
 */
package de.ei.eas2.gui.c2r.pgp;

import de.ei.eas2.crypt.pgp.PgpKey;
import de.ei.eas2.gui.c2r.TestResult;

public class PgpKeyCheckResult extends TestResult
{

	/**
	 * Stays null when the check is skipped because no local key was given or errors are ignored.
	 */
	private PgpKeyCheckStatus checkStatus;
	private PgpKey localPgpKey;
	/**
	 * Set only when a remote key matched by name or by email.
	 */
	private PgpKey remotePgpKey;

	
	public enum PgpKeyCheckStatus
	{
		NotApplicable,
		FoundOnRemote, 
		NotFoundOnRemote,
		FoundOnRemoteByNameButEmailDiffers,
		FoundOnRemoteByEmailButNameDiffers
		
	}
	
	
	public void setCheckStatus(PgpKeyCheckStatus checkStatus)
	{
		this.checkStatus = checkStatus;
	}
	

	public void setLocalPgpKey(PgpKey localPgpKey)
	{
		this.localPgpKey = localPgpKey;
	}
	

	public void setRemotePgpKey(PgpKey remotePgpKey)
	{
		this.remotePgpKey = remotePgpKey;
	}
	

	public PgpKeyCheckStatus getCheckStatus()
	{
		return checkStatus;
	}
	

	public String getLocalKeyName()
	{
		if (localPgpKey!=null) return localPgpKey.getName();
		return null;
	}
	

	public String getLocalKeyEmail()
	{
		if (localPgpKey!=null) return localPgpKey.getEmail();
		return null;
	}


	public PgpKey getLocalPgpKey()
	{
		return localPgpKey;
	}
	

	public String getRemoteKeyName()
	{
		if (remotePgpKey!=null) return remotePgpKey.getName();
		return null;
	}
	

	public String getRemoteKeyEmail()
	{
		if (remotePgpKey!=null) return remotePgpKey.getEmail();
		return null;
	}

	
	public PgpKey getRemotePgpKey()
	{
		return remotePgpKey;
	}
}
