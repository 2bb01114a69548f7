/*
 * Builds an "EAS2_REST_API_SEND_MDN" event from an MDN document. A receiving-direction Transaction
 * carries the message id and the error text as its description, and the MDN body becomes a generic
 * attribute before prepareJSON runs.
 */
package de.ei.eas2.threads.tt;

import de.ei.eas2.db.Transaction;
import de.ei.eas2.rest.service.out.mdn.TransactionMdnDocument;

class TTRestApiSndMdnEvent extends TTEvent {
    private static final long serialVersionUID = 1L;

	TTRestApiSndMdnEvent(TransactionMdnDocument transactionMdnDocument) {
		super(buildTransaction(transactionMdnDocument), null);

		setInsertFlag(false);
		setType("EAS2_REST_API_SEND_MDN");

		addGenericAttribute("EAS2_MDN_BODY_TEXT", transactionMdnDocument.getMdnBody());

		prepareJSON();
	}

	private static Transaction buildTransaction(TransactionMdnDocument transactionMdnDocument) {
		final Transaction t = new Transaction();
		t.setDir("R");
		t.setMsgid(transactionMdnDocument.getMessageId());
		t.setDescr(transactionMdnDocument.getErrorText());

		return t;
	}
}
