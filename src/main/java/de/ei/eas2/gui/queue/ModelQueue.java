/*
 * Backs a Swing list of queue transactions held on a config server, reached over short-lived
 * IOHandler connections that each send one tab-separated command and read its reply. Search fields
 * are set one by one and turned into a SQL-style filter by buildQueryForRefresh, which refreshList
 * hands to an AsyncTransactionLoader. Loaded rows arrive through callbacks that fill a transient
 * list and then merge it into the visible list, firing change events. The four "all transactions"
 * flags are recomputed on every refresh. Per-row actions (release, MDN release, stop, download)
 * send the row's version and reload the row afterwards.
 */
package de.ei.eas2.gui.queue;

import de.ei.eas2.common.Helper;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.gui.ExceptionDeserializabler;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.Consumer;

import javax.swing.AbstractListModel;

public final class ModelQueue extends AbstractListModel<Transaction> {
   
   /**
    * Filling the date, PID and AS2 ID lists here means a new model has them ready; any connection
    * or read failure escapes as IOException.
    */
   public ModelQueue() throws IOException {
      
      refreshGlobals();
   }

   /**
    * The rows the list shows, in the order the server delivers them; index arguments of the public
    * methods refer to this list.
    */
   private ArrayList<Transaction> transactions = new ArrayList<>();
   /**
    * Rows loaded by the background loader since its last chunk callback; they are merged into
    * transactions only inside those callbacks.
    */
   private ArrayList<Transaction> transactionsTransient = new ArrayList<>();
   /**
    * Choice lists for the search form, replaced wholesale on each refresh so callers holding an
    * old array keep the old contents.
    */
   private String dates[] = new String[0];
   private String pids[] = new String[0];
   private String as2FromIds[] = new String[0];
   private String as2ToIds[] = new String[0];
   private final ExceptionDeserializabler exceptionDeserializabler = new ExceptionDeserializabler();
   
   
   public String[] getDates() {
      return dates;
   }

   public String[] getPIDs() {
      return pids;
   }
   
   public String[] getAs2FromIds() {
      return as2FromIds;
   }
   
   public String[] getAs2ToIds() {
      return as2ToIds;
   }
   
   /**
    * The visible window bounds let refreshList reload only the visible rows; a negative value on
    * either bound forces a full reload.
    */
   public void setFirstVisibleIndex(int firstVisibleIndex) {
      this.firstVisibleIndex = firstVisibleIndex;
   }
 
   public void setLastVisibleIndex(int lastVisibleIndex) {
      this.lastVisibleIndex = lastVisibleIndex;
   }
   
   /**
    * Only a request: refreshList turns partial select off when either visible index is negative.
    */
   public void setPartialSelect(boolean partialSelect) {
      this.partialSelect = partialSelect;
   }
     
   private int firstVisibleIndex = -1;
   private int lastVisibleIndex = -1;
   private boolean partialSelect = false;
   
   private String  selectedFromDate    = Helper.today();
   /**
    * Selecting a single day sets both bounds, so the query covers that one day.
    */
   public void setSelectedDate(String date) { selectedFromDate = date; selectedToDate = date; }
   private String  selectedToDate      = Helper.today();
   /**
    * Unlike the other search fields, this flag is not reset by clearSearch.
    */
   private Boolean selectedErrOrOpenOnly = null;
   private String  selectedPID         = null;
   private String  selectedDirection   = null;
   private String  selectedMyid        = null;
   private String  selectedHisid       = null;
   private Boolean selectedOrFlag      = null;
   private String  selectedAs2Name     = null;
   private String  selectedMsgId       = null;
   private String  selectedDescr       = null;
   private String  selectedDocId       = null;
   private Integer selectedStatus      = null;
   private String  selectedTransId     = null;
   private Boolean selectedDoneFlag    = null;
   private Boolean selectedErrorFlag   = null;
   
