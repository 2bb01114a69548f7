/*
 * Keeps a Swing list of AS2 partner records in step with a config server, which it reaches through
 * one short command exchange per operation. It holds two arrays: a filtered, sorted view that
 * backs the list, and a wider snapshot used for global lookups and totals. It also holds a set of
 * known PIDs used for validity checks. Filter setters only store criteria; the next refreshList
 * call turns them into a condition string, fetches matching records, replaces the view and
 * notifies listeners. After the server answers DONE, each write patches both arrays in place. On
 * other answers the raw answer is kept for getErrMsg, and lock or duplicate-key failures are
 * rethrown as exceptions.
 */
package de.ei.eas2.gui.partners;

import de.ei.eas2.common.Helper;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.DuplicateKeyException;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.PartnerStatus;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.gui.ExceptionDeserializabler;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.ValidityChecker;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

public class ModelPartners extends javax.swing.AbstractListModel<Partner> 
	implements ValidityChecker
{
	/**
	 * View shown by the list; it is re-sorted with Partner's natural ordering after every fetch
	 * and every add.
	 */
	private Partner[] partners = null;
	/**
	 * Snapshot taken by cloning the view after a fetch without id or master criteria; added
	 * partners are appended at the end without sorting.
	 */
	private Partner[] allPartners = null;
	/**
	 * PIDs collected from every fetch and add; it is emptied only by refreshAll and
	 * delAllPartners, and exists reads it.
	 */
	private java.util.HashSet<String> allPIDs = new java.util.HashSet<>();
	/**
	 * Holds the server's raw answer from the last failed command; most methods set it only on
	 * failure and never reset it.
	 */
	private String errMsg = null;
	/**
	 * Set only by sendFileToPartnerAt, from the MDN bytes the server returns.
	 */
	private String mdnMsg = null;
	private final ExceptionDeserializabler exceptionDeserializabler = new ExceptionDeserializabler();
	/**
	 * Every list query starts by excluding the partner with this PID.
	 */
	private final String legacyDefaultProfileMarker = "_DEFAULT_";
	
	public String getErrMsg()
	{
		return errMsg;
	}

	public String getMdnMsg()
	{
		return mdnMsg;
	}

	/**
	 * Field initializers run before this body, so the first fetch uses no id, master, pattern or
	 * interface criteria, and its result can serve as the snapshot.
	 */
	public ModelPartners() throws IOException, DbObject.LoadObjectException
	{
		refreshList();
		allPartners = partners.clone();
	}
	
	/**
	 * This and the next selection fields take effect only on the following refreshList() call.
	 */
	private String selectedMyid = null;
	
	public void setSelectedMyid(String myid)
	{
		selectedMyid = myid;
	}

	private boolean master = false;
	
	public void setMaster(boolean master)
	{
		this.master = master;
	}

	private String selectedHisid = null;

	public void setSelectedHisid(String hisid)
	{
		selectedHisid = hisid;
	}
	
	private java.util.Map<String, String> pattern = new java.util.HashMap<>();
	
	/**
	 * Copies the entries, so later changes to the caller's map do not affect the filter; keys go
	 * into the query as column names, and values are upper-cased and escaped.
	 */
	public void setPattern(final java.util.Map<String, String> pattern)
	{
		this.pattern.clear();
		this.pattern.putAll(pattern);
	}
	
	private boolean interfacePrimary = false;
	private boolean interfaceSecondary = false;
	private boolean interfacePrimaryRest = false;
	private boolean interfaceSecondaryRest = false;
	private boolean interfaceQueryBooleanOr = false;
	private boolean interfaceQueryActivated = false;

	/**
	 * With activated false the interface columns add no condition; or selects
	 * buildInterfaceOrQuery over buildInterfaceAndQuery.
	 */
	public void setInterfaceSelection(boolean primary, boolean secondary,
			boolean primaryRest, boolean secondaryRest, boolean or, boolean activated)
	{
		interfacePrimary = primary;
		interfaceSecondary = secondary;
		interfacePrimaryRest = primaryRest;
		interfaceSecondaryRest = secondaryRest;
		interfaceQueryBooleanOr = or;
		interfaceQueryActivated = activated;
	}
	
	public java.util.Map<String, String> getPattern()
	{
		return java.util.Collections.unmodifiableMap(pattern);
	}
	
	/**
	 * Leaves the interface flags as they are; only pattern, ids and master are reset.
	 */
	public void resetSelectionCriteria()
	{
		pattern.clear();
		selectedMyid = null;
		selectedHisid = null;
		master = false;
	}
	
	/**
	 * Ignores all stored criteria and filters only by certificate alias, so the view shows
	 * partners linked to that key.
	 */
	public void refreshList(final String aSelectedCertId)
	{
		String query = getQueryForLegacyDefaultProfileMarker();
		query += getQueryForCertId(aSelectedCertId);
		retrievePartnersFromServer(query);
		fireContentsChanged(this, 0, 0);
	}

	/**
	 * Matches partners whose own MYSSLKEY is the alias or whose PID has a PARTNER_CERT row with
	 * that KEYALIAS; null means no restriction.
	 */
	private static String getQueryForCertId(String aSelectedCertId)
	{
		if (null != aSelectedCertId)
			return  " and (ID in (select id from PARTNER" 
					+ " where MYSSLKEY='" + Helper.escapeSingleQuotes(aSelectedCertId) + "')"
					+ " or PID in (select PARTNERID from PARTNER_CERT" 
					+ " where KEYALIAS='" + Helper.escapeSingleQuotes(aSelectedCertId) + "'))";
		else
			return "";
	}
	
	/**
	 * Each fragment is either empty or starts with " and", so they append safely after the marker
	 * condition. Example: master true and id "A" add " and PORTNO != 0 and SERVER is not null and
	 * URI is not null and (MYID = 'A' or HISID = 'A')".
	 */
	private void refreshList(final String aSelectedMyid, final String aSelectedHisid, final boolean aMaster)
	{
		String query = getQueryForLegacyDefaultProfileMarker();
		query += getQueryForPattern();
		query += getQueryForInterface();
		query += getQueryForMaster(aMaster);
		query += getQueryForMyOrHisId(aSelectedMyid);
		query += getQueryForMyOrHisId(aSelectedHisid);
		retrievePartnersFromServer(query);
		fireContentsChanged(this, 0, 0);
	}

	private String getQueryForLegacyDefaultProfileMarker()
	{
		return "PID != '"+ legacyDefaultProfileMarker +"'";
	}

	/**
	 * Protocol: command and query joined by a tab, then a count, then that many serialized
	 * records. Both IOException and record-parse failures go to GuiMain.closeGuiIOException.
	 */
	private void retrievePartnersFromServer(final String query)
	{
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer())
		{
			ioH.writeString("PARTNERS-LIST\t"+query);
			int size = ioH.readInteger();
			partners = new Partner[size];
			for (int i=0; i < partners.length; i++)
			{
				partners[i] = readPartner(ioH);
				allPIDs.add(partners[i].getPid());
			}
			java.util.Arrays.sort(partners);
		} catch (IOException | DbObject.LoadObjectException ex) {
			GuiMain.closeGuiIOException();
		}
	}

	private static Partner readPartner(IOHandler ioH) throws IOException, DbObject.LoadObjectException
	{
		Partner partner = new Partner();
		partner.loadObject(ioH.readString());
		return partner;
	}

	/**
	 * Null adds nothing; an empty string selects partners lacking either id; any other value
	 * matches either column, so my-id and his-id filters behave the same.
	 */
	private String getQueryForMyOrHisId(String myOrHisId)
	{
		if (null != myOrHisId)
			if (myOrHisId.equals(""))
			return " and (MYID is null or HISID is null)";
		else
			return " and (MYID = '" + Helper.escapeSingleQuotes(myOrHisId) + "'"
					+ " or HISID = '" + Helper.escapeSingleQuotes(myOrHisId) + "')";
		else
			return "";
	}

	/**
	 * Master profiles are those with a nonzero port and both SERVER and URI set.
	 */
	private String getQueryForMaster(boolean aMaster)
	{
		if (aMaster)
			return " and PORTNO != 0 and SERVER is not null and URI is not null";
		else
			return "";
	}

	private String getQueryForInterface()
	{
		if (interfaceQueryActivated)
			if (interfaceQueryBooleanOr)
				return buildInterfaceOrQuery();
			else
				return buildInterfaceAndQuery();
		else
			return "";
	}

	/**
	 * Each entry adds a case-insensitive substring test; key NAME with value "ab" gives " and
	 * upper(NAME) like '%AB%'".
	 */
	private String getQueryForPattern()
	{
		if (!pattern.isEmpty())
		{
			StringBuilder queryBuilder = new StringBuilder();
			pattern.entrySet().stream().forEach((e) -> {
				queryBuilder.append(String.format(" and upper(%s) like '%s'", e.getKey(), "%" + Helper.escapeSingleQuotes(e.getValue().toUpperCase()) + "%"));
			});
			return queryBuilder.toString();
		} else
			return "";
	}

	/**
	 * Constrains all four columns, so it matches an exact combination: primary alone yields
	 * PRIMARY_USED > 0 and the three others = 0.
	 */
	private String buildInterfaceAndQuery()
	{
		String interfaceQuery = "";
		interfaceQuery = interfaceQuery + " PRIMARY_USED " + (interfacePrimary ? ">" : "=") + " 0 and";
		interfaceQuery = interfaceQuery + " SECONDARY_USED " + (interfaceSecondary ? ">" : "=") + " 0 and";
		interfaceQuery = interfaceQuery + " PRIMARY_REST_USED " + (interfacePrimaryRest ? ">" : "=") + " 0 and";
		interfaceQuery = interfaceQuery + " SECONDARY_REST_USED " + (interfaceSecondaryRest ? ">" : "=") + " 0";
		interfaceQuery = " and " + interfaceQuery;
		return interfaceQuery;
	}

	/**
	 * Joins only the selected flags with or; secondary plus primaryRest gives " and (
	 * SECONDARY_USED > 0 or PRIMARY_REST_USED > 0)". With no flag set it falls back to the AND
	 * form, which then requires all four columns to be 0.
	 */
	private String buildInterfaceOrQuery()
	{
		String interfaceQuery = "";
		if (interfacePrimary)
			interfaceQuery += " PRIMARY_USED > 0";
		if (interfaceSecondary)
		{
			if (interfaceQuery.length() > 0)
				interfaceQuery += " or";
			interfaceQuery += " SECONDARY_USED > 0";
		}
		if (interfacePrimaryRest)
		{
			if (interfaceQuery.length() > 0)
				interfaceQuery += " or";
			interfaceQuery += " PRIMARY_REST_USED > 0";
		}
		if (interfaceSecondaryRest)
		{
			if (interfaceQuery.length() > 0)
				interfaceQuery += " or";
			interfaceQuery += " SECONDARY_REST_USED > 0";
		}
		if (interfaceQuery.length() > 0)
			interfaceQuery = " and (" + interfaceQuery + ")";
		else
			interfaceQuery = buildInterfaceAndQuery();
		return interfaceQuery;
	}

	public void refreshList()
	{
		refreshList(selectedMyid, selectedHisid, master);
	}

	/**
	 * The snapshot must be taken between the two fetches: first without id and master criteria,
	 * then with the stored ones. Pattern and interface criteria still apply to the snapshot fetch.
	 */
	public void refreshAll()
	{
		allPIDs.clear();
		refreshList(null, null, false);
		allPartners = partners.clone();
		refreshList();
	}

	/**
	 * Queries by ID when one is assigned, otherwise by PID. If the server returns no record, the
	 * entry and listeners are left untouched. The snapshot is not updated here.
	 */
	public void refreshPartner(int index)
	{
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer())
		{
			Partner partner = partners[index];
			if (partner.getId() > 0)
				ioH.writeString("PARTNERS-LIST\tID = " + partner.getId());
			else
				ioH.writeString("PARTNERS-LIST\tPID = '" + Helper.escapeSingleQuotes(partners[index].getPid()) + "'");
			int size = ioH.readInteger();
			if (size < 1)
				return;
			partners[index] = readPartner(ioH);
			fireContentsChanged(this, index, index);
		} catch (IOException | DbObject.LoadObjectException ex)
		{
			GuiMain.closeGuiIOException();
		}
	}

	@Override
	public int getSize()
	{
		return partners.length;
	}

	public int getTotalPartnerCount()
	{
		return allPartners.length;
	}

	/**
	 * True when the view holds fewer (or more) entries than the snapshot, meaning a filter is in
	 * effect.
	 */
	public boolean isViewReduced()
	{
		return getSize() != getTotalPartnerCount();
	}

	@Override
	public Partner getElementAt(int index)
	{
		return partners[index];
	}

	public Partner refreshElementAt(int index)
	{
		refreshPartner(index);
		return getElementAt(index);
	}
	
	/**
	 * Any I/O or parse failure is swallowed, and the freshly constructed, unloaded status is
	 * returned.
	 */
	public PartnerStatus getPartnerStatusForId(String pid)
	{
		PartnerStatus ps = new PartnerStatus();
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer())
		{
			ioH.writeString("PARTNERS-STATUS\t" + pid);
			String record = ioH.readString();
			ps.loadObject(record);
		} catch (IOException | DbObject.LoadObjectException ex)
		{
		}
		return ps;
	}

	/**
	 * Linear search of the view by PID; it returns -1 for null or absent PIDs.
	 */
	public int getIndexForId(String pid)
	{
		if (null==pid)
			return -1;
		for (int i = 0; i < partners.length; i++)
			if (partners[i].getPid().equals(pid))
				return i;
		return -1;
	}

	/**
	 * On failure the entry is reloaded so the list shows server state, then an
	 * OptimisticLockingException may be thrown; otherwise it returns false. On success the
	 * reloaded entry, carrying the server's new version, also replaces the matching snapshot
	 * entry.
	 */
	public boolean setPartnerAt(int index, Partner p) throws java.io.IOException
	{
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer())
		{
			String user = PropertyReader.getEas2GuiClientName();
			ioH.writeString("PARTNERS-MOD\t" + user + "\t" + p.dumpObject());
			String answer = ioH.readString();
			if (!answer.equals("DONE"))
			{
				errMsg = answer;
				refreshPartner(index);
				throwOptimisticLockingExceptionIfMatch(index, answer);
				return false;
			}
			refreshPartner(index);
			
			int globalindex = getGlobalIndexForId(p.getPid(),p.getId());
			if(globalindex >= 0) allPartners[globalindex] = partners[index];
			
			fireContentsChanged(this, index, index);
			return true;
		}
	}

	/**
	 * Copies the first snapshot partner's MYID to every other snapshot partner. It stops at the
	 * first failed update and keeps the updates already made. An empty snapshot makes the index 0
	 * access throw.
	 */
	public boolean equalizeOwnIds() throws java.io.IOException
	{
		String ownId = allPartners[0].getMyid();
		for (int i = 1; i < allPartners.length; i++)
		{
			allPartners[i].setMyid(ownId);
			if (!updPartner(allPartners[i]))
				return false;
		}
		return true;
	}

	/**
	 * Reloads the entry before throwing, so the caller sees current data when catching the lock
	 * exception.
	 */
	private void throwOptimisticLockingExceptionIfMatch(int index, String answer)
	{
		if(exceptionDeserializabler.isExceptionOfType(answer, OptimisticLockingException.class))
		{
			refreshPartner(index);
			exceptionDeserializabler.throwExceptionIfMatch(answer, OptimisticLockingException.class);
		}
	}
	
	/**
	 * The version sent lets the server detect concurrent edits. After success the PID is set
	 * locally before reloading, so a reload by PID (when no ID exists) finds the renamed record.
	 * The snapshot is searched by the old PID or the ID, because it still holds the old name.
	 */
	public boolean setPartnerPidAt(int index, String newPid) throws java.io.IOException
	{
		String oldPid = partners[index].getPid();
		long version = partners[index].getVersion(); 
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer())
		{
			String user = PropertyReader.getEas2GuiClientName();
			ioH.writeString("PARTNERS-PIDMOD\t" + user + "\t" + oldPid + "\t" + newPid + "\t" + version);
			String answer = ioH.readString();
			if (!answer.equals("DONE"))
			{
				errMsg = answer;

				throwOptimisticLockingExceptionIfMatch(index, answer);
				if(exceptionDeserializabler.isExceptionOfType(answer, DuplicateKeyException.class))
					exceptionDeserializabler.throwExceptionIfMatch(answer, DuplicateKeyException.class);

				return false;
			}
			partners[index].setPid(newPid);
			refreshPartner(index);

			int globalindex = getGlobalIndexForId(oldPid,partners[index].getId());
			if(globalindex >= 0) allPartners[globalindex] = partners[index];

			fireContentsChanged(this, index, index);
			return true;
		}
	}

	/**
	 * Returns the partner's position in the sorted view, or -1 with errMsg set. A duplicate key
	 * triggers a full refresh and then the exception. The new partner is inserted into the view
	 * even if it would not match the current filter.
	 */
	public int addPartner(Partner p) throws java.io.IOException
	{
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer())
		{
			String user = PropertyReader.getEas2GuiClientName();
			ioH.writeString("PARTNERS-ADD\t" + user + "\t" + p.dumpObject());
			String answer = ioH.readString();
			if (!answer.equals("DONE"))
			{
				if(exceptionDeserializabler.isExceptionOfType(answer, DuplicateKeyException.class))
				{
					refreshAll();
					exceptionDeserializabler.throwExceptionIfMatch(answer, DuplicateKeyException.class);
				}

				errMsg = answer;
				return -1;
			}
			
			allPIDs.add(p.getPid());

			// in allPartners anhaengen
			Partner[] pa = new Partner[allPartners.length + 1];
			System.arraycopy(allPartners, 0, pa, 0, allPartners.length);
			pa[allPartners.length] = p;
			allPartners = pa;
			
			// und hier noch
			pa = new Partner[partners.length + 1];
			System.arraycopy(partners, 0, pa, 0, partners.length);
			pa[partners.length] = p;
			java.util.Arrays.sort(pa);
			partners = pa;
			fireContentsChanged(this, 0, partners.length - 1);
			// Identity search, because sorting may have moved p anywhere; equal-ordered partners
			// must not be confused with it.
			for (int i = 0; i < partners.length; i++)
				if (partners[i] == p)
					return i;
			errMsg = "INTERNAL ERROR";
			return -1;
		}
	}

	/**
	 * Returns the index to select next: the same index, or one less when the last entry was
	 * removed. Removing 2 of 3 returns 1, and removing the only partner returns -1.
	 */
	public int delPartnerAt(int index) throws java.io.IOException
	{
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer())
		{
			String user = PropertyReader.getEas2GuiClientName();
			String pid = partners[index].getPid();
			long version = partners[index].getVersion();
			ioH.writeString("PARTNERS-DEL\t" + user + "\t" + pid+ "\t" + version);
			String answer = ioH.readString();
			if (!answer.equals("DONE"))
			{
				errMsg = answer;
				if (exceptionDeserializabler.isExceptionOfType(answer, OptimisticLockingException.class))
				{
					refreshPartner(index);
					exceptionDeserializabler.throwExceptionIfMatch(answer, OptimisticLockingException.class);
				}
				return -1;
			}
			
			allPIDs.remove(pid);

			// allPartners entfernen
			int globalindex = getGlobalIndexForId(pid, partners[index].getId());
			Partner[] pa = new Partner[allPartners.length - 1];
			System.arraycopy(allPartners, 0, pa, 0, globalindex);
			System.arraycopy(allPartners, globalindex + 1, pa, globalindex, allPartners.length - globalindex - 1);
			allPartners = pa;
			
			// und hier noch
			pa = new Partner[partners.length - 1];
			System.arraycopy(partners, 0, pa, 0, index);
			System.arraycopy(partners, index + 1, pa, index, partners.length - index - 1);
			partners = pa;
			fireContentsChanged(this, 0, partners.length - 1);
			if (index < partners.length)
				return index;
			else
				return index - 1;
		}
	}

	/**
	 * Unlike other commands, any answer other than DONE is thrown as an IOException instead of
	 * being stored in errMsg.
	 */
	public void delAllPartners() throws java.io.IOException
	{
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer())
		{
			ioH.writeString("PARTNERS-TRUNCATE");
			String answer = ioH.readString();
			if (!answer.equals("DONE"))
				throw new java.io.IOException(answer);
			allPIDs.clear();
			allPartners = new Partner[0];
			partners = new Partner[0];
			fireContentsChanged(this, 0, 0);
		}
	}

	/**
	 * Expects "DONE", a tab and the number of released transactions; only a non-numeric count is
	 * wrapped into an IOException.
	 */
	public int releaseTransactionsForPartner(String pid) throws java.io.IOException
	{
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer())
		{
			ioH.writeString("QUEUE-PIDRELEASE\t" + PropertyReader.getEas2GuiClientName() + "\t" + pid);
			String answer = ioH.readString();
			if (!answer.startsWith("DONE"))
				throw new java.io.IOException(answer);
			try 
			{
				String updateCount = answer.split("\t")[1];
				return Integer.parseInt(updateCount);
			} catch (NumberFormatException e) {
				throw new java.io.IOException(e);
			}
		}
	}

	/**
	 * Any answer other than "true" (ignoring case) counts as false.
	 */
	public boolean isMasterOrForwardProfile(int index) throws java.io.IOException
	{
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer())
		{
			String pid = partners[index].getPid();
			ioH.writeString("PARTNERS-CHECK_MASTER_OR_FORWARD\t" + pid);
			String answer = ioH.readString();
			return Boolean.parseBoolean(answer);
		}
	}

	public boolean fetchFromPartnerAt(int index) throws java.io.IOException
	{
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer())
		{
			String pid = partners[index].getPid();
			ioH.writeString("DIRECT-FETCH\t" + pid);
			String answer = ioH.readString();
			if (!answer.equals("DONE"))
			{
				errMsg = answer;
				return false;
			}
			return true;
		}
	}

	public boolean sendCertToPartnerAt(int index, As2Cert c) throws java.io.IOException
	{
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer(120))
		{
			String pid = partners[index].getPid();
			String keyAlias = c.getAlias();
			ioH.writeString("DIRECT-SENDCERT\t" + pid + "\t" + keyAlias);
			String answer = ioH.readString();
			if (!answer.equals("DONE"))
			{
				errMsg = answer;
				return false;
			}
			return true;
		}
	}

	/**
	 * Sends a tab-separated header with base64 file name and subject and a literal "null" field.
	 * Then come the main file's length and bytes, each acknowledged by one read. Then a count and,
	 * per extra file, name, content type, length and bytes. The extra content-type array must line
	 * up by index with the extra files. After the final answer it asks for the MDN: "NO_MDN" ends
	 * the exchange, and otherwise a byte length follows. Success means no error answer was stored.
	 */
	public boolean sendFileToPartnerAt(int index, SendFileParameters parameters) throws java.io.IOException
	{
		java.nio.file.Path f = java.nio.file.Paths.get(parameters.getFile2Send());
		errMsg = null;
		mdnMsg = null;
		if (!java.nio.file.Files.exists(f))
		{
			errMsg = "file does not exist";
			return false;
		}
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer(120))
		{
			String pid = partners[index].getPid();
			ioH.writeString("DIRECT-SENDFILE\t" + pid + "\t" + Helper.base64encode(f.getFileName().toString()) + "\t" + "null" + "\t"
					+ Helper.base64encode(parameters.getSubject()) + "\t" + parameters.getContentType() + "\t" + parameters.getMailTo() 
					+ "\t" + parameters.getMailCc() + "\t"+ parameters.getMailBcc()+ "\t" +parameters.getMailReplyTo() + "\t" + parameters.getMdnTimeout());

			byte[] bb = java.nio.file.Files.readAllBytes(f);
			ioH.writeString(String.valueOf(bb.length));
			ioH.writeFile(bb);
			ioH.readString();

			int additionalFileCount = parameters.getAdditionalFile2Send().length;
			ioH.writeString(String.valueOf(additionalFileCount));
			for (int i=0; i < additionalFileCount; i++)
			{
				f = java.nio.file.Paths.get(parameters.getAdditionalFile2Send()[i]);
				ioH.writeString(Helper.base64encode(f.getFileName().toString()));
				ioH.writeString(parameters.getAdditionalContentType()[i]);
				bb = java.nio.file.Files.readAllBytes(f);
				ioH.writeString(String.valueOf(bb.length));
				ioH.writeFile(bb);
				ioH.readString();
			}
			
			String answer = ioH.readString();
			if (!answer.equals("DONE"))
				errMsg = answer;
			ioH.writeString("EXPECT_MDN");
			answer = ioH.readString();
			if (answer.equals("NO_MDN"))
				return (errMsg == null);
			int len = Integer.parseInt(answer);
			bb = ioH.readFile(len);
			// Decoded with the platform default charset.
			mdnMsg = new String(bb);
			return (errMsg == null);
		}
	}

	/**
	 * Same upload sequence as sendFileToPartnerAt, but without the MDN exchange. It does not clear
	 * errMsg first, so a stale message remains after success.
	 */
	public boolean recvFileFromPartnerAt(int index, de.ei.eas2.gui.partners.DryRunParameters parameters) throws java.io.IOException
	{
		java.nio.file.Path f = java.nio.file.Paths.get(parameters.getFile2Receive());
		if (!java.nio.file.Files.exists(f))
		{
			errMsg = "file does not exist";
			return false;
		}
		
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer())
		{
			String pid = partners[index].getPid();
			ioH.writeString("DIRECT-RECV_DRYRUN\t" + pid + "\t" 
					+ Helper.base64encode(f.getFileName().toString()) + "\t"
					+ Helper.base64encode(parameters.getSubject()) + "\t" 
					+ parameters.isDryRun() + "\t"
					+ parameters.getContentType() + "\t" + parameters.getAs2From()+"\t"+parameters.getAs2To()+"\t"
					+ parameters.getMailTo() + "\t" + parameters.getMailCc() + "\t" + parameters.getMailReplyTo());

			byte[] bb = java.nio.file.Files.readAllBytes(f);
			ioH.writeString(String.valueOf(bb.length));
			ioH.writeFile(bb);
			ioH.readString();

			int additionalFileCount = parameters.getAdditionalFile2Receive().length;
			ioH.writeString(String.valueOf(additionalFileCount));
			for (int i=0; i < additionalFileCount; i++)
			{
				f = java.nio.file.Paths.get(parameters.getAdditionalFile2Receive()[i]);
				ioH.writeString(Helper.base64encode(f.getFileName().toString()));
				ioH.writeString(parameters.getAdditionalContentType()[i]);
				bb = java.nio.file.Files.readAllBytes(f);
				ioH.writeString(String.valueOf(bb.length));
				ioH.writeFile(bb);
				ioH.readString();
			}

			String answer = ioH.readString();
			if (!answer.equals("DONE"))
			{
				errMsg = answer;
				return false;
			}
			return true;
		}
	}
	
	/**
	 * The server encodes line breaks and tabs as <br> and <tab> markers; these are turned back
	 * into real characters.
	 */
	public String getAuditLogForPartner(final String pid) throws IOException 
	{
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer())
		{
			ioH.writeString("PARTNERS-AUDITLOG\t" + pid);
			String answer = ioH.readString();
			return answer.replace("<br>", "\n").replace("<tab>", "\t");
		}
	}
	
	/**
	 * The first snapshot entry wins whose PID equals pid, or whose ID equals a positive id; this
	 * lets a renamed partner be found by ID.
	 */
	public int getGlobalIndexForId(String pid, long id)
	{
		if(null==pid)
			return -1;
		for (int i = 0; i < allPartners.length; i++)
			if (allPartners[i].getPid().equals(pid) || (id > 0 && id == allPartners[i].getId()))
				return i;
		return -1;
	}

	/**
	 * Matches by PID only; returns null when absent, including for a null pid.
	 */
	public Partner getGlobalPartner(String pid)
	{

		for (int i = 0; i < allPartners.length; i++)
			if (allPartners[i].getPid().equals(pid))
				return allPartners[i];
		return null;
	}

	/**
	 * Partners outside the current view are updated through the snapshot-only path.
	 */
	public boolean updPartner(Partner p) throws IOException
	{
		int index = getIndexForId(p.getPid());
		if (index >= 0)
			return setPartnerAt(index, p);
		return setGlobalPartner(p);
	}

	/**
	 * Uses two connections: one to modify the record and one to reload it by PID into the
	 * snapshot. A parse failure during reload closes the GUI, while an IOException propagates.
	 */
	private boolean setGlobalPartner(Partner p) throws IOException
	{
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer())
		{
			ioH.writeString("PARTNERS-MOD\t" + PropertyReader.getEas2GuiClientName() + "\t" + p.dumpObject());
			String answer = ioH.readString();
			if (!answer.equals("DONE"))
			{
				errMsg = answer;
				if (exceptionDeserializabler.isExceptionOfType(answer, OptimisticLockingException.class))
					exceptionDeserializabler.throwExceptionIfMatch(answer, OptimisticLockingException.class);
				return false;
			}
		}
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer())
		{
			ioH.writeString("PARTNERS-LIST\tPID = '" + Helper.escapeSingleQuotes(p.getPid()) + "'");
			if (ioH.readInteger() > 0)
			{
				int globalindex = getGlobalIndexForId(p.getPid(), p.getId());
				if (globalindex >= 0) allPartners[globalindex] = readPartner(ioH);
			}
		} catch (DbObject.LoadObjectException ex) {
			GuiMain.closeGuiIOException();
		}
		return true;
	}

	/**
	 * Only reflects PIDs seen in fetches and adds since the last clear.
	 */
	public boolean exists(String pid)
	{
		return allPIDs.contains(pid);
	}

	/**
	 * The source is ignored and valueToCheck must not be null; a PID is invalid if it is already
	 * known after trimming.
	 */
	@Override
	public boolean checkValidity(Object source, String valueToCheck)
	{
		valueToCheck = valueToCheck.trim();
		if (exists(valueToCheck))
			return false;
		// "null" is not accepted as a PID
		if(valueToCheck.equalsIgnoreCase("null"))
			return false;
		return true;
	}
}
