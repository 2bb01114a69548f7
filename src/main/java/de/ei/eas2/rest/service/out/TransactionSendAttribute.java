/*
 * Keys for the attributes of a send transaction, each flagged as global (for the whole
 * transaction), per-file, or neither. The methods global and forFile filter values by those flags
 * into new sets. FILES, CONTENT and FILENAME have neither flag, so neither method returns them.
 */
package de.ei.eas2.rest.service.out;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

public enum TransactionSendAttribute {

	P_INT_ID(true, false),
	AS2FROM(true, false),
	AS2TO(true, false),
	SUBJECT(true, false),
	DOC_ID(true, false),
	ORG_DOC_ID(true, false),
	REQUEST_DR(true, false),
	PERFORM_ERROR_HANDLING(true, false),
	DR_ADD_MDN_MESSAGE(true, false),
	DRY_RUN(true, false),
	PAYLOAD_IS_EACK(true, false),
	M_CCADR(true, false),
	M_BCCADR(true, false),
	M_REPLY(true, false),
	FILES(false, false),
	AS2NAME(false, true),
	CONTENT_TYPE(false, true),
	CONTENT(false, false),
	FILENAME(false, false);

	/**
	 * Set from the first constructor argument; it is true for P_INT_ID through M_REPLY only.
	 */
	private final boolean global;
	private final boolean file;

	TransactionSendAttribute(boolean global, boolean file) {
		this.global = global;
		this.file = file;
	}

	public static Collection<TransactionSendAttribute> global() {
		// Collecting to a set means callers get no defined order of the returned keys.
		return Arrays.asList(TransactionSendAttribute.values()).stream().filter(attribute -> attribute.global).collect(Collectors.toSet());
	}

	public static Collection<TransactionSendAttribute> forFile() {
		return Arrays.asList(TransactionSendAttribute.values()).stream().filter(attribute -> attribute.file).collect(Collectors.toSet());
	}
	
}
