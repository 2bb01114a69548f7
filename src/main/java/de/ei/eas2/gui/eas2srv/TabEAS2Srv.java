/*
 * Builds the server tab: a titled split pane, with the server table on the left and the buttons on
 * the right, sits above the detail panel, and a connection test starts for every server on
 * creation. Edits go through the model and then select the affected row. Each test runs on its own
 * thread, and the threads share a counter that keeps the test button disabled while any test runs
 * and restores the saved selection when the last one ends. startGui launches an external program
 * for the selected server.
 */
package de.ei.eas2.gui.eas2srv;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.gui.GuiLauncher;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.object.EAS2Srv;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public final class TabEAS2Srv
{
    private Box boxEas2Srv = null;

    private ListEAS2Srv srvList = null;
    private ModelEAS2Srv srvListModel = null;
    private ButtonsEAS2Srv srvButtons = null;

    private DetailEAS2Srv srvDetails = null;

    public ListEAS2Srv getSrvList()
    {
        return srvList;
    }

    public ModelEAS2Srv getSrvListModel()
    {
        return srvListModel;
    }

    public ButtonsEAS2Srv getSrvButtons()
    {
        return srvButtons;
    }

    public DetailEAS2Srv getMdetails()
    {
        return srvDetails;
    }

    private static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

    public TabEAS2Srv()
    {
        // The model, buttons and detail panel are built before the list, because the list's
        // constructor and listener read them back through the getters.
        srvListModel = new ModelEAS2Srv();
        srvButtons = new ButtonsEAS2Srv(this);
        srvDetails = new DetailEAS2Srv();
        srvList = new ListEAS2Srv(this);

        JSplitPane splitServerList = new JSplitPane();

        splitServerList.setContinuousLayout(true);

        splitServerList.setLeftComponent(srvList.getContainer());
        splitServerList.setRightComponent(srvButtons.getContainer());

        int width = GuiLauncher.getMainApp().getWidth();
        // The divider starts at two thirds of the main window's width; for a 900-pixel window it
        // sits at 600.
        splitServerList.setDividerLocation(2 * width / 3);

        JPanel panelEas2SrvTop = new JPanel(new BorderLayout());
        panelEas2SrvTop.setBorder(BorderFactory
                .createTitledBorder(msg.getString("Gui.TabEAS2Srv.Title")));
        panelEas2SrvTop.add(splitServerList);

        boxEas2Srv = Box.createVerticalBox();
        boxEas2Srv.add(panelEas2SrvTop);
        boxEas2Srv.add(srvDetails.getContainer());

        // Runs last, so every component the tester threads reach already exists.
        testConnectionForAllServers();
    }

    public Container getContainer()
    {
        return boxEas2Srv;
    }

    public void insertNewEAS2Srv(EAS2Srv s)
    {
        if (s == null) return;

        // addEAS2Srv returns the sorted row of the new server; that row is selected before the
        // server's connection is tested in the background.
        int idx = srvListModel.addEAS2Srv(s);

        srvList.setSelection(idx);

        testConnectionForSingleServer(s);
    }

    public void updateCurrentEAS2Srv(EAS2Srv s)
    {
        int idx = srvList.getCurrentIndex();
        if (idx < 0) return;

        // The replacement may move when the array is re-sorted, so the row returned by the model
        // is selected rather than the old index.
        idx = srvListModel.setEAS2SrvAt(idx, s);

        srvList.setSelection(idx);

        testConnectionForSingleServer(s);
    }

    public void deleteCurrentEAS2Srv()
    {
        int idx = srvList.getCurrentIndex();
        if (idx < 0) return;

        idx = srvListModel.deleteEAS2Srv(idx);

        srvList.setSelection(idx);

        // A -1 from the model means the list is now empty, so the details are cleared here.
        if (idx < 0)
        {
            srvDetails.setValues(null);
        }
    }

    public EAS2Srv getCurrentEAS2Srv()
    {
        int idx = srvList.getCurrentIndex();
        if (idx < 0) return null;

        return srvListModel.getValueAt(idx);
    }

    /**
     * Needs a selected server: getCurrentEAS2Srv returns null without one, and both the argument
     * list and the password lookup use its result.
     */
    public void startGui(boolean readOnly)
    {
        ProcessBuilder pb = new ProcessBuilder(getProgramArgs(readOnly));
        pb.directory(new File(getGuiInstallDirectory()));
        // The password goes in the environment, which other local users cannot read, unlike the
        // argument list.
        pb.environment().put("EAS2_GUI_PWD", getCurrentEAS2Srv().getPasswd());

        try
        {
            // The program runs with the install directory as its working directory, and the
            // started process is not waited for; a launch failure is shown in an error box.
            pb.start();
        }
        catch (IOException e)
        {
            new YMessageBoxError(getContainer(),
                    msg.getString("Gui.TabEAS2Srv.EAS2Connection"),
                    msg.getString("Gui.TabEAS2Srv.EAS2RunFailed") + " "
                            + e.getMessage());
        }
    }

    private List<String> getProgramArgs(boolean readOnly)
    {
        EAS2Srv s = getCurrentEAS2Srv();
        String binary2Use = getBinary2Use();

        List<String> pbArgs = new ArrayList<String>();

        pbArgs.add(binary2Use);

        if (readOnly)
            pbArgs.add("-ro");

        pbArgs.add("-host");
        pbArgs.add(s.getHost());
        pbArgs.add("-port");
        // Port is passed as decimal text after the flags, in the fixed order host, port.
        pbArgs.add("" + s.getPort());

        return pbArgs;
    }

    private String getGuiInstallDirectory()
    {
        // EAS2_GUI_DIR selects the install directory, which falls back to the current directory
        // and is always returned as an absolute path.
        String eas2GuiDir = System.getenv("EAS2_GUI_DIR");

        if (eas2GuiDir == null)
            eas2GuiDir = ".";

        return new File(eas2GuiDir).getAbsolutePath();
    }

    private static String osname = System.getProperty("os.name");
    private static boolean isaMac = osname.equals("Mac OS X");
    private static boolean isWindows = osname.startsWith("Windows");

    /**
     * On Mac OS X and Windows a program path relative to the install directory is returned; on
     * other systems it is the rungui path under the install directory.
     */
    private String getBinary2Use()
    {
        if (isaMac)
            return "rungui.app/Contents/MacOS/JavaApplicationStub";

        if (isWindows)
            return "rungui.exe";

        return getGuiInstallDirectory()+"/rungui";
    }

    /**
     * serversBeingTested counts running tester threads; currentSelectionIndex holds the last
     * selection seen when a test started, or -1.
     */
    private int serversBeingTested = 0;
    private int currentSelectionIndex = -1;

    /**
     * Both register methods synchronize on this tab, so the counter and the saved row change under
     * one lock; every test start disables the test button.
     */
    private synchronized void registerTestStarting()
    {
        serversBeingTested++;

        int idx = srvList.getCurrentIndex();
        if (idx >= 0)
        {
            currentSelectionIndex = idx;
        }
        srvButtons.setTestButtonEnabled(false);
    }

    private synchronized void registerTestFinished()
    {
        serversBeingTested--;

        // Only the last test to finish restores the saved selection and re-enables the button.
        // With three tests running, the first two finishes only decrement the counter.
        if (serversBeingTested == 0)
        {
            if (currentSelectionIndex >= 0)
            {
                srvList.setSelection(currentSelectionIndex);
                currentSelectionIndex = -1;
            }

            srvButtons.setTestButtonEnabled(true);
        }
    }

    public void testConnectionForSingleServer(EAS2Srv s)
    {
        new ConnectionTester(s).start();
    }

    public void testConnectionForAllServers()
    {
        // Starts one thread per row, all at once, so the tests for different servers overlap.
        for (int idx = 0; idx < srvListModel.getRowCount(); idx++)
        {
            EAS2Srv s = srvListModel.getValueAt(idx);
            testConnectionForSingleServer(s);
        }
    }

    private class ConnectionTester
    extends Thread
    {
        EAS2Srv s = null;

        public ConnectionTester(EAS2Srv s)
        {
            this.s = s;
        }

        @Override
        public void run()
        {
            // Start, test and finish run in this order on the tester thread, so each increment of
            // the counter is paired with a decrement.
            registerTestStarting();
            srvListModel.testConnection(s);
            registerTestFinished();
        }
    }
}// TabEAS2Srv
