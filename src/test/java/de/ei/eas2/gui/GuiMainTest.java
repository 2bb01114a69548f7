/*
 * End-to-end tests of the GUI and the launcher against a real server process, skipped when no
 * display is available. The main GUI runs in the test JVM and is driven through Ui helpers that
 * find components by their localized texts and act on the event dispatch thread. The launcher runs
 * in child JVMs, and its tests check what those children leave behind: exit codes, output files,
 * the server list and the arguments passed to the GUI script. A further test checks where a
 * LocationAwareDialog is placed after other dialogs have shown and hidden.
 */
package de.ei.eas2.gui;

import static de.ei.eas2.gui.Ui.answer;
import static de.ei.eas2.gui.Ui.click;
import static de.ei.eas2.gui.Ui.dialog;
import static de.ei.eas2.gui.Ui.find;
import static de.ei.eas2.gui.Ui.onEdt;
import static de.ei.eas2.gui.Ui.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.ei.eas2.ServerProcess;
import de.ei.eas2.common.TestSettings;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GUI started by its main against a server without licence (needs a display, e.g. Xvfb): it
 * logs in and shows the info tab only, whose server management reads the database metadata and
 * server infos, compacts the database and shuts the server down. The launcher's menu Exit ends it.
 */
class GuiMainTest {

    /**
     * One temporary tree for the class; the launcher tests work in their own subdirectories, and
     * the server of the last test lives in another one.
     */
    @TempDir
    static Path dir;

