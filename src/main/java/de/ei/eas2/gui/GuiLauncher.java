/*
 * Builds and shows the main window with a single server tab, and shuts the program down after
 * storing the server list. On macOS the MacOS handler provides the menu; elsewhere a MainMenu sits
 * in the window. Both menus and the window's close event call closeGui. The window size comes from
 * properties and is enlarged on macOS and Linux.
 */
package de.ei.eas2.gui;

import de.ei.eas2.common.ClientServerSyncer;
import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.gui.eas2srv.TabEAS2Srv;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.UUID;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

public final class GuiLauncher {

	private static JFrame mainApp;
	private static TabEAS2Srv etab;
  private static JTabbedPane tabs;

  /**
   * A new random id for each program start.
   */
  protected static String guiId = "GUI-ID-" + UUID.randomUUID();

  private static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

  public static JFrame getMainApp() {
    return mainApp;
  }

  public static String getGuiId() {
    return guiId;
  }

  public static void runLauncher() {
    String osname = System.getProperty("os.name");
    // Exact string matches; any other OS name gets neither adjustment.
    boolean isaMac = osname.equals("Mac OS X");
    boolean isLinux = osname.equals("Linux");
    
    // MacOS menu
    if (isaMac) {
      new MacOS(() -> closeGui());
    }

		// Setup Main Window
		mainApp = new JFrame();
    setMainAppTitle();
    if (!isaMac) {
      mainApp.setJMenuBar(new MainMenu(() -> closeGui()));
    }
		mainApp.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		mainApp.addWindowListener(new MyWindowAdapter());
    int width = Integer.parseInt(PropertyReader.getLauncherMainWinWidth());
    int height = Integer.parseInt(PropertyReader.getLauncherMainWinHeight());
    if (isaMac || isLinux) {
      // Integer arithmetic, e.g. 1000 x 800 becomes 1400 x 960.
      width = (width * 7) / 5;
      height = (height * 6) / 5;
    }
		mainApp.setSize(width, height);

		// Setup The Tab and Panes
		tabs = new JTabbedPane();

    etab = new TabEAS2Srv();
    tabs.addTab(msg.getString("Gui.GuiLauncher.TabInfo"), etab.getContainer());

    mainApp.getContentPane().add(tabs);

    // Changes the Yes/No labels of every JOptionPane shown later in this program.
    UIManager.put("OptionPane.yesButtonText", msg.getString("Gui.Buttons.Yes"));
    UIManager.put("OptionPane.noButtonText", msg.getString("Gui.Buttons.No"));
		
		// Show the main window
		mainApp.setVisible(true);
	}

	public static void setMainAppTitle() {
	  // Heading plus program version, with " - " and the client name appended when one is
	  // configured.
	  String title = msg.getString("Gui.GuiLauncher.Heading") + " " + new ClientServerSyncer().getProgVersion();
		if (PropertyReader.getEas2GuiClientName() != null) {
		  title += " - " + PropertyReader.getEas2GuiClientName();
		}
		mainApp.setTitle(title);
	}

	public static void closeGui() {
		// Requires runLauncher to have created the tab; the server list is stored before the
		// window is disposed and the program exits.
		GuiLauncher.etab.getSrvListModel().storeServerList();

		if (mainApp != null) mainApp.dispose();
		
		System.exit(0);
	}
	
	public static class MyWindowAdapter extends WindowAdapter {

		/**
		 * Called when "X" of window is clicked - thus quit app
		 */
		public void windowClosing(WindowEvent e) {
			closeGui();
		}
	}
}
