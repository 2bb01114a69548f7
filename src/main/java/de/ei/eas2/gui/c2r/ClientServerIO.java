/*
 * Static helpers that talk to a configuration server over an IOHandler. Each call opens its own
 * connection in try-with-resources, writes one tab-separated command string, reads the replies in
 * a fixed order and closes the connection. List calls read a record count, then that many records,
 * each parsed with loadObject. Add calls either send a dumpObject record in one line or, for
 * certificates and PGP keys, first export the key bytes through the no-argument
 * connectToConfigServer() and then upload them to the server behind the given session with a
 * length-then-bytes handshake.
 */
package de.ei.eas2.gui.c2r;

import de.ei.eas2.common.Helper;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.crypt.pgp.PgpKey;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.db.Partner;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

public class ClientServerIO {

	/**
	 * Returns null when the server reports no match; otherwise only the first record is read and
	 * parsed. Single quotes in pid are escaped so a quote inside the id does not end the quoted
	 * filter value early.
	 */
	public static Partner getRemotePartnerProfile(ConnectionFactory.ConfigurationSession cfgSession, String pid) throws IOException, DbObject.LoadObjectException {
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer(cfgSession)) {

			// PARTNERS-LIST
			ioH.writeString("PARTNERS-LIST\tPID = '" + Helper.escapeSingleQuotes(pid) + "'");

			int size=ioH.readInteger();
			if (size < 1) {
				return null;
			}
			String record=ioH.readString();
			Partner p=new Partner();
			p.loadObject(record);
			return p;
		}
	}
	
	public static As2Cert[] getCertificateList(ConnectionFactory.ConfigurationSession cfgSession) throws IOException, DbObject.LoadObjectException {
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer(cfgSession)) {

			// CERTS-LIST
			ioH.writeString("CERTS-LIST\t1=1");

			int size=ioH.readInteger();
			// The array length comes straight from the reply count, so a count of 0 gives an empty
			// array and a negative one throws NegativeArraySizeException. A record that fails to
			// parse aborts the whole list with LoadObjectException.
			As2Cert[] certs=new As2Cert[size];
			String record="";
			for(int i=0;i<certs.length;i++){
				record=ioH.readString();
				As2Cert c=new As2Cert();
				c.loadObject(record);
				certs[i]=c;
			}
			return certs;
		}
	}

	public static MailSrv[] getMailServerList(ConnectionFactory.ConfigurationSession cfgSession) throws IOException, DbObject.LoadObjectException {
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer(cfgSession)) {

			// MAILSRV-LIST
			ioH.writeString("MAILSRV-LIST\t1=1");

			int size=ioH.readInteger();
			MailSrv[] servers=new MailSrv[size];
			String record="";
			for(int i=0;i<servers.length;i++){
				record=ioH.readString();
				MailSrv s = new MailSrv();
				s.loadObject(record);
				servers[i] = s;
			}
			return servers;
		}
	}
	
	public static PgpKey[] getPgpKeyList(ConnectionFactory.ConfigurationSession cfgSession) throws IOException, DbObject.LoadObjectException {
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer(cfgSession)) {

			// PGP-LIST
			ioH.writeString("PGP-LIST");

			int size=ioH.readInteger();
			PgpKey[] keys=new PgpKey[size];
			String record="";
			for(int i=0;i<keys.length;i++){
				record=ioH.readString();
				PgpKey k=new PgpKey();
				k.loadObject(record);
				keys[i]=k;
			}
			return keys;
		}
	}

	public static String addPartnerProfileToRemote(ConnectionFactory.ConfigurationSession cfgSession,Partner p) throws IOException {
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer(cfgSession)) {
			
			String user = PropertyReader.getEas2GuiClientName();
			// The record is prefixed with the GUI client name as the acting user, and the single
			// reply line is returned to the caller as the result text.
			ioH.writeString("PARTNERS-ADD\t" + user + "\t" + p.dumpObject());
			return ioH.readString();
		}
	}
	
	public static String updatePartnerProfileOnRemote(ConnectionFactory.ConfigurationSession cfgSession,Partner p) throws IOException {
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer(cfgSession)) {
			
			String user = PropertyReader.getEas2GuiClientName();
			ioH.writeString("PARTNERS-MOD\t" + user + "\t" + p.dumpObject());
			return ioH.readString();
		}
	}

	public static String addCertificateToRemote(ConnectionFactory.ConfigurationSession cfgSession,As2Cert c) throws IOException {
		// A getPriv() of 0 selects the public-key path; any other value exports and uploads the
		// private key keystore. The exported bytes are stored on c before the upload, so this call
		// changes c.
		if(c.getPriv()==0){
			c.setKeyStore(getPubKeyByAlias(c.getAlias()));
			return addPubKeyToRemote(cfgSession,c);
		} else {
			c.setKeyStore(getPrivKeyByAlias(c.getAlias()));
			return addPrivKeyToRemote(cfgSession,c);
		}
	}
	
	private static byte[] getPrivKeyByAlias(String alias) throws IOException {
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
		
			ioH.writeString("CERTS-EXPORT_PRIVKEY\t" + alias);
			String answer = ioH.readString();
			// Integer.valueOf throws NumberFormatException unless the reply is a decimal length.
			// The OK acknowledgement must be sent before readFile, which then reads len bytes.
			int len = Integer.valueOf(answer);
			ioH.writeString("OK");
			return ioH.readFile(len);
		}
	}

	private static String addPrivKeyToRemote(ConnectionFactory.ConfigurationSession cfgSession,As2Cert c) throws IOException {
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer(cfgSession)) {
			
			String user = PropertyReader.getEas2GuiClientName();
			ioH.writeString("CERTS-IMPORT_PRIVKEY\t" + user + "\t" + KeystoreTemplate.KEYSTORE_PWD + "\tJKS\t" + c.getAlias());
			
			// Each readString consumes the server's acknowledgement, and the steps must stay in
			// this order: command, ack, byte length, ack, raw bytes, final result line.
			ioH.readString(); // OK
			ioH.writeString(String.valueOf(c.getKeyStore().length));
			
			ioH.readString(); // OK
			ioH.writeFile(c.getKeyStore());
			
			return ioH.readString();
		}
	}

	private static byte[] getPubKeyByAlias(String alias) throws IOException {
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
			
			ioH.writeString("CERTS-EXPORT_PUBKEY\t" + alias);
			String answer = ioH.readString();
			int len = Integer.valueOf(answer);
			ioH.writeString("OK");
			return ioH.readFile(len);
		}
	}

	private static String addPubKeyToRemote(ConnectionFactory.ConfigurationSession cfgSession, As2Cert c) throws IOException {
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer(cfgSession)) {
			
			String user = PropertyReader.getEas2GuiClientName();
			// The trailing false is sent as a fixed fourth field of the import command.
			ioH.writeString("CERTS-IMPORT_PUBKEY\t" + user + "\t" + c.getAlias() + "\tfalse");
			
			ioH.readString(); // OK
			ioH.writeString(String.valueOf(c.getKeyStore().length));
			
			ioH.readString(); // OK
			ioH.writeFile(c.getKeyStore());
			
			return ioH.readString();
		}
	}



	public static String addMailSrvToRemote(ConnectionFactory.ConfigurationSession cfgSession, MailSrv s) throws IOException {
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer(cfgSession)) {
			
			String user = PropertyReader.getEas2GuiClientName();
			ioH.writeString("MAILSRV-ADD\t" + user + "\t" + s.dumpObject());
			return ioH.readString();
		}
	}

	public static String addPgpKeyToRemote (ConnectionFactory.ConfigurationSession cfgSession, PgpKey k) throws IOException {
		if (k.isSecret()) {
			// A secret key is uploaded as its public part first and then its secret part. The
			// reply to the public import is discarded, so the returned text reflects only the
			// secret import.
			addPgpPubKeyToRemote(cfgSession, k);
			return addPgpSecKeyToRemote(cfgSession, k);
		} else {
			return addPgpPubKeyToRemote(cfgSession, k);
		}
	}
	
	private static String addPgpSecKeyToRemote(ConnectionFactory.ConfigurationSession cfgSession, PgpKey k) throws IOException {
		byte[] keyBinary = getPgpSecKeyByEmail(k.getEmail());
		
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer(cfgSession)) {
			
			ioH.writeString("PGP-IMPORT_SECKEY");
			
			ioH.readString(); // OK
			ioH.writeString(String.valueOf(keyBinary.length));
			
			ioH.readString(); // OK
			ioH.writeFile(keyBinary);
			
			return ioH.readString();
		}
	}
	
	private static String addPgpPubKeyToRemote(ConnectionFactory.ConfigurationSession cfgSession, PgpKey k) throws IOException {
		byte[] keyBinary = getPgpPubKeyByEmail(k.getEmail());
		
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer(cfgSession)) {
			
			ioH.writeString("PGP-IMPORT_PUBKEY");
			
			ioH.readString(); // OK
			ioH.writeString(String.valueOf(keyBinary.length));
			
			ioH.readString(); // OK
			ioH.writeFile(keyBinary);
			
			return ioH.readString();
		}
	}
	
	private static byte[] getPgpSecKeyByEmail(String email) throws IOException {
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
			
			ioH.writeString("PGP-EXPORT_SECKEY\t" + email);
			String answer = ioH.readString();
			int len = Integer.valueOf(answer);
			ioH.writeString("OK");
			return ioH.readFile(len);
		}
	}

	private static byte[] getPgpPubKeyByEmail(String email) throws IOException {
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
			
			ioH.writeString("PGP-EXPORT_PUBKEY\t" + email);
			String answer = ioH.readString();
			int len = Integer.valueOf(answer);
			ioH.writeString("OK");
			return ioH.readFile(len);
		}
	}

}
