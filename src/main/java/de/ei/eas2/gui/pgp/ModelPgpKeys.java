/*
 * Holds the PGP key list behind the key table and mirrors it from the config server, opening a
 * separate IOHandler connection for each operation. refreshList sends PGP-LIST, reads a count and
 * then that many records into PgpKey objects, sorts them, rebuilds the e-mail set that exists()
 * checks and fires a whole-table change. Upload, import and delete send their command and read a
 * server reply after each value they send. A non-OK answer that encodes an
 * OptimisticLockingException first reloads the list and rethrows that exception; any other non-OK
 * answer becomes a KeyManagementException. Rows are addressed by their index in the sorted array,
 * and single keys are named to the server by their e-mail.
 */
package de.ei.eas2.gui.pgp;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.pgp.KeyRingManager.KeyManagementException;
import de.ei.eas2.crypt.pgp.PgpKey;
import de.ei.eas2.db.DbObject.LoadObjectException;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.gui.ExceptionDeserializabler;
import de.ei.eas2.gui.y.YAbstractTableModel;
import de.ei.eas2.tcpip.IOHandler;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;

import javax.swing.event.TableModelEvent;

import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;

/**
 * Table model for PGP keys.
 */
public final class ModelPgpKeys extends YAbstractTableModel {

	/** Internationalized column names. */
	private static String[]	colNames = null;

	/** The key list. */
	private PgpKey[]      	keys = null;
	/** User Ids to be able to find duplicates. */
	private HashSet<String>	allUids = null;
	/** Language-dependent messages. */
	MessageFactory 		msg = new MessageFactory(PropertyReader.getEas2Language());
	/**
	 * Reads a server answer string so an OptimisticLockingException can be told apart from other
	 * failures and rethrown as that type.
	 */
	private final ExceptionDeserializabler exceptionDeserializabler = new ExceptionDeserializabler();

	/**
	 * Constructor.
	 */
	public ModelPgpKeys() throws IOException, LoadObjectException {
		super();
		// The array is static but is refilled by every constructor; with four columns the resource
		// keys run from Gui.ModelPgpKeys.Col.1 to Col.4, because i=0 maps to "Col.1".
		colNames = new String[getColumnCount()];
		for (int i=0; i < getColumnCount(); ++i) {
			colNames[i] = msg.getString("Gui.ModelPgpKeys.Col." + (i+1));
		}
		// Loading during construction means keys is set before the table first asks getRowCount.
		refreshList();
	}