   public void setSelectedFromDate      (String date)    { selectedFromDate    = date; }
   public void setSelectedToDate        (String date)    { selectedToDate      = date; }
   public void setSelectedErrOrOpenOnly (Boolean flag)   { selectedErrOrOpenOnly = flag; }
   public void setSelectedPID           (String pid)     { selectedPID         = pid; }
   public void setSelectedDirection     (String dir)     { selectedDirection   = dir; }
   public void setSelectedMyid          (String myid)    { selectedMyid        = myid; }
   public void setSelectedHisid         (String hisid)   { selectedHisid       = hisid; }
   public void setSelectedOrFlag        (Boolean flag)   { selectedOrFlag      = flag; }
   public void setSelectedAs2Name       (String as2name) { selectedAs2Name     = as2name; }
   public void setSelectedMsgId         (String msgid)   { selectedMsgId       = msgid; }
   public void setSelectedDescr         (String descr)   { selectedDescr       = descr; }
   public void setSelectedDocId         (String docid)   { selectedDocId       = docid; }
   public void setSelectedStatus        (Integer stat)   { selectedStatus      = stat; }
   public void setSelectedTransId       (String transid) { selectedTransId     = transid; }
   public void setSelectedDoneFlag      (Boolean flag)   { selectedDoneFlag    = flag; }
   public void setSelectedErrorFlag     (Boolean flag)   { selectedErrorFlag   = flag; }
   
   public String  getSelectedFromDate () { return selectedFromDate; }
   public String  getSelectedToDate   () { return selectedToDate; }
   public String  getSelectedMyid     () { return selectedMyid; }
   public String  getSelectedHisid    () { return selectedHisid; }

   public void clearSearch() {
      selectedFromDate       = null;
      selectedToDate         = null;
      selectedPID            = null;
      selectedDirection      = null;
      selectedMyid           = null;
      selectedHisid          = null;
      selectedOrFlag         = null;
      selectedAs2Name        = null;
      selectedMsgId          = null;
      selectedDescr          = null;
      selectedDocId          = null;
      selectedStatus         = null;
      selectedTransId        = null;
      selectedDoneFlag       = null;
      selectedErrorFlag      = null;      
   }
   
   /**
    * When true, dates in the query are adjusted for the local zone and every loaded Transaction is
    * shifted with doTimeZoneAdjustment.
    */
   private boolean useLocalTimeZone = true;
   
   public void setUseLocalTimeZone(boolean useLocalTimeZone) {
      this.useLocalTimeZone = useLocalTimeZone;
   }
   
   /**
    * Each flag is true only if every row checked during the last refresh allows that action.
    */
   private boolean allTransactionsReleasable     = false;
   private boolean allTransactionsStoppable      = false;
   private boolean allTransactionsMdnReleasable  = false;
   private boolean allTransactionsReparsable     = false;
   
   
   public boolean areAllTransactionsReleasable() {
      return allTransactionsReleasable;
   }
   
   public boolean areAllTransactionsStoppable() {
      return allTransactionsStoppable;
   }
   
   public boolean areAllTransactionsMdnReleasable() {
      return allTransactionsMdnReleasable;
   }
   
   public boolean areAllTransactionsReparsable() {
      return allTransactionsReparsable;
   }
   
   public void refreshGlobals() throws IOException {
      // The server answers QUEUE-DATES with a count followed by that many strings; reading fewer
      // or more would leave the stream out of step.
      try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
         // load a list of available dates
         ioH.writeString("QUEUE-DATES");
         int size = ioH.readInteger();
         dates = new String[size];
         for (int i = 0; i < dates.length; i++) {
            String date = ioH.readString();
            dates[i] = date;
         }
      }
         
      try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
      // load a list of available PIDs
         ioH.writeString("QUEUE-IDs");
         // Slot 0 is left empty as the "no filter" choice; the server count fills slots 1 onward,
         // so a count of 3 gives an array of 4.
         pids = new String[ioH.readInteger() + 1];
         pids[0] = "";
         for (int i = 1; i < pids.length; i++) {
            String id = ioH.readString();
            pids[i] = id;
         }
         // PRIMARY strength ignores case and accent differences when sorting. The empty entry
         // compares lowest, so it stays at index 0 after the sort.
         Collator collator = Collator.getInstance();
         collator.setStrength(Collator.PRIMARY);
         Arrays.sort(pids, collator);

         // load a list of available AS2 FROM IDs
         as2FromIds = new String[ioH.readInteger() + 1];
         as2FromIds[0] = "";
         for (int i = 1; i < as2FromIds.length; i++) {
            String id = ioH.readString();
            as2FromIds[i] = id;
         }
         Arrays.sort(as2FromIds, collator);

