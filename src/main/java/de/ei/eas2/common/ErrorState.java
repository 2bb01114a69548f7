/*
 * Collects independent failure flags, each false until its setter is called, plus a free-text
 * error message; hasError reports whether any flag is set.
 */
package de.ei.eas2.common;

public class ErrorState {
	/**
	 * The fields are package-private, so classes in this package can set them without the setters.
	 */
	boolean decompressErr = false;
	boolean decryptErr = false;
	boolean verifyErr = false;
	boolean duplicateErr = false;
	boolean partnerErr = false;
	boolean partnerDisabledErr = false;
	boolean unknownSMimeType = false;
	boolean procExecErr = false;
	/**
	 * Stays null until it is set, and hasError does not look at it.
	 */
	String errorMessage;

	public boolean isDecompressErr() {
		return decompressErr;
	}

	public void setDecompressErr(boolean decompressErr) {
		this.decompressErr = decompressErr;
	}

	public boolean isDecryptErr() {
		return decryptErr;
	}

	public void setDecryptErr(boolean decryptErr) {
		this.decryptErr = decryptErr;
	}

	public boolean isVerifyErr() {
		return verifyErr;
	}

	public void setVerifyErr(boolean verifyErr) {
		this.verifyErr = verifyErr;
	}

	public boolean isDuplicateErr() {
		return duplicateErr;
	}

	public void setDuplicateErr(boolean duplicateErr) {
		this.duplicateErr = duplicateErr;
	}

	public boolean isPartnerErr() {
		return partnerErr;
	}

	public void setPartnerErr(boolean partnerErr) {
		this.partnerErr = partnerErr;
	}

	public boolean isPartnerDisabledErr() {
		return partnerDisabledErr;
	}

	public void setPartnerDisabledErr(boolean partnerDisabledErr) {
		this.partnerDisabledErr = partnerDisabledErr;
	}

	public boolean isUnknownSMimeType() {
		return unknownSMimeType;
	}

	/**
	 * The parameter name differs from the field, but this sets unknownSMimeType.
	 */
	public void setUnknownSMimeType(boolean unknownMimeType) {
		this.unknownSMimeType = unknownMimeType;
	}

	public boolean isProcExecErr() {
		return procExecErr;
	}

	public void setProcExecErr(boolean procExecErr) {
		this.procExecErr = procExecErr;
	}


	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	/**
	 * True as soon as any one of the eight flags is true, so a message set without a flag still
	 * yields false.
	 */
	public boolean hasError() {
		return 
				decompressErr || 
				decryptErr ||
				verifyErr ||
				duplicateErr ||
				partnerErr ||
				partnerDisabledErr ||
				unknownSMimeType ||
				procExecErr;
	}
}
