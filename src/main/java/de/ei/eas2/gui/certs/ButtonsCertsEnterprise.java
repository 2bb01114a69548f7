/*
 * Builds the button area of the certificate tab as three inner tabs, each a vertical box of
 * buttons, and wires every button to a listener that hands the real work to the owning TabCerts.
 * That parent tab is the shared state: it holds the list, the current key and all import, export,
 * default, delete and refresh operations, while setButtonsEnabled reads its selection to decide
 * which buttons are usable. Switching inner tabs reloads the parent list for the new tab index and
 * then recomputes the button states. Most handlers set the wait cursor, call the parent, report
 * expected failures in message boxes, close the GUI on IOException and end the process on several
 * LoadObjectException paths.
 */
package de.ei.eas2.gui.certs;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.KeysDontMatchException;
import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.crypt.PubKeyHandler;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.DuplicateKeyException;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.c2r.cert.DialogCopy2Remote;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.gui.y.YMessageBoxWarning;
import de.ei.eas2.gui.y.YMessageBoxYesNo;

import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Supplies its Swing content through getContainer, which returns the JTabbedPane built in the
 * constructor, and overrides setButtonsEnabled so that button states follow the parent tab's
 * current selection.
 */
public final class ButtonsCertsEnterprise extends ButtonsCertsBase {

   /**
    * One vertical box per inner tab, filled and titled in the constructor and then wrapped as a
    * tab page.
    */
   private Box buttonPanel1 = null;
   private Box buttonPanel2 = null;
   private Box buttonPanel3 = null;

   /**
    * Buttons that appear on exactly one panel; the public-key import sits on the second panel and
    * the private-key operations sit on the third.
    */
   protected JButton btnPubKeyImport;
   protected JButton btnPrivKeyImport;
   protected JButton btnPrivKeyGenerate;
   protected JButton btnPrivKeySetDefault;
   protected JButton btnPrivKeySet2ndDefault;
   protected JButton btnPrivKeyExport;
   protected JButton btnPrivKeyExportPubKey;
   protected JButton btnCertReqExport;
   protected JButton btnCertReplyImport;
   /**
    * Delete, refresh, set-cert, copy-to-remote and close come in copies 1 to 3 because a Swing
    * component can have only one parent, so each panel needs its own instance; the copies of one
    * kind share the same label, tooltip and handler type.
    */
   protected JButton btnKeyDelete1;
   protected JButton btnKeyDelete2;
   protected JButton btnKeyDelete3;
   protected JButton btnRefresh1;
   protected JButton btnRefresh2;
   protected JButton btnRefresh3;
   protected JButton btnSetOMail1;
   protected JButton btnSetOMail2;
   protected JButton btnSetOMail3;
   protected JButton btnCopy2Remote1;
   protected JButton btnCopy2Remote2;
   protected JButton btnCopy2Remote3;
   protected JButton btnShowPartners;
   protected JButton btnClose1;
   protected JButton btnClose2;
   protected JButton btnClose3;

   /**
    * Owner of the certificate list and the current key, and target of every handler.
    * setButtonsEnabled tolerates it being null; the listeners call it without a null check.
    */
   protected TabCerts parentTab = null;

   /**
    * Returned by getContainer; its selected index is passed to parentTab.refreshList on every tab
    * switch.
    */
   protected JTabbedPane innertabs = null;

   /**
    * Localised strings for labels, tooltips, border titles, tab titles and message boxes, in the
    * language returned by PropertyReader.getEas2Language.
    */
   MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

