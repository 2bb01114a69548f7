/*
 * Holds the outcome of copying one item to a remote server and turns it into a colored status
 * label.
 */
package de.ei.eas2.gui.c2r;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;

public class CopyResult {
	private static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

	private String messageFromRemote;
	private Exception exception;

	public void setMessageFromRemote(String messageFromRemote) {
		this.messageFromRemote = messageFromRemote;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}
	
	public JLabel makeIntoLabel() {
		// A reply from the remote side takes precedence over a stored exception. With neither set,
		// the item counts as not copied and is shown in gray.
		if (messageFromRemote != null) {
			return mapMessageFromRemote(messageFromRemote);
		}
		if (exception != null) {
			// not null, i.e. an error occurred
			return makeBoldRedLabel(exception.getClass().getName() + ": " + exception.getMessage());
		}
		return makeBoldItalicGrayLabel(msg.getString("Gui.DialogCopyResults.NotCopied"));
	}

	private JLabel mapMessageFromRemote(String msgRmt) {
		// Replies starting with DONE or OK count as success and show a localized copied text; any
		// other reply is shown as it is, in red.
		if (msgRmt.startsWith("DONE") || msgRmt.startsWith("OK")) {
			return makeBoldBlueLabel(msg.getString("Gui.DialogCopyResults.Copied"));
		}
		else {
			return makeBoldRedLabel(msgRmt);
		}
	}

	private JLabel makeBoldBlueLabel(String labelText) {
		JLabel label = new JLabel(labelText);
		label.setFont(new Font(label.getFont().getName(), Font.BOLD, label.getFont().getSize()));
		label.setForeground(Color.BLUE);
		return label;
	}

	private JLabel makeBoldRedLabel(String labelText) {
		JLabel label = new JLabel(labelText);
		label.setFont(new Font(label.getFont().getName(), Font.BOLD, label.getFont().getSize()));
		label.setForeground(Color.RED);
		return label;
	}
	
	private JLabel makeBoldItalicGrayLabel(String labelText) {
		JLabel label = new JLabel(labelText);
		// BOLD and ITALIC are bit flags, so their sum (1 + 2 = 3) requests both styles.
		label.setFont(new Font(label.getFont().getName(), Font.BOLD + Font.ITALIC, label.getFont().getSize()));
		label.setForeground(Color.GRAY);
		return label;
	}

}