	/**
	 * Load the key list from the config-server.
	 */
	public void refreshList() throws IOException, LoadObjectException {
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
			ioH.writeString("PGP-LIST");
			// The server sends the record count first and then one string per key, each parsed by
			// PgpKey.loadObject.
			int size = ioH.readInteger();
			keys = new PgpKey[size];
			String record = "";
			for (int i=0; i < keys.length; ++i) {
				record = ioH.readString();
				PgpKey k = new PgpKey();
				k.loadObject(record);
				keys[i] = k;
			}
			// Sorting uses PgpKey's natural ordering, so row indexes follow this order and can
			// change after each reload; callers keep track of keys by e-mail instead.
			Arrays.sort(keys);
	
			// Duplicate e-mails collapse into one entry; exists() reads this set, which is rebuilt
			// only here.
			allUids = new HashSet<>();
			for (int i=0; i < keys.length; ++i) {
				allUids.add(keys[i].getEmail());
			}
			// A whole-table event makes the table re-read every row.
			fireTableChanged(new TableModelEvent(this));
		}
	}

	@Override
	public int getColumnCount() {
		return 4;
	}

	@Override
	public int getRowCount() {
		return keys.length;
	}

	@Override
	public String getColumnName(final int columnIndex) {
		return colNames[columnIndex];
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		// Column 3 is the secret flag; declaring it Boolean lets JTable's default renderer draw it
		// as a check box, while columns 0 to 2 are text.
		if (columnIndex > 2) {
			return Boolean.class;
		}
		return String.class;
	}

	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex) {
		Object value;
		PgpKey k = keys[rowIndex];
		switch (columnIndex) {
			case 0: value = k.getName();       break;
			case 1: value = k.getEmail();      break;
			case 2: value = k.getValidTo();    break;
			case 3: value = Boolean.valueOf(k.isSecret());    break;
			// Any column index above 3 shows "?".
			default: value = "?";
		}
		return value;
	}

	@Override
	public PgpKey getValueAt(final int index) {
		return keys[index];
	}


	@Override
	public Color getRowForgroundColor(final int index) {
		return null;
	}


	///////////////////////////////////////////////////////////////////////////
	//
	//   Access to data
	//
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Retrieve all UIDs of the keychain.
	 */
	public HashSet<String> getKeyUIDs() {
        // Builds a fresh set from the current array on every call instead of returning allUids.
        HashSet<String> hs = new HashSet<String>();
        for (int i=0; i < keys.length; ++i) {
            hs.add(keys[i].getEmail());
        }
        return hs;
    }
	
	/**
	 * Linear search that returns the first key with an equal e-mail, or -1 when none matches; a
	 * null uid also gives -1.
	 */
	public int getIndexForUID(final String uid) {
		for (int i=0; i < keys.length; ++i) {
			if (keys[i].getEmail().equals(uid)) {
				return i;
			}
		}
		return -1;
	}

	public Optional<String> getUIDForIndex(final int index) {
		// The bounds check turns the -1 "no selection" index into an empty Optional, which callers
		// replace with "".
		if (index < keys.length  &&  index >= 0) {
			return Optional.of(keys[index].getEmail());
		}
		return Optional.empty();
	}
	

	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	//  Key Management
	//

	/**
	 * Upload key rings to config-server.
	 */
	public void uploadKeyRings(final PGPPublicKeyRing pubRing, final PGPSecretKeyRing secRing) throws IOException, KeyManagementException, LoadObjectException {
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
			ioH.writeString("PGP-UPLOAD_KEYRINGS");
			// The reply's content is ignored; it is read only to keep request and response in
			// step.
			ioH.readString();
			byte[] bb = pubRing.getEncoded();
			// The length goes first as a decimal string, so the server knows how many raw bytes
			// follow.
			ioH.writeString(String.valueOf(bb.length));
			ioH.readString();
			ioH.writeFile(bb);
			ioH.readString();
			bb = secRing.getEncoded();
			ioH.writeString(String.valueOf(bb.length));
			ioH.readString();
			ioH.writeFile(bb);
			String answer = ioH.readString();
			if (!answer.equals("OK")) {
				// The list is reloaded before the conflict is rethrown, so callers can restore the
				// selection against fresh data; if the answer does not match, the code falls
				// through to KeyManagementException.
				if (exceptionDeserializabler.isExceptionOfType(answer, OptimisticLockingException.class)) {
					refreshList();
					exceptionDeserializabler.throwExceptionIfMatch(answer, OptimisticLockingException.class);
				}
				throw new KeyManagementException(answer);
			}
			// On success the reload makes the new keys appear in the table.
			refreshList();
		}
	}

	/**
	 * Read a foreign public key from a file in the file system and upload to config-server.
	 */
	public int importPubKey(final Path f) throws IOException, KeyManagementException, LoadObjectException {
		// The file is parsed only to check that it holds a public key ring, armored or binary as
		// PGPUtil.getDecoderStream accepts both; the parsed ring is thrown away and a parse
		// failure becomes a KeyManagementException.
		try (InputStream in = PGPUtil.getDecoderStream(Files.newInputStream(f))) {
		    new PGPPublicKeyRing(in, new JcaKeyFingerprintCalculator());
		}
		catch (IOException e) {
			throw new KeyManagementException(e);
		}
		
		// The file is read a second time and its bytes are uploaded unchanged.
		byte []bb = Files.readAllBytes(f);
		String uid = doImportPubKey(bb);
		refreshList();
		// The server-reported uid is looked up in the reloaded, sorted list; -1 if it is absent.
		return getIndexForUID(uid);
	}

	/**
	 * Upload a foreign public key in binary format to config-server.
	 */
	public void importPubKey(final byte []bb) throws IOException, KeyManagementException, LoadObjectException {
		// Unlike the Path variant, this does not reload the list and ignores the returned uid.
		doImportPubKey(bb);
	}

	private String doImportPubKey(final byte []bb) throws IOException, KeyManagementException, LoadObjectException {
		// A null array returns null without contacting the server.
		if (bb == null) {
			return null;
		}
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
			ioH.writeString("PGP-IMPORT_PUBKEY");
			ioH.readString();
			ioH.writeString(String.valueOf(bb.length));
			ioH.readString();
			ioH.writeFile(bb);
			String answer = ioH.readString();
			if (!answer.startsWith("OK:")) {
				if (exceptionDeserializabler.isExceptionOfType(answer, OptimisticLockingException.class)) {
					refreshList();
					exceptionDeserializabler.throwExceptionIfMatch(answer, OptimisticLockingException.class);
				}
				throw new KeyManagementException(answer);
			}
			// Strips the "OK:" prefix, so an answer "OK:xyz" yields the uid "xyz".
			return answer.substring(3);
		}
	}

	/**
	 * Upload a foreign secret key in binary format to config-server.
	 */
	public void importSecKey(final byte []bb) throws IOException, KeyManagementException {
		doImportSecKey(bb);
	}

	/**
	 * Same exchange as the public-key import, but every non-OK answer becomes a
	 * KeyManagementException and the list is not reloaded.
	 */
	private String doImportSecKey(final byte []bb) throws IOException, KeyManagementException {
		if (bb == null) {
			return null;
		}
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
			ioH.writeString("PGP-IMPORT_SECKEY");
			ioH.readString();
			ioH.writeString(String.valueOf(bb.length));
			ioH.readString();
			ioH.writeFile(bb);
			String answer = ioH.readString();
			if (!answer.startsWith("OK:")) {
				throw new KeyManagementException(answer);
			}
			return answer.substring(3);
		}
	}

	/**
	 * Delete entry from key list.
	 */
	public void deleteKey(final int index) throws IOException, KeyManagementException, LoadObjectException {
		// The server delete runs first; if it throws, the local array stays as it was. With three
		// keys and index 1, the copies take keys[0] and then keys[2] into the two-slot array.
		deleteKey(keys[index].getEmail());
		PgpKey[] ka = new PgpKey[keys.length - 1];
		System.arraycopy(keys, 0, ka, 0, index);
		System.arraycopy(keys, index+1, ka, index, keys.length - index - 1);
		keys = ka;
		fireTableChanged(new TableModelEvent(this));
	}

	/**
	 * Delete key from config-server.
	 */
	public void deleteKey(final String uid) throws IOException, KeyManagementException, LoadObjectException {
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
			// Command and uid travel as one tab-separated string.
			ioH.writeString("PGP-DELETE_KEY"+'\t'+uid);
			String answer = ioH.readString();
			if (!answer.equals("OK")){
				if (exceptionDeserializabler.isExceptionOfType(answer, OptimisticLockingException.class)) {
					refreshList();
					exceptionDeserializabler.throwExceptionIfMatch(answer, OptimisticLockingException.class);
				}
				throw new KeyManagementException(answer);
			}
		}
	}

	/**
	 * Delete all keys.
	 */
	public void deleteAllKeys() throws IOException {
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
			ioH.writeString("PGP-TRUNCATE");
			String answer = ioH.readString();
			if (!answer.equals("OK")){
				throw new IOException(answer);
			}
			// On success the local list is emptied directly rather than reloaded.
			keys = new PgpKey[0];
			fireTableChanged(new TableModelEvent(this));
		}
	}

	/**
	 * Export public key to local file in the file system.
	 *
	 * @param index position in the list
	 *              (numbers from 0, not 1!)
	 */
	public void exportPubKey(final int index, final Path f) throws IOException {
		byte []bb = getPubKey(index);
		// Files.newOutputStream creates the file or truncates an existing one before the key bytes
		// are written.
		try (OutputStream fout = Files.newOutputStream(f)){
			fout.write(bb);
		}
	}

	public byte []getPubKey(final int index) throws IOException {
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
			String uid = keys[index].getEmail();
			ioH.writeString("PGP-EXPORT_PUBKEY"+'\t'+uid);
			String answer = ioH.readString();
			// The server answers with the byte length as decimal text; a non-numeric answer throws
			// NumberFormatException. The client then acknowledges with "OK" and reads exactly that
			// many bytes.
			int len = Integer.valueOf(answer).intValue();
			ioH.writeString("OK");
			return ioH.readFile(len);
		}
	}

	public byte []getSecKey(final int index) throws IOException {
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
			// Same exchange as getPubKey, with the secret-key command.
			String uid = keys[index].getEmail();
			ioH.writeString("PGP-EXPORT_SECKEY"+'\t'+uid);
			String answer = ioH.readString();
			int len = Integer.valueOf(answer).intValue();
			ioH.writeString("OK");
			return ioH.readFile(len);
		}
	}

	/**
	 * Check, if there is a key in the key list with the given userid.
	 */
	public boolean exists(final String uid) {
		// Answers from the set built by the last refreshList.
		return allUids.contains(uid);
	}
}
