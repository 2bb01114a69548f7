package de.ei.eas2.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ei.eas2.common.Bool;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Database against a fresh HSQLDB file database (see TestDatabase).
 */
class DatabaseTest {

    /**
     * One Database for all tests. Each test uses its own unique keys or ids, so the tests do not
     * depend on their order.
     */
    private static Database db;

    @BeforeAll
    static void openDatabase() {
        // This must come before new Database(). The connection pool is static, and the path
        // override only counts before the first open.
        TestDatabase.useFreshDatabase();
        db = new Database();
    }

    /**
     * The partner has one certificate, usable from the epoch on. Its hisid is derived from pid so
     * that the lookup by myid and hisid below can be checked.
     */
    private static Partner newPartner(String pid) {
        Partner p = new Partner();
        p.setPid(pid);
        p.setMyid("ME");
        p.setHisid(pid + "-AS2");
        p.setRetryPattern("1,5,*");
        p.setEnabled(Partner.ENABLE_BOTH);
        p.setDescr("it's a test partner");
        PartnerCert cert = new PartnerCert();
        cert.setKeyAlias("alias-" + pid);
        cert.setToUseFrom(new Timestamp(0));
        cert.setPrivateKey(false);
        p.addPartnerCert(cert);
        return p;
    }

    @Test
    void partnerIsAddedReadUpdatedListedAndDeleted() throws Exception {
        String pid = TestDatabase.unique("P");
        db.addPartner(newPartner(pid));
        // A second partner with the same pid is refused while the first is kept.
        assertThrows(DuplicateKeyException.class, () -> db.addPartner(newPartner(pid)));

        Partner p = db.getPartner(pid);
        assertNotNull(p);
        assertTrue(p.getId() > 0);
        assertEquals("it's a test partner", p.getDescr());
        // A new partner starts at version 0. Each successful update adds one, so it reads 1 after
        // the single update below.
        assertEquals(0, p.getVersion());
        assertEquals(1, p.getPartnerCerts().size());
        assertEquals("alias-" + pid, p.getPartnerCerts().get(0).getKeyAlias());
        assertEquals(pid, db.getPartner("ME", pid + "-AS2", false).getPid());
        assertTrue(Arrays.asList(db.listPartners()).contains(pid));

        // update with the current version, then a stale one is refused
        p.setDescr("changed");
        db.updPartner(p);
        Partner stale = db.getPartner(pid);
        assertEquals("changed", stale.getDescr());
        assertEquals(1, stale.getVersion());
        // This rewinds to the version before the update. The update must then be refused, and the
        // stored description stays "changed".
        stale.patchVersion(0);
        stale.setDescr("stale");
        assertThrows(OptimisticLockingException.class, () -> db.updPartner(stale));
        assertEquals("changed", db.getPartner(pid).getDescr());

        // selectPartners takes a raw where clause, so the pid goes in as an SQL literal. unique()
        // yields no quote.
        try (Database.PartnerIterator pi = db.selectPartners("PID = '" + pid + "'")) {
            assertEquals(1, pi.getSize());
            assertEquals(pid, pi.next().getPid());
            assertNull(pi.next());
        }

        // Deleting needs the current version. Version 0 is stale after one update.
        assertThrows(OptimisticLockingException.class, () -> db.delPartner(pid, 0));
        db.delPartner(pid, 1);
        assertNull(db.getPartner(pid));
        // Deleting the partner also removes its certificates.
        assertTrue(new PartnerCertRepositoryJDBCImpl().findByPartnerId(pid).next() == null);
    }

    @Test
    void transactionIsWrittenUpdatedAndFoundWithItsMultifiles() throws Exception {
        String pid = TestDatabase.unique("T");
        String msgid = TestDatabase.unique("<msg") + "@test>";
        Transaction t = new Transaction();
        t.setDir(Transaction.DIR_SEND);
        t.setPid(pid);
        t.setMsgid(msgid);
        t.setName("/out/" + pid + ".edi");
        t.setMultifile(1);
        t.setServerId(null);
        db.writeTransaction(t);
        assertTrue(t.getId() > 0);
        assertNotNull(t.getCreated());

        // Only the msgid and direction are set, and that is enough to hit the duplicate key.
        Transaction dup = new Transaction();
        dup.setDir(Transaction.DIR_SEND);
        dup.setMsgid(msgid);
        assertThrows(DuplicateKeyException.class, () -> db.writeTransaction(dup));

        for (String name : new String[] { "a.edi", "b.edi" }) {
            Multifile mf = new Multifile();
            mf.setTid(t.getId());
            mf.setName("/out/" + name);
            mf.setSize(42);
            db.writeMultifile(mf);
        }

        t.setStatus(Transaction.ST_SENT);
        t.setError(1);
        t.setDescr("LOCAL: file transfer failed");
        db.updateTransaction(t);

        Transaction byMsgId = db.getTransactionFromMsgId(msgid, Transaction.DIR_SEND);
        assertEquals(t.getId(), byMsgId.getId());
        assertEquals(Transaction.ST_SENT, byMsgId.getStatus());
        assertEquals("LOCAL: file transfer failed", byMsgId.getDescr());
        // The single updateTransaction raised the version from 0 to 1.
        assertEquals(1, byMsgId.getVersion());
        Transaction byId = db.getTransactionFromId(String.valueOf(t.getId()));
        assertEquals(msgid, byId.getMsgid());
        // The msgid lookup is per direction, so the same msgid is not found as a receive.
        assertNull(db.getTransactionFromMsgId(msgid, Transaction.DIR_RECV));

        List<String> names = new ArrayList<>();
        try (Database.MultifileIterator mfi = db.getMultifilesForTransaction(byId)) {
            Multifile mf;
            while ((mf = mfi.next()) != null) {
                names.add(mf.getName());
            }
        }
        // The multifiles come back in the order they were written.
        assertEquals(List.of("/out/a.edi", "/out/b.edi"), names);

        // an open send in error is a retry candidate of its partner
        assertTrue(Arrays.asList(db.getErrorTransactionPids(Optional.empty())).contains(pid));
        try (Database.TransactionIterator ti = db.getErrorTransactions(pid, Optional.empty())) {
            assertEquals(t.getId(), ti.next().getId());
            assertNull(ti.next());
        }

        // stopping with a stale version is refused, with the current one it works
        assertThrows(OptimisticLockingException.class, () -> db.stopTransaction(byId, "tester", 0, 1));
        db.stopTransaction(byId, "tester", 1, 1);
        assertEquals(Transaction.ST_STPD, db.getStatusFor(byId));
        // This takes the transaction id and removes all of its multifiles at once.
        db.delMultifile(t.getId());
        try (Database.MultifileIterator mfi = db.getMultifilesForTransaction(byId)) {
            assertNull(mfi.next());
        }
    }

