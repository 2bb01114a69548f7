package de.ei.eas2.gui;

import static de.ei.eas2.gui.Ui.answer;
import static de.ei.eas2.gui.Ui.click;
import static de.ei.eas2.gui.Ui.dialog;
import static de.ei.eas2.gui.Ui.onEdt;
import static de.ei.eas2.gui.Ui.text;
import static de.ei.eas2.gui.Ui.type;
import static de.ei.eas2.gui.Ui.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.ei.eas2.ServerProcess;
import de.ei.eas2.common.TestSettings;
import de.ei.eas2.gui.partners.ModelPartners;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The partner, certificate, PGP key, mail server and queue tabs, built behind the licence check
 * the way GuiMain builds them for a licensed server, driven through their buttons and dialogs
 * against a running server (needs a display, e.g. Xvfb). The server itself runs without licence.
 */
class GuiTabsTest {

    @TempDir
    static Path dir;
    static ServerProcess server;

    @BeforeAll
    static void startServerAndGui() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // Without licence the server is the connect version, which makes no per-partner out
        // directories (out_mdn) that deleting a partner marks dead: the test goes without them.
        server = new ServerProcess(dir, "interface.out.directory=0");
        TestSettings.use(dir);
        de.ei.eas2.prog.gui.main(new String[] { "-host", "localhost", "-port", String.valueOf(server.configPort()),
                "-pwd", server.configPassword() });
        // A licensed server is not the connect version; the tabs read this from the session.
        GuiMain.getSrvCss().setConnectVersion(false);
        onEdt(() -> { GuiMain.addLicensedTabs(true); return null; });
    }

    @AfterAll
    static void stop() throws Exception {
        if (GuiMain.getMainApp() != null) {
            onEdt(() -> { GuiMain.getMainApp().dispose(); return null; });
        }
        if (server != null) {
            server.close();
        }
    }

    private static Container main() {
        return GuiMain.getMainApp().getContentPane();
    }

    private static void select(String tab) throws Exception {
        onEdt(() -> { GuiMain.getTabs().setSelectedIndex(GuiMain.getTabs().indexOfTab(text(tab))); return null; });
    }

    @Test
    void partnerTab() throws Exception {
        select("Gui.GuiMain.TabPartners");
        ModelPartners partners = GuiMain.getPtab().getPlistModel();
        click(main(), text("Gui.ButtonsPartners.AddPartner"));
        JDialog add = dialog(text("Gui.DialogPartner.AddPartner"));
        type(add, text("Gui.DetailsPartners.PartnerID"), "P1");
        type(add, text("Gui.DetailsPartners.AS2From"), "ME");
        type(add, text("Gui.DetailsPartners.AS2To"), "HIM");
        type(add, text("Gui.DetailsPartners.Server"), "localhost");
        type(add, text("Gui.DetailsPartners.Port"), server.settings.getProperty("conn.http.port"));
        type(add, text("Gui.DetailsPartners.URI"), "/as2");
        click(add, text("Gui.DialogPartner.Save"));
        waitUntil("partner P1", () -> partners.getIndexForId("P1") >= 0);

        onEdt(() -> { GuiMain.getPtab().getPlist().setSelection(partners.getIndexForId("P1")); return null; });
        click(main(), text("Gui.ButtonsPartners.ChgPartner"));
        JDialog edit = dialog(text("Gui.DialogPartner.EditPartner"));
        type(edit, text("Gui.DetailsPartners.URI"), "/as2/in");
        click(edit, text("Gui.DialogPartner.Save"));
        waitUntil("the changed URI", () -> "/as2/in".equals(partners.getElementAt(partners.getIndexForId("P1")).getUri()));

        click(main(), text("Gui.ButtonsPartners.DupPartner"));
        JDialog dup = dialog(text("Gui.DialogPartner.DupPartner"));
        type(dup, text("Gui.DetailsPartners.PartnerID"), "P2");
        click(dup, text("Gui.DialogPartner.Save"));
        waitUntil("partner P2", () -> partners.getIndexForId("P2") >= 0);
        assertEquals("/as2/in", partners.getElementAt(partners.getIndexForId("P2")).getUri());

        click(main(), text("Gui.ButtonsPartners.SearchPartner"));
        JDialog search = dialog(d -> !Ui.all(d, JButton.class, b -> b.getText().equals(text("Gui.DialogSearchPartner.Button.Search"))).isEmpty());
        type(search, text("Gui.DialogSearchPartner.Pid"), "P2");
        click(search, text("Gui.DialogSearchPartner.Button.Search"));
        waitUntil("only P2 found", () -> partners.getSize() == 1 && partners.getIndexForId("P2") == 0);
        click(search, text("Gui.DialogSearchPartner.Button.Close"));
        click(main(), text("Gui.ButtonsPartners.SearchResetPartner"));
        waitUntil("both partners listed", () -> partners.getSize() == 2);

        // the partner's AS2 port is closed: the server runs config-only
        onEdt(() -> { GuiMain.getPtab().getPlist().setSelection(partners.getIndexForId("P2")); return null; });
        click(main(), text("Gui.ButtonsPartners.ChgPartner"));
        JDialog tryEdit = dialog(text("Gui.DialogPartner.EditPartner"));
        click(tryEdit, text("Gui.DialogPartner.TryToConnect"));
        JDialog tryConnection = dialog(text("Gui.DialogTryConnection.Heading"));
        waitUntil("the refused connection", () -> Ui.all(tryConnection, JTextPane.class,
                t -> t.getText().contains("java.net.ConnectException")).size() == 1);
        click(tryConnection, text("Gui.DialogTryConnection.Dismiss"));
        click(tryEdit, text("Gui.DialogPartner.Cancel"));
        Ui.waitClosed(tryEdit);

        click(main(), text("Gui.ButtonsPartners.DelPartner"));
        answer(text("Gui.Buttons.Yes"));
        waitUntil("P2 deleted", () -> partners.getIndexForId("P2") < 0 && partners.getSize() == 1);
    }
}
