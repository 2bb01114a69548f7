package de.ei.eas2.gui;

import static de.ei.eas2.gui.Ui.answer;
import static de.ei.eas2.gui.Ui.chooseFile;
import static de.ei.eas2.gui.Ui.find;
import static de.ei.eas2.gui.Ui.click;
import static de.ei.eas2.gui.Ui.dialog;
import static de.ei.eas2.gui.Ui.onEdt;
import static de.ei.eas2.gui.Ui.text;
import static de.ei.eas2.gui.Ui.type;
import static de.ei.eas2.gui.Ui.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.ei.eas2.ServerProcess;
import de.ei.eas2.common.Helper;
import de.ei.eas2.common.TestSettings;
import de.ei.eas2.gui.certs.ModelCerts;
import de.ei.eas2.gui.partners.ModelPartners;
import de.ei.eas2.gui.pgp.ModelPgpKeys;
import de.ei.eas2.gui.queue.ModelQueue;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.gui.y.YFileChooseButton;
import de.ei.eas2.gui.y.YShowLogButton;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.Date;
import java.util.stream.IntStream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.text.JTextComponent;

import org.apache.logging.log4j.Level;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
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
    static Transaction failedSend;

    @BeforeAll
    static void startServerAndGui() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // Without licence the server is the connect version, which makes no per-partner out
        // directories (out_mdn) that deleting a partner marks dead: the test goes without them.
        String[] settings = { "interface.out.directory=0" };
        // Yesterday a send failed for good and a message came in, as the transfer threads (which
        // run only with a licence) leave them; written before the server opens its database.
        TestSettings.install(dir, settings);
        Database db = new Database();
        failedSend = transaction("S", "order.edi", 1);
        db.writeTransaction(failedSend);
        db.writeLogEntry(Level.ERROR.intLevel(), failedSend.getId(), "SEND", "connect failed");
        db.writeTransaction(transaction("R", "invoice.edi", 0));
        Database.shutdown();
        server = new ServerProcess(dir, settings);
        TestSettings.use(dir);
        de.ei.eas2.prog.gui.main(new String[] { "-host", "localhost", "-port", String.valueOf(server.configPort()),
                "-pwd", server.configPassword() });
        // Behind GuiMain's check: the tabs are built as for a server with an enterprise licence with SMTP.
        // The server itself stays unlicensed (config-only); its config commands take these changes from
        // any client, as ConfigPartnersTest shows.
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

        onEdt(() -> { GuiMain.getPtab().getPlist().setSelection(partners.getIndexForId("P1")); return null; });
        // send file: the partner's AS2 port is closed, the send fails; the dry run is received
        Path data = Files.writeString(dir.resolve("order.edi"), "UNA:+.? 'UNB+UNOC:3+ME+HIM'");
        click(main(), text("Gui.ButtonsPartners.SendFile"));
        JDialog send = dialog(text("Gui.DialogSendFile.Heading"));
        click(onEdt(() -> find(send, YFileChooseButton.class, b -> b.isShowing())));
        chooseFile(data);
        click(send, text("Gui.DialogSendFile.Send"));
        JDialog result = dialog(text("Gui.DialogSendFileResults.Heading"));
        assertEquals(1, (int) onEdt(() -> Ui.all(result, JLabel.class, l -> l.getText().equals(text("Gui.DialogSendFileResults.AS2.NOK"))).size()));
        assertEquals(1, (int) onEdt(() -> Ui.all(result, JTextComponent.class, t -> t.getText().contains("java.net.ConnectException")).size()));
        click(result, text("Gui.DialogSendFileResults.OK"));

        click(main(), text("Gui.ButtonsPartners.RecvDryRun"));
        JDialog dry = dialog(text("Gui.DialogDryRun.Heading"));
        click(onEdt(() -> find(dry, YFileChooseButton.class, b -> b.isShowing())));
        chooseFile(data);
        click(dry, text("Gui.DialogDryRun.Receive"));
        assertEquals(text("Gui.ButtonsPartners.DryRunOKtxt"), answer("OK"));
    }

    @Test
    void certificateTab() throws Exception {
        select("Gui.GuiMain.TabCerts");
        ModelCerts certs = GuiMain.getCtab().getClistModel();
        onEdt(() -> { find(main(), JTabbedPane.class, t -> t.indexOfTab(text("Gui.ButtonsCerts.InnerTabs.2")) >= 0).setSelectedIndex(2); return null; });
        Path p12 = keyStore("CN=Imported", "secret");
        click(main(), text("Gui.ButtonsCerts.ImportPrivKey"));
        JDialog imp = dialog(text("Gui.DialogImportCert.Heading"));
        type(imp, text("Gui.DialogImportCert.Alias"), "K1");
        type(imp, text("Gui.DialogImportCert.Password"), "secret");
        click(imp, text("Gui.DialogImportCert.ChooseFile"));
        chooseFile(p12);
        waitUntil("the key file chosen", () -> Ui.field(imp, text("Gui.DialogImportCert.Keyfile")).getText().equals(p12.toString()));
        click(imp, text("Gui.DialogImportCert.Save"));
        waitUntil("K1 imported", () -> certs.getIndexForAlias("K1") >= 0);

        click(main(), text("Gui.ButtonsCerts.GeneratePrivKey"));
        JDialog gen = dialog(text("Gui.DialogGenCert.Heading"));
        type(gen, text("Gui.DialogGenCert.Alias"), "K2");
        type(gen, text("Gui.DialogGenCert.CN"), "Generated");
        type(gen, text("Gui.DialogGenCert.O"), "Test");
        type(gen, text("Gui.DialogGenCert.C"), "DE");
        click(gen, text("Gui.DialogGenCert.Save"));
        waitUntil("K2 generated", () -> certs.getIndexForAlias("K2") >= 0);

        onEdt(() -> { GuiMain.getCtab().getClist().setSelection(certs.getIndexForAlias("K2")); return null; });
        click(main(), text("Gui.ButtonsCerts.ExportPubKey"));
        chooseFile(dir.resolve("k2.pem"));
        waitUntil("the exported certificate", () -> Files.exists(dir.resolve("k2.pem")));
        try (InputStream in = Files.newInputStream(dir.resolve("k2.der"))) {
            X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            assertTrue(c.getSubjectX500Principal().getName().contains("CN=Generated"), c.getSubjectX500Principal().getName());
        }

        click(main(), text("Gui.ButtonsCerts.DeleteKey"));
        answer(text("Gui.Buttons.Yes"));
        waitUntil("K2 deleted", () -> certs.getIndexForAlias("K2") < 0 && certs.getIndexForAlias("K1") >= 0);
    }

    @Test
    void pgpKeyTab() throws Exception {
        select("Gui.GuiMain.TabPgpKeys");
        ModelPgpKeys keys = GuiMain.getPgptab().getKlistModel();
        click(main(), text("Gui.ButtonsPgpKeys.GenerateSecKey"));
        JDialog gen = dialog(text("Gui.DialogGenCert.Heading"));
        type(gen, text("Gui.DialogGenKey.Name"), "Gen");
        type(gen, text("Gui.DialogGenKey.Email"), "gen@localhost");
        click(gen, text("Gui.DialogGenKey.Save"));
        assertEquals(text("Gui.DialogGenKey.TakesALongTime"), answer("OK"));
        waitUntil("the generated key pair", () -> keys.getIndexForUID("gen@localhost") >= 0
                && keys.getValueAt(keys.getIndexForUID("gen@localhost")).isSecret());

        Path exported = dir.resolve("gen.asc");
        click(main(), text("Gui.ButtonsPgpKeys.ExportPubKey"));
        chooseFile(exported);
        waitUntil("the exported key", () -> Files.exists(exported));

        click(main(), text("Gui.ButtonsPgpKeys.KeyDelete"));
        answer(text("Gui.Buttons.Yes"));
        waitUntil("the key deleted", () -> keys.getIndexForUID("gen@localhost") < 0);

        click(main(), text("Gui.ButtonsPgpKeys.ImportPubKey"));
        chooseFile(exported);
        waitUntil("the public key imported", () -> keys.getIndexForUID("gen@localhost") >= 0
                && !keys.getValueAt(keys.getIndexForUID("gen@localhost")).isSecret());
    }

    @Test
    void mailServerTab() throws Exception {
        GreenMail mail = new GreenMail(new ServerSetup(TestSettings.freePort(), "localhost", "smtp"));
        mail.start();
        try {
            select("Gui.GuiMain.TabMailSrv");
            click(main(), text("Gui.ButtonsMailSrv.AddMailSrv"));
            JDialog add = dialog(text("Gui.DialogMailSrv.AddMailSrv"));
            type(add, text("Gui.DetailsMailSrv.SID"), "MS");
            type(add, text("Gui.DetailsMailSrv.Host"), "localhost");
            type(add, text("Gui.DetailsMailSrv.Port"), String.valueOf(mail.getSmtp().getPort()));
            click(add, text("Gui.DialogMailSrv.Save"));
            waitUntil("the mail server added and selected", () -> GuiMain.getMtab().getCurrentMailSrv() != null
                    && "MS".equals(GuiMain.getMtab().getCurrentMailSrv().getSid()));

            click(main(), text("Gui.ButtonsMailSrv.TestSmtp"));
            JDialog test = dialog(text("Gui.DialogTestSmtp.Heading"));
            type(test, text("Gui.DialogTestSmtp.MailAddress"), "gui@localhost");
            click(test, text("Gui.DialogTestSmtp.Send"));
            assertTrue(mail.waitForIncomingEmail(30_000, 1), "no test mail");
            assertEquals("e-AS2: test mail", mail.getReceivedMessages()[0].getSubject());
        } finally {
            mail.stop();
        }
    }

    @Test
    void queueTab() throws Exception {
        select("Gui.GuiMain.TabQueue");
        ModelQueue queue = GuiMain.getQtab().getQlistModel();
        // at login only yesterday was in the date list: the refresh brings in the recent days
        JComboBox<?> dates = onEdt(() -> find(main(), JComboBox.class, c -> c.getItemAt(0) instanceof String
                && ((String) c.getItemAt(0)).matches("\\d{4}-\\d\\d-\\d\\d")));
        click(main(), text("Gui.ButtonsQueue.ReReadQueue"));
        waitUntil("today in the date list", () -> ((DefaultComboBoxModel<?>) dates.getModel()).getIndexOf(Helper.today()) >= 0);
        String yesterday = failedSend.getCreated().toString().substring(0, 10);
        onEdt(() -> { dates.setSelectedItem(yesterday); return null; });
        waitUntil("yesterday's transactions listed", () -> queue.getSize() == 2);

        click(main(), text("Gui.ButtonsQueue.Search"));
        JDialog search = dialog(text("Gui.DialogSearch.Heading"));
        type(search, text("Gui.DialogSearch.AS2Name"), "order*");
        click(search, text("Gui.DialogSearch.Button.Search"));
        waitUntil("the failed send found", () -> queue.getSize() == 1 && queue.getElementAt(0).getId() == failedSend.getId());
        click(search, text("Gui.DialogSearch.Button.Close"));
        click(main(), text("Gui.ButtonsQueue.Clear"));
        waitUntil("the search cleared", () -> queue.getSize() == 2);

        onEdt(() -> { GuiMain.getQtab().getQlist().setSelection(queue.getIndexForId(failedSend.getId())); return null; });
        click(main(), text("Gui.ButtonsQueue.RlseTrans"));
        answer(text("Gui.Buttons.Yes"));
        waitUntil("the send released", () -> sendStatus(queue) == Transaction.ST_RLSD);
        click(main(), text("Gui.ButtonsQueue.StopTrans"));
        answer(text("Gui.Buttons.Yes"));
        assertEquals(text("Gui.ButtonsQueue.StoppedTxt"), answer("OK"));
        waitUntil("the send stopped", () -> sendStatus(queue) == Transaction.ST_STPD);

        click(onEdt(() -> find(main(), YShowLogButton.class, b -> b.isShowing() && b.isEnabled())));
        JDialog log = dialog(text("Gui.DialogShowLog.Heading") + " " + failedSend.getId());
        JTable lines = onEdt(() -> find(log, JTable.class, t -> true));
        waitUntil("the send's log", () -> IntStream.range(0, lines.getRowCount()).anyMatch(r -> IntStream
                .range(0, lines.getColumnCount()).anyMatch(c -> String.valueOf(lines.getValueAt(r, c)).contains("connect failed"))));
        click(log, text("Gui.DialogMultifile.OK"));
    }

    private static int sendStatus(ModelQueue queue) {
        return queue.getElementAt(queue.getIndexForId(failedSend.getId())).getStatus();
    }

    private static Transaction transaction(String dir, String name, int error) {
        Transaction t = new Transaction();
        t.setDir(dir);
        t.setPid("P1");
        t.setName(GuiTabsTest.dir.resolve(name));
        t.setAs2Name(name);
        t.setError(error);
        t.setDone(1);
        t.setCreated(new Timestamp(System.currentTimeMillis() - 86_400_000L));
        return t;
    }

    /** A PKCS#12 key store with a self-signed RSA key, as a certificate authority's tool hands it out. */
    private static Path keyStore(String dn, String password) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name(dn);
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(System.nanoTime()), new Date(), new Date(System.currentTimeMillis() + 86_400_000L), name,
                pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("key", pair.getPrivate(), password.toCharArray(), new Certificate[] { cert });
        Path file = dir.resolve("imported.p12");
        try (OutputStream out = Files.newOutputStream(file)) {
            ks.store(out, password.toCharArray());
        }
        return file;
    }
}
