/*
 * Loads the message bundle for one language and serves its strings. Creating an instance also
 * changes the JVM default locale and, in GUI mode, the Swing default locale.
 */
package de.ei.eas2.common;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JComponent;

public class MessageFactory {
	
	private static final String BUNDLE_NAME = "de.ei.eas2.messages"; //$NON-NLS-1$

	private ResourceBundle resourceBundle = null;
	private Locale locale = null;   


	public MessageFactory(final String language) {
		this(language, true);
	}
	public MessageFactory(final String language, boolean gui) {

		locale = new Locale(language);
		// make the given language the default locale (and the default for Swing components in GUI mode)
		Locale.setDefault(locale);
		if (gui) {
			JComponent.setDefaultLocale(locale);
		}
		resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);   
	}

	public String getString(final String key) {

		try {
			return resourceBundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key comes back wrapped in exclamation marks, so key "ok" gives "!ok!"
			// instead of an exception.
			return '!' + key + '!';
		}
	}
	public Locale getLocale() {

		return locale;
	}
}
