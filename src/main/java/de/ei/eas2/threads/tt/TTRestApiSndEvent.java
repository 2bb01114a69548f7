/*
 * Builds an "EAS2_REST_API_SEND" event, without insert and without a partner, from the attributes
 * of a REST send request. A static helper fills a sending-direction Transaction from the map
 * before the superclass constructor runs, and prepareJSON runs last.
 */
package de.ei.eas2.threads.tt;

import de.ei.eas2.db.Transaction;
import de.ei.eas2.rest.service.out.TransactionSendAttribute;

import java.util.Map;

class TTRestApiSndEvent extends TTEvent {
	private static final long serialVersionUID = 1L;

	TTRestApiSndEvent(Map<TransactionSendAttribute, Object> transactionSendAttributes) {
		super(buildTransaction(transactionSendAttributes), null);

		setInsertFlag(false);
		setType("EAS2_REST_API_SEND");

		prepareJSON();
	}

	private static Transaction buildTransaction(Map<TransactionSendAttribute, Object> transactionSendAttributes) {
		final Transaction t = new Transaction();
		t.setDir("S");

		t.setPid((String) transactionSendAttributes.get(TransactionSendAttribute.P_INT_ID));
		// AS2FROM is stored as myid and AS2TO as hisid, the reverse of the REST receive mapping.
		t.setMyid((String) transactionSendAttributes.get(TransactionSendAttribute.AS2FROM));
		t.setHisid((String) transactionSendAttributes.get(TransactionSendAttribute.AS2TO));
		t.setDocid((String) transactionSendAttributes.get(TransactionSendAttribute.DOC_ID));
		t.setOrgDocid((String) transactionSendAttributes.get(TransactionSendAttribute.ORG_DOC_ID));

		// DRY_RUN is read as a Boolean, unlike the string form on receive; any other type throws
		// ClassCastException, and a missing value gives 0.
		final Boolean dryRun = (Boolean) transactionSendAttributes.get(TransactionSendAttribute.DRY_RUN);
		t.setDryrun(getIntFromBoolean(dryRun));

		t.setM_ccadr((String) transactionSendAttributes.get(TransactionSendAttribute.M_CCADR));
		t.setM_bccadr((String) transactionSendAttributes.get(TransactionSendAttribute.M_BCCADR));
		t.setM_reply((String) transactionSendAttributes.get(TransactionSendAttribute.M_REPLY));

		return t;
	}

	private static int getIntFromBoolean(Boolean bool) {
		if (bool != null) {
			return bool.booleanValue() ? 1 : 0;
		}
		return 0;
	}
}
