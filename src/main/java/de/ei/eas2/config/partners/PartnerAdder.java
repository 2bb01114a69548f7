/*
 * Adds a partner from a serialized record: it is parsed, inserted, re-read and audit-logged under
 * the user. refreshForPid then sets up its directory and node or dispatcher state before "DONE" is
 * sent. A duplicate key answers with the exception's dump, and other SQL errors with a formatted
 * message. Parse and write failures are wrapped and rethrown.
 */
package de.ei.eas2.config.partners;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.config.audit.AuditLog;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.DuplicateKeyException;
import de.ei.eas2.db.Partner;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.sql.SQLException;

public class PartnerAdder extends NewPartnerInitializer {

	public PartnerAdder(IOHandler h, String command) {
		super(h, command, 3);
	}

	@Override
	public void run() {
		String user = commandTokens[1];
		String serializedPartner = commandTokens[2];

		try {
			try {
				// savePartner returns the re-read row, so the audit entry and the refresh use the
				// stored values rather than the client's copy.
				final Partner partner = savePartner(deserializePartner(serializedPartner));
				AuditLog.getInstance().logChangedObject(user, partner, partner.getPid());
				refreshForPid(partner.getPid());
				h.writeString("DONE");
			}
			catch (DuplicateKeyException duplicateKeyException) {
				h.writeString(duplicateKeyException.dump());
			}
			catch (SQLException e) {
				h.writeString(String.format("Error while saving the partner: %s", e.getMessage()));
			}
		}
		catch (IOException | DbObject.LoadObjectException e) {
			throw new CommandRunnerException(e);
		}
	}

	private Partner deserializePartner(String serializedPartner) throws DbObject.LoadObjectException {
		Partner partner = new Partner();
		partner.loadObject(serializedPartner);
		return partner;
	}

	private Partner savePartner(Partner partner) throws SQLException {
		db.addPartner(partner);
		return db.getPartner(partner.getPid());
	}
}
