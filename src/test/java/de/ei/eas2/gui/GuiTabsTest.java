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
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.ei.eas2.ServerProcess;
import de.ei.eas2.common.Helper;
import de.ei.eas2.common.TestSettings;
import de.ei.eas2.gui.certs.DialogImportCert;
import de.ei.eas2.gui.certs.ModelCerts;
import de.ei.eas2.gui.partners.ModelPartners;
import de.ei.eas2.gui.pgp.ModelPgpKeys;
import de.ei.eas2.gui.queue.DialogSearch;
import de.ei.eas2.gui.queue.ModelQueue;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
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
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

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
 * against a running server (needs a display, e.g. Xvfb). The server runs without licence and so
 * reports the connect version: the tabs are the connect version's.
 */
class GuiTabsTest {

    @TempDir
    static Path dir;
    static ServerProcess server;
    static Transaction failedSend;
    static Transaction unparsed;

    @BeforeAll
    static void startServerAndGui() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // Yesterday a send failed for good and a message came in, as the transfer threads (which
        // run only with a licence) leave them; written before the server opens its database.
        TestSettings.install(dir);
        Database db = new Database();
        failedSend = transaction("S", "order.edi", 1);
        db.writeTransaction(failedSend);
        db.writeTransaction(transaction("R", "invoice.edi", 0));
        // and the day before a message came in that failed before its partner was known
        unparsed = transaction("R", "unknown.edi", 1);
        unparsed.setPid(null);
        unparsed.setCreated(new Timestamp(System.currentTimeMillis() - 2 * 86_400_000L));
        db.writeTransaction(unparsed);
        Database.shutdown();
        server = new ServerProcess(dir);
        TestSettings.use(dir);
        de.ei.eas2.prog.gui.main(new String[] { "-host", "localhost", "-port", String.valueOf(server.configPort()),
                "-pwd", server.configPassword() });
        // Our key pair, imported under its alias as the GUI of an enterprise server sends it.
        new ModelCerts().importPrivKey(keyStore("CN=Imported", "secret"), "K1", "secret");
        // Behind GuiMain's check: the tabs it builds for a licensed server with SMTP.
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
        // a partner added by the GUI of an enterprise server
        Partner p = new Partner();
        p.setPid("P1");
        p.setMyid("ME");
        p.setHisid("HIM");
        p.setServer("localhost");
        p.setPortno(Integer.parseInt(server.settings.getProperty("conn.http.port")));
        p.setUri("/as2");
        new ModelPartners().addPartner(p);
        click(main(), text("Gui.ButtonsPartners.Refresh"));
        waitUntil("P1 listed", () -> partners.getIndexForId("P1") >= 0);
        onEdt(() -> { GuiMain.getPtab().getPlist().setSelection(partners.getIndexForId("P1")); return null; });
        waitUntil("P1's details", () -> "localhost".equals(Ui.field(main(), text("Gui.DetailsPartners.Server")).getText()));
        // The connect version adds and deletes no partner; it edits, fetches and tests the
        // connection only for the licence's CC partner, which a server without licence names not.
        for (String b : new String[] { "AddPartner", "DelPartner", "ChgPartner", "Fetch", "TestConnection" }) {
            assertFalse(onEdt(() -> Ui.button(main(), text("Gui.ButtonsPartners." + b)).isEnabled()), b);
        }
    }

    @Test
    void certificateTab() throws Exception {
        select("Gui.GuiMain.TabCerts");
        ModelCerts certs = GuiMain.getCtab().getClistModel();
        onEdt(() -> { GuiMain.getCtab().getClist().setSelection(certs.getIndexForAlias("K1")); return null; });
        click(main(), text("Gui.ButtonsCerts.ExportPubKeyConnect"));
        chooseFile(dir.resolve("k1.pem"));
        waitUntil("the exported certificate", () -> Files.exists(dir.resolve("k1.pem")));
        try (InputStream in = Files.newInputStream(dir.resolve("k1.der"))) {
            X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            assertTrue(c.getSubjectX500Principal().getName().contains("CN=Imported"), c.getSubjectX500Principal().getName());
        }

        // the private key import, as the enterprise buttons open it, hides the key store password,
        // and closed with the window control it counts as cancelled, which its callers ask
        AtomicReference<DialogImportCert> closed = new AtomicReference<>();
        SwingUtilities.invokeLater(() -> closed.set(new DialogImportCert(true)));
        JDialog privateKey = dialog(text("Gui.DialogImportCert.Heading"));
        assertTrue(onEdt(() -> Ui.field(privateKey, text("Gui.DialogImportCert.Password")) instanceof JPasswordField));
        onEdt(() -> { privateKey.dispatchEvent(new WindowEvent(privateKey, WindowEvent.WINDOW_CLOSING)); return null; });
        waitUntil("the dialog closed", () -> closed.get() != null);
        assertTrue(closed.get().isCancelled());
    }

    @Test
    void pgpKeyTab() throws Exception {
        select("Gui.GuiMain.TabPgpKeys");
        ModelPgpKeys keys = GuiMain.getPgptab().getKlistModel();
        generate("Gen", "gen@localhost");
        assertEquals(text("Gui.DialogGenKey.TakesALongTime"), answer("OK"));
        waitUntil("the generated key pair", () -> keys.getIndexForUID("gen@localhost") >= 0
                && keys.getValueAt(keys.getIndexForUID("gen@localhost")).isSecret());
        // a second key for an e-mail address that has one is refused, whatever the name
        JDialog again = generate("Other", "gen@localhost");
        assertEquals(text("Gui.DialogGenKey.Error.UidDuplicate"), answer("OK"));
        click(again, text("Gui.DialogGenKey.Cancel"));
        waitUntil("the dialog closed", () -> !again.isShowing());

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

    /** Fills in the dialog of the PGP tab's Generate button and saves it. */
    private static JDialog generate(String name, String email) throws Exception {
        click(main(), text("Gui.ButtonsPgpKeys.GenerateSecKey"));
        JDialog gen = dialog(text("Gui.DialogGenCert.Heading"));
        type(gen, text("Gui.DialogGenKey.Name"), name);
        type(gen, text("Gui.DialogGenKey.Email"), email);
        click(gen, text("Gui.DialogGenKey.Save"));
        return gen;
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
            // the button's action ends with the server's answer (an error box on failure): wait for it
            // before the mail server stops
            onEdt(() -> null);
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

        // the connect version filters errors and open entries where the other versions search
        click(main(), text("Gui.ButtonsQueue.ShowErrorOrOpenOnly"));
        waitUntil("only the failed send", () -> queue.getSize() == 1 && queue.getElementAt(0).getId() == failedSend.getId());
        click(main(), text("Gui.ButtonsQueue.ShowErrorOrOpenOnly"));
        waitUntil("both listed again", () -> queue.getSize() == 2);

        onEdt(() -> { GuiMain.getQtab().getQlist().setSelection(queue.getIndexForId(failedSend.getId())); return null; });
        click(main(), text("Gui.ButtonsQueue.RlseTrans"));
        answer(text("Gui.Buttons.Yes"));
        waitUntil("the send released", () -> sendStatus(queue) == Transaction.ST_RLSD);
        click(main(), text("Gui.ButtonsQueue.StopTrans"));
        answer(text("Gui.Buttons.Yes"));
        assertEquals(text("Gui.ButtonsQueue.StoppedTxt"), answer("OK"));
        waitUntil("the send stopped", () -> sendStatus(queue) == Transaction.ST_STPD);

        // the other versions' search: listing only receives that can be reparsed, it reparses them all
        DialogSearch search = onEdt(() -> new DialogSearch(GuiMain.getQtab()));
        onEdt(() -> { search.setVisible(true); return null; });
        String day = unparsed.getCreated().toString().substring(0, 10);
        onEdt(() -> { Ui.all(search, JComboBox.class, c -> ((DefaultComboBoxModel<?>) c.getModel()).getIndexOf(day) >= 0)
                .forEach(c -> c.setSelectedItem(day)); return null; });
        click(search, text("Gui.DialogSearch.Button.Search"));
        waitUntil("Reparse for the one listed", () -> queue.getSize() == 1
                && Ui.button(search, text("Gui.DialogSearch.Button.Reparse")).isEnabled());
        click(search, text("Gui.DialogSearch.Button.Reparse"));
        waitUntil("the receive released for re-parsing", () -> queue.getElementAt(0).getStatus() == Transaction.ST_REPARSE);
        onEdt(() -> { search.setVisible(false); return null; });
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