   /**
    * Creates every button first, then computes their enabled state, then lays them out on the
    * three panels and finally wraps the panels as inner tabs. The order matters: setButtonsEnabled
    * dereferences all the buttons it touches, so it can only run once they exist.
    */
   public ButtonsCertsEnterprise(TabCerts parentTab) {
      super();

      this.parentTab = parentTab;

      btnPubKeyImport = new JButton(msg.getString("Gui.ButtonsCerts.ImportPubKey"));
      btnPubKeyImport.setAlignmentX(Component.CENTER_ALIGNMENT);
      btnPubKeyImport.addActionListener(new PubKeyImportActionListener());
      btnPubKeyImport.setToolTipText(msg.getString("Gui.ButtonsCerts.ImportPubKey.ToolTip"));

      btnPrivKeyImport = new JButton(msg.getString("Gui.ButtonsCerts.ImportPrivKey"));
      btnPrivKeyImport.setAlignmentX(Component.CENTER_ALIGNMENT);
      btnPrivKeyImport.addActionListener(new PrivKeyImportActionListener());
      btnPrivKeyImport.setToolTipText(msg.getString("Gui.ButtonsCerts.ImportPrivKey.ToolTip"));

      btnPrivKeyGenerate = new JButton(msg.getString("Gui.ButtonsCerts.GeneratePrivKey"));
      btnPrivKeyGenerate.setAlignmentX(Component.CENTER_ALIGNMENT);
      btnPrivKeyGenerate.addActionListener(new PrivKeyGenerateActionListener());
      btnPrivKeyGenerate.setToolTipText(msg.getString("Gui.ButtonsCerts.GeneratePrivKey.ToolTip"));

      btnPrivKeySetDefault = new JButton(msg.getString("Gui.ButtonsCerts.SetDefaultKey"));
      btnPrivKeySetDefault.setAlignmentX(Component.CENTER_ALIGNMENT);
      btnPrivKeySetDefault.addActionListener(new PrivKeySetDefaultActionListener());
      btnPrivKeySetDefault.setToolTipText(msg.getString("Gui.ButtonsCerts.SetDefaultKey.ToolTip"));

      btnPrivKeySet2ndDefault = new JButton(msg.getString("Gui.ButtonsCerts.Set2ndDefaultKey"));
      btnPrivKeySet2ndDefault.setAlignmentX(Component.CENTER_ALIGNMENT);
      btnPrivKeySet2ndDefault.addActionListener(new PrivKeySet2ndDefaultActionListener());
      btnPrivKeySet2ndDefault.setToolTipText(msg.getString("Gui.ButtonsCerts.Set2ndDefaultKey.ToolTip"));

      btnPrivKeyExport = new JButton(msg.getString("Gui.ButtonsCerts.ExportPrivKey"));
      btnPrivKeyExport.setAlignmentX(Component.CENTER_ALIGNMENT);
      btnPrivKeyExport.addActionListener(new PrivKeyExportActionListener());
      btnPrivKeyExport.setToolTipText(msg.getString("Gui.ButtonsCerts.ExportPrivKey.ToolTip"));

      btnPrivKeyExportPubKey = new JButton(msg.getString("Gui.ButtonsCerts.ExportPubKey"));
      btnPrivKeyExportPubKey.setAlignmentX(Component.CENTER_ALIGNMENT);
      btnPrivKeyExportPubKey.addActionListener(new PrivKeyExportPubKeyActionListener());
      btnPrivKeyExportPubKey.setToolTipText(msg.getString("Gui.ButtonsCerts.ExportPubKey.ToolTip"));

      btnCertReqExport = new JButton(msg.getString("Gui.ButtonsCerts.ExportCertReq"));
      btnCertReqExport.setAlignmentX(Component.CENTER_ALIGNMENT);
      btnCertReqExport.addActionListener(new CertReqExportActionListener());
      btnCertReqExport.setToolTipText(msg.getString("Gui.ButtonsCerts.ExportCertReq.ToolTip"));

      btnCertReplyImport = new JButton(msg.getString("Gui.ButtonsCerts.ImportCertReply"));
      btnCertReplyImport.setAlignmentX(Component.CENTER_ALIGNMENT);
      btnCertReplyImport.addActionListener(new CertReplyImportActionListener());
      btnCertReplyImport.setToolTipText(msg.getString("Gui.ButtonsCerts.ImportCertReply.ToolTip"));

      btnKeyDelete1 = new JButton(msg.getString("Gui.ButtonsCerts.DeleteKey"));
      btnKeyDelete1.setAlignmentX(Component.CENTER_ALIGNMENT);
      btnKeyDelete1.addActionListener(new KeyDeleteActionListener());
      btnKeyDelete1.setToolTipText(msg.getString("Gui.ButtonsCerts.DeleteKey.ToolTip"));
      btnKeyDelete2 = new JButton(msg.getString("Gui.ButtonsCerts.DeleteKey"));
      btnKeyDelete2.setAlignmentX(Component.CENTER_ALIGNMENT);
      btnKeyDelete2.addActionListener(new KeyDeleteActionListener());
      btnKeyDelete2.setToolTipText(msg.getString("Gui.ButtonsCerts.DeleteKey.ToolTip"));
      btnKeyDelete3 = new JButton(msg.getString("Gui.ButtonsCerts.DeleteKey"));
      btnKeyDelete3.setAlignmentX(Component.CENTER_ALIGNMENT);
      btnKeyDelete3.addActionListener(new KeyDeleteActionListener());
      btnKeyDelete3.setToolTipText(msg.getString("Gui.ButtonsCerts.DeleteKey.ToolTip"));

      btnRefresh1 = new JButton(msg.getString("Gui.ButtonsCerts.Refresh"));
      btnRefresh1.setToolTipText(msg.getString("Gui.ButtonsCerts.Refresh.ToolTip"));
      btnRefresh1.setAlignmentX(Component.CENTER_ALIGNMENT);
      // The three refresh buttons reload the parent list without a tab index, through the private
      // refresh method below.
      btnRefresh1.addActionListener(e -> refresh());
      btnRefresh2 = new JButton(msg.getString("Gui.ButtonsCerts.Refresh"));
      btnRefresh2.setToolTipText(msg.getString("Gui.ButtonsCerts.Refresh.ToolTip"));
      btnRefresh2.setAlignmentX(Component.CENTER_ALIGNMENT);
      btnRefresh2.addActionListener(e -> refresh());
      btnRefresh3 = new JButton(msg.getString("Gui.ButtonsCerts.Refresh"));
      btnRefresh3.setToolTipText(msg.getString("Gui.ButtonsCerts.Refresh.ToolTip"));
      btnRefresh3.setAlignmentX(Component.CENTER_ALIGNMENT);
      btnRefresh3.addActionListener(e -> refresh());

      btnSetOMail1 = new JButton(msg.getString("Gui.ButtonsCerts.SetCert"));
      btnSetOMail1.setAlignmentX(Component.CENTER_ALIGNMENT);
      // One listener instance serves all three set-cert buttons; each click builds a new edit-cert
      // dialog for the parent tab, owned by the main application window.
      ActionListener editCertListener = e -> DialogEditCertBuilder.builder()
            .withTabCerts(parentTab)
            .withMessageFactory(msg)
            .withOwner(GuiMain.getMainApp())
            .build();
      btnSetOMail1.addActionListener(editCertListener);
      btnSetOMail1.setToolTipText(msg.getString("Gui.ButtonsCerts.SetCert.ToolTip"));
      btnSetOMail2 = new JButton(msg.getString("Gui.ButtonsCerts.SetCert"));
      btnSetOMail2.setAlignmentX(Component.CENTER_ALIGNMENT);
      btnSetOMail2.addActionListener(editCertListener);
      btnSetOMail2.setToolTipText(msg.getString("Gui.ButtonsCerts.SetCert.ToolTip"));
      btnSetOMail3 = new JButton(msg.getString("Gui.ButtonsCerts.SetCert"));
      btnSetOMail3.setAlignmentX(Component.CENTER_ALIGNMENT);
      btnSetOMail3.addActionListener(editCertListener);
      btnSetOMail3.setToolTipText(msg.getString("Gui.ButtonsCerts.SetCert.ToolTip"));

      btnCopy2Remote1 = new JButton(msg.getString("Gui.ButtonsCerts.Copy2Remote"));
      btnCopy2Remote1.setToolTipText(msg.getString("Gui.ButtonsCerts.Copy2Remote.ToolTip"));
      btnCopy2Remote1.setAlignmentX(Component.CENTER_ALIGNMENT);
      btnCopy2Remote1.addActionListener(new Copy2RemoteActionListener());
      btnCopy2Remote2 = new JButton(msg.getString("Gui.ButtonsCerts.Copy2Remote"));
      btnCopy2Remote2.setToolTipText(msg.getString("Gui.ButtonsCerts.Copy2Remote.ToolTip"));
      btnCopy2Remote2.setAlignmentX(Component.CENTER_ALIGNMENT);
      btnCopy2Remote2.addActionListener(new Copy2RemoteActionListener());
      btnCopy2Remote3 = new JButton(msg.getString("Gui.ButtonsCerts.Copy2Remote"));
      btnCopy2Remote3.setToolTipText(msg.getString("Gui.ButtonsCerts.Copy2Remote.ToolTip"));
      btnCopy2Remote3.setAlignmentX(Component.CENTER_ALIGNMENT);
      btnCopy2Remote3.addActionListener(new Copy2RemoteActionListener());

      btnShowPartners = new JButton(msg.getString("Gui.ButtonsCerts.ShowPartners"));
      btnShowPartners.setAlignmentX(Component.CENTER_ALIGNMENT);
      btnShowPartners.addActionListener(new ShowPartnersActionListener());
      btnShowPartners.setToolTipText(msg.getString("Gui.ButtonsCerts.ShowPartners.ToolTip"));

      btnClose1 = new JButton(msg.getString("Gui.Buttons.CloseApp"));
      btnClose1.setAlignmentX(Component.CENTER_ALIGNMENT);
      btnClose1.addActionListener(new CloseActionListener());
      btnClose2 = new JButton(msg.getString("Gui.Buttons.CloseApp"));
      btnClose2.setAlignmentX(Component.CENTER_ALIGNMENT);
      btnClose2.addActionListener(new CloseActionListener());
      btnClose3 = new JButton(msg.getString("Gui.Buttons.CloseApp"));
      btnClose3.setAlignmentX(Component.CENTER_ALIGNMENT);
      btnClose3.addActionListener(new CloseActionListener());

      // Sets the initial state from whatever the parent tab has selected now; with no selection
      // only the three import and generate buttons are enabled among those it touches, and the
      // refresh and close buttons keep their default enabled state because this method never
      // changes them.
      setButtonsEnabled();

      buttonPanel1 = Box.createVerticalBox();
      buttonPanel2 = Box.createVerticalBox();
      buttonPanel3 = Box.createVerticalBox();

      // Glue spreads the spare height between groups of buttons while the 10-pixel struts keep
      // related buttons a fixed distance apart; the order of the add calls is the top-to-bottom
      // order on screen.
      buttonPanel1.add(Box.createVerticalGlue());
      buttonPanel1.add(btnSetOMail1);
      buttonPanel1.add(Box.createVerticalGlue());
      buttonPanel1.add(btnCopy2Remote1);
      buttonPanel1.add(Box.createVerticalStrut(10));
      buttonPanel1.add(btnKeyDelete1);
      buttonPanel1.add(Box.createVerticalStrut(10));
      buttonPanel1.add(btnRefresh1);
      buttonPanel1.add(Box.createVerticalGlue());
      buttonPanel1.add(btnShowPartners);
      buttonPanel1.add(Box.createVerticalGlue());
      buttonPanel1.add(btnClose1);
      buttonPanel1.add(Box.createVerticalGlue());

      // Same layout as the first panel plus the public-key import at the top, and without the
      // show-partners button.
      buttonPanel2.add(Box.createVerticalGlue());
      buttonPanel2.add(btnPubKeyImport);
      buttonPanel2.add(Box.createVerticalGlue());
      buttonPanel2.add(btnSetOMail2);
      buttonPanel2.add(Box.createVerticalGlue());
      buttonPanel2.add(btnCopy2Remote2);
      buttonPanel2.add(Box.createVerticalStrut(10));
      buttonPanel2.add(btnKeyDelete2);
      buttonPanel2.add(Box.createVerticalStrut(10));
      buttonPanel2.add(btnRefresh2);
      buttonPanel2.add(Box.createVerticalGlue());
      buttonPanel2.add(btnClose2);
      buttonPanel2.add(Box.createVerticalGlue());

      // Holds every private-key operation: import, generate and the two default settings, then the
      // export and certificate request/reply group, then the common buttons.
      buttonPanel3.add(Box.createVerticalGlue());
      buttonPanel3.add(btnPrivKeyImport);
      buttonPanel3.add(Box.createVerticalStrut(10));
      buttonPanel3.add(btnPrivKeyGenerate);
      buttonPanel3.add(Box.createVerticalStrut(10));
      buttonPanel3.add(btnPrivKeySetDefault);
      buttonPanel3.add(Box.createVerticalStrut(10));
      buttonPanel3.add(btnPrivKeySet2ndDefault);
      buttonPanel3.add(Box.createVerticalGlue());
      buttonPanel3.add(btnPrivKeyExport);
      buttonPanel3.add(Box.createVerticalStrut(10));
      buttonPanel3.add(btnPrivKeyExportPubKey);
      buttonPanel3.add(Box.createVerticalStrut(10));
      buttonPanel3.add(btnCertReqExport);
      buttonPanel3.add(Box.createVerticalStrut(10));
      buttonPanel3.add(btnCertReplyImport);
      buttonPanel3.add(Box.createVerticalGlue());
      buttonPanel3.add(btnSetOMail3);
      buttonPanel3.add(Box.createVerticalGlue());
      buttonPanel3.add(btnCopy2Remote3);
      buttonPanel3.add(Box.createVerticalStrut(10));
      buttonPanel3.add(btnKeyDelete3);
      buttonPanel3.add(Box.createVerticalStrut(10));
      buttonPanel3.add(btnRefresh3);
      buttonPanel3.add(Box.createVerticalGlue());
      buttonPanel3.add(btnClose3);
      buttonPanel3.add(Box.createVerticalGlue());

      // Titled borders label each panel; the titles come from the message bundle like the inner
      // tab titles.
      buttonPanel1.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.ButtonsCerts.BorderTitle.0")));
      buttonPanel2.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.ButtonsCerts.BorderTitle.1")));
      buttonPanel3.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.ButtonsCerts.BorderTitle.2")));

      // Externes JFrame-Objekt erzeugen
      JFrame frame1 = new JFrame();
      // und einem Container hinzufuegen
      frame1.getContentPane().add(buttonPanel1);

      // Only the content panes of these frames are used as tab pages; the frames themselves are
      // not made visible here.
      JFrame frame2 = new JFrame();
      frame2.getContentPane().add(buttonPanel2);

      JFrame frame3 = new JFrame();
      frame3.getContentPane().add(buttonPanel3);

      // Tab indices 0, 1 and 2 hold panels 1, 2 and 3; MyTabChangeListener passes the selected
      // index straight to parentTab.refreshList, so reordering these addTab calls changes which
      // index each tab sends.
      innertabs = new JTabbedPane();
      innertabs.addTab(msg.getString("Gui.ButtonsCerts.InnerTabs.0"), frame1.getContentPane());
      innertabs.addTab(msg.getString("Gui.ButtonsCerts.InnerTabs.1"), frame2.getContentPane());
      innertabs.addTab(msg.getString("Gui.ButtonsCerts.InnerTabs.2"), frame3.getContentPane());
      // Registered after the three addTab calls, so the selection change that the first addTab
      // causes does not trigger a reload while the object is still being built.
      innertabs.addChangeListener(new MyTabChangeListener());

   }

