/*
 * Builds one XML export document from the partner list and, where their tabs exist, the AS2
 * certificate, PGP key and mail server lists, then writes it to the given file. While partners are
 * added, their partner, certificate and mail server references are gathered into sets. When the
 * partner view is reduced, these sets decide which extra partners, certificates and mail servers
 * go in. The returned collection holds the aliases of certificates whose key bytes came back
 * empty.
 */
package de.ei.eas2.expimp;

import de.ei.commons.xml.expimp.XMLOutputDocument;
import de.ei.commons.xml.expimp.XMLReference;
import de.ei.eas2.common.Constants;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.pgp.PgpKey;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.PartnerCert;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.certs.ModelCerts;
import de.ei.eas2.gui.mailsrv.ModelMailSrv;
import de.ei.eas2.gui.partners.ModelPartners;
import de.ei.eas2.gui.pgp.ModelPgpKeys;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

public class Export {

	/**
	 * @param file The export file
	 * @return The aliases of the certificates that could not be exported
	 */
	@SuppressWarnings("boxing")
	public static Collection<String> exportData(Path file) throws ParserConfigurationException, TransformerException, IOException, DbObject.LoadObjectException {

		// References are gathered as sets, so a certificate or mail server used by several
		// partners is counted once.
		Set<String>		partnerIds	 		= new HashSet<String>();
		Set<String> 	partnerRefIds		= new HashSet<String>();
		Set<String> 	certRefAlias		= new HashSet<String>();
		Set<String> 	mailSrvRefId		= new HashSet<String>();
		Set<String>		skippedCerts		= new HashSet<String>();

		XMLOutputDocument doc     = new XMLOutputDocument ("e-AS2", Constants.APP_VERSION, PropertyReader.getEas2InstanceName(), "0");
		List<PartnerCert> 				partnerCerts 	= new ArrayList<>();

		ModelPartners pmodel = GuiMain.getPtab().getPlistModel();

		// The pattern is reset to an empty map and the tab refreshed before the loop reads getSize
		// and getElementAt.
		pmodel.setPattern(new HashMap<>());
		GuiMain.getPtab().refreshAll();
		for (int i = 0; i < pmodel.getSize(); i++) {
			ExImPartner eip = new ExImPartner(pmodel.getElementAt(i));

			doc.addExportable(eip);
			partnerIds.add(eip.getPid());
			for (XMLReference r : eip.getPartnerReferences()) {
				partnerRefIds.add (r.getValue());
			}
			for (XMLReference r : eip.getCertReferences()) {
				certRefAlias.add (r.getValue());
			}
			for (XMLReference r : eip.getMailSrvReferences()) {
				mailSrvRefId.add (r.getValue());
			}
			// Only non-global partner certificates are kept; global ones are not exported here.
			if (null != eip.getPartnerCerts() && !eip.getPartnerCerts().isEmpty()) {
				partnerCerts.addAll(
						eip.getPartnerCerts().stream().filter(partnerCert ->  ! partnerCert.isGlobal()).toList()
				);
			}
		}

		boolean reduced = pmodel.isViewReduced();

		// In a reduced view, partners that are referenced but not listed are fetched with
		// getGlobalPartner and exported too. Their own partner references are not followed, so
		// this goes one level deep.
		if (reduced) {
			for (String pid : partnerRefIds) {
				if (!partnerIds.contains(pid)) {
					ExImPartner eip  = new ExImPartner (pmodel.getGlobalPartner(pid));
					doc.addExportable(eip);
					for (XMLReference r : eip.getCertReferences()) {
						certRefAlias.add (r.getValue());
					}
					for (XMLReference r : eip.getMailSrvReferences()) {
						mailSrvRefId.add (r.getValue());
					}
					if (null != eip.getPartnerCerts() && !eip.getPartnerCerts().isEmpty()) {
						partnerCerts.addAll(
								eip.getPartnerCerts().stream().filter(partnerCert -> ! partnerCert.isGlobal()).toList()
						);
					}
				}
			}
		}

		// Must run before the certificate export, because the certificate aliases added here widen
		// the reduced-view filter used there.
		for (PartnerCert partnerCert : partnerCerts) {
			ExImpPartnerCert exImpPartnerCert = new ExImpPartnerCert(partnerCert);
			doc.addExportable(exImpPartnerCert);
			for (XMLReference r : exImpPartnerCert.getPartnerReferences()) {
				partnerRefIds.add (r.getValue());
			}
			for (XMLReference r : exImpPartnerCert.getCertReferences()) {
				certRefAlias.add (r.getValue());
			}
		}

		// Export As2 certificates
		//
		if (null != GuiMain.getCtab()) {

			ModelCerts cmodel = GuiMain.getCtab().getClistModel();

			for (int i = 0; i < cmodel.getRowCount(); i++) {
				As2Cert  cert = cmodel.getValueAt(i);
				byte[]   bb   = null;

				// Priv 0 exports only the public key bytes; any other value exports the private
				// key.
				if (cert.getPriv() == 0) {
					bb = cmodel.getPubKey(i);
				}
				else {
					bb = cmodel.getPrivKey(i, null);
				}
				// An empty result is not exported; the alias is reported to the caller even if a
				// reduced view would have left the certificate out anyway.
				if (0 == bb.length) {
					skippedCerts.add (cert.getAlias());
				}
				else {
					ExImAs2Cert eia = new ExImAs2Cert(cert, bb);

					// Example: in a reduced view, a certificate whose alias no exported partner
					// references is left out.
					if (!reduced || certRefAlias.contains (cert.getAlias())) {
						doc.addExportable(eia);
					}
				}
			}
		}

		// Export PGP keys
		//
		if (null != GuiMain.getPgptab()) {

			ModelPgpKeys kmodel = GuiMain.getPgptab().getKlistModel();

			// PGP keys are exported in full, whether or not the view is reduced.
			for (int i = 0; i < kmodel.getRowCount(); i++) {
				PgpKey key = kmodel.getValueAt(i);
				byte[] bbPub = kmodel.getPubKey(i);
				byte[] bbSec = null;
				if (key.isSecret())
					bbSec = kmodel.getSecKey(i);

				ExImPgpKey eik = new ExImPgpKey (key, bbPub, bbSec);
				doc.addExportable(eik);
			}
		}

		// Export mail servers
		//
		if (null != GuiMain.getMtab()) {
			ModelMailSrv mmodel = GuiMain.getMtab().getMlistModel();

			for (int i = 0; i < mmodel.getRowCount(); i++) {
				ExImMailSrv eim = new ExImMailSrv (mmodel.getValueAt(i));

				// Same as !reduced || referenced: a reduced view keeps only mail servers whose sid
				// a partner references.
				if ((  reduced && mailSrvRefId.contains(eim.getSid()))
				 ||   !reduced) {
					doc.addExportable (eim);
				}
			}
		}

		doc.writeTo(file);
		return skippedCerts;
	}
}
