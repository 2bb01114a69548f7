/*
 * Identifies which plausibility check a reported test result belongs to.
 */
package de.ei.eas2.gui.c2r;

/**
 * test categories
 *
 */
public enum TestCategory {
	Connection,
	Compatibility,
	PartnerProfile,
	CertificateDependencies,
	MailSrvDependencies,
	Certificate,
	MailSrv,
	PgpKey
	;
}
