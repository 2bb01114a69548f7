/*
 * Periodically walks every certificate row in the database, loads the keystore stored with each
 * one and asks KeystoreTemplate whether the certificate under its alias is close to expiry. A
 * critical result sends an operator mail. The schedule comes from the properties, and a threshold
 * of "off" overrides it so the base class never registers the thread. A failure on one certificate
 * is logged and the loop continues with the next.
 */
package de.ei.eas2.threads.scheduled;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.omail.OperatorMailCreator;
import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.Database;

import java.io.IOException;
import java.security.KeyStore;
import java.sql.SQLException;

/**
 * checks the certificate validity continously
 */
public class CertValidityChecker extends SchedulableThread {
	private Database db;
	private final KeystoreTemplate keystoreOperations = new KeystoreTemplate();
	
	public CertValidityChecker() {
		super("certificate validity check");
		super.setScheduledTimes(PropertyReader.getCertValidCheck());
		
		// A threshold of "off" forces the schedule to "off" and returns before the database handle
		// is created, so schedule() skips this thread.
		String thresholdDays = PropertyReader.getCertValidThresholdDays();
		if (thresholdDays.equals("off")) {
			logger.debug("certificate validity will be switched off");
			super.setScheduledTimes("off");
			return;
		}
		
		db = new Database();
	}
	
	@Override
	public void run() {
		Thread.currentThread().setName("VALCHECK");
		runOnce();
	}
	
	@Override
	public void runOnce() {
		// Proceeds only after schedule() has registered at least one cron pattern.
		if (!isScheduled()) return;
		logger.info("checking certificate validity");
		
		// The condition "1 = 1" selects every certificate row, and try-with-resources closes the
		// iterator even when the loop throws.
		try (Database.As2CertIterator ci = db.selectCerts("1 = 1")) {
			As2Cert c;
			while ((c = ci.next()) != null) {
				// Rows without a stored keystore have nothing to check and are skipped.
				if (c.getKeyStore() == null) continue;
				if (!c.hasKeyStore()) continue;
				
				try {
					KeyStore ks = keystoreOperations.readKeystore(c.getKeyStore());
					KeystoreTemplate.ValidityCheckResult vcr = keystoreOperations.checkCertificateValidity(c.getAlias(), ks);
					
					if (vcr != null && vcr.isStatusCritical()) {
						logger.debug("sending operator mail");
						OperatorMailCreator.createCertificateValidityOperatorMail(c.getAlias(), vcr);
					}
				} catch (Exception e) {
					// Per-certificate failures are caught here, so one unreadable keystore does
					// not stop the check of the remaining rows.
					logger.error("could not check validity of certificate " + c.getAlias(), e);
				}
			}
		} catch (Exception e) {
			logger.error("certificate validity check failed", e);
		}
	}
}