    @Test
    void showsTheInfoTabAndManagesTheServer() throws Exception {
        // Skips the test rather than failing it when there is no display.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        try (ServerProcess server = new ServerProcess(dir)) {
            TestSettings.use(dir);
            // Host, port and password on the command line log the GUI straight into the test
            // server.
            de.ei.eas2.prog.gui.main(new String[] { "-host", "localhost", "-port", String.valueOf(server.configPort()),
                    "-pwd", server.configPassword() });
            assertTrue(onEdt(() -> GuiMain.getMainApp().isShowing()));
            // The int cast makes the call compare two ints instead of an int with an Integer
            // object.
            assertEquals(1, (int) onEdt(() -> GuiMain.getTabs().getTabCount()));
            assertEquals(text("Gui.GuiMain.TabInfo"), onEdt(() -> GuiMain.getTabs().getTitleAt(0)));

            JDialog manage = openServerManagement();
            // A text field starting with HSQL shows that the database metadata reached the dialog.
            assertTrue(onEdt(() -> !Ui.all(manage, JTextField.class, f -> f.getText().startsWith("HSQL")).isEmpty()),
                    "database metadata shown");
            // Picks the compaction action by its localized text, runs it, and confirms the
            // question that follows with Yes.
            click(onEdt(() -> find(manage, JCheckBox.class, b -> b.getText().equals(text("Gui.DialogServerMan.Act.Compact")))));
            click(manage, text("Gui.DialogServerMan.Execute"));
            answer(text("Gui.Buttons.Yes"));
            // The next dialog, whatever it is, has to be the server's response.
            assertEquals(text("Gui.DialogServerMan.ServerResponse"), dialog(d -> true).getTitle());
            // Closes the response with OK and prints its message for the test log.
            System.out.println("compaction: " + answer("OK"));

            JDialog again = openServerManagement();
            click(onEdt(() -> find(again, JCheckBox.class, b -> b.getText().equals(text("Gui.DialogServerMan.Act.Shutdown")))));
            click(again, text("Gui.DialogServerMan.Execute"));
            answer(text("Gui.Buttons.Yes"));
            // The shutdown must end the server process within 60 seconds; its output is the
            // failure message.
            assertTrue(server.process().waitFor(60, TimeUnit.SECONDS), server.output());
            assertTrue(server.output().contains("*** program terminated ***"), server.output());
        } finally {
            // The frame is static and so outlives the test; it is disposed on the event thread
            // even after a failed check.
            if (GuiMain.getMainApp() != null) {
                onEdt(() -> { GuiMain.getMainApp().dispose(); return null; });
            }
        }
    }

    /** Run in a child JVM, as Exit ends it: the launcher started by its main, then Exit in its menu. */
    public static class LauncherExit {
        public static void main(String[] args) throws Exception {
            de.ei.eas2.prog.launcher.main(args);
            // Exit is looked up in the popup of the first menu of the launcher's menu bar.
            JMenu menu = onEdt(() -> GuiLauncher.getMainApp().getJMenuBar().getMenu(0));
            click(onEdt(() -> find(menu.getPopupMenu(), JMenuItem.class, i -> text("Gui.MainMenu.Exit").equals(i.getText()))));
        }
    }

    @Test
    void launcherMenuExitStoresTheServerListAndEnds() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        Path work = dir.resolve("launcher");
        // Gives the child JVM its settings in its own working directory.
        TestSettings.write(work);
        // Same Java and class path as this JVM; stdout and stderr both go to out.txt, so a failure
        // can show them.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), LauncherExit.class.getName()).directory(work.toFile())
                .redirectErrorStream(true).redirectOutput(work.resolve("out.txt").toFile()).start();
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        // Does nothing if the child has ended, and kills it if it hung.
        p.destroyForcibly();
        assertTrue(ended && p.exitValue() == 0, Files.readString(work.resolve("out.txt")));
        // The list file exists only if the Exit path wrote it.
        assertTrue(Files.exists(work.resolve("serverlist.conf")));
    }

    @Test
    void aDialogCascadesFromTheDialogsThatShow() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        Point next = onEdt(() -> {
            JFrame owner = new JFrame();
            owner.setLocation(100, 100);
            LocationAwareDialog search = new LocationAwareDialog(owner, "search", false);
            // Hiding a dialog that has never shown, and showing one that is already visible, are
            // both part of the sequence whose result is checked.
            search.setVisible(false); // hidden before it ever showed
            search.setVisible(true);
            search.setVisible(true); // shown again, as a search button clicked while its dialog is open
            search.setVisible(false);
            LocationAwareDialog dialog = new LocationAwareDialog(owner, "next", false);
            dialog.setVisible(true);
            Point p = dialog.getLocation();
            dialog.setVisible(false);
            owner.dispose();
            return p;
        });
        // The owner is at (100,100), so the new dialog is expected 40 pixels right and 40 pixels
        // down of it.
        assertEquals(new Point(140, 140), next);
    }

    /** Run in a child JVM: the launcher started by its main, then Start GUI for the one server of its list. */
    public static class LauncherStartGui {
        public static void main(String[] args) throws Exception {
            de.ei.eas2.prog.launcher.main(args);
            // The first JTable in the launcher's window is taken as the server list; row 0 is the
            // only server written to its list file.
            JTable servers = onEdt(() -> find(GuiLauncher.getMainApp().getContentPane(), JTable.class, t -> true));
            onEdt(() -> { servers.setRowSelectionInterval(0, 0); return null; });
            // The start button becomes usable only after the launcher has tested the selected
            // server.
            Ui.waitUntil("the server tested", () -> Ui.button(GuiLauncher.getMainApp().getContentPane(),
                    text("Gui.ButtonsEAS2Srv.StartEAS2Gui")).isEnabled());
            click(GuiLauncher.getMainApp().getContentPane(), text("Gui.ButtonsEAS2Srv.StartEAS2Gui"));
        }
    }

    @Test
    void launcherStartsTheGuiWithThePasswordOutOfItsArguments() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        Path work = dir.resolve("start");
        try (ServerProcess server = new ServerProcess(dir.resolve("server"))) {
            TestSettings.write(work);
            // One tab-separated line: host, port and password, followed by the remaining fields.
            Files.writeString(work.resolve("serverlist.conf"), "localhost\t" + server.configPort() + "\t" + server.configPassword() + "\t\t\t.\n");
            // the repository's rungui on the class path of this test, noting its arguments and process id
            Path rungui = Files.writeString(work.resolve("rungui"), "#!/bin/sh\nprintf '%s\\n' \"$@\" > args.txt\necho $$ > gui.pid\nexec "
                    + Path.of(System.getProperty("java.home"), "bin", "java") + " -cp '" + System.getProperty("java.class.path")
                    + "' de.ei.eas2.prog.gui \"$@\"\n");
            rungui.toFile().setExecutable(true);
            ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                    System.getProperty("java.class.path"), LauncherStartGui.class.getName()).directory(work.toFile())
                    .redirectErrorStream(true).redirectOutput(work.resolve("out.txt").toFile());
            // Points at the working directory where rungui was written.
            pb.environment().put("EAS2_GUI_DIR", work.toString());
            Process launcher = pb.start();
            try {
                // the launcher's test and the GUI each log in with the password
                Ui.waitUntil("the GUI logged in", () -> server.output().split("password OK", -1).length > 2);
                // Only host and port reach the script; the password does not appear among the
                // arguments.
                assertEquals(List.of("-host", "localhost", "-port", String.valueOf(server.configPort())),
                        Files.readAllLines(work.resolve("args.txt")));
            } finally {
                // Neither the GUI nor the launcher ends on its own, so both are killed even if a
                // check failed.
                if (Files.exists(work.resolve("gui.pid"))) {
                    ProcessHandle.of(Long.parseLong(Files.readString(work.resolve("gui.pid")).trim())).ifPresent(ProcessHandle::destroyForcibly);
                }
                launcher.destroyForcibly();
            }
        }
    }

    /**
     * Used twice, because each management action is run in a freshly opened dialog that is found
     * by its heading.
     */
    private static JDialog openServerManagement() throws Exception {
        click(GuiMain.getMainApp().getContentPane(), text("Gui.ButtonsAdmin.ManageServer"));
        return dialog(text("Gui.DialogServerMan.Heading"));
    }
}
