package de.ei.eas2.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ei.eas2.ServerProcess;
import de.ei.eas2.gui.pgp.ModelPgpKeys;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The PGP commands through a running server, sent by the GUI's own PGP key model.
 */
class ConfigPgpTest {

    @TempDir
    Path dir;

    static InputStream armored(byte[] exported) throws IOException {
        return PGPUtil.getDecoderStream(new ByteArrayInputStream(exported));
    }

    @Test
    void keyRingsAreUploadedImportedExportedAndDeleted() throws Exception {
        byte[][] alice = TestKeys.pgpRings("Alice <alice@localhost>", "pw");
        byte[][] bob = TestKeys.pgpRings("Bob <bob@localhost>", "pw");
        JcaKeyFingerprintCalculator fp = new JcaKeyFingerprintCalculator();
        try (ServerProcess server = new ServerProcess(dir.resolve("server"))) {
            server.guiLogin();
            ModelPgpKeys model = new ModelPgpKeys();
            model.uploadKeyRings(new PGPPublicKeyRing(alice[0], fp), new PGPSecretKeyRing(alice[1], fp));
            int bobIndex = model.importPubKey(Files.write(dir.resolve("bob.pgp"), bob[0]));
            assertTrue(bobIndex >= 0, server.output());
            assertFalse(model.getValueAt(bobIndex).isSecret());
            int aliceIndex = 1 - bobIndex;
            assertTrue(model.getValueAt(aliceIndex).isSecret());

            assertEquals(new PGPPublicKeyRing(alice[0], fp).getPublicKey().getKeyID(),
                    new PGPPublicKeyRing(armored(model.getPubKey(aliceIndex)), fp).getPublicKey().getKeyID());
            assertEquals(new PGPSecretKeyRing(alice[1], fp).getSecretKey().getKeyID(),
                    new PGPSecretKeyRing(armored(model.getSecKey(aliceIndex)), fp).getSecretKey().getKeyID());

            // Bob's secret key joins his public one
            model.importSecKey(bob[1]);
            model.refreshList();
            assertTrue(model.getValueAt(model.getIndexForUID(model.getValueAt(bobIndex).getEmail())).isSecret());

            model.deleteKey(aliceIndex);
            model.refreshList();
            assertEquals(1, model.getRowCount());
            model.deleteAllKeys();
            model.refreshList();
            assertEquals(0, model.getRowCount());
        }
    }
}
