/*
 * Table model over a snapshot of As2Server rows. The constructor copies the given list and loads
 * seven localized column headers. getValueAt(row, col) first fetches the server through
 * getValueAt(row), then maps the column index to one of its properties. The last-update column is
 * shown as text using the pattern below. The connectable column is shown as an ok or error icon,
 * which getColumnClass reports as ImageIcon so the table can draw it.
 */
package de.ei.eas2.gui.admin;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.As2Server;
import de.ei.eas2.gui.y.YAbstractTableModel;

import java.awt.Color;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

class ModelServers extends YAbstractTableModel {
	/** path to non-ok icon (connectable == false). */
	static String NOT_OK_ICON_PATH = "/de/ei/eas2/error-icon.png";
	/** path to ok icon (connectable == true). */
	static String OK_ICON_PATH = "/de/ei/eas2/ok-icon.png";
	
	/** column index {@link As2Server#}isConnectable(). */
	static final int CONNECTABLE_COL_INDEX = 6;
	/** column index {@link As2Server#}status. */
	static final int STATUS_COL_INDEX = 5;
	/** column index {@link As2Server#}lastUpdate. */
	static final int LAST_UPDATE_COL_INDEX = 4;
	/** column index {@link As2Server#}name. */
	static final int NAME_COL_INDEX = 3;
	/** column index {@link As2Server#}healthCheckPort. */
	static final int PORT_HELTHCHECK_INDEX = 2;
	/** column index {@link As2Server#}port. */
	static final int PORT_COL_INDEX = 1;
	/** column index {@link As2Server#}ip. */
	static final int IP_COL_INDEX = 0;
	
	/** number of columns. */
	static final int NUM_COLS = 7;
	
	static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
	static final String I18N_COL_PREFIX = "Gui.ModelServers.Col.";

	private static final long serialVersionUID = 1L;

	private final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());
	private final DateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
	private final String[] colNames = new String[NUM_COLS];
	private final List<As2Server> servers = new ArrayList<As2Server>();

	ModelServers(final List<As2Server> servers) {
		this.servers.clear();
		this.servers.addAll(servers);
		// Header keys are the prefix plus the 1-based column number, so column 0 (IP) reads key
		// Gui.ModelServers.Col.1 and column 6 reads Gui.ModelServers.Col.7.
		IntStream.range(0, colNames.length).forEach(i -> colNames[i] = msg.getString(I18N_COL_PREFIX + (i + 1)));
	}

	@Override
	public int getRowCount() {
		return servers.size();
	}

	@Override
	public int getColumnCount() {
		return colNames.length;
	}

	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex) {
		As2Server as2Server = (As2Server) getValueAt(rowIndex);
		if (as2Server == null) {
			return null;
		}
		
		Object value;
		switch (columnIndex) {
		case IP_COL_INDEX:
			value = as2Server.getIp();
			break;
		case PORT_COL_INDEX:
			value = as2Server.getPort();
			break;
		case PORT_HELTHCHECK_INDEX:
			value = as2Server.getHealthCheckPort();
			break;
		case NAME_COL_INDEX:
			value = as2Server.getName();
			break;
		case LAST_UPDATE_COL_INDEX:
			// A null lastUpdate gives an empty cell rather than reaching format.
			value = (as2Server.getLastUpdate() != null) ? dateFormat.format(as2Server.getLastUpdate()): null;
			break;
		case STATUS_COL_INDEX:
			value = as2Server.getStatus();
			break;
		case CONNECTABLE_COL_INDEX:
			value = image(as2Server.isConnectable());
			break;
			
		default:
			value = null;
		}
		
		return value;
	}

	private ImageIcon image(final boolean connectable) {
		// The icon is read from the classpath on every call. If the resource is missing,
		// getResourceAsStream returns null and ImageIO.read throws; the catch turns that and any
		// other failure into a null cell value.
		try (InputStream is = getClass().getResourceAsStream(connectable ? OK_ICON_PATH : NOT_OK_ICON_PATH)) {
			return new ImageIcon(ImageIO.read(is));
		} catch (@SuppressWarnings("unused") Exception ex) {
			return null;
		}
	}

	@Override
	public Object getValueAt(final int index) {
		// Indexes at or past the end return null, which getValueAt(row, col) passes on as an empty
		// cell; a negative index still reaches get and throws IndexOutOfBoundsException.
		if (servers.size() <= index) {
			return null;
		}
		return servers.get(index);
	}

	@Override
	public Color getRowForgroundColor(int index) {
		return null;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return colNames[columnIndex];
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return columnIndex == CONNECTABLE_COL_INDEX ? ImageIcon.class : String.class;
	}
	
	boolean hasRunningServers() {
		// True as soon as at least one server reports isRunning; an empty list gives false.
		return servers.stream().filter(server -> server.isRunning()).count() > 0;
	}

	/**
	 * Returns the backing list itself, so changing it changes the rows the table reads.
	 */
	public List<As2Server> getServers() {
		return servers;
	}

	public As2Server server(final String ipAndPort) {
		return getServers().stream().filter(server -> (server.getIp() + ":" + server.getPort()).equals(ipAndPort))
				.findAny()
				.orElseThrow(()->new IllegalArgumentException(String.format("Server %s not found.", ipAndPort)));
	}
}
