/*
 * Collects the owner frame, TabCerts and MessageFactory for DialogEditCert through chained
 * with-methods; build checks them and creates the dialog, whose constructor also shows it.
 */
package de.ei.eas2.gui.certs;

import de.ei.eas2.common.MessageFactory;

import javax.swing.JFrame;

public class DialogEditCertBuilder {

	private TabCerts tabCerts;
	private MessageFactory messageFactory;
	/**
	 * No method changes this, so every dialog built here is modal.
	 */
	private boolean modal = true;
	private JFrame owner;

	public final DialogEditCertBuilder withTabCerts(final TabCerts aTabCerts) {
		this.tabCerts = aTabCerts;
		return this;
	}

	public final DialogEditCertBuilder withMessageFactory(final MessageFactory aMessageFactory) {
		this.messageFactory = aMessageFactory;
		return this;
	}

	public final DialogEditCertBuilder withOwner(final JFrame anOwner) {
		this.owner = anOwner;
		return this;
	}

	/**
	 * Guards run owner, TabCerts, MessageFactory in that order, so only the first missing value is
	 * reported, as an IllegalArgumentException.
	 */
	public final DialogEditCert build()
	{
		ownerExistsGuard();
		tabCertsExistsGuard();
		messageFactoryExistsGuard();

		return new DialogEditCert(owner, tabCerts, messageFactory, modal);
	}

	private void ownerExistsGuard() {
		if (this.owner == null)
		{
			throw new IllegalArgumentException("Owner is mandatory.");
		}
	}

	private void messageFactoryExistsGuard() {
		if (this.messageFactory == null)
		{
			throw new IllegalArgumentException("MessageFactory is mandatory.");
		}
	}

	private void tabCertsExistsGuard() {
		if (this.tabCerts == null)
		{
			throw new IllegalArgumentException("TabCerts is mandatory.");
		}
	}


	public static DialogEditCertBuilder builder()
	{
		return new DialogEditCertBuilder();
	}
}
