package de.ei.eas2.gui;

import de.ei.eas2.common.ClientServerSyncer;
import de.ei.eas2.common.Helper;
import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.gui.admin.TabAdmin;
import de.ei.eas2.gui.certs.TabCerts;
import de.ei.eas2.gui.mailsrv.TabMailSrv;
import de.ei.eas2.gui.partners.TabPartners;
import de.ei.eas2.gui.pgp.TabPgpKeys;
import de.ei.eas2.gui.queue.TabQueue;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.gui.y.YToolTip;

import java.awt.Cursor;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.UUID;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

/**
 * This class starts the GUI
 */
public final class GuiMain {

   /**
    * SplashScreen
    */
   private static SplashScreen ss = null;
   /**
    * Main application window
    */
   private static JFrame mainApp;
   /**
    * Configuration session (GUI session to server)
    */
   private static ConnectionFactory.ConfigurationSession cfgSession = new ConnectionFactory.ConfigurationSession();
   /**
    * Container for partners
    */
   private static TabPartners ptab;
   /**
    * Container for certs
    */
   private static TabCerts ctab;
   /**
    * Container for PGP keys
    */
   private static TabPgpKeys pgptab;
   /**
    * Container for mail servers
    */
   private static TabMailSrv mtab;
   /**
    * Contanier for queue
    */
   private static TabQueue qtab;
   /**
    * Container for administration options (user, partner group, app config)
    */
   private static TabAdmin atab;
   /**
    * Container for all tabs
    */
   private static JTabbedPane tabs;
   /**
    * GUI is allowed to generate licence files
    */
   private static boolean mayCreateLicenses = false;
   /**
    * The client-server protocol generation (for maintainability)
    */
   private static int srvProtoGen = 0;
   /**
    * If server runs in connect version, this is the corerct CC-PID
    */
   private static String connectVersionCcPid = "EDICC";
   /**
    * GUI-Id for current session
    */
   protected static String guiId = "GUI-ID-"+UUID.randomUUID();
   /**
    * Message factory
    */
   private static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

   public static JFrame getMainApp() {
      return mainApp;
   }

   public static ClientServerSyncer getSrvCss() {
      return cfgSession.srvCss;
   }
   public static ClientServerSyncer getGuiCss() {
      return cfgSession.guiCss;
   }
   public static ConnectionFactory.ConfigurationSession getConfigurationSession() {
      return cfgSession;
   }
   public static TabCerts getCtab() {
      return ctab;
   }
   public static TabPartners getPtab() {
      return ptab;
   }
   public static TabPgpKeys getPgptab() {
      return pgptab;
   }
   public static TabMailSrv getMtab() {
      return mtab;
   }
   public static TabQueue getQtab() {
      return qtab;
   }
   public static TabAdmin getAtab() {
      return atab;
   }
   public static JTabbedPane getTabs() {
      return tabs;
   }
   public static boolean isLicenseCreationAllowed() {
      return mayCreateLicenses;
   }
   public static boolean isAdminClient() {
      return cfgSession.adminSession;
   }
   public static int getSrvProtoGen() {
      return srvProtoGen;
   }

   public static String getGuiId() {
      return guiId;
   }
   
   public static String getConnectVersionCcPid() {
      return connectVersionCcPid;
   }

   /**
    * Returns the difference between the client's UTC offset and the server's UTC offset
    * @return time difference
    */
   public static int getClientServerTimeOffset() {
      // Returns 0 until both syncers exist, i.e. before a successful login has filled the session.
      if (cfgSession.guiCss == null || cfgSession.srvCss == null) {
         return 0;
      }
      // Positive when the client's UTC offset is ahead of the server's, e.g. 120 - 60 = 60.
      return cfgSession.guiCss.getOffsetUTC() - cfgSession.srvCss.getOffsetUTC();
   }

