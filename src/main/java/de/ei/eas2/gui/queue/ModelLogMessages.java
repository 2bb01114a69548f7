package de.ei.eas2.gui.queue;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.LogLine;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.gui.y.YAbstractTableModel;
import de.ei.eas2.tcpip.IOHandler;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.logging.log4j.Level;

/**
 * This class implements the table model for the log messages of a
 * transaction. Only lines up to the selected log level are displayed.
 */

@SuppressWarnings("serial")
public class ModelLogMessages extends YAbstractTableModel {

	/**
	 * Static but rebuilt by every constructor, so all instances share the labels of the last one
	 * created.
	 */
	private static String[] colNames = null;

	MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

	private LogLine[] lines = null;
	private ArrayList<LogLine> displayLines = new ArrayList<>();
	
	/**
	 * Constructs a new log messages table model (intended to display the contents of one transaction).
	 *
	 * @param t	transaction to identify the lines belonging to the transaction.
	 * @param level	initial log level up to which lines are displayed.
	 * @throws IOException	an IOException is thrown in case the server socket communication fails.
	 * @throws DbObject.LoadObjectException	a LoadObjectException is thrown in case an incomplete or corrupted data record was received. 
	 */
	public ModelLogMessages(Transaction t, Level level) throws IOException, DbObject.LoadObjectException {
		colNames = new String[getColumnCount()];
		for (int i = 0; i < getColumnCount(); i++)
			colNames[i] = msg.getString("Gui.ModelLogMessages.Col." + (i + 1));

		try (IOHandler ioH = ConnectionFactory.connectToConfigServer();) {
			ioH.writeString("QUEUE-LOGLINES\t" + t.getId());
			// The server sends the line count first, then exactly that many records; a mismatch
			// blocks or misreads.
			int size = ioH.readInteger();
			lines = new LogLine[size];

			for (int i = 0; i < size; i++) {
				String record = ioH.readString();
				LogLine ll = new LogLine();
				ll.loadObject(record);
				lines[i] = ll;
				// In log4j a lower intLevel is more severe. For INFO (400), ERROR (200) and WARN
				// (300) lines are shown, DEBUG (500) lines are not.
				if (ll.getLevel() <= level.intLevel())
					displayLines.add(ll);
			}
		}
	}

	/**
	 * Filters from the cached lines without asking the server again.
	 */
	public void setLogLevel(Level level) {
		displayLines.clear();
		for (LogLine ll: lines) {
			if (ll.getLevel() <= level.intLevel())
				displayLines.add(ll);
		}
		fireTableDataChanged();
	}
	
	/**
	 * Method required by JTable. It returns the number of columns used.
	 * 4 columns are used: level, thread, creation time and text.
	 */
	public int getColumnCount() {
		return 4;
	}

	public int getRowCount() {
		return displayLines.size();
	}

	public String getColumnName(int columnIndex) {
		return colNames[columnIndex];
	}

	public Class<?> getColumnClass(int columnIndex) {
		Class<?> c;
		switch (columnIndex) {
		case 0:
			c = Level.class;
			break;
		case 1:
			c = String.class;
			break;
		case 2:
			c = String.class;
			break;
		case 3:
			c = String.class;
			break;
		default:
			c = null;
			break;
		}
		return c;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		String s;
		switch (columnIndex) {
		case 0:
			s = mapLog4jIntLevelToString(displayLines.get(rowIndex).getLevel());
			break;
		case 1:
			s = displayLines.get(rowIndex).getThread();
			break;
		case 2:
			s = displayLines.get(rowIndex).getCreated();
			break;
		case 3:
			s = displayLines.get(rowIndex).getText();
			break;
		default:
			s = "?";
			break;
		}

		return s;
	}
	
	/**
	 * Levels not registered with log4j show as "-unknown-".
	 */
	private String mapLog4jIntLevelToString(int intLevel) {
		Level[] registeredLevels = Level.values();
		for (Level l: registeredLevels) {
			if (l.intLevel() == intLevel )
				return l.name();
		}
		return "-unknown-";
	}

	public Object getValueAt(int index) {
		return null;
	}

	private boolean useColors = true;
	public void setUseColors( boolean useColors ) {
		this.useColors = useColors;
		fireTableDataChanged();
	}
	
	/**
	 * Computes the row fore ground color to see errors quickly.
	 */
	public Color getRowForgroundColor(int index) {
		
		if ( useColors == false )
			return null;
		
		LogLine ll = displayLines.get(index);
		// ERROR and more severe (FATAL, OFF) are red, WARN is orange, DEBUG and TRACE are gray,
		// and INFO keeps the default colour.
		if ( ll.getLevel() <= Level.ERROR.intLevel())
			return Color.RED;
		if ( ll.getLevel() == Level.WARN.intLevel())
			return Color.ORANGE;
		if ( ll.getLevel() >= Level.DEBUG.intLevel())
			return Color.GRAY;
		
		return null;
	}
}
