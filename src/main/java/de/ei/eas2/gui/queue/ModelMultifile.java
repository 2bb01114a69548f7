package de.ei.eas2.gui.queue;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.Multifile;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.gui.y.YAbstractTableModel;
import de.ei.eas2.tcpip.IOHandler;

import java.awt.Color;
import java.io.IOException;

/**
 * This class implements the table model for a Multifile. The latter presents
 * the user with the multifile details. The Multifile are all original file
 * names, sizes and other details.
 */

@SuppressWarnings("serial")
public class ModelMultifile extends YAbstractTableModel {

	/**
	 * Static and overwritten by each construction, like the log model's names.
	 */
	private static String[] colNames = null;

	MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

	private String[] physnames = null;
	private String[] as2names = null;
	private Long[] sizes = null;
	private String[] types = null;
	private String[] ids = null;

	/**
	 * Constructs a new multi file table model (holds all mime parts).
	 *
	 * @param t	transaction to identify the files of the transaction.
	 * @throws IOException	an IOException is thrown in case the server socket communication fails.
	 * @throws DbObject.LoadObjectException	a LoadObjectException is thrown in case an incomplete or corrupted data record was received. 
	 */
	public ModelMultifile(Transaction t) throws IOException, DbObject.LoadObjectException {
		colNames = new String[getColumnCount()];
		for (int i = 0; i < getColumnCount(); i++)
			colNames[i] = msg.getString("Gui.ModelMultifile.Col." + (i + 1));

		try (IOHandler ioH = ConnectionFactory.connectToConfigServer();) {
			// Unlike the log query, this sends a "TID = <id>" condition rather than a bare id.
			ioH.writeString("QUEUE-LIST_MULTIFILE\tTID = " + t.getId());
			// The count is sent first and sizes all five parallel arrays; index i refers to the
			// same file in each.
			int size = ioH.readInteger();
			physnames = new String[size];
			as2names = new String[size];
			sizes = new Long[size];
			types = new String[size];
			ids = new String[size];

			for (int i = 0; i < size; i++) {
				String record = ioH.readString();
				Multifile f = new Multifile();
				f.loadObject(record);
				physnames[i] = f.getName();
				as2names[i] = f.getAs2name();
				sizes[i] = f.getSize();
				types[i] = f.getContType();
				ids[i] = f.getContId();
			}
		}
	}

	/**
	 * Method required by JTable. It returns the number of columns used.
	 * 5 columns are used.
	 */
	public int getColumnCount() {
		return 5;
	}

	public int getRowCount() {
		return physnames.length;
	}

	public String getColumnName(int columnIndex) {
		return colNames[columnIndex];
	}

	public Class<?> getColumnClass(int columnIndex) {
		Class<?> c;
		switch (columnIndex) {
		case 0:
			c = String.class;
			break;
		case 1:
			c = Long.class;
			break;
		case 2:
			c = String.class;
			break;
		case 3:
			c = String.class;
			break;
		case 4:
			c = String.class;
			break;

		default:
			c = null;
			break;
		}
		return c;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		Object o;
		switch (columnIndex) {
		case 0:
			// Column order differs from the field order: AS2 name, size, physical name, type,
			// content id.
			o = as2names[rowIndex];
			break;
		case 1:
			o = sizes[rowIndex];
			break;
		case 2:
			o = physnames[rowIndex];
			break;
		case 3:
			o = types[rowIndex];
			break;
		case 4:
			o = ids[rowIndex];
			break;
		default:
			o = "?";
			break;
		}

		return o;
	}

	public Object getValueAt(int index) {
		return null;
	}

	public Color getRowForgroundColor(int index) {
		return null;
	}

	/**
	 * Returns the details information this object holds as a string.
	 * 
	 * @return String representation of the multifile details.
	 * 
	 */
	public String getStringRepresentation() {
		StringBuilder sb = new StringBuilder();
		// Entries are numbered from 0, and each block ends with an empty line.
		for (int i = 0; i < getRowCount(); i++) {
			sb.append("entry ").append(i).append(':').append(System.lineSeparator()); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("  logical name: ").append(as2names[i]).append(System.lineSeparator()); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("  file size   : ").append(sizes[i]).append(System.lineSeparator()); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("  phys. name  : ").append(physnames[i]).append(System.lineSeparator()); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("  file type   : ").append(types[i]).append(System.lineSeparator()); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("  content id  : ").append(ids[i]).append(System.lineSeparator()); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append(System.lineSeparator());
		}
		return sb.toString();
	}
}
