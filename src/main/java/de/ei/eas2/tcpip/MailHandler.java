/*
 * Builds and sends SMTP mail through JavaMail in three forms: plain text, a caller's multipart
 * with a text part appended, and a multipart that may be swapped for the raw data of its single
 * part. Each public sendMail first calls prepareSession, which checks host and recipient, turns
 * the MailParameterSet and the timeout properties into session Properties (adding SSL or STARTTLS
 * and authentication when configured) and returns an ExtendedMessage. prepareHeaders then sets
 * sender, recipients, reply-to, date, subject and extra headers, and Transport.send delivers.
 * Failures after the session is prepared are logged and rethrown.
 */
package de.ei.eas2.tcpip;

import de.ei.eas2.common.Helper;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.MailParameterSet;
import de.ei.eas2.mime.ExtendedBodyPart;
import de.ei.eas2.mime.ExtendedMessage;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * send mails
 */
public final class MailHandler
{
	//static

	// logger
	private static final Logger logger = LoggerFactory.getLogger(MailHandler.class);

	//public

	/**
	 * send a text mail
	 * 
	 * @param toAddr
	 * @param fromAddr
	 * @param ccAddr
	 * @param replyAddr
	 * @param receiptAddr
	 * @param msgId
	 * @param subject
	 * @param body
	 * @param pars
	 * @param xHeaders
	 * @throws MessagingException
	 */
	public static void sendMail(String toAddr, String fromAddr, String ccAddr, String replyAddr, String receiptAddr,
			String msgId, String subject, String body, MailParameterSet pars,
			final HashMap<String, String> xHeaders) throws MessagingException
	{
		// A null parameter set is replaced by a new MailParameterSet, and prepareSession then
		// decides whether that carries a host to send through.
		if (pars == null)
			pars = new MailParameterSet();

		// Called outside the try, so a missing host or recipient reaches the caller without the
		// error log below.
		final MimeMessage message = prepareSession(toAddr, msgId, pars);
		try
		{
			prepareHeaders(message, toAddr, fromAddr, ccAddr, null, replyAddr, receiptAddr, subject, xHeaders);
			// The body goes out as text/plain with no charset parameter in the type.
			message.setContent(body, "text/plain");
			Transport.send(message);
		}
		catch (MessagingException e)
		{
			logger.error("Cannot send email to '{}'. [{}]", toAddr, Helper.getMessageOrName(e));
			throw e;
		}
	}

	/**
	 * send multipart message with an additional text part
	 * 
	 * @param toAddr
	 * @param msgId
	 * @param subject
	 * @param body
	 * @param mp
	 * @throws MessagingException
	 */
	public static void sendMail(String toAddr, String msgId, String subject, String body, MimeMultipart mp)
			throws MessagingException
	{
		// The caller supplies no parameters here, so the session depends entirely on a new default
		// MailParameterSet.
		final MimeMessage message = prepareSession(toAddr, msgId, new MailParameterSet());
		try
		{
			// Only recipient and subject are given; the sender falls back to the configured
			// mail-from property in prepareHeaders.
			prepareHeaders(message, toAddr, null, null, null, null, null, subject, null);
			MimeBodyPart textPart = new MimeBodyPart();
			textPart.setText(body);
			// The text part is added after the caller's parts and changes the passed multipart
			// itself.
			mp.addBodyPart(textPart);
			message.setContent(mp);
			Transport.send(message);
		}
		catch (MessagingException e)
		{
			logger.error("Cannot send email to '{}'. [{}]", toAddr, Helper.getMessageOrName(e));
			throw e;
		}
	}

