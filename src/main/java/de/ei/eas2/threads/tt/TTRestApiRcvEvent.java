/*
 * Builds an "EAS2_REST_API_RECV" event, without insert, from the attributes of a REST receive
 * request. Static helpers turn the map into a receiving-direction Transaction and a Partner that
 * holds only the customer number. They run before the superclass constructor, so they cannot use
 * instance state. prepareJSON runs last.
 */
package de.ei.eas2.threads.tt;

import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.rest.service.in.TransactionReceiveAttributes;

import java.util.Map;

class TTRestApiRcvEvent extends TTEvent {
	private static final long serialVersionUID = 1L;

	TTRestApiRcvEvent(Map<TransactionReceiveAttributes, Object> transactionRecvAttributes) {
		super(buildTransaction(transactionRecvAttributes), buildPartner(transactionRecvAttributes));

		setInsertFlag(false);
		setType("EAS2_REST_API_RECV");

		prepareJSON();
	}

	private static Transaction buildTransaction(Map<TransactionReceiveAttributes, Object> transactionRecvAttributes) {
		final Transaction t = new Transaction();
		t.setDir("R");

		// Each value is cast to String, so a value of another type throws ClassCastException,
		// while a missing key gives null.
		final String transId = (String) transactionRecvAttributes.get(TransactionReceiveAttributes.TRANS_ID);
		t.setId(getLongFromString(transId));

		final String errorCode = (String) transactionRecvAttributes.get(TransactionReceiveAttributes.ERRORCODE);
		t.setError(getIntFromString(errorCode));

		t.setPid((String) transactionRecvAttributes.get(TransactionReceiveAttributes.P_INT_ID));
		// AS2FROM is stored as hisid and AS2TO as myid, the reverse of the mapping in the REST
		// send event.
		t.setHisid((String) transactionRecvAttributes.get(TransactionReceiveAttributes.AS2FROM));
		t.setMyid((String) transactionRecvAttributes.get(TransactionReceiveAttributes.AS2TO));
		t.setDocid((String) transactionRecvAttributes.get(TransactionReceiveAttributes.DOC_ID));
		t.setOrgDocid((String) transactionRecvAttributes.get(TransactionReceiveAttributes.ORG_DOC_ID));
		t.setMsgid((String) transactionRecvAttributes.get(TransactionReceiveAttributes.MESSAGE_ID));
		t.setDescr((String) transactionRecvAttributes.get(TransactionReceiveAttributes.DESCRIPTION));

		final String dryRun = (String) transactionRecvAttributes.get(TransactionReceiveAttributes.DRY_RUN);
		t.setDryrun(getIntFromBoolString(dryRun));

		t.setM_ccadr((String) transactionRecvAttributes.get(TransactionReceiveAttributes.MAIL_CC));
		t.setM_reply((String) transactionRecvAttributes.get(TransactionReceiveAttributes.MAIL_REPLY_TO));

		return t;
	}

	private static Partner buildPartner(Map<TransactionReceiveAttributes, Object> transactionRecvAttributes) {
		final Partner p = new Partner();

		p.setCustNo((String) transactionRecvAttributes.get(TransactionReceiveAttributes.CUST_NO));

		return p;
	}

	/**
	 * Null or unparsable text yields 0; for example, "42" gives 42 and "4x" gives 0. The int
	 * helper below behaves the same way.
	 */
	private static long getLongFromString(String strLong) {
		try {
			return strLong == null ? 0 : Long.parseLong(strLong);
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	private static int getIntFromString(String strInt) {
		try {
			return strInt == null ? 0 : Integer.parseInt(strInt);
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/**
	 * Any non-null text other than "true", in any letter case, gives 0; for example, "TRUE" gives
	 * 1 and "yes" gives 0.
	 */
	private static int getIntFromBoolString(String strBool) {
		if (strBool != null) {
			return Boolean.parseBoolean(strBool) ? 1 : 0;
		}
		return 0;
	}
}
