package de.ei.eas2.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ei.eas2.ServerProcess;
import de.ei.eas2.common.ClientInstance;
import de.ei.eas2.db.As2Server;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.gui.admin.ModelAdmin;
import de.ei.eas2.tcpip.IOHandler;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The admin commands and the SSL cipher list through a running server, sent by the GUI's own admin
 * model; the shutdown request ends the server.
 */
class ConfigAdminTest {

    @TempDir
    Path dir;

    /** The node count of ADMIN-LIST_CLUSTER_NODES, read as ModelAdmin.getModelServers reads it. */
    static int clusterNodes() throws Exception {
        try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
            ioH.writeString("ADMIN-LIST_CLUSTER_NODES");
            int size = Integer.parseInt(ioH.readString());
            for (int i = 0; i < size; i++) {
                new As2Server().loadObject(ioH.readString());
            }
            return size;
        }
    }

    @Test
    void adminCommandsAnswerAndShutdownStopsTheServer() throws Exception {
        try (ServerProcess server = new ServerProcess(dir)) {
            server.guiLogin();
            ModelAdmin admin = new ModelAdmin();
            ClientInstance[] clients = admin.getClientListFromServer();
            assertEquals(1, clients.length);
            assertEquals("gui", clients[0].getClientName());
            assertTrue(admin.getMetaDataFromServer().dumpObject().contains("HSQL"));
            assertTrue(admin.getServerInfosFromServer().dumpObject().length() > 0);
            assertTrue(admin.sendCompactionRequestToServer().length() > 0);
            assertEquals("Audit log is supported for MySQL only!", admin.getGlobalAuditLog());
            admin.sendOperatorMail("disk nearly full");

            // the connect version registers its own node; nothing else runs in the cluster
            int nodes = clusterNodes();
            assertFalse(admin.hasTransactions(1L));
            admin.sendShutdownRequestToCluster();
            admin.sendShutdownRequestToCluster(99L);
            admin.deleteClusterNode(99L, Optional.empty());
            assertEquals(nodes, clusterNodes());

            List<String> ciphers = new ArrayList<>();
            List<String> protocols = new ArrayList<>();
            try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
                ioH.writeString("SSL-GET_CIPHERS_AND_PROTOCOLS");
                for (String s; !(s = ioH.readString()).equals("@DONE@"); ) {
                    ciphers.add(s);
                }
                for (String s; !(s = ioH.readString()).equals("@DONE@"); ) {
                    protocols.add(s);
                }
            }
            assertFalse(ciphers.isEmpty());
            assertTrue(protocols.contains("TLSv1.2"), protocols.toString());

            admin.sendShutdownRequestToServer();
            assertTrue(server.process().waitFor(60, java.util.concurrent.TimeUnit.SECONDS), server.output());
            assertTrue(server.output().contains("*** program terminated ***"), server.output());
            assertThrows(Exception.class, () -> admin.getClientListFromServer());
        }
    }
}