	/**
	 * send a multipart mail
	 * 
	 * @param toAddr
	 * @param fromAddr
	 * @param ccAdr
	 * @param bccAdr
	 * @param replyAdr
	 * @param receiptAddr
	 * @param msgId
	 * @param subject
	 * @param mp
	 * @param pars
	 * @throws MessagingException
	 */
	public static void sendMail(String toAddr, String fromAddr, String ccAdr, String bccAdr, String replyAdr,
			String receiptAddr, String msgId, String subject, MimeMultipart mp, MailParameterSet pars)
			throws MessagingException
	{
		// NOTE content of an ExtendedBodyPart may already be encoded
		// i.e. it must not be (again) encoded by the Transport methods

		final MimeMessage message = prepareSession(toAddr, msgId, pars);
		// prepareSession ran before this try, so its exceptions are not logged here.
		try
		{
			prepareHeaders(message, toAddr, fromAddr, ccAdr, bccAdr, replyAdr, receiptAddr, subject, null);
			// The whole multipart is set first and is what gets sent unless the single-part case
			// below replaces it.
			message.setContent(mp);

			// Workaround for sending encoded messages:
			// test and set message content to avoid implicit base64 encoding
			if (mp.getCount() < 2)
			{
				// Example: one application/pkcs7-mime ExtendedBodyPart is sent as its raw data
				// with its own type, so it is not wrapped and re-encoded; a single attachment part
				// that is neither encrypted nor HTML keeps the multipart.
				BodyPart mbp = mp.getBodyPart(0);
				final String contentType = mbp.getContentType(); 
				logger.debug("mail content type: {}", contentType);
				
				// startsWith is used because content types may carry parameters, such as
				// "text/html; charset=UTF-8".
				boolean isEncrypted = mbp.getContentType().startsWith("application/pkcs7-mime");
				boolean isHtml = mbp.getContentType().startsWith("text/html");
				// The disposition is compared case-sensitively, and a null disposition counts as
				// not an attachment.
				boolean isAttachment = mbp.getDisposition() != null && mbp.getDisposition().equals("attachment");
				// encrypted, HTML or non-attachment parts: send the raw data of the
				// ExtendedBodyPart with its own type instead of the multipart
				if (isEncrypted || isHtml || !isAttachment)
					if (mbp instanceof ExtendedBodyPart ebp)
						message.setContent(ebp.getRawData(), ebp.getType());
			}

			Transport.send(message);
		}
		catch (MessagingException e)
		{
			logger.error("Cannot send email. {}", Helper.getMessageOrName(e));
			throw e;
		}
	}

	// private

	private static MimeMessage prepareSession(String toAddr, String msgId, MailParameterSet params) throws MessagingException
	{
		// The host is checked before the recipient, so a call missing both reports the missing
		// host.
		if (params.getHost() == null)
		{
			logger.warn("no host configured - not sending");
			throw new MessagingException("no mail host configured");
		}
		logger.debug("sending mail through SMTP server '{}/{}'", params.getHost(), params.getPort());

		if (toAddr == null)
		{
			logger.warn("no receipient given - not sending");
			throw new MessagingException("no receipient given");
		}

		final Properties p = new Properties();
		p.setProperty("mail.smtp.host", params.getHost());
		// Without a configured port, JavaMail's default SMTP port applies.
		if (params.getPort() != null)
			p.setProperty("mail.smtp.port", params.getPort());
		if (params.isSsl())
			addSslProperties(params, p);

		// timeouts set for handling of unreachable mail server
		// both are read from properties in seconds and passed on in milliseconds
		String connTimeout = PropertyReader.getSmtpConnectTimeout();
		if (connTimeout != null)
		{
			// Properties hold seconds and JavaMail expects milliseconds: a value of 30 becomes
			// 30000, and a non-numeric value makes parseLong throw NumberFormatException.
			long timeout = Long.parseLong(connTimeout) * 1000L;
			p.setProperty("mail.smtp.connectiontimeout", Long.toString(timeout));
		}
		String readTimeout = PropertyReader.getSmtpReadTimeout();
		if (readTimeout != null)
		{
			long timeout = Long.parseLong(readTimeout) * 1000L;
			p.setProperty("mail.smtp.timeout", Long.toString(timeout));
		}
		
		final Session session;
		// Authentication is switched on only when both user and password are set; with just one of
		// them the session is unauthenticated.
		if (params.getUser() != null && params.getPasswd() != null)
		{
			p.setProperty("mail.smtp.auth", "true");
			session =
					Session.getInstance(p, new SmtpAuthenticator(params.getUser(), params.getPasswd()));
		}
		else
		{
			session = Session.getInstance(p);
		}

		// A new Session is built on each call, and the message id and delivery-report flag are
		// handed to ExtendedMessage.
		return new ExtendedMessage(session, msgId, params.isRequestDR());
	}