   /**
    * Reloads the parent list; an IOException or LoadObjectException closes the GUI instead of
    * showing a message.
    */
   private void refresh() {
      try {
         parentTab.refreshList();
      } catch (IOException | DbObject.LoadObjectException ex) {
         GuiMain.closeGui();		// unexpected problem ==> terminate
      }
   }

   @Override
   public void setButtonsEnabled() {
      // An entry counts as selected when the list's current index is 0 or more; a null parent tab,
      // a null list or a negative index leave both flags false.
      boolean isCertSelected = false;
      boolean isDefaultCert = false;
      if ((parentTab != null) && (parentTab.getClist() != null)) {
         int idx = parentTab.getClist().getCurrentIndex();
         if (idx >= 0) {
            isCertSelected = true;
            As2Cert c = parentTab.getClistModel().getValueAt(idx);
            // The entry counts as a default when getDflt1 or getDflt2 is non-zero, for example 0
            // and 1 still makes it a default.
            isDefaultCert = ((c.getDflt1() != 0) || (c.getDflt2() != 0));
         }
      }
      // Import and generate are enabled whether or not an entry is selected.
      btnPubKeyImport.setEnabled(true);
      btnPrivKeyImport.setEnabled(true);
      btnPrivKeyGenerate.setEnabled(true);
      btnPrivKeySetDefault.setEnabled(isCertSelected);
      btnPrivKeySet2ndDefault.setEnabled(isCertSelected);
      btnPrivKeyExport.setEnabled(isCertSelected);
      btnPrivKeyExportPubKey.setEnabled(isCertSelected);
      btnCertReqExport.setEnabled(isCertSelected);
      btnCertReplyImport.setEnabled(isCertSelected);
      // Delete is offered only for a selected entry that is not a default, so a key carrying
      // either default marker cannot be removed with these buttons.
      btnKeyDelete1.setEnabled(isCertSelected && !isDefaultCert);
      btnKeyDelete2.setEnabled(isCertSelected && !isDefaultCert);
      btnKeyDelete3.setEnabled(isCertSelected && !isDefaultCert);
      btnSetOMail1.setEnabled(isCertSelected);
      btnSetOMail2.setEnabled(isCertSelected);
      btnSetOMail3.setEnabled(isCertSelected);
      btnCopy2Remote1.setEnabled(isCertSelected);
      btnCopy2Remote2.setEnabled(isCertSelected);
      btnCopy2Remote3.setEnabled(isCertSelected);
      btnShowPartners.setEnabled(isCertSelected);
   }

