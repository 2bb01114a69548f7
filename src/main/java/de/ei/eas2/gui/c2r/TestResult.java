/*
 * Carries the outcome of one check, an ok flag plus an error message, as the state details a
 * YStateHoldingLabel holds.
 */
package de.ei.eas2.gui.c2r;

import de.ei.eas2.gui.y.YStateHoldingLabel;

public class TestResult implements YStateHoldingLabel.StateDetails {
	private boolean ok;
	private String errorMessage;
	
	public void setOk(boolean ok) {
		this.ok = ok;
	}

	public boolean isOk() {
		return ok;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