	private static void addSslProperties(MailParameterSet params, Properties p) throws MessagingException
	{
		String method = params.getMethod();
		// Only a method of "SSL", in any case, selects implicit SSL; null or any other value
		// selects STARTTLS.
		if (method != null && method.equalsIgnoreCase("SSL"))
		{
			logger.debug("sending mail via SSL - method SSL");
			p.setProperty("mail.smtp.ssl.enable", "true");
		}
		else
		{
			logger.debug("sending mail via SSL - method STARTTLS");
			p.setProperty("mail.smtp.starttls.enable", "true");
		}
		// TLSv1.2 is the only protocol allowed in both modes.
		p.setProperty("mail.smtp.ssl.protocols", "TLSv1.2");
		try
		{
			// we need our own factory to set our own trust manager
			p.put("mail.smtp.ssl.socketFactory", getSslSocketFactory());
		}
		catch (Exception e)
		{
			// Any failure while building the socket factory becomes a MessagingException that
			// carries only the message text.
			throw new MessagingException(e.getMessage());
		}
	}

	private static SSLSocketFactory getSslSocketFactory() throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException
	{
		// No key managers are passed, so no client certificate is offered; the server certificate
		// is judged by SslTrustManager.
		TrustManager[] tms = new TrustManager[1];
		tms[0] = new SslTrustManager();
		SSLContext ctx = SSLContext.getInstance("SSL");
		ctx.init(null, tms, null);
		return ctx.getSocketFactory();
	}

	private static void prepareHeaders(MimeMessage message, String toAddr, String fromAddr, String ccAddr,
			String bccAddr, String replyAddr, String receiptAddr, String subject, HashMap<String, String> additionalHeaders)
			throws MessagingException
	{
		// A non-null fromAddr overrides the configured default sender; if both are null, this
		// method sets no From.
		String from = PropertyReader.getMailFrom();
		if (fromAddr != null)
			from = fromAddr;
		if (from != null)
			message.setFrom(new InternetAddress(from));
		logger.debug("sending mail from '{}' to '{}'{}", from, toAddr,
				ccAddr != null ? " (cc '" + ccAddr + "')" : "");

		// prepareSession has already rejected a null toAddr; parse accepts a comma-separated list,
		// so "a@x, b@y" gives two TO recipients.
		message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(toAddr));
		if (ccAddr != null)
			message.addRecipients(Message.RecipientType.CC, InternetAddress.parse(ccAddr));
		if (bccAddr != null)
			message.addRecipients(Message.RecipientType.BCC, InternetAddress.parse(bccAddr));
		if (replyAddr != null)
		{
			// Reply-To is built from one address, while TO, CC and BCC are parsed as lists.
			Address[] adr = new Address[1];
			adr[0] = new InternetAddress(replyAddr);
			message.setReplyTo(adr);
		}
		message.setSentDate(new Date());
		message.setSubject(subject);

		// Disposition-Notification-To asks the recipient's mail client to send a read notification
		// to receiptAddr.
		if (receiptAddr != null)
			message.addHeader("Disposition-Notification-To", receiptAddr);

		// addHeader appends, so an extra header with a name already set adds a second value and
		// does not replace the first.
		if (additionalHeaders != null)
			for (Map.Entry<String, String> e : additionalHeaders.entrySet())
				message.addHeader(e.getKey(), e.getValue());
	}

	//////////////////////////////////////////////////////////////////////
	// Inner classes
	//////////////////////////////////////////////////////////////////////

	/**
	 * mail user authentication
	 */
	private static class SmtpAuthenticator extends Authenticator
	{
		private final String user;
		private final String passwd;

		public SmtpAuthenticator(String user, String passwd)
		{
			this.user = user;
			this.passwd = passwd;
		}

		/**
		 * JavaMail calls this when the server requires login, and it returns the stored user and
		 * password.
		 */
		protected PasswordAuthentication getPasswordAuthentication()
		{
			return new PasswordAuthentication(user, passwd);
		}
	}
}
