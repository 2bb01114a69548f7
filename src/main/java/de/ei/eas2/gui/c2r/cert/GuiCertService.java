package de.ei.eas2.gui.c2r.cert;

import de.ei.eas2.crypt.CertService;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.PartnerCert;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.certs.ModelCerts;

import java.util.List;
import java.util.Optional;

/**
 * extends class CertService for GUI specific purposes 
 *
 */
public class GuiCertService extends CertService {

	/**
	 * Get alias of default AS2 signer certificate for partner; consider global defaults when no partner 
	 * specific signer is found. Sets the GUI global default alias getter function in superclass before 
	 * delegating get signature cert alias to superclass.
	 * @param partner mail partner of the communication
	 * @return found alias for signing certificate
	 */
	public static String getSignatureCertificateAlias(Partner partner) {
		// Each public method sets the getter on the superclass before delegating, so CertService
		// resolves global defaults from the GUI certificate list. It is static state shared by all
		// callers.
		setGlobalDefaultCertAliasGetter(GuiCertService::getGlobalDefaultAlias);
		return CertService.getSignatureCertificateAlias(partner);
	}

	/**
	 * get default AS2 signer certificate from partner certificates; consider global defaults when no partner 
	 * specific signer is found. Sets the GUI global default alias getter function in superclass before 
	 * delegating get signature cert to superclass. 
	 * @param partnerCerts certificates of one mail partner
	 * @return optional PartnerCert
	 */
	public static Optional<PartnerCert> getSignaturePartnerCert(List<PartnerCert> partnerCerts) {
		setGlobalDefaultCertAliasGetter(GuiCertService::getGlobalDefaultAlias);
		return CertService.getSignaturePartnerCert(partnerCerts);
	}

	/**
	 * @param partner mail partner containing partnerCerts
	 * @return decryption certificates of the partner
	 */
	public static List<PartnerCert> getDecryptionPartnerCerts(Partner partner) {
		// Assumes partner is non-null and getPartnerCerts returns a list.
		return getDecryptionPartnerCerts(partner.getPartnerCerts());
	}

	/**
	 * @param partnerCerts certificates of one mail partner
	 * @return decryption certificates among partnerCerts
	 */
	public static List<PartnerCert> getDecryptionPartnerCerts(List<PartnerCert> partnerCerts) {
		setGlobalDefaultCertAliasGetter(GuiCertService::getGlobalDefaultAlias);
		return CertService.getDecryptionPartnerCerts(partnerCerts);
	}


	/**
	 * @param index 1 for first default alias, otherwise second default alias
	 * @return default alias from model of certificates list
	 */
	private static String getGlobalDefaultAlias(int index) {
		ModelCerts cmodel = GuiMain.getCtab().getClistModel();
		// Any index other than 1, including 0 or negatives, yields the second default alias.
		if (index == 1) {
			return mapNotExistingDefaultAliasToNull(cmodel.get1stDefaultAlias());
		} else {
			return mapNotExistingDefaultAliasToNull(cmodel.get2ndDefaultAlias());
		}
	}

	/**
	 * the certificates model represents a not existing default alias by the "-" string;
	 * return null in this case 
	 * @param alias alias to check
	 * @return null when alias = '-', else alias
	 */
	private static String mapNotExistingDefaultAliasToNull(String alias) {
		// A null alias passes through unchanged as null.
		if (alias != null && alias.equals("-")) {
			return null;
		} else {
			return alias;
		}		
	}

	/**
	 * remove certificate with given alias from list of partnerCerts embedded in mailPartner
	 * @param partner mail partner containing partnerCerts
	 * @param alias certificate alias to remove
	 */
	public static void removeCert(Partner partner, String alias) {
		List<PartnerCert> partnerCerts = partner.getPartnerCerts();
		// Only the first match is removed; later certificates with the same alias stay. A null key
		// alias on any cert throws NullPointerException. Removing from the list after findFirst
		// avoids changing it while the stream is running.
		partnerCerts.stream()
				.filter(partnerCert -> partnerCert.getKeyAlias().equals(alias))
				.findFirst()
				.ifPresent(partnerCerts::remove);
	}
	
	/**
	 * rename key alias of partnerCert with alias = oldAlias to newAlias; 
	 * no check for uniqueness within all PartnerCerts is done
	 * @param partner mail partner 
	 * @param oldAlias old key alias
	 * @param newAlias new key alias
	 */
	public static void renameKeyAlias(Partner partner, String oldAlias, String newAlias) {
		List<PartnerCert> partnerCerts = partner.getPartnerCerts();
		// Only the first match is renamed; with duplicate aliases the others keep oldAlias.
		partnerCerts.stream()
				.filter(partnerCert -> partnerCert.getKeyAlias().equals(oldAlias))
				.findFirst()
				.ifPresent(partnerCert -> partnerCert.setKeyAlias(newAlias));
	}
}