         // load a list of available AS2 TO IDs
         as2ToIds = new String[ioH.readInteger() + 1];
         as2ToIds[0] = "";
         for (int i = 1; i < as2ToIds.length; i++) {
            String id = ioH.readString();
            as2ToIds[i] = id;
         }
         Arrays.sort(as2ToIds, collator);
      }
   }
   
   public void refreshList(Consumer<Integer> refreshCallback) throws IOException, DbObject.LoadObjectException {
      // Stored so the loader callbacks can report to the view; it is replaced on each call.
      callbackOnModelRefresh = refreshCallback;  
      
      String query = buildQueryForRefresh();

      // Without a known visible window there is nothing to reload in place, so the full path is
      // taken.
      if (firstVisibleIndex < 0 || lastVisibleIndex < 0) {
         partialSelect = false;
      }
      
      // All four flags start as true and are cleared by any loaded transaction that fails the
      // check. A partial refresh also checks the rows it keeps outside the visible window.
      resetAllTransactionsStatusFlags();

      // A running loader must be stopped first, or its callbacks would write into the lists being
      // cleared or overwritten below.
      requestAsyncTransactionLoaderStop();
      waitForAsyncTransactionLoaderStop();  

      
      transactionsTransient.clear();
      
      // Full refresh: the list is emptied and the view told at once. Rows then stream in chunk by
      // chunk, each chunk appended in load order.
      if (!partialSelect) {
         transactions.clear();
         callbackOnModelRefresh.accept(null);
         insertCount = 0;
         atl = new AsyncTransactionLoader(query,
                                          t -> updateTransientStorageForFullRefresh(t),
                                          b -> refreshModelAfterLoadingChunkOfTransactions(b));
         atl.start();
      } else {
         // Partial refresh, first query: re-reads the rows of the visible window, bounded by the
         // entries at firstVisibleIndex and lastVisibleIndex, which sit at the high and low end
         // because the list is ordered highest ID first.
         String partialSelectQuery1 = query + " and ID <= " + transactions.get(firstVisibleIndex) +
                                              " and ID >= " + transactions.get(lastVisibleIndex);
         // Second query: fetches rows newer than the current top entry so they can be put in
         // front.
         String partialSelectQuery2 = query + " and ID > " + transactions.get(0);
         // Rows outside the window are not reloaded, so their current state is checked here; the
         // reloaded and new rows are checked in the callbacks.
         for (int i = 0; i < transactions.size(); i++) {
            if (i < firstVisibleIndex || i > lastVisibleIndex) {
               updateAllTransactionsStatusFlags(transactions.get(i));
            }
         }
         // Reloaded window rows overwrite the list starting at the first visible slot, one slot
         // per row.
         currentUpdateIndex = firstVisibleIndex;
         insertCount = 0;
         
         atl = new AsyncTransactionLoader(partialSelectQuery1,
                                          t -> updatePrimaryStorageForPartialRefresh(t),
                                          b -> refreshModelAfterPartialLoad(b));
         atl.addSecondQuery(partialSelectQuery2,
                            t -> insertNewTransactionInTransientStorage(t),
                            b -> refreshModelAfterLoadingNewTransactions(b));

         atl.start();
      }     
   }
   
   private void resetAllTransactionsStatusFlags() {
      allTransactionsReleasable     = true;
      allTransactionsStoppable      = true;
      allTransactionsMdnReleasable  = true;
      allTransactionsReparsable     = true;
   }

   private void updateAllTransactionsStatusFlags(Transaction t) {
      // A flag once false stays false until resetAllTransactionsStatusFlags; a single row that
      // forbids an action clears it.
      if (allTransactionsReleasable && !t.isReleasable()) {
         allTransactionsReleasable = false;
      }
      if (allTransactionsStoppable && !t.isStoppable()) {
         allTransactionsStoppable = false;
      }
      if (allTransactionsMdnReleasable && !t.isMdnReleasable()) {
         allTransactionsMdnReleasable = false;
      }
      if (allTransactionsReparsable && !t.isReparsable()) {
         allTransactionsReparsable = false;
      }
   }   
   
   /**
    * Only asks the loader to stop; the field becomes null later, when the loader's final callback
    * runs.
    */
   private void requestAsyncTransactionLoaderStop() {
      if (atl != null) {
         atl.requestStop();
      }      
   }
   
   private void waitForAsyncTransactionLoaderStop() throws IOException {
      // Polls every 10 ms for up to 500 rounds, about five seconds, waiting for a final callback
      // to set atl to null; interrupts are swallowed and just count as a round.
      int count = 0;
      
      while (atl != null && count < 500) {
         try {
            Thread.sleep(10);
         } catch (InterruptedException ex) {
         }
         count++;
      }
      if (atl != null) {
         throw new IOException("async operation not terminating");
      }
   }
   
   private String buildQueryForRefresh() {
      // The lower bound uses offset 0 and the upper offset 24, giving an inclusive lower and
      // exclusive upper CREATED bound; string values are quote-escaped before being put in the
      // query.
      String fromDate = Helper.escapeSingleQuotes(Helper.adjustDate(selectedFromDate, 0, useLocalTimeZone));
      String toDate = Helper.escapeSingleQuotes(Helper.adjustDate(selectedToDate, 24, useLocalTimeZone));
      String query = "CREATED >= '" + fromDate + "' and CREATED < '" + toDate + "'";
      // Only a TRUE value adds the error-or-open filter; null and FALSE both leave it out.
      if (selectedErrOrOpenOnly != null && selectedErrOrOpenOnly) {
         query += " and (ERROR != 0 or DONE = 0)";
      }
      if (selectedPID != null) {
         query += " and PID = '" + Helper.escapeSingleQuotes(selectedPID) + "'";
      }
      if (selectedDirection != null) {
         query += " and DIR = '" + Helper.escapeSingleQuotes(selectedDirection) + "'";
      }
      // The OR form applies only when the OR flag and both IDs are set; otherwise each ID filters
      // on its own and an empty string selects rows where that ID is null.
      if (selectedOrFlag != null && selectedMyid != null && selectedHisid != null) {
         query += " and (MYID = '" + Helper.escapeSingleQuotes(selectedMyid) +  "' or HISID = '" + Helper.escapeSingleQuotes(selectedHisid) +  "')";
      } else {
         if (selectedMyid != null) {
            if (selectedMyid.equals(""))
               query += " and MYID is null";
            else
               query += " and MYID = '" + Helper.escapeSingleQuotes(selectedMyid) + "'";
         }
         if (selectedHisid != null) {
            if (selectedHisid.equals(""))
               query += " and HISID is null";
            else
               query += " and HISID = '" + Helper.escapeSingleQuotes(selectedHisid) + "'";
         }
      }
      if (selectedAs2Name != null) {
         query += " and AS2Name like " + makeLikeStatement(selectedAs2Name);
      }
      if (selectedMsgId != null) {
         query += " and MSGID like " + makeLikeStatement(selectedMsgId);
      }
      if (selectedDescr != null) {
         query += " and DESCR like " + makeLikeStatement(selectedDescr);
      }
      // One pattern is matched against both document ID columns, so a hit in either keeps the row.
      if (selectedDocId != null) {
         String statement = makeLikeStatement(selectedDocId);
         query += " and (DOCID like " + statement + " or ORGDOCID like " + statement + ")";
      }
      if (selectedStatus != null) {
         query += " and STATUS = " + selectedStatus;
      }
      if (selectedTransId != null) {
         query += " and ID = '" + Helper.escapeSingleQuotes(selectedTransId) + "'";
      }
      // TRUE yields "and not DONE = 0" (done rows only), FALSE yields "and DONE = 0" (open rows
      // only); the error flag below works the same way on ERROR.
      if (selectedDoneFlag != null) {
         query += " and";
         if (selectedDoneFlag) {
            query += " not";
         }
         query += " DONE = 0";
      }
      if (selectedErrorFlag != null) {
         query += " and";
         if (selectedErrorFlag) {
            query += " not";
         }
         query += " ERROR = 0";
      }

      return query;
   }

   /**
    * Non-null while a loader is running; the final callbacks clear it, which is what
    * waitForAsyncTransactionLoaderStop waits for.
    */
   private AsyncTransactionLoader atl = null;

   /**
    * Receives null to keep the view's position, 0 to go to the first entry, or the number of rows
    * put at the top.
    */
   private Consumer<Integer> callbackOnModelRefresh = null;
   /**
    * Next slot of transactions to overwrite during a partial refresh.
    */
   private int currentUpdateIndex = 0;
   
   /**
    * Counts rows loaded during the current refresh; after a partial refresh it is the number of
    * new rows put in front.
    */
   private int insertCount = 0;
   
   private Runnable buttonEnabledStatusUpdateFunction = null;
   public void registerButtonEnabledStatusUpdateFunction(Runnable function) {
      buttonEnabledStatusUpdateFunction = function;
   }

   /**
    * Rows go to the transient list rather than straight into transactions; the chunk callback
    * moves them over.
    */
   private void updateTransientStorageForFullRefresh(Transaction t) {
      if (useLocalTimeZone) {
         t.doTimeZoneAdjustment();
      }
      transactionsTransient.add(t);
      updateAllTransactionsStatusFlags(t);
      insertCount++;
   }
   
   /**
    * finalCall marks the last chunk; only then are the button states updated and the loader
    * released.
    */
   private void refreshModelAfterLoadingChunkOfTransactions(Boolean finalCall) {
      transactions.addAll(transactionsTransient);
      transactionsTransient.clear();

      callbackOnModelRefresh.accept(null);  // null will prevent positioning to a new index
      // The change range 0..0 is reported even though more rows changed; the view is refreshed
      // through the callback above as well.
      fireContentsChanged(this, 0, 0);
      if (finalCall) {
         if (buttonEnabledStatusUpdateFunction != null) {
            buttonEnabledStatusUpdateFunction.run();
         }
         atl = null;
      }
   }

   private void updatePrimaryStorageForPartialRefresh(Transaction t) {
      if (useLocalTimeZone) {
         t.doTimeZoneAdjustment();
      }
      // Overwrites in place and advances; this assumes the first query returns no more rows than
      // the list has slots from firstVisibleIndex on.
      transactions.set(currentUpdateIndex++, t);      
      updateAllTransactionsStatusFlags(t);
   }
   
   private void refreshModelAfterPartialLoad(Boolean finalCall) {
      // Unlike the full refresh, a partial load asks the view to position on entry 0.
      callbackOnModelRefresh.accept(0);  // position to first entry
      fireContentsChanged(this, 0, 0);
      if (finalCall) {
         atl = null;
      }      
   }
   
   private void insertNewTransactionInTransientStorage(Transaction t) {
      if (useLocalTimeZone) {
         t.doTimeZoneAdjustment();
      }
      insertCount++;
      transactionsTransient.add(t);
      updateAllTransactionsStatusFlags(t);
   }

   private void refreshModelAfterLoadingNewTransactions(Boolean finalCall) {
      // New rows are put in front, keeping the highest-ID-first order, and the view is then told
      // how many rows were inserted so it can shift its position by that count.
      transactions.addAll(0, transactionsTransient);
      transactionsTransient.clear();
      
      fireContentsChanged(this, 0, 0);
      callbackOnModelRefresh.accept(insertCount);
      if (finalCall) {
         atl = null;
      }      
   }
   
   /**
    * Same exchange as the first block of refreshGlobals, for when only the date list needs
    * reloading.
    */
   public void refreshDates() throws IOException {
      try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
      // load a list of available dates
         ioH.writeString("QUEUE-DATES");
         int size = ioH.readInteger();
         dates = new String[size];
         for (int i = 0; i < dates.length; i++) {
            String date = ioH.readString();
            dates[i] = date;
         }
      }
   }
   
   // turns a user pattern with * and ? wildcards into a quoted SQL like operand
   private String makeLikeStatement(String txt) {
      String tmp;
      // Literal backslash, % and _ are escaped before * and ? are turned into wildcards, so only
      // the user's wildcards stay active. Example: a*b_c becomes a*b\_c, then a%b\_c, and the
      // result is '%a%b\_c%' escape '\'.
      tmp = Helper.escapeSingleQuotes(txt.replace("\\", "\\\\")).replace("%", "\\%").replace("_","\\_");
      tmp = tmp.replace("*", "%").replace("?","_");
      
      return "'%" + tmp + "%' escape '\\'";
   }
   
   public void refreshEntry(int index) throws IOException, DbObject.LoadObjectException {
      try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
         // Asks for the one row with this ID; the server sends record strings and then DONE.
         ioH.writeString("QUEUE-LIST\tID = '" + transactions.get(index).getId() + "'");
         String record = "";
         boolean done = false;
         // Each record received replaces the entry at index, so if several came back the last one
         // is kept; with none, the entry stays as it was.
         while (!done) {
            record = ioH.readString();
            done = record.equals("DONE");
            if (done) {
               continue; 
            }
            Transaction t = new Transaction();
            t.loadObject(record);
            if (useLocalTimeZone) {
               t.doTimeZoneAdjustment();
            }
            transactions.set(index, t);
         }

         fireContentsChanged(this, 0, 0);
      }
   }
   
   @Override
   public int getSize() {
      return transactions.size();
   }

   @Override
   /**
    * Actually this function should not be used by the GUI as we have the additional syncing step.
    */
   public Transaction getElementAt(int index) {
      return transactions.get(index);
   }

   public Object getSyncedElementAt(int index) {
      // reload the entry from the server if it is not in sync; failures are ignored
      if (transactions.get(index).isInSync() == false) {
         try {
            refreshEntry(index);
            transactions.get(index).setInSync(true);
         } catch (Exception e) {
         }
      }

      return transactions.get(index);
   }
   
   /**
    * The binary search relies on the list being ordered highest ID first, the reverse of the
    * Transaction comparison. It returns a negative value when no entry has this ID.
    */
   public int getIndexForId(long id) {
      Transaction t = new Transaction();
      t.setId(id);
      return Collections.binarySearch(transactions, t, Collections.reverseOrder());
   }
   
   public void releaseTransactionAt(int index, boolean reparse) throws IOException {
      try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
         // The row's version goes with the request so the server can refuse a change based on
         // stale data.
         ioH.writeString("QUEUE-RELEASE\t" + PropertyReader.getEas2GuiClientName()
                         + "\t" + transactions.get(index).getId()
                         + "\t" + reparse
                         + "\t" + transactions.get(index).getVersion());
         String answer = ioH.readString();
         try {
            // The row is reloaded before the answer is checked, so even when a locking conflict is
            // reported the list shows the server's current state; a failure to parse the reloaded
            // row ends the process.
            refreshEntry(index);
         } catch (DbObject.LoadObjectException e) {
            e.printStackTrace();
            System.exit(1);
         }
         if (exceptionDeserializabler.isExceptionOfType(answer, OptimisticLockingException.class)) {
            exceptionDeserializabler.throwExceptionIfMatch(answer, OptimisticLockingException.class);
         }
      }
   }
   
   public void releaseMdnForTransactionAt(int index) throws IOException {
      try {
         // Reloading first makes the request carry the row's latest version, PID and message ID.
         refreshEntry(index);
      } catch (DbObject.LoadObjectException e) {
         e.printStackTrace();
         System.exit(1);
      }      
      Transaction t = transactions.get(index);
      
      try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
         ioH.writeString("QUEUE-MDNRELEASE\t" + PropertyReader.getEas2GuiClientName()
                         + "\t" + t.getId()
                         + "\t" + t.getPid()
                         + "\t" + t.getMsgid()
                         + "\t" + t.getVersion());
         String answer = ioH.readString();
         try {
            refreshEntry(index);
         } catch (DbObject.LoadObjectException e) {
            e.printStackTrace();
            System.exit(1);
         }
         if (exceptionDeserializabler.isExceptionOfType(answer, OptimisticLockingException.class)) {
            exceptionDeserializabler.throwExceptionIfMatch(answer, OptimisticLockingException.class);
         }
      }
   }

   public void releaseAllTransactions(boolean reparse) throws IOException {
      // Each release reloads its own row in place, so indices stay valid; an exception from any
      // one row ends the loop and leaves later rows untouched.
      for (int i = 0; i < transactions.size(); i++) {
         releaseTransactionAt(i, reparse);
      }
   }

   public void releaseMdnForAllTransactions() throws IOException {
      for (int i = 0; i < transactions.size(); i++) {
         releaseMdnForTransactionAt(i);
      }
   }

   public boolean isTransactionReleasableAt(int index) {
      return transactions.get(index).isReleasable();
   }
   
   public boolean isTransactionRetryableAt(int index) {
      return transactions.get(index).isRetryable();
   }
   
   public boolean isTransactionReparsableAt(int index) {
      return transactions.get(index).isReparsable();
   }
   
   public boolean isMdnForTransactionReleasableAt(int index) {
      Transaction t = transactions.get(index);
      // Requires an MDN error, a done MDN and an unfinished transaction, all at once.
      return t.getMdnerror() != 0 && t.getMdndone() != 0 && t.getDone() == 0;
   }
   
   protected enum DownloadOption {DATA, MDN};
   
   public DownloadOption getDownloadOptionForTransaction(int index) {
      Transaction t = transactions.get(index);
      // Finished rows without error offer no download. Send rows ("S") offer their data unless
      // they have no name or are in SENT, ACK or MDN state; other rows offer the MDN only in
      // NEW_MDN or MDN_RLSD state.
      if (t.getDone() != 0 && t.getError() == 0) {
         return null;
      } else if (t.getDir().equals("S")) {
         if (t.getName() == null) {
            return null;
         } else if (t.getStatus() == Transaction.ST_SENT) {
            return null;
         } else if (t.getStatus() == Transaction.ST_ACK) {
            return null;
         } else if (t.getStatus() == Transaction.ST_MDN) {
           return null;
         } else {
            return DownloadOption.DATA;
         }
      } else if (t.getStatus() == Transaction.ST_NEW_MDN || t.getStatus() == Transaction.ST_MDN_RLSD) {
            return DownloadOption.MDN;
      } else {
         return null;
      }
   }
   
   public void downloadForCurrentTransaction(int index, DownloadOption dOpt, Path f) throws IOException {
      Transaction t = transactions.get(index);
      
      try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
         // The server replies either with EXCEPTION, after which an ACK fetches the message, or
         // with the byte length; OK then triggers the file transfer of that many bytes.
         ioH.writeString("QUEUE-DOWNLOAD\t" + t.getId() + "\t" + dOpt);
         String answer = ioH.readString();
         if (answer.equals("EXCEPTION")) {
            ioH.writeString("ACK");
            String message = ioH.readString();
            throw new IOException(message);
         }
         // An answer that is neither EXCEPTION nor a number makes valueOf throw
         // NumberFormatException.
         int len = Integer.valueOf(answer);
         ioH.writeString("OK");
         byte bb[] = ioH.readFile(len);
         // The whole file is held in memory and written in one call, overwriting any existing file
         // at the path.
         try (OutputStream fout = Files.newOutputStream(f)) {
            fout.write(bb);
         }
      }
   }

   // force is passed on to the server with the stop request
   // returns the count reported by the server; for received transactions with a count > 0 the MDN file is removed
   public int stopTransactionAt(int index, boolean force) throws IOException, DbObject.LoadObjectException {

      int count;
      Transaction t = transactions.get(index);

      // The MDN file removal runs only after the server reports a count, so a failed stop request
      // skips it.
      count = requestTransactionStop(t, index, force);
       
      if (count > 0 && t.getDir().equals("R")) {
         requestMdnFileDelete(t);
      }

      // The row is reloaded so the list reflects the stop; a parse failure of the reloaded row
      // ends the process.
      try {
         refreshEntry(index);
      } catch (DbObject.LoadObjectException e) {
         e.printStackTrace();
         System.exit(1);
      }
      return count;
   }

   private int requestTransactionStop(Transaction t, int index, boolean force) throws IOException, DbObject.LoadObjectException {

      int count;

      try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {

         ioH.writeString("QUEUE-STOP\t" + PropertyReader.getEas2GuiClientName()
                         + "\t" + t.getId()
                         + "\t" + force 
                         + "\t" + t.getVersion());
         String ans = ioH.readString();

         // On a locking conflict the row is reloaded before the exception is raised, so the caller
         // sees fresh data.
         if (exceptionDeserializabler.isExceptionOfType(ans, OptimisticLockingException.class)) {
            refreshEntry(index);
            exceptionDeserializabler.throwExceptionIfMatch(ans, OptimisticLockingException.class);
         }   

         try {
            // The count is the second tab-separated field of the answer; a non-numeric value is
            // wrapped as IOException.
            count = Integer.parseInt(ans.split("\t")[1]);
         } catch (NumberFormatException e) {
            throw new IOException(e);
         }
      }

      return count;
   }

   private void requestMdnFileDelete(Transaction t) throws IOException {

      try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
         // The MDN file is identified by PID and message ID; the reply is read but not checked.
         ioH.writeString("QUEUE-MDNREMOVE\t" + t.getPid() + "\t" + t.getMsgid());
         ioH.readString();
      }
   }

   public void stopAllTransactions() throws IOException, DbObject.LoadObjectException {
      // Stops rows one by one without force; each reloads its own row, and any exception ends the
      // loop.
      for (int i = 0; i < transactions.size(); i++) {
         stopTransactionAt(i, false);
      }
   }
   
   public boolean isTransactionStoppableAt(int index) {
      return transactions.get(index).isStoppable();
   }
   
}
