/*
 * Holds the connection settings of one server (host, port, password) together with what was last
 * learned about it: its state, a description, and the instance name, version and protocol
 * generation taken from a ClientServerSyncer. dumpObject and loadObject turn the host, port,
 * password, instance and version into one tab-separated line and back. Two servers are equal when
 * host and port match, and they sort by their toString text.
 */
package de.ei.eas2.object;

import de.ei.eas2.common.ClientServerSyncer;
import de.ei.eas2.db.DbObject;

public class EAS2Srv extends DbObject {

	public enum ServerState {
		UP, DOWN, PWD_WRONG, UNKOWN, UNSUPPORTED
	};

	private String host;
	private int port = 0;
	private String passwd;
	private String instance;
	private String version;
	private int protocolGeneration = 0;

	private String descr;
	private ServerState currentState = ServerState.DOWN;

	public String getInstanceName() {
		return instance;
	}

	public String getVersionString() {
		return version;
	}

	/**
	 * The state and description are always replaced. The instance, version and protocol generation
	 * change only when css is non-null, so passing null keeps the values from the last sync. A
	 * protocol generation that is not numeric throws NumberFormatException. For example, version
	 * "2.1" with revision "300" is stored as "2.1 (Rev. 300)".
	 */
	public void setCurrentState(ClientServerSyncer css, ServerState state, String descr) {
		this.currentState = state;
		this.descr = descr;

		if (css != null) {
			protocolGeneration = Integer.parseInt(css.getProtocolGeneration());
			this.instance = css.getInstanceName();
			this.version = css.getProgVersion() + " (Rev. " + css.getProgRevision() + ")";
		}
	}

	public ServerState getCurrentState() {
		return currentState;
	}

	public void setDescr(String s) {
		this.descr = s;
	}

	public String getDescr() {
		return descr;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getHost() {
		return host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String getPasswd() {
		return passwd;
	}

	public int getProtocolGeneration() {
		return protocolGeneration;
	}

	@Override
	public String dumpObject() {
		// Null fields are written as the text "null". The final "." field makes split keep an
		// empty version field, because split drops trailing empty strings.
		return host + "\t" + port + "\t" + passwd + "\t" + instance + "\t" + version + "\t" + ".";
	}

	@Override
	public void loadObject(String dumpObject) throws LoadObjectException {
		// Fields are read in dump order. State, description and protocol generation are not
		// restored. Too few fields or a non-numeric port are both rethrown as LoadObjectException.
		String[] values = dumpObject.split("\t");

		try {
			int i = 0;
			this.host = nullify(values[i++]);
			this.port = Integer.parseInt(values[i++]);
			this.passwd = nullify(values[i++]);
			this.instance = nullify(values[i++]);
			this.version = nullify(values[i++]);
		} catch (NumberFormatException e) {
			throw new LoadObjectException(e);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new LoadObjectException(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		EAS2Srv otherSrv = (EAS2Srv) obj;

		// When this host is null, only the ports are compared.
		if (host != null && !host.equals(otherSrv.host))
			return false;

		if (port != otherSrv.port)
			return false;

		return true;
	}

	@Override
	public int compareTo(DbObject obj) {
		return toString().compareTo(obj.toString());
	}

	@Override
	public String toString() {
		// For host "h", port 4080 and instance "main" this gives "h:4080 (main)". Port 0 leaves
		// out the ":port" part.
		return getHost() + (getPort() != 0 ? ":" + getPort() : "")
				+ (instance != null ? " (" + instance + ")" : "");
	}

}
