package de.ei.eas2.expimp.imp;

import de.ei.commons.xml.expimp.XMLInputDocument;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.Partner;
import de.ei.eas2.expimp.ExImAs2Cert;
import de.ei.eas2.expimp.ExImMailSrv;
import de.ei.eas2.expimp.ExImPartner;
import de.ei.eas2.expimp.ExImPgpKey;
import de.ei.eas2.expimp.ExImpPartnerCert;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.certs.ModelCerts;
import de.ei.eas2.gui.mailsrv.ModelMailSrv;
import de.ei.eas2.gui.partners.ModelPartners;
import de.ei.eas2.gui.partners.TabPartners;
import de.ei.eas2.gui.pgp.ModelPgpKeys;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;

/**
 * This class implements the basis for the import
 *
 */
public abstract class ImportBase {

	protected Collection<ExImPartner> 		partners			;
	protected Collection<ExImpPartnerCert> 	partnerCerts	;
	protected Collection<ExImAs2Cert> 		certs			;
	protected Collection<ExImPgpKey>		keys			;
	protected Collection<ExImMailSrv> 		mailServers			;

	protected ModelPartners   pmodel	;
	protected ModelCerts      cmodel	;
	protected ModelPgpKeys 	  kmodel	;
	protected ModelMailSrv    mmodel	;

	/**
	 * This is the main import method which is called by the UI
	 * It is important that the order of method calls is strictly kept
	 * @param file The import file
	 * @throws Exception Any kind of exception may occur and shall be handled by caller
	 */
	public void importData (Path file) throws Exception {

		// Must run first: it reads the file and fetches the models that all later steps use.
		loadXmlDocument (file);
		// Inner partner tabs are removed before the configuration changes so they cannot hold
		// partner assignments that the import invalidates.
		resetInnerPartnerTabs();
		eraseCurrentConfiguration();

		// Import mail servers
		if (null != mmodel) {
			// Each model is refreshed before and after importing, so existence checks see the
			// current database and the UI shows the result.
			mmodel.refreshList();
			importMailServers();
			mmodel.refreshList();
		}

		// Import certs
		if (null != cmodel) {
			cmodel.refreshList();
			importCertificates();
			cmodel.refreshList();
		}

		// Import PGP keys
		if (null != kmodel) {
			kmodel.refreshList();
			importPgpKeys();
			kmodel.refreshList();
		}

		// Partner model is always present; the other tabs are optional and may be null.
		pmodel.refreshAll();
		importPartners();
		pmodel.refreshAll();
	}

	/**
	 * Read the import file and fetch the list models of the available tabs
	 *
	 * @throws Exception Any kind of exception may be thrown
	 */
	private void loadXmlDocument (Path file) throws Exception {
		XMLInputDocument doc = new XMLInputDocument ("e-AS2");
		doc.readFrom(file);
		// Partner certificates are kept apart from partners here and attached to their partner
		// during importPartners.
		partners   		= doc.getImportables(ExImPartner	.class);
		partnerCerts   	= doc.getImportables(ExImpPartnerCert.class);
		certs   		= doc.getImportables(ExImAs2Cert	.class);
		keys    		= doc.getImportables(ExImPgpKey		.class);
		mailServers    		= doc.getImportables(ExImMailSrv	.class);

		pmodel = GuiMain.getPtab().getPlistModel();
		// Models of tabs that are not available stay null, and their sections are then skipped in
		// importData.
		if (null != GuiMain.getCtab() ) {
			cmodel = GuiMain.getCtab().getClistModel();
		}

		if (null != GuiMain.getPgptab() ) {
			kmodel = GuiMain.getPgptab().getKlistModel();
		}

		if (null != GuiMain.getMtab() ) {
			mmodel = GuiMain.getMtab().getMlistModel();
		}
	}

	/**
	 * In order to avoid side effects such as invalid 'partner assignments' we remove the inner partner tabs
	 * before we make changes to the configuration
	 *
	 * @throws IOException
	 * @throws DbObject.LoadObjectException
	 */
	@SuppressWarnings("boxing")
	private void resetInnerPartnerTabs () throws IOException, DbObject.LoadObjectException {
		TabPartners ptab = GuiMain.getPtab();

		// Clearing the pattern makes the partner list cover all partners, not a filtered subset.
		ptab.getPlistModel().setPattern(new HashMap<>());
		ptab.setInnerTabs(null);
		ptab.refreshList(null, null, false);
	}

	/**
	 * Erase the current configuration, which means shared resources such as
	 * certificates, partners, etc.
	 * @throws Exception Any kind of exception shall be handled by caller
	 */
	abstract protected void eraseCurrentConfiguration() throws Exception;

	/**
	 * Import the partners
	 *
	 * @throws Exception Any kind of exception shall be handled by caller
	 */
	abstract protected void importPartners () throws Exception;

	/**
	 * Import the certificates
	 *
	 * @throws Exception Any kind of exception shall be handled by caller
	 */
	abstract protected void importCertificates () throws Exception;

	/**
	 * Import the PGP keys
	 *
	 * @throws Exception Any kind of exception shall be handled by caller
	 */
	abstract protected void importPgpKeys () throws Exception;

	/**
	 * Import the mail servers
	 *
	 * @throws Exception Any kind of exception shall be handled by caller
	 */
	abstract protected void importMailServers () throws Exception;

	/**
	 * Check whether the partner may be imported under the current SMTP licence
	 *
	 * @param partner The partner to check
	 * @return true if SMTP is licensed or the partner does not use SMTP
	 */
	protected boolean checkLicenseSmtp (final Partner partner) {
		// Without an SMTP licence only partners whose getSmtp is 0 are accepted.
		boolean result = false;
		if (GuiMain.getSrvCss().isLicenseSmtp()) {
			result = true;
		}
		else {
			result = partner.getSmtp() == 0;
		}
		return result;
	}

}
