package de.ei.eas2.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.ei.eas2.ServerProcess;
import de.ei.eas2.common.TestSettings;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.gui.mailsrv.ModelMailSrv;
import de.ei.eas2.threads.scheduled.Pop3MailRetriever;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mail server commands through a running server, sent by the GUI's own mail server model; the
 * SMTP and POP3 tests reach a GreenMail server on this machine.
 */
class ConfigMailSrvTest {

    @TempDir
    Path dir;

    static MailSrv mailSrv(String sid, int type, int port, String user) {
        MailSrv s = new MailSrv();
        s.setSid(sid);
        s.setType(type);
        s.setHost("localhost");
        s.setPort(port);
        s.setUser(user);
        s.setPasswd(user == null ? null : "secret");
        return s;
    }

    @Test
    void mailServersAreAddedChangedTestedAndDeleted() throws Exception {
        GreenMail mail = new GreenMail(new ServerSetup[] {
                new ServerSetup(TestSettings.freePort(), "localhost", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(TestSettings.freePort(), "localhost", ServerSetup.PROTOCOL_POP3) });
        mail.setUser("ops@localhost", "ops", "secret");
        mail.start();
        try (ServerProcess server = new ServerProcess(dir, "mail.from=eas2@localhost")) {
            server.guiLogin();
            ModelMailSrv model = new ModelMailSrv();
            model.addMailSrv(mailSrv("SMTP1", MailSrv.TYPE_SMTP, mail.getSmtp().getPort(), null));
            model.addMailSrv(mailSrv("POP1", MailSrv.TYPE_POP3, mail.getPop3().getPort(), "ops"));
            model.refreshList();
            assertEquals(2, model.getRowCount());

            assertTrue(model.sendTestMail("ops@localhost", "SMTP1"), model.getErrMsg());
            assertTrue(mail.waitForIncomingEmail(10000, 1));
            Pop3MailRetriever.Pop3Mail[] mails = model.listPop3Mails("POP1");
            assertEquals(1, mails.length, model.getErrMsg());
            assertEquals("e-AS2: test mail", mails[0].getSubject());

            MailSrv pop = model.getMailSrv("POP1");
            pop.setPasswd("wrong");
            model.updMailSrv(pop);
            assertEquals("wrong", model.getMailSrv("POP1").getPasswd());
            assertEquals(null, model.listPop3Mails("POP1"));
            assertFalse(model.getErrMsg().isEmpty());
            // the version read before the change is stale now
            assertThrows(OptimisticLockingException.class, () -> model.updMailSrv(pop));
            assertEquals("Audit log is supported for MySQL only!", model.getAuditLogForMailSrv("POP1"));

            model.deleteMailSrv(0);
            model.refreshList();
            assertEquals(1, model.getRowCount());
            model.deleteAllServers();
            model.refreshList();
            assertEquals(0, model.getRowCount());
        } finally {
            mail.stop();
        }
    }
}
