/*
 * Builds the vertical control column for the queue tab: a date list, a time-zone switch, a search
 * or error/open filter, refresh, the per-transaction action buttons and close. Each listener calls
 * into the owning TabQueue, which does the real work, and wraps the call in a wait cursor. Most of
 * them then call setButtonsEnabled so the buttons match the selected transaction again. The
 * searchDialog field is shared state: while it is non-null a search counts as active, and
 * setSearchControlsEnabled then locks the date and time-zone controls and the inner tabs.
 * connectVersion is read once at construction and decides which controls are placed in the column.
 */
package de.ei.eas2.gui.queue;

import de.ei.eas2.common.Helper;
import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.gui.y.YMessageBoxFlexible;
import de.ei.eas2.gui.y.YMessageBoxInfo;
import de.ei.eas2.gui.y.YMessageBoxWarning;
import de.ei.eas2.gui.y.YMessageBoxYesNo;

import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.IntStream;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public final class ButtonsQueue {

  /**
   * Vertical Box filled once in the constructor and handed out by getContainer; controls left out
   * for connect are still created but never added here.
   */
  private Box buttonPanel = null;
  private final JButton btnSearch;
  private final JButton btnClear;
  private final JButton btnRefresh;
  private final JButton btnRelease;
  private final JButton btnReTryNow;
  private final JButton btnReParse;
  private final JButton btnStop;
  private final JButton btnMdnRelease;
  private final JButton btnDownload;
  private final JButton btnClose;
  /**
   * Passed by the refresh listener as the third argument of refreshList; setSearchControlsEnabled
   * forces it selected and disabled while search results are shown.
   */
  private JCheckBox cbRefreshAll = null;
  private TabQueue parentTab = null;
  private JComboBox<String> cmbDates = null;
  private JComboBox<String> cmbTimeZone = null;
  private JCheckBox cbOnlyErrorsOrOpen = null;
  /**
   * Index 0 holds the local zone and index 1 the server zone, the same order as the entries of
   * cmbTimeZone, so the combo's selected index picks the tooltip directly.
   */
  private String[] tzToolTips = null;
  //NULL: no search active; not NULL: search active
  DialogSearch searchDialog = null;
  /**
   * Read from the server settings once; the layout built in the constructor does not change if the
   * setting changes later.
   */
  boolean connectVersion;

  /**
   * Date strings in cmbDates must follow this pattern: the refresh listener parses the last entry
   * with it and formats the dates it adds with it.
   */
  final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

  /**
   * setup buttonPanel
   */
  public ButtonsQueue(TabQueue parentTab) {

    // Stored first because the combo listeners and the final setButtonsEnabled call read parentTab
    // while the constructor is still running.
    this.parentTab = parentTab;

    MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());
    this.connectVersion = GuiMain.getSrvCss().isConnectVersion();
    String[] zones = { msg.getString("Gui.ButtonsQueue.TZlocal"), msg.getString("Gui.ButtonsQueue.TZserver") };
    String localTzId = GuiMain.getGuiCss().getTimeZoneId();
    String serverTzId = GuiMain.getSrvCss().getTimeZoneId();
    // Each tooltip reads as the zone id followed by the zone Helper resolves for it in
    // parentheses.
    this.tzToolTips = new String[] {localTzId +" ("+ Helper.getTimeZoneFromId(localTzId) +")",
                    serverTzId +" ("+ Helper.getTimeZoneFromId(serverTzId) +")"};

    // cmbDates
    this.cmbDates = new JComboBox<String>(parentTab.getQlistModel().getDates());
    this.cmbDates.setAlignmentX(Component.CENTER_ALIGNMENT);
    // The listener is attached before setSelectedItem. A non-editable JComboBox fires an action
    // event when today is among its items, so the list for today is loaded here. If today is not
    // in the list, the selection is rejected and nothing is loaded.
    this.cmbDates.addActionListener(new DateActionListener());
    this.cmbDates.setSelectedItem(Helper.today());

    // cmbTimeZone
    cmbTimeZone = new JComboBox<String>(zones);
    cmbTimeZone.setAlignmentX(Component.CENTER_ALIGNMENT);
    cmbTimeZone.addActionListener(new TimeZoneActionListener());
    // Index 0 is selected by default, so the tooltip starts on the local zone.
    cmbTimeZone.setToolTipText(tzToolTips[0]);

    JPanel datePanel = new JPanel();
    datePanel.add(cmbDates);
    // The combo is created in every case because the listeners and setSearchControlsEnabled use
    // it; it is only placed in the panel when client and server offsets differ.
    if (GuiMain.getClientServerTimeOffset() != 0) //only add if server and client are in different time zones
    datePanel.add(cmbTimeZone);

    // cbOnlyErrorsOrOpen
    cbOnlyErrorsOrOpen = new JCheckBox(msg.getString("Gui.ButtonsQueue.ShowErrorOrOpenOnly"));
    cbOnlyErrorsOrOpen.addActionListener(new ErrorOrOpenOnlyActionListener());

    JPanel cbPanel = new JPanel();
    cbPanel.add(cbOnlyErrorsOrOpen);

    // btnSearch
    this.btnSearch = new JButton(msg.getString("Gui.ButtonsQueue.Search"));
    this.btnSearch.setAlignmentX(Component.CENTER_ALIGNMENT);
    this.btnSearch.addActionListener(new SearchActionListener());

    // btnClear
    this.btnClear = new JButton(msg.getString("Gui.ButtonsQueue.Clear"));
    this.btnClear.setAlignmentX(Component.CENTER_ALIGNMENT);
    // Clear stays disabled until a search has run; setSearchControlsEnabled turns it on
    // afterwards.
    this.btnClear.setEnabled(false);
    this.btnClear.addActionListener(new ClearActionListener());

    JPanel srchPanel = new JPanel();
    srchPanel.add(this.btnSearch);
    srchPanel.add(this.btnClear);

    // btnRefresh
    this.btnRefresh = new JButton(msg.getString("Gui.ButtonsQueue.ReReadQueue"));
    this.btnRefresh.setAlignmentX(Component.CENTER_ALIGNMENT);
    this.btnRefresh.addActionListener(new RefreshActionListener());

    // btnRelease
    this.btnRelease = new JButton(msg.getString("Gui.ButtonsQueue.RlseTrans"));
    this.btnRelease.setAlignmentX(Component.CENTER_ALIGNMENT);
    this.btnRelease.addActionListener(new ReleaseActionListener());

    // btnReTryNow
    this.btnReTryNow = new JButton(msg.getString("Gui.ButtonsQueue.ReTryNow"));
    this.btnReTryNow.setAlignmentX(Component.CENTER_ALIGNMENT);
    this.btnReTryNow.addActionListener(new RetryNowActionListener());

    // btnReParse
    this.btnReParse = new JButton(msg.getString("Gui.ButtonsQueue.RprsTrans"));
    this.btnReParse.setAlignmentX(Component.CENTER_ALIGNMENT);
    this.btnReParse.addActionListener(new ReParseActionListener());

    // btnStop
    this.btnStop = new JButton(msg.getString("Gui.ButtonsQueue.StopTrans"));
    this.btnStop.setAlignmentX(Component.CENTER_ALIGNMENT);
    this.btnStop.addActionListener(new StopActionListener());

    // btnMdnRelease
    this.btnMdnRelease = new JButton(msg.getString("Gui.ButtonsQueue.RlseMdn"));
    this.btnMdnRelease.setAlignmentX(Component.CENTER_ALIGNMENT);
    this.btnMdnRelease.addActionListener(new ReleaseMdnActionListener());

    // btnDownload
    this.btnDownload = new JButton(msg.getString("Gui.ButtonsQueue.Dld"));
    this.btnDownload.setAlignmentX(Component.CENTER_ALIGNMENT);
    this.btnDownload.addActionListener(new DownloadActionListener());

    // btnClose
    this.btnClose = new JButton(msg.getString("Gui.Buttons.CloseApp"));
    this.btnClose.setAlignmentX(Component.CENTER_ALIGNMENT);
    this.btnClose.addActionListener(new CloseActionListener());

    // cbRefreshAll
    this.cbRefreshAll = new JCheckBox(msg.getString("Gui.ButtonsQueue.ReReadAll"));
    JPanel refreshPanel = new JPanel();
    refreshPanel.add(btnRefresh);
    refreshPanel.add(cbRefreshAll);

    // buttonPanel
    this.buttonPanel = Box.createVerticalBox();
    // Vertical glue between the groups shares out spare height, so the groups spread apart while
    // struts keep a one-pixel gap between neighbouring buttons.
    this.buttonPanel.add(Box.createVerticalGlue());
    this.buttonPanel.add(datePanel);                                // date
    this.buttonPanel.add(Box.createVerticalStrut(1));
    // Connect shows the error/open checkbox in place of search/clear, so with connect the search
    // dialog can never be opened from this panel.
    if(connectVersion) {
      this.buttonPanel.add(cbPanel);//only for connect
    } else {
      this.buttonPanel.add(srchPanel); // search~clear
    }
    this.buttonPanel.add(Box.createVerticalGlue());
    this.buttonPanel.add(refreshPanel);                             // refresh && Re-Read All
    this.buttonPanel.add(Box.createVerticalGlue());
    this.buttonPanel.add(btnRelease);                               // release
    // Retry and reparse are left out for connect, but setButtonsEnabled still sets their enabled
    // state.
    if(!connectVersion) {
      this.buttonPanel.add(Box.createVerticalStrut(1));             //   not for connect
      this.buttonPanel.add(btnReTryNow);
      this.buttonPanel.add(Box.createVerticalStrut(1));
      this.buttonPanel.add(btnReParse);
    }
    this.buttonPanel.add(Box.createVerticalStrut(1));
    this.buttonPanel.add(btnStop);                                  // stop
    this.buttonPanel.add(Box.createVerticalStrut(1));
    this.buttonPanel.add(btnMdnRelease);                            // MDN-release
    if(!connectVersion) {
      this.buttonPanel.add(Box.createVerticalStrut(1));             //   not for connect
      this.buttonPanel.add(btnDownload);                            // download
    }
    this.buttonPanel.add(Box.createVerticalGlue());
    this.buttonPanel.add(btnClose);                                 // close
    this.buttonPanel.add(Box.createVerticalGlue());

    // Sets the starting enabled state of the action buttons against whatever row the list has
    // selected at this point.
    setButtonsEnabled();
  }

  public Container getContainer() {
    return this.buttonPanel;
  }

  public void setButtonsEnabled() {
    // A row counts as selected only when the list exists and its current index is 0 or more; every
    // action button below needs this as well as its own TabQueue check.
    boolean isRecordSelected = this.parentTab != null && this.parentTab.getQlist() != null && this.parentTab.getQlist().getCurrentIndex() >= 0;

    // The TabQueue checks run even with no row selected, but their result only counts once a row
    // is selected.
    boolean isReleasable = this.parentTab.isCurrentTransactionReleasable();
    this.btnRelease.setEnabled(isRecordSelected && isReleasable);

    boolean isRetryable = this.parentTab.isCurrentTransactionRetryable();
    this.btnReTryNow.setEnabled(isRecordSelected && isRetryable);

    boolean isReparsable = this.parentTab.isCurrentTransactionReparsable();
    this.btnReParse.setEnabled(isRecordSelected && isReparsable);

    boolean isStoppable = this.parentTab.isCurrentTransactionStoppable();
    this.btnStop.setEnabled(isRecordSelected && isStoppable);

    boolean isMdnReleasable = this.parentTab.isMdnForCurrentTransactionReleasable();
    this.btnMdnRelease.setEnabled(isRecordSelected && isMdnReleasable);

    ModelQueue.DownloadOption dOpt = this.parentTab.getDownloadOptionForTransaction();
    // Download depends only on TabQueue offering a download option; null means there is nothing to
    // download.
    this.btnDownload.setEnabled(isRecordSelected && dOpt != null);
  }

  /**
   * Enables or disables the date, time zone and search controls and the inner tabs
   * depending on whether a search is active
   */
  protected void setSearchControlsEnabled(final boolean searchDialogInvisible) {
    // Two inputs decide the result: whether a search exists (searchDialog) and whether its dialog
    // is currently hidden. With no search and the dialog hidden, dates, zone and search are
    // enabled, clear is off and all tabs are enabled. With a search and the dialog hidden, dates
    // and zone are off, search and clear are on and the tabs are off. With the dialog visible,
    // search and clear are both off.
    this.cmbDates.setEnabled(this.searchDialog == null);
    this.cmbTimeZone.setEnabled(this.searchDialog == null);
    this.btnSearch.setEnabled(searchDialogInvisible);
    this.btnClear.setEnabled(searchDialogInvisible && this.searchDialog != null);
    // While clear is available, that is while search results are shown, a refresh re-reads
    // everything and the user cannot untick it. Once the search is gone the box is unticked and
    // editable again.
    this.cbRefreshAll.setSelected(this.btnClear.isEnabled());
    this.cbRefreshAll.setEnabled(! this.btnClear.isEnabled());

    // With a search active, the first inner tab is shown and the titles of tabs 1 to 3 are
    // blanked; innertabs must hold at least four tabs for these indexes.
    if (this.searchDialog != null) {
      this.parentTab.innertabs.setSelectedIndex(0);
      this.parentTab.innertabs.setTitleAt(1, "");
      this.parentTab.innertabs.setTitleAt(2, "");
      this.parentTab.innertabs.setTitleAt(3, "");
    }
    this.parentTab.innertabs.setEnabledAt(0, this.searchDialog == null);
    this.parentTab.innertabs.setEnabledAt(1, this.searchDialog == null);
    this.parentTab.innertabs.setEnabledAt(2, this.searchDialog == null);
    this.parentTab.innertabs.setEnabledAt(3, this.searchDialog == null);
  }

  /**
   * callback when dialog is closed to update GUI
   */
  protected void dialogSearchClosingCallback(final boolean didSearchAtLeastOnce) {
    // If the dialog closed without any search having run, dropping it means no search counts as
    // active. If a search ran, the dialog is kept so the result stays locked in and clear stays
    // enabled.
    if (!didSearchAtLeastOnce)
      this.searchDialog = null;

    setSearchControlsEnabled(true);
  }


  protected class DateActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      try {
        GuiMain.setWaitCursor();
        // Re-reads the list for the newly chosen date with the filter argument left null. On an
        // IOException the default cursor is never restored and closeGuiIOException takes over. A
        // load failure prints the trace and ends the JVM with status 1.
        ButtonsQueue.this.parentTab.refreshList((String)ButtonsQueue.this.cmbDates.getSelectedItem(), (Boolean)null, true);
        GuiMain.setDefaultCursor();
      } catch (IOException e1) {
        GuiMain.closeGuiIOException();
      } catch (DbObject.LoadObjectException e1) {
        e1.printStackTrace();
        System.exit(1);
      }
    }// actionPerformed
  }// class

  protected class TimeZoneActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Index 0 means local time. The model is switched before the refresh so that the reloaded
      // list already uses the new zone.
      int idx = ButtonsQueue.this.cmbTimeZone.getSelectedIndex();
      ButtonsQueue.this.cmbTimeZone.setToolTipText(tzToolTips[idx]);
      ButtonsQueue.this.parentTab.getQlistModel().setUseLocalTimeZone(idx == 0);
      try {
        GuiMain.setWaitCursor();
        ButtonsQueue.this.parentTab.refreshList((String)ButtonsQueue.this.cmbDates.getSelectedItem(), (Boolean)null, true);
        GuiMain.setDefaultCursor();
      } catch (IOException e1) {
        GuiMain.closeGuiIOException();
      } catch (DbObject.LoadObjectException e1) {
        e1.printStackTrace();
        System.exit(1);
      }
    }// actionPerformed
  }// class

  protected class ErrorOrOpenOnlyActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
          GuiMain.setWaitCursor();
          // Here the date argument is null and the checkbox state goes in as the filter, the
          // reverse of the date and time-zone listeners.
          ButtonsQueue.this.parentTab.refreshList((String)null, ButtonsQueue.this.cbOnlyErrorsOrOpen.isSelected(), true);
          GuiMain.setDefaultCursor();
        } catch (IOException e1) {
          GuiMain.closeGuiIOException();
        } catch (DbObject.LoadObjectException e1) {
          e1.printStackTrace();
          System.exit(1);
        }
    }// actionPerformed
  }// class

  protected class SearchActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      // create new?
      if (ButtonsQueue.this.searchDialog == null) {
        // The current indexes are saved only when a new dialog is created, so opening the same
        // search again does not overwrite them; the clear listener restores them.
        ButtonsQueue.this.parentTab.saveCurrentIndexes();
        ButtonsQueue.this.searchDialog = new DialogSearch(ButtonsQueue.this.parentTab);
      }
      // show dialog
      ButtonsQueue.this.searchDialog.setVisible();
    }// actionPerformed
  }// class

  /**
   * Clears the search, re-reads the queue list for the selected date
   * and restores the previously selected indexes
   */
  protected class ClearActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      // searchDialog is cleared before setSearchControlsEnabled, so that call re-enables the date,
      // zone and tabs as if no search had run.
      ButtonsQueue.this.searchDialog = null;
      setSearchControlsEnabled(true); // enable the search and disable clear
      ButtonsQueue.this.parentTab.clearSearch();
      try {
        GuiMain.setWaitCursor();
        ButtonsQueue.this.parentTab.refreshList((String)ButtonsQueue.this.cmbDates.getSelectedItem(), (Boolean)null, true);
        // The restore runs after refreshList so the saved indexes are applied to the reloaded
        // list, not to the search result.
        ButtonsQueue.this.parentTab.restorePreviousIndexes();
        GuiMain.setDefaultCursor();
      } catch (IOException e1) {
        GuiMain.closeGuiIOException();
      } catch (DbObject.LoadObjectException e1) {
        e1.printStackTrace();
        System.exit(1);
      }
    }// actionPerformed
  }// class

  protected class RefreshActionListener implements ActionListener {
    /**
     * At most this many days before tomorrow are added, so one refresh adds at most eleven date
     * strings including tomorrow.
     */
    private static final int LIMIT_DAYS = 10;

    @Override
    public void actionPerformed(ActionEvent e) {
      try {
        GuiMain.setWaitCursor();
        // The selected transaction is remembered by id, not by index, because the refresh can
        // shift rows; it is looked up again afterwards.
        Optional<Long> selectedId = Optional.empty();
        if(ButtonsQueue.this.parentTab.qlist.getCurrentIndex() >= 0)
          selectedId = Optional.of(ButtonsQueue.this.parentTab.getQlistModel().getElementAt(ButtonsQueue.this.parentTab.qlist.getCurrentIndex()).getId());
        ButtonsQueue.this.parentTab.refreshList((String)null, (Boolean)null,ButtonsQueue.this.cbRefreshAll.isSelected());
        // The tick is used once and then cleared; while a search is active the box is disabled, so
        // it stays ticked.
        if (ButtonsQueue.this.cbRefreshAll.isEnabled())
          ButtonsQueue.this.cbRefreshAll.setSelected(false);

        // make sure the most recent days are in the date list
        @SuppressWarnings("unchecked")
        DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>) ButtonsQueue.this.cmbDates.getModel();

        // The start is the last entry in the date list, or yesterday when the list is empty. An
        // empty list then gets yesterday, today and tomorrow. A last entry three days ago adds
        // that day through tomorrow, and one thirty days ago is capped to tomorrow minus ten days.
        final Collection<String> mandatoryDates = mandatoryDatesInList(model.getSize() > 0 ? LocalDate.parse(model.getElementAt(model.getSize()-1), formatter) : LocalDate.now().plusDays(-1), LIMIT_DAYS);

        // add the missing dates
        mandatoryDates.stream().filter(date -> model.getIndexOf(date) < 0).forEach(date -> model.addElement(date));

        if (selectedId.isPresent()) {
          int index = ButtonsQueue.this.parentTab.getQlistModel().getIndexForId(selectedId.get());
          // getIndexForId gives a negative index when the transaction is no longer listed, and
          // then the selection is left as the refresh made it.
          if (index >= 0)
            ButtonsQueue.this.parentTab.getQlist().setSelection(index);
        }
        GuiMain.setDefaultCursor();
      } catch (IOException e1) {
        GuiMain.closeGuiIOException();
      } catch (DbObject.LoadObjectException e1) {
        e1.printStackTrace();
        System.exit(1);
      }
    }// actionPerformed

    /**
     * Counts the days from startDate to tomorrow, caps them at limitDays and returns one formatted
     * string per day, ending with tomorrow. A start two days before tomorrow gives offsets -2, -1
     * and 0, so three strings. A start after tomorrow gives a negative count, an empty range and
     * an empty collection.
     */
    private Collection<String> mandatoryDatesInList(final LocalDate startDate, int limitDays) {
      final Collection<String> dates = new ArrayList<String>();

      final LocalDate tomorrow = LocalDate.now().plusDays(1);

      long days = ChronoUnit.DAYS.between(startDate, tomorrow);

      if (days > limitDays)
        days = limitDays;

      IntStream.rangeClosed((int) days * -1, 0).forEach(i -> dates.add(tomorrow.plusDays(i).format(formatter)));

      return dates;
    }
  }// class

  protected class ReleaseActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

      try {
        // The transaction is read again before the check so the decision uses its current state
        // rather than the row as last loaded. Any exception in this check goes to
        // closeGuiIOException.
        ButtonsQueue.this.parentTab.refreshCurrentTransaction(); //just to make sure!
        if (!ButtonsQueue.this.parentTab.isCurrentTransactionReleasable()) {
          new YMessageBoxInfo(GuiMain.getMainApp(), msg.getString("Gui.ButtonsQueue.NotReleasable"), msg.getString("Gui.ButtonsQueue.NotReleasableTxt"));
          return;
        }
      } catch (Exception e1) {
        GuiMain.closeGuiIOException();
      }

      YMessageBoxYesNo ask = new YMessageBoxYesNo(ButtonsQueue.this.parentTab.getContainer(), msg.getString("Gui.ButtonsQueue.Release"), msg.getString("Gui.ButtonsQueue.ReleaseTxt"));
      if (ask.userChoseYes()) {
        try {
          GuiMain.setWaitCursor();
          // The action itself runs only after the user confirms in the yes/no box; the button
          // state is then re-evaluated because the transaction's status may have changed.
          ButtonsQueue.this.parentTab.releaseCurrentTransaction(false);
          GuiMain.setDefaultCursor();
          ButtonsQueue.this.setButtonsEnabled();
        } catch (IOException e1) {
          GuiMain.closeGuiIOException();
        } catch (OptimisticLockingException oe) {
          GuiMain.setDefaultCursor();
          ButtonsQueue.this.setButtonsEnabled();
          new YMessageBoxWarning(GuiMain.getMainApp(), msg.getString("Gui.Lock"), msg.getString("Gui.Lock.Detail"));
        }
      }
    }// actionPerformed
  }// class

  protected class RetryNowActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

      try {
        ButtonsQueue.this.parentTab.refreshCurrentTransaction(); //just to make sure!
        if (!ButtonsQueue.this.parentTab.isCurrentTransactionRetryable()) {
          new YMessageBoxInfo(GuiMain.getMainApp(), msg.getString("Gui.ButtonsQueue.NotRetryable"), msg.getString("Gui.ButtonsQueue.NotRetryableTxt"));
          return;
        }
      } catch (Exception e1) {
        GuiMain.closeGuiIOException();
      }

      YMessageBoxYesNo ask = new YMessageBoxYesNo(ButtonsQueue.this.parentTab.getContainer(), msg.getString("Gui.ButtonsQueue.ReTry"), msg.getString("Gui.ButtonsQueue.ReTryTxt"));
      if (ask.userChoseYes()) {
        try {
          GuiMain.setWaitCursor();
          // Retry uses the same TabQueue call and argument as release; only the check and the
          // dialog texts differ.
          ButtonsQueue.this.parentTab.releaseCurrentTransaction(false);
          GuiMain.setDefaultCursor();
          ButtonsQueue.this.setButtonsEnabled();
        } catch (IOException e1) {
          GuiMain.closeGuiIOException();
        } catch (OptimisticLockingException oe) {
          GuiMain.setDefaultCursor();
          ButtonsQueue.this.setButtonsEnabled();
          new YMessageBoxWarning(GuiMain.getMainApp(), msg.getString("Gui.Lock"), msg.getString("Gui.Lock.Detail"));
        }
      }
    }// actionPerformed
  }// class

  protected class ReParseActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

      try {
        ButtonsQueue.this.parentTab.refreshCurrentTransaction(); //just to make sure!
        if (!ButtonsQueue.this.parentTab.isCurrentTransactionReparsable()) {
          new YMessageBoxInfo(GuiMain.getMainApp(), msg.getString("Gui.ButtonsQueue.NotReparsable"), msg.getString("Gui.ButtonsQueue.NotReparsableTxt"));
          return;
        }
      } catch (Exception e1) {
        GuiMain.closeGuiIOException();
      }

      YMessageBoxYesNo ask = new YMessageBoxYesNo(ButtonsQueue.this.parentTab.getContainer(), msg.getString("Gui.ButtonsQueue.Reparse"), msg.getString("Gui.ButtonsQueue.ReparseTxt"));
      if (ask.userChoseYes()) {
        try {
          GuiMain.setWaitCursor();
          // Reparse passes true where the release and retry listeners pass false.
          ButtonsQueue.this.parentTab.releaseCurrentTransaction(true);
          GuiMain.setDefaultCursor();
          ButtonsQueue.this.setButtonsEnabled();
        } catch (IOException e1) {
          GuiMain.closeGuiIOException();
        } catch (OptimisticLockingException oe) {
          GuiMain.setDefaultCursor();
          ButtonsQueue.this.setButtonsEnabled();
          new YMessageBoxWarning(GuiMain.getMainApp(), msg.getString("Gui.Lock"), msg.getString("Gui.Lock.Detail"));
        }
      }
    }// actionPerformed
  }// class

  protected class ReleaseMdnActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());
      // Unlike release, retry and reparse, no fresh read or recheck happens here, so this relies
      // on the enabled state setButtonsEnabled last set.
      YMessageBoxYesNo ask = new YMessageBoxYesNo(ButtonsQueue.this.parentTab.getContainer(),msg.getString("Gui.ButtonsQueue.ReleaseMdn"), msg.getString("Gui.ButtonsQueue.ReleaseMdnTxt"));
      if (ask.userChoseYes()) {
        try {
          GuiMain.setWaitCursor();
          ButtonsQueue.this.parentTab.releaseMdnForCurrentTransaction();
          GuiMain.setDefaultCursor();
          ButtonsQueue.this.setButtonsEnabled();
        } catch (IOException e1) {
          GuiMain.closeGuiIOException();
        } catch (OptimisticLockingException oe) {
          GuiMain.setDefaultCursor();
          ButtonsQueue.this.setButtonsEnabled();
          new YMessageBoxWarning(GuiMain.getMainApp(), msg.getString("Gui.Lock"), msg.getString("Gui.Lock.Detail"));
        }
      }
    }// actionPerformed
  }// class

  protected class DownloadActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      // The option is read once and used for both the prompt text and the download. DATA selects
      // the data text, and any other value selects the MDN text.
      ModelQueue.DownloadOption dOpt = ButtonsQueue.this.parentTab.getDownloadOptionForTransaction();
      MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

      YMessageBoxYesNo ask = new YMessageBoxYesNo(ButtonsQueue.this.parentTab.getContainer(), msg.getString("Gui.ButtonsQueue.Download"), msg.getString(dOpt == ModelQueue.DownloadOption.DATA ? "Gui.ButtonsQueue.DownloadData" : "Gui.ButtonsQueue.DownloadMdn"));
      if (ask.userChoseYes()) {
        // ask for the target file
        FileDialog d = new FileDialog(GuiMain.getMainApp(), "", FileDialog.SAVE);
        d.setFile("transaction.dnld");
        d.setVisible(true);
        final String dir = d.getDirectory();
        final String file = d.getFile();
        if (file == null)
          return;

        try {
          GuiMain.setWaitCursor();
          // The path is built by joining the directory and file strings as the dialog returned
          // them.
          ButtonsQueue.this.parentTab.downloadForCurrentTransaction(dOpt, Paths.get(dir + file));
        } catch (IOException e1) {
          // Unlike the other actions, an IOException here is shown in an error box with its
          // message and the GUI stays open; the finally block restores the cursor and buttons on
          // every path.
          new YMessageBoxError(GuiMain.getMainApp(), msg.getString("Gui.ButtonsQueue.DownloadNOK"),
              msg.getString("Gui.ButtonsQueue.DownloadNOKtxt") + " [" + e1.getMessage() + "].");
        } finally {
          GuiMain.setDefaultCursor();
          ButtonsQueue.this.setButtonsEnabled();
        }
      }
    }// actionPerformed
  }// class

  protected class StopActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

      YMessageBoxYesNo ask = new YMessageBoxYesNo(ButtonsQueue.this.parentTab.getContainer(), msg.getString("Gui.ButtonsQueue.Stop"), msg.getString("Gui.ButtonsQueue.StopTxt"));
      if (ask.userChoseYes()) {
        try {
          GuiMain.setWaitCursor();
          // The returned count decides the follow-up. A positive count means something was stopped
          // and is reported. Otherwise the user may choose OK to leave it or force, which calls
          // the same method with true; the result of the forced stop is not shown.
          int count = ButtonsQueue.this.parentTab.stopCurrentTransaction(false);
          GuiMain.setDefaultCursor();
          ButtonsQueue.this.setButtonsEnabled();
          if (count > 0) {
            new YMessageBoxInfo(GuiMain.getMainApp(), msg.getString("Gui.ButtonsQueue.Stopped"), msg.getString("Gui.ButtonsQueue.StoppedTxt"));
          } else {
            String okButton = msg.getString("Gui.ButtonsQueue.NotStopped.OKButton");
            String forceButton = msg.getString("Gui.ButtonsQueue.NotStopped.ForceButton");
            String[] opts = { okButton, forceButton };
            YMessageBoxFlexible askForce = new YMessageBoxFlexible(GuiMain.getMainApp(), msg.getString("Gui.ButtonsQueue.NotStopped"), msg.getString("Gui.ButtonsQueue.NotStoppedTxt"), JOptionPane.INFORMATION_MESSAGE, opts, okButton);
            // The flexible box's value is compared with the force label; any other result,
            // including OK, leaves the transaction alone.
            if (askForce.getValue().equals(forceButton)) {
              GuiMain.setWaitCursor();
              count = ButtonsQueue.this.parentTab.stopCurrentTransaction(true);
              GuiMain.setDefaultCursor();
              ButtonsQueue.this.setButtonsEnabled();
            }
          }
        } catch (IOException | DbObject.LoadObjectException ex) {
          GuiMain.closeGuiIOException();
        } catch (OptimisticLockingException oe) {
          // Here the warning is shown before the cursor and buttons are reset, the reverse of the
          // other listeners; this handler also covers a conflict during the forced stop.
          new YMessageBoxWarning(GuiMain.getMainApp(), msg.getString("Gui.Lock"), msg.getString("Gui.Lock.Detail"));
          GuiMain.setDefaultCursor();
          ButtonsQueue.this.setButtonsEnabled();
        }
      }
    }// actionPerformed
  }// class

  protected class CloseActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Closing is left entirely to GuiMain; this panel does no cleanup of its own.
      GuiMain.closeGui();
    }// actionPerformed
  }// class

}// class
