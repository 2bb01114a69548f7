/*
 * Holds a snapshot of server runtime figures: two thread counts, two process ids, a user name and
 * four memory values. dumpObject turns them into one tab-separated record and loadObject reads
 * such a record back, so both must keep the same field order. toString and compareTo carry no data
 * from the fields.
 */
package de.ei.eas2.common;

import de.ei.eas2.db.DbObject;

public class ServerInfos extends DbObject {
	private int activeThreads = 0;
	private int configThreads = 0;
	private int wrapperPid = 0;
	private int javaPid = 0;
	private String wrapperUser = null;
	private long freemem;
	private long totalmem;
	private long usedmem;
	private long maxmem;
	
	public ServerInfos() {
		
	}

	public int getActiveThreads() {
		return activeThreads;
	}

	public void setActiveThreads(int activeThreads) {
		this.activeThreads = activeThreads;
	}

	public int getConfigThreads() {
		return configThreads;
	}

	public void setConfigThreads(int configThreads) {
		this.configThreads = configThreads;
	}

	public int getWrapperPid() {
		return wrapperPid;
	}

	public void setWrapperPid(int wrapperPid) {
		this.wrapperPid = wrapperPid;
	}

	public int getJavaPid() {
		return javaPid;
	}

	public void setJavaPid(int javaPid) {
		this.javaPid = javaPid;
	}

	public String getWrapperUser() {
		return wrapperUser;
	}

	public void setWrapperUser(String wrapperUser) {
		this.wrapperUser = wrapperUser;
	}

	public long getFreemem() {
		return freemem;
	}

	public void setFreemem(long freemem) {
		this.freemem = freemem;
	}

	public long getTotalmem() {
		return totalmem;
	}

	public void setTotalmem(long totalmem) {
		this.totalmem = totalmem;
	}

	public long getUsedmem() {
		return usedmem;
	}

	public void setUsedmem(long usedmem) {
		this.usedmem = usedmem;
	}

	public long getMaxmem() {
		return maxmem;
	}

	public void setMaxmem(long maxmem) {
		this.maxmem = maxmem;
	}

	@Override
	public String toString() {
		return null;
	}
	
	@Override
	public int compareTo(DbObject arg0) {
		return 0;
	}

	@Override
	public String dumpObject() {
		// Nine values in loadObject's order, then a final "." field that loadObject never reads; a
		// null wrapperUser is written as the text null, e.g. 5, 10, 100, 101, null and four memory
		// figures give "5\t10\t100\t101\tnull\t...\t.".
		return activeThreads + "\t" + configThreads + "\t" + wrapperPid + "\t" + javaPid + "\t" + wrapperUser + "\t"
				+ freemem + "\t" + totalmem + "\t" + usedmem + "\t" + maxmem + "\t" + "."; //$NON-NLS-1$
	}

	@Override
	public void loadObject(final String o) throws LoadObjectException {
		// String.split drops only trailing empty strings, so empty fields in the middle keep their
		// position.
		String[] fields = o.split("\t"); //$NON-NLS-1$

		try {
			// The index advances once per read, so each field is taken by position, not by name.
			int i = 0;
			activeThreads = Integer.parseInt(fields[i++]);
			configThreads = Integer.parseInt(fields[i++]);
			wrapperPid = Integer.parseInt(fields[i++]);
			javaPid = Integer.parseInt(fields[i++]);
			wrapperUser = nullify(fields[i++]);
			freemem = Long.parseLong(fields[i++]);
			totalmem = Long.parseLong(fields[i++]);
			usedmem = Long.parseLong(fields[i++]);
			maxmem = Long.parseLong(fields[i++]);

		} catch (NumberFormatException e) {
			// A non-numeric value surfaces as LoadObjectException with the parse error as its
			// cause.
			throw new LoadObjectException(e);
		} catch (ArrayIndexOutOfBoundsException e) {
			// A record with fewer than nine fields fails here on the first missing index.
			throw new LoadObjectException(e);
		}
	}
}
