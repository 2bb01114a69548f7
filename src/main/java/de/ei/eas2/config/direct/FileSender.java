/*
 * Handles a direct send command: the partner id, base64 name (token 2), base64 subject (token 4)
 * and content type come from the tokens, and mail to, cc, bcc, reply-to and MDN timeout are
 * optional. Files read from the socket fill one SendDirectItemParSet, which the Dispatcher sends.
 * The client gets "DONE" or the error text, then sends one more line, after which the MDN text is
 * returned with its length first, or "NO_MDN".
 */
package de.ei.eas2.config.direct;

import de.ei.eas2.common.Helper;
import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.db.MdnMessages;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.sender.dispatch.Dispatcher;
import de.ei.eas2.threads.sender.item.SendDirectItem;

import java.io.IOException;

/**
 * Send file to partner
 * 
 * 
 */
public class FileSender extends ConfigCommandRunner {

	public FileSender(final IOHandler h, final String command) 
	{
		super(h, command);
	}

	@Override
	public void run() 
	{
		int len;
		byte[] buff;

		// retrieve command parameters from socket command
		final String pid = this.commandTokens[1];
		final String name = Helper.base64decode(this.commandTokens[2]);
		final String subject = Helper.base64decode(this.commandTokens[4]);
		final String contentType = this.commandTokens[5];
		final String mailTo = this.commandTokens.length > 6 ? this.commandTokens[6] : null;
		final String mailCc = this.commandTokens.length > 7 ? this.commandTokens[7] : null;
		final String mailBcc = this.commandTokens.length > 8 ? this.commandTokens[8] : null;
		final String mailReplyTo = this.commandTokens.length > 9 ? this.commandTokens[9] : null;
		// Token 3 is never read; tokens 6 to 10 are null when the command is shorter.
		final String mdnTimeout = this.commandTokens.length > 10 ? this.commandTokens[10] : null;

		/*
		 * NOTE: the result of the transfer and the MDN are written directly
		 * back through the socket.
		 */
		try 
		{
			SendDirectItem.SendDirectItemParSet parameters = new SendDirectItem.SendDirectItemParSet();
			parameters.setPid(pid);
			parameters.setName(name);
			if (subject != null)
			{
				parameters.setSubject(subject);
			}
			if (contentType != null)
			{
				parameters.setContentType(contentType);
			}
			parameters.setMailTo(mailTo);
			parameters.setMailCc(mailCc);
			parameters.setMailBcc(mailBcc);
			parameters.setMailReplyTo(mailReplyTo);
			if (mdnTimeout != null)
			{
				// A non-numeric timeout raises NumberFormatException, which the IOException
				// handler below does not catch.
				parameters.setMdnTimeout(Integer.parseInt(mdnTimeout));
			}

			// receive first file containing in the command
			len = Integer.parseInt(this.h.readString());
			buff = this.h.readFile(len);
			parameters.setData(buff);
			this.h.writeString("GOT FILE");

			// receive any further files
			final int additionalFileCount = this.h.readInteger();
			// Each extra file is passed to the same parameter set through its name, content type
			// and data setters, in the order the client sends them.
			for (int i = 0; i < additionalFileCount; ++i) {
				parameters.setName(Helper.base64decode(this.h.readString()));
				parameters.setContentType(this.h.readString());
				len = Integer.parseInt(this.h.readString());
				buff = this.h.readFile(len);
				parameters.setData(buff);
				this.h.writeString("GOT FILE");
			}

			Transaction tr = null;
			try {
				// dispatch file for sending
				Dispatcher dispatcher = new Dispatcher();
				tr = dispatcher.dispatchDataTransfer(parameters);
			} catch (final Exception e) {
				tr = new Transaction();
				tr.setError(1);
				tr.setDescr(e.getMessage());
			}
			if (tr.getError() == 0) 
			{
				this.h.writeString("DONE");
			} 
			else 
			{
				this.h.writeString(tr.getDescr());
			}

			// Send back MDN message as well.
			this.h.readString();
			// The MDN is looked up by transaction id; when none exists the exchange ends with
			// "NO_MDN".
			final String msg = MdnMessages.retrieveMdnMessage(tr.getId());
			if (msg == null) 
			{
				this.h.writeString("NO_MDN");
				return;
			}
			// The text is encoded with the platform default charset, and the byte count goes out
			// as a decimal string before the raw bytes.
			buff = msg.getBytes();
			this.h.writeString(String.valueOf(buff.length));
			this.h.writeFile(buff);
		} 
		catch (final IOException e) 
		{
			throw new CommandRunnerException(e);
		}
	}
}
