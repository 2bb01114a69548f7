package de.ei.eas2.expimp.imp;

import de.ei.eas2.expimp.ExImAs2Cert;
import de.ei.eas2.expimp.ExImMailSrv;
import de.ei.eas2.expimp.ExImPartner;
import de.ei.eas2.expimp.ExImPgpKey;
import de.ei.eas2.expimp.ExImpPartnerCert;

/**
 * This class represents the inserting import mode
 */
public class ImportInsert extends ImportBase {

	@Override
	protected void eraseCurrentConfiguration () throws Exception {
		// does nothing
	}
	/**
	 * Import the partners - this is in incremental mode, i.e. in conflict, the existing partners prevail
	 * No changes to the configuration in case of conflict
	 */
	@Override
	protected void importPartners() throws Exception {
		// Partners whose pid already exists are skipped entirely, as are partners rejected by the
		// SMTP licence check.
		for (ExImPartner eip : partners) {
			if (!pmodel.exists(eip.getPid())) {
				if (checkLicenseSmtp(eip)) {
					// Attaches every imported partner certificate whose partner id matches this
					// partner before the partner is stored.
					partnerCerts.stream()
							.filter(partnerCert -> partnerCert.getPartnerId().equals(eip.getPid()))
							.forEach(eip::addPartnerCert);

					pmodel.addPartner(eip);
				}
			}
		}
		pmodel.refreshList();
	}

	/**
	 * Import the certificates - this is in incremental mode, i.e. in conflict, the existing certificates prevail
	 */
	@Override
	protected void importCertificates () throws Exception {
		for (ExImAs2Cert eia : certs) {
			if (!cmodel.exists(eia.getAlias())) {
				// Entries without a certificate binary are skipped.
				if (eia.getCertBinary() != null) {
					// Version starts at 1 and is incremented per default flag set, so the final
					// setAs2Cert call receives 1, 2 or 3.
					long version = 1L;

					if (eia.getPriv() == 0) {
						cmodel.importPubKey(eia.getAlias(), eia.getCertBinary());
					}
					else {
						cmodel.importPrivKey(eia.getAlias(), eia.getCertBinary());
						if (eia.getDflt1() != 0) {
							cmodel.setDefaultKey(eia.getAlias(), version++);
						}
						if (eia.getDflt2() != 0) {
							cmodel.set2ndDefaultKey(eia.getAlias(), version++);
						}
					}
					cmodel.setAs2Cert(eia.getAlias(), eia.getEmailOCert(), eia.getCommentCert(), version);
				}
			}
		}
		cmodel.refreshList();
	}

	/**
	 * Import the PGP keys - this is in incremental mode, i.e. in conflict, the existing keys prevail
	 */
	@Override
	protected void importPgpKeys () throws Exception {
		for (ExImPgpKey eik : keys) {
			// Keys are matched by email; an existing email blocks import of both public and secret
			// key.
			if (!kmodel.exists(eik.getEmail())) {
				kmodel.importPubKey(eik.getPgpPublic());
				if (eik.isSecret()) {
					kmodel.importSecKey(eik.getPgpSecret());
				}
			}
		}
		kmodel.refreshList();
	}

	/**
	 * Import the mail servers
	 */
	@Override
	protected void importMailServers () throws Exception {
		for (ExImMailSrv eim : mailServers) {
			if (!mmodel.exists(eim.getSid())) {
				mmodel.addMailSrv(eim);
			}
		}
	}
}
