package de.ei.eas2.stats;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.omail.OperatorMailCreator;
import de.ei.eas2.config.audit.AuditLog;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Auto Disable Facility (ADF): If more than a specified number of consecutive errors occur when trying to send outgoing transmissions,
 * the partner is automatically disabled.
 * 
 * In this list we have one object for each partner (or rather partner id).
 */
class AutoDisableStats {
	
	final static private Logger logger = LoggerFactory.getLogger(AutoDisableStats.class);
	
	private String pid;
	/**
	 * Counts failures since the last success or reset; callers hold this object's lock.
	 */
	private int consecutiveTransferFailures = 0;
	/**
	 * Once set, further failures are ignored until a reset clears it.
	 */
	private boolean disabled = false;
	/**
	 * Read only when the threshold property is configured; otherwise auto-disable stays off and
	 * this value is unused.
	 */
	private static int transferFailureThreshold;
	private static boolean partnerAutoDisable = false;

	private static Database db;

	static {
		if ( PropertyReader.isPartnerDisableThresholdConfigured() ) {
			// A non-numeric threshold throws here, which fails class initialization for every
			// later use.
			transferFailureThreshold = Integer.parseInt(PropertyReader.getPartnerDisableThreshold());
			partnerAutoDisable = true;
		}
		db = new Database();
	}

	AutoDisableStats(String pid) {
		setPid(pid);
	}
	
	void setPid(String pid) {
		this.pid = pid;	
	}
	
	void recordTransferFailure() {
		
		if ( disabled ) {
			// partner is already disabled ... nothing more to do
			return;
		}
		++consecutiveTransferFailures;
		// Strictly greater: with a threshold of 3, the partner is disabled on the 4th consecutive
		// failure.
		if ( partnerAutoDisable && consecutiveTransferFailures > transferFailureThreshold ) {
			try {
				logger.error("too many consecutive failures (more than {}) - disabling partner '{}'", transferFailureThreshold, pid);
				Partner p = db.getPartner(pid);
				// A retry pattern of "-" suppresses disabling, so the count keeps growing and this
				// branch repeats on every later failure.
				if ( "-".equals(p.getRetryPattern()) ) {
					logger.error("retry pattern is set to '-' for this partner - disabling partner suppressed'");
					// in this case we don't want to disable the partner
				} else {
					// Set before the database call, so a failed disable still leaves this object
					// marked disabled and later failures are not counted again.
					disabled = true;
					db.disablePartner(p);
					AuditLog.getInstance().logChangedObject("--automatic--", p, p.getPid());
					OperatorMailCreator.createPartnerDisabledOperatorMail(p, consecutiveTransferFailures, transferFailureThreshold);
				}
			} catch (SQLException e) {
				logger.warn("disable failed");
			}
		}
	}
	
	void recordTransferSuccess() {
		
		// A success arriving after the disable must not clear the flag; only an explicit reset
		// re-arms counting.
		if ( disabled ) {
			// partner was really just disabled ... so don't reset the failure count
			return;
		}
		resetConsecutiveTransferFailureCount();
	}
	
	void resetConsecutiveTransferFailureCount() {
		logger.trace("current consecutive transfer failure count for partner '{}': {} - resetting to 0", pid, consecutiveTransferFailures);
		consecutiveTransferFailures = 0;
		disabled = false;
	}
	
	public String toString() {
		return(pid);
	}
}
