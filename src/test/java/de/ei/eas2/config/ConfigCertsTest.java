package de.ei.eas2.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ei.eas2.ServerProcess;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.gui.certs.ModelCerts;
import de.ei.eas2.tcpip.IOHandler;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The certificate commands through a running server, sent by the GUI's own certificate model.
 */
class ConfigCertsTest {

    @TempDir
    Path dir;

    @Test
    void keysAreImportedExportedChangedMadeDefaultAndDeleted() throws Exception {
        TestKeys mine = TestKeys.selfSigned("CN=my key,O=test");
        TestKeys partner = TestKeys.selfSigned("CN=partner key");
        Path p12 = Files.write(dir.resolve("my.p12"), mine.pkcs12("x", "pw"));
        Path der = Files.write(dir.resolve("partner.der"), partner.cert.getEncoded());
        try (ServerProcess server = new ServerProcess(dir.resolve("server"))) {
            server.guiLogin();
            ModelCerts model = new ModelCerts();
            int my = model.importPrivKey(p12, "mykey", "pw");
            assertTrue(my >= 0, server.output());
            assertTrue(model.importPubKey(der, "partner") >= 0);
            my = model.getIndexForAlias("mykey");
            assertEquals(1, model.getValueAt(my).getPriv());
            assertEquals(2, model.getRowCount());
            // a key store without a private key is refused, not answered OK
            KeyStore certOnly = KeyStore.getInstance("JKS");
            certOnly.load(null, null);
            certOnly.setCertificateEntry("partner", partner.cert);
            assertThrows(IllegalStateException.class, () -> model.importPrivKey(certOnly, "nokey"));

            assertArrayEquals(mine.cert.getEncoded(), model.getPubKey(my));
            KeyStore exported = KeyStore.getInstance("JKS");
            exported.load(new ByteArrayInputStream(model.getPrivKey(my, "newpw")), "newpw".toCharArray());
            assertEquals(mine.pair.getPrivate(), exported.getKey("mykey", "newpw".toCharArray()));
            model.exportCertReq(my, dir.resolve("my.csr"));
            assertTrue(new PKCS10CertificationRequest(Files.readAllBytes(dir.resolve("my.der"))).getSubject().toString()
                    .contains("CN=my key"));
            // as msgdecrypt reads a key store
            try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
                ioH.writeString("CERTS-READ_KEYSTORE\tpartner");
                int length = Integer.parseInt(ioH.readString());
                ioH.writeString("OK");
                KeyStore ks = KeyStore.getInstance("JKS");
                ks.load(new ByteArrayInputStream(ioH.readFile(length)), null);
                assertEquals(partner.cert, ks.getCertificate("partner"));
            }

            long version = model.getValueAt(my).getVersion();
            model.setAs2Cert(my, "ops@localhost", "renewed");
            assertEquals("ops@localhost", model.getValueAt(my).getEmailOCert());
            assertThrows(OptimisticLockingException.class, () -> model.setAs2Cert("mykey", "x@localhost", "stale", version));
            model.setDefaultKey(model.getIndexForAlias("mykey"));
            model.set2ndDefaultKey(model.getIndexForAlias("mykey"));
            assertEquals("mykey", model.get1stDefaultAlias());
            assertEquals("mykey", model.get2ndDefaultAlias());
            assertEquals("Audit log is supported for MySQL only!", model.getAuditLogForCert("mykey"));

            model.deleteKey(model.getIndexForAlias("partner"));
            model.refreshList();
            assertEquals(1, model.getRowCount());
            model.deleteAllKeys();
            model.refreshList();
            assertEquals(0, model.getRowCount());
        }
    }
}