   @Override
   public Container getContainer() {
      return innertabs;
   }

   /**
    * On a tab switch reloads the parent list for the newly selected index and only then recomputes
    * the button states, so they reflect the reloaded list. If refreshList throws, the stack trace
    * is printed and the button states stay as they were.
    */
   protected class MyTabChangeListener implements ChangeListener {
      public void stateChanged(ChangeEvent arg0) {
         try {
            parentTab.refreshList(innertabs.getSelectedIndex());
            setButtonsEnabled();
         } catch (IOException e) {
            e.printStackTrace();
         } catch (DbObject.LoadObjectException e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * Asks for alias and key file through DialogImportCert in public-key mode, imports the file
    * under that alias, then stores the dialog's mail and comment on the entry.
    */
   protected class PubKeyImportActionListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         DialogImportCert dic = new DialogImportCert(false);
         // A cancelled dialog returns before the wait cursor is set, so there is nothing to reset.
         if (dic.isCancelled()) {
            return;
         } else {
            String alias = dic.getAlias();
            Path file = dic.getKeyfile();
            GuiMain.setWaitCursor();
            try {
               parentTab.importPubKey(file, alias);
               // Runs only when the import succeeded; any exception from importPubKey skips it.
               parentTab.setAs2Cert(dic.getOMail(), dic.getComment());

            } catch (PubKeyHandler.ReadPubKeyException ex) {
               new YMessageBoxError(GuiMain.getMainApp(), msg.getString("Gui.Buttons.Error"), msg.getString("Gui.ButtonsCerts.Error.Pubkey.Read") + " [" + ex.getMessage() + "]");
            } catch (IOException e1) {
               // IOException closes the GUI, while the LoadObjectException branch below prints its
               // trace and ends the process with status 1.
               GuiMain.closeGuiIOException();
            } catch (DbObject.LoadObjectException ex) {
               ex.printStackTrace();
               System.exit(1);
            } catch (DuplicateKeyException e1) {
               new YMessageBoxError(GuiMain.getMainApp(), msg.getString("Gui.Buttons.Error"), msg.getString("Gui.ButtonsCerts.Error.Alias"));
            } catch (Exception ex) {
               new YMessageBoxError(GuiMain.getMainApp(), msg.getString("Gui.Buttons.Error"), msg.getString("Gui.ButtonsCerts.Error.Keystore") + " [" + ex.getMessage() + "]");
            } finally {
               try {
                  parentTab.refreshList();
                  if (parentTab.getCurrentKey().getCert().isDuplicate()) {
                     new YMessageBoxWarning(GuiMain.getMainApp(), msg.getString("Gui.Buttons.Warning"), msg.getString("Gui.ButtonsCerts.Warning.Duplicate"));
                  }
               } catch (Exception ex) {
               }
            }
            // Reached on every handled outcome except the System.exit path.
            GuiMain.setDefaultCursor();
         }
      }
   }