   /**
    * Main method
    *
    * @param host IP of Config server
    * @param port Port of Config server
    * @param pwd Password
    */
   public static void runGui(String host, String port, String pwd) {

      // Check if this is a Mac or Linux. If so we need to adjust some things
      String osname = System.getProperty("os.name");
      
      // Exact string match, so any other OS name counts as neither Mac nor Linux.
      boolean isaMac=osname.equals("Mac OS X");
      boolean isLinux=osname.equals("Linux");
      
      // init Apple specific settings
      if (isaMac) new MacOS(
            () -> closeGui()  // lambda function is executed when closing
            );
      
      // Init splash screen
      splashScreenInit();

      // Register GUI session to the backend host
      cfgSession = ConnectionFactory.loginToConfigServer(host,port,pwd);

      // Close GUI if not logged in successfully
      if (cfgSession.state == ConnectionFactory.SessionState.WRONG_PASSWORD) closeGuiWrongPassword();
      // Each close call ends in System.exit, so after a failed login no later line runs and srvCss
      // is only read on the success path.
      if (cfgSession.state == ConnectionFactory.SessionState.SERVER_NOT_COMPATIBLE) closeGuiNotCompatible();
      if (cfgSession.state == ConnectionFactory.SessionState.EXCEPTION) closeGuiIOException();
      // The second closeGui is reached only if closeGuiAccessDenied returns without exiting.
      if (cfgSession.state == ConnectionFactory.SessionState.DENIED) { closeGuiAccessDenied(); closeGui(); }
      
      // Initialize backend compatibility
      srvProtoGen = Integer.parseInt(cfgSession.srvCss.getProtocolGeneration()); // init server protocol generation
      // Must be set before any tab is built, since the tabs load database objects that depend on
      // the schema generation.
      DbObject.setCompatibility(cfgSession.srvCss.getSchemaGeneration());

      // Init tooltips
      YToolTip.initialize();

      // Inital setup of main window
      mainApp = new JFrame();
      // Needs both syncers from the login, so it must stay after loginToConfigServer.
      setMainAppTitle();
      // On Mac the About and Quit entries come from the system menu registered by MacOS, so no
      // in-window menu bar is added.
      if (! isaMac) mainApp.setJMenuBar(new MainMenu(() -> closeGui()));
      mainApp.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      // The listener routes the close through closeGui so the logout runs; EXIT_ON_CLOSE alone
      // would skip it.
      mainApp.addWindowListener(new MyWindowAdapter());
      
      // Try to make the GUI larger, but only for Mac or Linux
      int width = Integer.parseInt(PropertyReader.getGuiMainWinWidth());
      int height = Integer.parseInt(PropertyReader.getGuiMainWinHeight());
      // Integer arithmetic truncates: a width of 1000 becomes 1400, a height of 701 becomes 841.
      if (isaMac || isLinux) {
         width = width * 7/5;
         height = height * 6/5;
      }       
      mainApp.setSize(width, height);

      // Check if this GUI is allowed to generate/export licences
      if (! cfgSession.srvCss.isConnectVersion()) {
         // Only non-connect servers may grant license creation, and only when gui.lic was read and
         // its flag is exactly "1".
         LicenseManager lm = new LicenseManager();
         lm.readLicense("gui.lic");   // read license file
         if (lm.hasLicFileBeenRead() && lm.getLicMayCreateLicenses() != null)  // gui.lic returns info?
            if ( lm.getLicMayCreateLicenses().equals("1") ) mayCreateLicenses = true;   // shall we allow the GUI for license-writing?
      }

      // Check for server in connect version
      if (cfgSession.srvCss.isConnectVersion())
         connectVersionCcPid = cfgSession.srvCss.getLicensePartnerCcPid();

      // Add all tabs to main windows
      tabs = new JTabbedPane();

      // Add partner, certificate, queue etc. tabs (if connection is established
      // and the license is valid)
      if (cfgSession.state == ConnectionFactory.SessionState.ESTABLISHED
            && cfgSession.srvCss.isLicenseIPOK()
            && cfgSession.srvCss.isLicensePortOK()
            && cfgSession.srvCss.isLicenseLimitOK()) {
         addLicensedTabs(cfgSession.srvCss.isLicenseSmtp());
      }

      // Add info & admin tab
      ss.setProgress("Info",75);
      // The admin tab is always added, even if the session or license checks failed, so the user
      // still sees info.
      atab = new TabAdmin();
      ss.setProgress(100);
      tabs.addTab(msg.getString("Gui.GuiMain.TabInfo"), atab.getContainer());
      
      // Loading the beep-sound here caches it, so the next beep sound will be fast
      mainApp.getContentPane().add(tabs);
      // Loading here caches the sound, so the first real beep plays without delay.
      Helper.loadBeepSound();

      // close splash screen ... application GUI is ready
      splashScreenDestruct();
      
      // Localize the yes/no buttons of option panes
      UIManager.put("OptionPane.yesButtonText", msg.getString("Gui.Buttons.Yes"));
      // UIManager keys apply to option panes created afterwards; dialogs shown before this line
      // keep the default texts.
      UIManager.put("OptionPane.noButtonText", msg.getString("Gui.Buttons.No"));

      // Finally make the total application visible (!!)
      mainApp.setVisible(true);
   }


