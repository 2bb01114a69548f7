/*
 * Background check run that decides whether the local PGP key may be copied to a chosen server. It
 * connects, checks the server's SMTP license, loads the remote key list and compares the local key
 * against it, stopping at the first failure. Each stage reports through the update callback, and
 * every ending path calls the all-done callback with a success flag and any exception. Because the
 * callbacks are static, the latest registered dialog receives the results of every checker.
 */
package de.ei.eas2.gui.c2r.pgp;

import de.ei.eas2.common.ClientServerSyncer;
import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.RestartableThread;
import de.ei.eas2.crypt.pgp.PgpKey;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.gui.c2r.ClientServerIO;
import de.ei.eas2.gui.c2r.ConnectionChecker;
import de.ei.eas2.gui.c2r.TestCategory;
import de.ei.eas2.gui.c2r.TestResult;
import de.ei.eas2.object.EAS2Srv;

import java.io.IOException;
import java.util.HashMap;
import java.util.function.BiConsumer;

public class PlausiChecker extends RestartableThread
{
	private static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());
	private EAS2Srv remoteServer = null;
	private ConnectionFactory.ConfigurationSession cfgSession = null;
	/**
	 * Keys are indexed by name and by email so the key check can look up each separately; a later
	 * key with the same name or email replaces an earlier one.
	 */
	private HashMap<String,PgpKey> remotePgpKeysByName = new HashMap<String,PgpKey>();
	private HashMap<String,PgpKey> remotePgpKeysByEmail = new HashMap<String,PgpKey>();
	/**
	 * When set, the key check passes without comparing anything.
	 */
	private boolean ignorePgpKeyError = false;

	private PgpKey localPgpKey = null;
	
	
	private static Runnable resetState = null;
	private static BiConsumer<Boolean, Exception> allDone = null;
	private static BiConsumer<TestCategory, TestResult> updateTestState = null;


	PlausiChecker(EAS2Srv remoteServer, PgpKey localPgpKey)
	{
		this.remoteServer = remoteServer;
		this.localPgpKey = localPgpKey;
	}


	static void registerResetStateAction(Runnable resetStateAction)
	{
		resetState = resetStateAction;
	}


	static void registerAllDoneCallback(BiConsumer<Boolean, Exception> allChecksDone)
	{
		allDone = allChecksDone;
	}
	
	
	static void registerUpdateTestStateCallback(BiConsumer<TestCategory, TestResult> updateState)
	{
		updateTestState = updateState;
		// Passing the same callback on lets the connection check report its own state to the
		// dialog.
		ConnectionChecker.registerUpdateTestStateCallback(updateState);
	}
	
	
	
	void setIgnorePgpkeyError(boolean value)
	{
		ignorePgpKeyError = value;
	}
	

	/**
	 * Null until run has connected successfully.
	 */
	ConnectionFactory.ConfigurationSession getConfigurationSession()
	{
		return cfgSession;
	}
	
	
	@Override
	public void run()
	{
		// Resetting happens before connecting, so labels from a previous run are cleared first.
		if (resetState != null) resetState.run();

		// setup /use connection
		cfgSession = ConnectionChecker.checkServerConnect(remoteServer);
		// A null session ends the run as failed before any later stage.
		if (cfgSession==null)
		{
			allDone.accept(Boolean.FALSE, null);
			return;
		}
		
		// smtp required on remote?
		boolean smtpCapabilityCheckOk = checkSmtpCapability();
		if (!smtpCapabilityCheckOk)
		{
			allDone.accept(Boolean.FALSE, null);
			return;
		}
		
		// get remote pgp keys
		try
		{
			PgpKey[] remotePgpKeys = ClientServerIO.getPgpKeyList(cfgSession);
			for (PgpKey key : remotePgpKeys) remotePgpKeysByName.put(key.getName(), key);
			for (PgpKey key : remotePgpKeys) remotePgpKeysByEmail.put(key.getEmail(), key);
		}
		catch(IOException | DbObject.LoadObjectException e)
		{
			// Load failures are passed on so the dialog can show the exception.
			allDone.accept(Boolean.FALSE, e);
			return;			
		}
		
		// local pgp key exists on remote?
		boolean pgpKeyCheckOK = handlePgpKeyCheck();
		if (!pgpKeyCheckOK)
		{
			allDone.accept(Boolean.FALSE, null);
			return;
		}
		

		allDone.accept(Boolean.TRUE, null);
	}

	
	
	/**
	 * Reports under the compatibility category and passes only if the server's syncer reports an
	 * SMTP license.
	 */
	private boolean checkSmtpCapability()
	{
		TestResult res = new TestResult();
	
		ClientServerSyncer remoteServerCss = cfgSession.srvCss;
		if (!remoteServerCss.isLicenseSmtp())
		{
			res.setOk(false);
			res.setErrorMessage(msg.getString("Gui.DialogCopy2Remote.SmtpFeatureMissing"));
			updateTestState.accept(TestCategory.Compatibility, res);
			return false;
		}
		
		res.setOk(true);
		updateTestState.accept(TestCategory.Compatibility, res);
		return true;
	}
	
	
	/**
	 * Compares the local key with the remote maps and reports from the finally block, so every
	 * path, including early returns, updates the PGP key label. Only a key absent by both name and
	 * email passes. Example: the local key has name N and email E, and the remote holds a key
	 * named M with email E. The name lookup misses and the email lookup hits, so the status is
	 * FoundOnRemoteByEmailButNameDiffers and the check fails.
	 */
	private boolean handlePgpKeyCheck()
	{
		PgpKeyCheckResult res = new PgpKeyCheckResult();
		res.setLocalPgpKey(localPgpKey);
		try
		{
			// With no local key, or with errors ignored, the check passes and no status is set.
			if ((localPgpKey == null) || (ignorePgpKeyError) )
			{
				res.setOk(true);
				return true;
			}
			
			PgpKey remotePgpKeyByName = remotePgpKeysByName.get(res.getLocalKeyName());
			if (remotePgpKeyByName == null)
			{
				PgpKey remotePgpKeyByEmail = remotePgpKeysByEmail.get(res.getLocalKeyEmail());
				if (remotePgpKeyByEmail == null)
				{
					res.setCheckStatus(PgpKeyCheckResult.PgpKeyCheckStatus.NotFoundOnRemote);
					res.setOk(true);
					return true;
				}
				
				res.setRemotePgpKey(remotePgpKeyByEmail);
				res.setCheckStatus(PgpKeyCheckResult.PgpKeyCheckStatus.FoundOnRemoteByEmailButNameDiffers);
				res.setErrorMessage(msg.getString("Gui.DialogCopy2Remote.MsgPgpKeyExistsNameDiffers") + ": " + res.getRemoteKeyName() + " / " + res.getRemoteKeyEmail());
				res.setOk(false);
				return false;
			}
			
			res.setRemotePgpKey(remotePgpKeyByName);
			if (!res.getLocalKeyEmail().equals(res.getRemoteKeyEmail()))
			{
				res.setCheckStatus(PgpKeyCheckResult.PgpKeyCheckStatus.FoundOnRemoteByNameButEmailDiffers);
				res.setErrorMessage(msg.getString("Gui.DialogCopy2Remote.MsgPgpKeyExistsEmailDiffers") + ": " + res.getRemoteKeyName() + " / " + res.getRemoteKeyEmail());
				res.setOk(false);
				return false;
			}
			
			// An identical key already on the server also fails the check, which keeps the copy
			// button disabled.
			res.setCheckStatus(PgpKeyCheckResult.PgpKeyCheckStatus.FoundOnRemote);
			res.setErrorMessage(msg.getString("Gui.DialogCopy2Remote.MsgPgpKeyExists") + ": " + res.getRemoteKeyName() + " / " + res.getRemoteKeyEmail());
			res.setOk(false);
			return false;
		}
		finally
		{
			updateTestState.accept(TestCategory.PgpKey, res);
		}
		
	}
	
}