   /**
    * Same flow as the public-key import, with DialogImportCert in private-key mode also supplying
    * the keystore password; the finally block only reloads the list and shows no duplicate
    * warning.
    */
   protected class PrivKeyImportActionListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         DialogImportCert dic = new DialogImportCert(true);
         if (dic.isCancelled()) {
            return;
         } else {
            String alias = dic.getAlias();
            Path file = dic.getKeyfile();
            String pwd = dic.getPassword();
            GuiMain.setWaitCursor();
            try {
               parentTab.importPrivKey(file, alias, pwd);
               parentTab.setAs2Cert(dic.getOMail(), dic.getComment());
            } catch (KeystoreTemplate.KeyStoreOperationException ex) {
               new YMessageBoxError(GuiMain.getMainApp(), msg.getString("Gui.Buttons.Error"), msg.getString("Gui.ButtonsCerts.Error.Keystore.Read") + " [" + ex.getMessage() + "]");
            } catch (IOException e1) {
               GuiMain.closeGuiIOException();
            } catch (DbObject.LoadObjectException e1) {
               // LoadObjectException ends the process with status 1 without printing a stack
               // trace.
               System.exit(1);
            } catch (DuplicateKeyException e1) {
               new YMessageBoxError(GuiMain.getMainApp(), msg.getString("Gui.Buttons.Error"), msg.getString("Gui.ButtonsCerts.Error.Alias"));
            } catch (Exception ex) {
               new YMessageBoxError(GuiMain.getMainApp(), msg.getString("Gui.Buttons.Error"), msg.getString("Gui.ButtonsCerts.Error.Keystore") + " [" + ex.getMessage() + "]");
            } finally {
               try {
                  parentTab.refreshList();
               } catch (Exception ex) {
               }
            }
            GuiMain.setDefaultCursor();
         }
      }
   }

   /**
    * Opens DialogGenCert seeded with the current key, then imports the keystore the dialog returns
    * under the dialog's alias and stores the dialog's mail and comment on the entry.
    */
   protected class PrivKeyGenerateActionListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         DialogGenCert gcdialog = new DialogGenCert(parentTab.getCurrentKey());
         GuiMain.setWaitCursor();
         try {
            parentTab.importPrivKey(gcdialog.getKeyStore(), gcdialog.getAlias());
            parentTab.setAs2Cert(gcdialog.getOMail(), gcdialog.getcommentl());
         } catch (IOException e1) {
            GuiMain.closeGuiIOException();
         } catch (DbObject.LoadObjectException e1) {
            e1.printStackTrace();
            System.exit(1);
         } catch (DuplicateKeyException ex) {
            new YMessageBoxError(GuiMain.getMainApp(), msg.getString("Gui.Buttons.Error"), msg.getString("Gui.ButtonsCerts.Error.Alias"));
         } catch (Exception ex) {
            new YMessageBoxError(GuiMain.getMainApp(), msg.getString("Gui.Buttons.Error"), msg.getString("Gui.ButtonsCerts.Error.Keystore") + " [" + ex.getMessage() + "]");
         }
         GuiMain.setDefaultCursor();
      }
   }

   /**
    * Marks the current key as default through the parent tab and returns focus to the button. Here
    * the cursor reset sits in finally, so it runs on every path except System.exit, which does not
    * complete and so skips finally.
    */
   protected class PrivKeySetDefaultActionListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         GuiMain.setWaitCursor();
         try {
            parentTab.setCurrentKeyDefault();
            btnPrivKeySetDefault.requestFocus();
         } catch (IOException e1) {
            GuiMain.closeGuiIOException();
         } catch (DbObject.LoadObjectException e1) {
            e1.printStackTrace();
            System.exit(1);
         } catch (OptimisticLockingException oe) {
            // The optimistic-locking failure is shown as a warning with the lock texts, and focus
            // still goes back to the button.
            new YMessageBoxWarning(GuiMain.getMainApp(), msg.getString("Gui.Lock"), msg.getString("Gui.Lock.Detail"));
            btnPrivKeySetDefault.requestFocus();
         } finally {
            GuiMain.setDefaultCursor();
         }
      }
   }

   /**
    * Same as the default handler but calls setCurrentKey2ndDefault and refocuses its own button.
    */
   protected class PrivKeySet2ndDefaultActionListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         GuiMain.setWaitCursor();
         try {
            parentTab.setCurrentKey2ndDefault();
            btnPrivKeySet2ndDefault.requestFocus();
         } catch (IOException e1) {
            GuiMain.closeGuiIOException();
         } catch (DbObject.LoadObjectException e1) {
            e1.printStackTrace();
            System.exit(1);
         } catch (OptimisticLockingException oe) {
            new YMessageBoxWarning(GuiMain.getMainApp(), msg.getString("Gui.Lock"), msg.getString("Gui.Lock.Detail"));
            btnPrivKeySet2ndDefault.requestFocus();
         } finally {
            GuiMain.setDefaultCursor();
         }
      }
   }

   /**
    * Asks for a target file and then a password, and exports the current private key to that path.
    * A cancelled file dialog, which leaves the file name null, or an empty password returns before
    * the wait cursor is set.
    */
   protected class PrivKeyExportActionListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         FileDialog d = new FileDialog(GuiMain.getMainApp(), "", FileDialog.SAVE);
         d.setVisible(true);
         String dir = d.getDirectory();
         String file = d.getFile();
         if (file == null) {
            return;
         }
         DialogAskForPassword dafp = new DialogAskForPassword();
         if (dafp.getPassword().equals("")) {
            return;
         }
         // The target path is plain concatenation of the dialog's directory and file name.
         String path = dir + file;
         String suffix = "ks";
         // The test looks only at the text ending, so backup.ks stays as is and backup becomes
         // backup.ks, while a name such as tasks also ends in ks and gets no extension.
         if (!path.endsWith(suffix)) {
            path += ("." + suffix);
         }
         GuiMain.setWaitCursor();
         try {
            // IOException is the only exception handled here and closes the GUI.
            parentTab.exportCurrentPrivKey(Paths.get(path), dafp.getPassword());
         } catch (IOException e1) {
            GuiMain.closeGuiIOException();
         }
         GuiMain.setDefaultCursor();
      }
   }

   /**
    * Exports the current key's public part to the chosen file; unlike the private-key export no
    * extension is added and no password is asked.
    */
   protected class PrivKeyExportPubKeyActionListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         FileDialog d = new FileDialog(GuiMain.getMainApp(), "", FileDialog.SAVE);
         d.setVisible(true);
         String dir = d.getDirectory();
         String file = d.getFile();
         if (file == null) {
            return;
         }
         GuiMain.setWaitCursor();
         try {
            parentTab.exportCurrentPubKey(Paths.get(dir + file));
         } catch (IOException e1) {
            GuiMain.closeGuiIOException();
         }
         GuiMain.setDefaultCursor();
      }
   }

   /**
    * Writes a certificate request for the current key to the chosen file; a cancelled dialog does
    * nothing.
    */
   protected class CertReqExportActionListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         FileDialog d = new FileDialog(GuiMain.getMainApp(), "", FileDialog.SAVE);
         d.setVisible(true);
         String dir = d.getDirectory();
         String file = d.getFile();
         if (file == null) {
            return;
         }
         GuiMain.setWaitCursor();
         try {
            parentTab.exportCertReqForCurrentKey(Paths.get(dir + file));
         } catch (IOException e1) {
            GuiMain.closeGuiIOException();
         }
         GuiMain.setDefaultCursor();
      }
   }

   /**
    * Opens a load dialog, the FileDialog default mode, filtered by
    * DialogImportCert.PubKeyOpenFilter, then imports the chosen file as the reply for the current
    * key.
    */
   protected class CertReplyImportActionListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         FileDialog d = new FileDialog(GuiMain.getMainApp());
         d.setFilenameFilter(new DialogImportCert.PubKeyOpenFilter());
         d.setVisible(true);
         String dir = d.getDirectory();
         String file = d.getFile();
         if (file == null) {
            return;
         }
         GuiMain.setWaitCursor();
         try {
            parentTab.importCertReply(Paths.get(dir + file));
         } catch (PubKeyHandler.ReadPubKeyException ex) {
            new YMessageBoxError(GuiMain.getMainApp(), msg.getString("Gui.Buttons.Error"), msg.getString("Gui.ButtonsCerts.Error.Pubkey.Read") + " [" + ex.getMessage() + "]");
         } catch (KeysDontMatchException ex) {
            new YMessageBoxError(GuiMain.getMainApp(), msg.getString("Gui.Buttons.Error"), msg.getString("Gui.ButtonsCerts.Error.Pubkey.Privkey") + " [" + ex.getMessage() + "]");
         } catch (IOException e1) {
            GuiMain.closeGuiIOException();
         } catch (DbObject.LoadObjectException e1) {
            e1.printStackTrace();
            System.exit(1);
         }
         GuiMain.setDefaultCursor();
      }
   }

   /**
    * Asks for confirmation first and only on yes deletes the current key and reloads the list. The
    * delete buttons are already disabled for default entries by setButtonsEnabled.
    */
   protected class KeyDeleteActionListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         YMessageBoxYesNo ask = new YMessageBoxYesNo(parentTab.getContainer(), msg.getString("Gui.Buttons.RUSure"), msg.getString("Gui.Buttons.Really"));
         if (ask.userChoseYes()) {
            try {
               parentTab.deleteCurrentKey();
               // Runs only when the delete succeeded; a failed delete leaves the list as it was.
               parentTab.refreshList();
            } catch (IOException e1) {
               GuiMain.closeGuiIOException();
            } catch (SQLException | DbObject.LoadObjectException e2) {
               new YMessageBoxError(GuiMain.getMainApp(), msg.getString("Gui.Buttons.Error"), msg.getString("Gui.ButtonsCerts.Error.Key.Delete") + " [" + e2.getMessage() + "]");
            } catch (OptimisticLockingException oe) {
               new YMessageBoxWarning(GuiMain.getMainApp(), msg.getString("Gui.Lock"), msg.getString("Gui.Lock.Detail"));
            }
         }
      }
   }

   /**
    * Passes the current key straight to DialogCopy2Remote, with no wait cursor and no exception
    * handling.
    */
   protected class Copy2RemoteActionListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         As2Cert c = parentTab.getCurrentKey();
         new DialogCopy2Remote(c);
      }
   }

   /**
    * Asks the parent tab to select the partners that reference the current key; IOException closes
    * the GUI and LoadObjectException is reported in an error box.
    */
   protected class ShowPartnersActionListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         try {
            parentTab.selectPartnersReferencingCurrentKey();
         } catch (IOException e1) {
            GuiMain.closeGuiIOException();
         } catch (DbObject.LoadObjectException e2) {
            new YMessageBoxError(GuiMain.getMainApp(), msg.getString("Gui.Buttons.Error"), msg.getString("Gui.ButtonsCerts.Error.SetOMail") + " [" + e2.getMessage() + "]");
         }
      }
   }

   /**
    * Shared by all three close buttons; each click closes the GUI without a confirmation.
    */
   protected class CloseActionListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         GuiMain.closeGui();                // terminate
      }
   }
}