   /**
    * Builds the partner, certificate, PGP key and mail server (with SMTP) and queue tabs and adds
    * them to the tab pane; called once the login found the licence valid.
    */
   public static void addLicensedTabs(boolean smtp) {
      // Progress values assume a maximum of 100, as set in splashScreenInit.
      progress("Certs",0);
      ctab = new TabCerts();
      // PGP and mail server tabs exist only with an SMTP license; otherwise pgptab and mtab
      // stay null and their getters return null.
      if (smtp) {
         progress("PgpKeys",10);
         pgptab = new TabPgpKeys();
         progress("MailSrv",20);
         mtab = new TabMailSrv();
      }
      progress("Partners",30);
      ptab = new TabPartners();
      progress("Queue",50);
      qtab = new TabQueue();
      // Tab order differs from creation order: partners are shown first, although certs are
      // created first.
      tabs.addTab(msg.getString("Gui.GuiMain.TabPartners"), ptab.getContainer());
      tabs.addTab(msg.getString("Gui.GuiMain.TabCerts"), ctab.getContainer());
      if (smtp) {
         tabs.addTab(msg.getString("Gui.GuiMain.TabPgpKeys"), pgptab.getContainer());
         tabs.addTab(msg.getString("Gui.GuiMain.TabMailSrv"), mtab.getContainer());
      }
      tabs.addTab(msg.getString("Gui.GuiMain.TabQueue"), qtab.getContainer());
   }

   private static void progress(String label, int value) {
      if (ss != null) ss.setProgress(label, value);
   }

/* ----------------------------------------------------------------------------
    Handling of MainApp stuff


---------------------------------------------------------------------------- */

   public static void setMainAppTitle() {
      String title = msg.getString("Gui.GuiMain.Heading")+" "+cfgSession.guiCss.getProgVersion();

      if (cfgSession.srvCss.isConnectVersion()) title = title + " - " + msg.getString("Gui.GuiMain.ConnectVersion");
      // Appended parts are skipped when null, so the title grows only by the values actually
      // present.
      if (cfgSession.srvCss.getInstanceName() != null) title = title + " - " + cfgSession.srvCss.getInstanceName(); // TODO Check if this works in Connect-Version
      if (PropertyReader.getEas2GuiClientName() != null) title = title + " - " + PropertyReader.getEas2GuiClientName();

      mainApp.setTitle(title);
   }

   public static void setWaitCursor() {
      // Safe to call before the main window exists; it is then a no-op.
      if (mainApp != null) mainApp.setCursor(new Cursor(Cursor.WAIT_CURSOR));
   }
   public static void setDefaultCursor() {
      if (mainApp != null) mainApp.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
   }