    @Test
    void commandQueueIsServedInOrder() {
        String first = TestDatabase.unique("INCIDENT RECOVER PID:a");
        String second = TestDatabase.unique("INCIDENT RECOVER PID:b");
        db.addCommandToCommandQueue(first);
        db.addCommandToCommandQueue(second);
        assertEquals(first, db.getFirstCommandFromCommandQueue());
        db.removeCommandFromCommandQueue(first);
        assertEquals(second, db.getFirstCommandFromCommandQueue());
        db.removeCommandFromCommandQueue(second);
        assertNull(db.getFirstCommandFromCommandQueue());
    }

    @Test
    void logLinesAreWrittenAndListedForATransaction() throws Exception {
        // nanoTime serves as a transaction id that no other run uses. The line at tid + 1 belongs
        // to another transaction and must not be listed.
        long tid = System.nanoTime();
        db.writeLogEntry(400, tid, "SENDER-1", "first line");
        db.writeLogEntry(200, tid, "SENDER-1", "second\tline\nwith breaks");
        db.writeLogEntry(400, tid + 1, "OTHER", "not mine");

        LogLine[] lines = db.getLogLinesForTid(String.valueOf(tid));
        assertEquals(2, lines.length);
        assertEquals("first line", lines[0].getText());
        // The lines are listed in write order, so index 1 is the second line.
        assertEquals(200, lines[1].getLevel());
        assertEquals("SENDER-1", lines[1].getThread());
        assertNotNull(lines[1].getCreated());

        LogLine copy = new LogLine();
        // The dump and load round trip must keep the tab and newline in the text and keep the
        // created time.
        copy.loadObject(lines[1].dumpObject());
        assertEquals("second\tline\nwith breaks", copy.getText());
        assertEquals(lines[1].getCreated(), copy.getCreated());

        // Lines just written are not old enough to be removed with 1.
        db.delOldLogLines(1);
        assertEquals(2, db.getLogLinesForTid(String.valueOf(tid)).length);
        assertEquals(0, db.delOldTransactions(0, new Bool()));
    }

    @Test
    void zipExportAndImportFindTheirMethods() {
        // Each exported type needs exactly one select method and one import method, or the zip
        // export and import find none or pick an arbitrary one.
        List<Class<?>> types = List.of(Partner.class, As2Cert.class, PgpKeyRingCollectionStore.class, MailSrv.class,
            As2Server.class, Transaction.class, Multifile.class);
        for (Class<?> type : types) {
            // the filters of ExportZip and ImportZip
            long selects = Arrays.stream(Database.class.getMethods())
                .filter(m -> Database.IteratorBase.class.isAssignableFrom(m.getReturnType())
                    && m.getParameterTypes().length == 1 && m.getParameterTypes()[0].equals(String.class)
                    && m.getName().contains("select"))
                .filter(m -> nextType(m).equals(type)).count();
            // An import method takes exactly one Collection of the type and returns void.
            long imports = Arrays.stream(Database.class.getMethods())
                .filter(m -> m.getParameterTypes().length == 1 && m.getParameterTypes()[0].equals(Collection.class)
                    && m.getReturnType().equals(void.class))
                .filter(m -> ((ParameterizedType) m.getGenericParameterTypes()[0]).getActualTypeArguments()[0].equals(type))
                .count();
            assertArrayEquals(new long[] { 1, 1 }, new long[] { selects, imports }, type.getName());
        }
    }

    /**
     * An iterator's element type is read from the return type of its next().
     */
    private static Class<?> nextType(Method m) {
        try {
            return m.getReturnType().getMethod("next").getReturnType();
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }
}
