/*
 * Builds the HTML tooltip text for a mail server row using the append helpers and msg inherited
 * from YToolTipTextFactory. It starts with a general section holding the ID, then adds an SMTP
 * section, a POP3 section or both, depending on which type bits are set, or an inactive note when
 * neither is set. Each protocol section shows host, effective port, user and password, plus the
 * encryption method when SSL is on. getInstance hands out one shared instance.
 */
package de.ei.eas2.gui.mailsrv;

import de.ei.eas2.db.MailSrv;
import de.ei.eas2.gui.y.YToolTipTextFactory;

public class MailSrvToolTipTextFactory extends YToolTipTextFactory {
	
	//Singleton
	private static MailSrvToolTipTextFactory mtttf = null;
	public static MailSrvToolTipTextFactory getInstance() {
		// Created on the first call; the private constructor keeps other code from making more
		// instances.
		if (mtttf == null) mtttf = new MailSrvToolTipTextFactory();
		return mtttf;
	}
	private MailSrvToolTipTextFactory() { }
	//--------------------------------------------------------------------------------------------------
	public String createToolTipText(Object o) {
		// Throws ClassCastException for any object that is not a MailSrv.
		MailSrv c = (MailSrv)o;
		return createToolTipTextForMailServer(c);
	}
	//--------------------------------------------------------------------------------------------------
	private String createToolTipTextForMailServer(MailSrv m) {
		StringBuilder ttt = new StringBuilder();
		appendHtmlBegin(ttt);
		//General information
		appendTextHeading(ttt, msg.getString("Gui.ToolTips.Mail.H.General"));
		appendKeyValuePair(ttt, msg.getString("Gui.ToolTips.Mail.F.ID"), m.getSid());
		//Type is a bit set: 1 = SMTP, 2 = POP3
		boolean smtpIsActivated = (m.getType() & MailSrv.TYPE_SMTP) == MailSrv.TYPE_SMTP;
		boolean pop3IsActivated = (m.getType() & MailSrv.TYPE_POP3) == MailSrv.TYPE_POP3;
		if (!smtpIsActivated && !pop3IsActivated) {
			appendNewLine(ttt);
			appendPlainText(ttt, msg.getString("Gui.ToolTips.Mail.T.Inactive"));
			appendNewLine(ttt);
		}
		if (smtpIsActivated) {
			appendTextHeading(ttt, msg.getString("Gui.ToolTips.Mail.H.SMTP"));
			appendSmtpParameterSet(ttt, m);
		}
		if (pop3IsActivated) {
			appendTextHeading(ttt, msg.getString("Gui.ToolTips.Mail.H.POP3"));
			appendPop3ParameterSet(ttt, m);
		}
		appendNewLine(ttt);
		appendHelpText(ttt);
		appendHtmlEnd(ttt);	
		return ttt.toString();
	}
	//--------------------------------------------------------------------------------------------------
	private void appendSmtpParameterSet(StringBuilder sb, MailSrv m) {
		//Substitute 0 if needed (= automatically chosen port)
		int port = m.getPort();
		// A stored port of 0 is shown as the standard default: 25, or 465 when SSL is on and the
		// method is METHOD_SSL; for example ssl on with METHOD_STARTTLS stays 25.
		if (port == 0) {
			port = 25;
			if (m.getSsl() != 0 && m.getMethod() == MailSrv.METHOD_SSL) {
				//Automatically chosen port for SSL
				port = 465;
			}
		}
		appendServerParameterSet(sb, m, port);
	}
	//--------------------------------------------------------------------------------------------------
	private void appendPop3ParameterSet(StringBuilder sb, MailSrv m) {
		//Substitute 0 if needed (= automatically chosen port)
		int port = m.getPort();
		// Same rule as for SMTP, with POP3 defaults 110 and 995.
		if (port == 0) {
			port = 110;
			if (m.getSsl() != 0 && m.getMethod() == MailSrv.METHOD_SSL) {
				//Automatically chosen port for SSL
				port = 995;
			}
		}
		appendServerParameterSet(sb, m, port);
	}
	//--------------------------------------------------------------------------------------------------
	private void appendServerParameterSet(StringBuilder sb, MailSrv m, int port) {
		appendKeyValuePair(sb, msg.getString("Gui.ToolTips.Mail.F.Host"), m.getHost());
		appendKeyValuePair(sb, msg.getString("Gui.ToolTips.Mail.F.Port"), port);
		appendNewLine(sb);
		appendKeyValuePair(sb, msg.getString("Gui.ToolTips.Mail.F.User"), m.getUser());
		appendKeyValuePair(sb, msg.getString("Gui.ToolTips.Mail.F.Pwd"), m.getPasswd());
		appendNewLine(sb);
		// A nonzero ssl value means encryption is enabled, and only then is the method line added.
		if (m.getSsl() != 0) {
			appendKeyValuePair(sb, msg.getString("Gui.ToolTips.Mail.F.SSL"), buildSslMethod(m));
			appendNewLine(sb);
		}
	}
	//---------------------------------------------------------------------------------------------
	private String buildSslMethod(MailSrv m) {
		if (m.getMethod() == MailSrv.METHOD_STARTTLS) {
			return msg.getString("Gui.ToolTips.Mail.V.STARTTLS");
		} else {
			//Any other method is shown as SSL/TLS
			return msg.getString("Gui.ToolTips.Mail.V.SSL");
		}
	}
}