   public static class MyWindowAdapter extends WindowAdapter {
      @Override
      public void windowClosing(WindowEvent e) {
         closeGui();
      }
   }

   /**
    * Closes the GUI. This method is used by the window close adapter (see
    *  above), thus being a single point of definition for all closing events
    */
   public static void closeGui() {
      // Close allocated windows
      if (mainApp != null) mainApp.dispose();

      // Logout and exit
      ConnectionFactory.logoutOfConfigServer();
      // Exits even if the logout above fails to reach the server.
      System.exit(0);
   }

   /**
    * Wrong password ... so close.
    */
   public static void closeGuiWrongPassword() {
      splashScreenDestruct();
      // mainApp is still null during login, so the box has no parent frame.
      new YMessageBoxError(mainApp,msg.getString("Gui.GuiMain.CommErr"), msg.getString("Gui.GuiMain.WrongPassword")+" "+msg.getString("Gui.GuiMain.CloseApp"));
      closeGui();
   }

   /**
    * No connection ... so close.
    */
   public static void closeGuiIOException() {
      splashScreenDestruct();
      new YMessageBoxError(mainApp,msg.getString("Gui.GuiMain.CommErr"), msg.getString("Gui.GuiMain.NoConnection")+" "+msg.getString("Gui.GuiMain.CloseApp"));
      closeGui();
   }

   /**
    * Not comptible ... so close.
    */
   public static void closeGuiNotCompatible() {
      splashScreenDestruct();
      new YMessageBoxError(mainApp,msg.getString("Gui.GuiMain.CommErr"), msg.getString("Gui.GuiMain.NotCompatible")+" "+msg.getString("Gui.GuiMain.CloseApp"));
      closeGui();
   }

   /**
    * Session denied
    */
   public static void closeGuiAccessDenied() {
      splashScreenDestruct();
      new YMessageBoxError(mainApp,msg.getString("Gui.GuiMain.CommErr"), msg.getString("Gui.GuiMain.AccessDenied")+" "+msg.getString("Gui.GuiMain.CloseApp"));
      closeGui();
   }

   /**
    * Kill session
    * @param source Source of kill (ADMINISTRATOR=Killed by administrator, TIMEOUT=session timeout, SHUTDOWN=backend shut down)
    */
   public static void closeGuiKill(String source) {
      // Unknown source values show no message but still close the GUI.
      splashScreenDestruct();
      if (source.equals("ADMINISTRATOR"))
         new YMessageBoxError(mainApp,msg.getString("Gui.GuiMain.Kill"), msg.getString("Gui.GuiMain.AdminKill")+" "+msg.getString("Gui.GuiMain.CloseApp"));
      if (source.equals("TIMEOUT"))
         new YMessageBoxError(mainApp,msg.getString("Gui.GuiMain.Kill"), msg.getString("Gui.GuiMain.TimeoutKill")+" "+msg.getString("Gui.GuiMain.CloseApp"));
      if (source.equals("SHUTDOWN"))
         new YMessageBoxError(mainApp,msg.getString("Gui.GuiMain.Kill"), msg.getString("Gui.GuiMain.ShutdownKill")+" "+msg.getString("Gui.GuiMain.CloseApp"));
      closeGui();
   }

   private static void splashScreenInit() {
      // Relative path, so the logo is resolved against the working directory.
      ImageIcon myImage = new ImageIcon("support/graphics/new_esker_logo.png");
      ss = new SplashScreen(myImage); 
      ss.setLocationRelativeTo( null );
      ss.setProgressMax(100);
      ss.setScreenVisible( true );
   }

   private static void splashScreenDestruct() {
      // Guard makes repeated calls harmless, e.g. a close method after the splash was already
      // removed.
      if (ss != null ) {
         ss.setScreenVisible(false);
         ss.dispose();
         ss = null;
      }
   }

}
