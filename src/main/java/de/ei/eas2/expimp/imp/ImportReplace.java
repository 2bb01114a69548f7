package de.ei.eas2.expimp.imp;

/**
 * This class represents the replacing import mode
 */
public class ImportReplace extends ImportInsert {

	@Override
	protected void eraseCurrentConfiguration () throws Exception {
		// Partners are deleted unconditionally; the other sections only when their tab model
		// exists.
		pmodel.delAllPartners();

		if (null != cmodel) {
			cmodel.deleteAllKeys();
		}
		if (null != kmodel) {
			kmodel.deleteAllKeys();
		}
		if (null != mmodel) {
			mmodel.deleteAllServers();
		}
	}

	/**
	 * Import the partners overwriting
	 */
	@Override
	protected void importPartners() throws Exception {
		super.importPartners();
	}

	/**
	 * Import the certificates overwriting existing
	 */
	@Override
	protected void importCertificates () throws Exception {
		super.importCertificates();
	}

	/**
	 * Import the PGP keys overwriting existing
	 */
	@Override
	protected void importPgpKeys () throws Exception {
		super.importPgpKeys ();
	}

	/**
	 * Import the mail servers, overwriting existing
	 */
	@Override
	protected void importMailServers () throws Exception {
		super.importMailServers ();
	}
}
