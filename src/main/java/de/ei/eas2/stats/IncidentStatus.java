package de.ei.eas2.stats;

import de.ei.eas2.db.MailSrvStatus;
import de.ei.eas2.db.PartnerStatus;

/**
 * Result of a status update: which status object changed and whether it went down, came up or
 * stayed unchanged.
 */
public class IncidentStatus {

	public enum IncidentStatusChange {systemWentDown,systemWentUp,unchanged};

	/**
	 * Set only when the partner status changed state; otherwise stays null.
	 */
	private PartnerStatus partnerStatus = null;
	private MailSrvStatus mailSrvStatus = null;
	private IncidentStatusChange incidentStatusChange=IncidentStatusChange.unchanged;
	
	
	protected void setPartnerStatus(PartnerStatus partnerStatus) {
		this.partnerStatus = partnerStatus;
	}
	
	public PartnerStatus getPartnerStatus() {
		return partnerStatus;
	}
	
	public void setMailSrvStatus(MailSrvStatus mailSrvStatus) {
		this.mailSrvStatus = mailSrvStatus;
	}
	
	public MailSrvStatus getMailSrvStatus() {
		return mailSrvStatus;
	}
	
	protected void setIncidentStatusChange(IncidentStatusChange incidentStatusChange) {
		this.incidentStatusChange = incidentStatusChange;
	}
	
	/**
	 * @return true if the system went down (new incident)
	 */
	public boolean isNewIncident() { 
		// True only on the transition to down, not for every failure while already down.
		return (incidentStatusChange == IncidentStatusChange.systemWentDown);
	}

	/**
	 * Inquiry for system up event.
	 * @return true if the server recovered from an incident (implies that system was in down state
	 *         before) 
	 */
	public boolean hasRecoveredFromIncident() { 
		return (incidentStatusChange == IncidentStatusChange.systemWentUp);
	}
}
