/*
 * Writes each table's rows to a stream as one SQL insert statement per line, in a fixed table
 * order: certificates, mail servers and their status records, partners, partner certificates,
 * partner status records, AS2 servers, transactions, multifiles, and the public and secret PGP
 * keyring stores. importAll runs each line of such a file as a statement, in file order, and keeps
 * going after a failing line. The variants that end in WithShutdown call Database.shutdown once
 * the export or import returns normally.
 */
package de.ei.eas2.db;

import de.ei.eas2.db.conn.ConnectionManager;
import de.ei.eas2.db.conn.ManagedWriteStatement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Exports the database as SQL insert statements, one per line, and
 * imports such a file again.
 */
public class ExportImport {

  public static void exportAll(OutputStream out) throws SQLException, IOException {
    Partner                           p;
    As2Cert                           c;
    As2Server                         s;
    Transaction                       t;
    MailSrv                           m;
    Multifile                         mf;
    Database                          db = new Database();
    
    // Closing the PrintWriter also closes the caller's stream. PrintWriter never throws on write
    // errors, which is why checkError is tested below.
    try (PrintWriter pout = new PrintWriter(new OutputStreamWriter(out))) {
      // "1 = 1" selects every row. The order of these blocks is the order in which importAll later
      // executes the statements.
      try (Database.As2CertIterator ci = db.selectCerts("1 = 1")) {
        while ((c = ci.next()) != null) {
          pout.println(c.getSqlStatement());
        }
      }
      try (Database.MailSrvIterator mi = db.selectMailSrvs("1 = 1")) {
        while ((m = mi.next()) != null) {
          pout.println(m.getSqlStatement());
        }
      }
      MailSrvStatus mss;
      for (Iterator<MailSrvStatus> i = db.selectAllMailSrvStatusRecords().iterator(); i
          .hasNext();) {
        mss = i.next();
        pout.println(mss.getSqlStatement());
      }
      try (Database.PartnerIterator pi = db.selectPartners("1 = 1")) {
        while ((p = pi.next()) != null) {
          pout.println(p.getSqlStatement());
        }
      }

      PartnerCertRepository partnerCertRepository = new PartnerCertRepositoryJDBCImpl();
      try (PartnerCertRepositoryJDBCImpl.PartnerCertIterator partnerCertIterator = 
           partnerCertRepository.findAll()) {
        PartnerCert partnerCert;
        while ((partnerCert = partnerCertIterator.next()) != null) {
          pout.println(partnerCertRepository.getSqlStatement(partnerCert));
        }
      }
      
      PartnerStatus pss;
      for (Iterator<PartnerStatus> i = db.selectAllPartnerStatusRecords().iterator(); i
          .hasNext();) {
        pss = i.next();
        pout.println(pss.getSqlStatement());
      }
      
      try (Database.As2ServerIterator si = db.selectAs2Server("1 = 1")) {
        while ((s = si.next()) != null) {
          pout.println(s.getSqlStatement());
        }
      }

      try (Database.TransactionIterator ti = db.selectTransactions("1 = 1")) {
        while ((t = ti.next()) != null) {
          pout.println(t.getSqlStatement());
        }
      }

      try (Database.MultifileIterator mfi = db.selectMultifiles("1 = 1")) {
        while ((mf = mfi.next()) != null) {
          pout.println(mf.getSqlStatement());
        }
      }
      
      // Only the two stores with the Public and Secret ids are looked up. A store that is not
      // found writes no line.
      Arrays.asList(PgpKeyRingCollectionStore.KeyRingStoreType.Public.id(), PgpKeyRingCollectionStore.KeyRingStoreType.Secret.id())
          .forEach( id -> { db.findPgpKeyRingCollectionStoreById(id)
                          .ifPresent( keyRingStore -> pout.println(keyRingStore.getSqlStatement()));});
      // Turns any write error that PrintWriter swallowed into an IOException.
      if (pout.checkError()) {
        throw new IOException("error writing export output");
      }
    }
  }

  public static void exportAllWithShutdown(Path f) throws SQLException, IOException {
    exportAll(Files.newOutputStream(f));
    // Runs only if exportAll returns normally. exportAll closes the file stream.
    Database.shutdown();
  }

  /**
   * Each line must be one complete statement. A failing statement prints the line and the error to
   * stderr, sets the result to false, and lets later lines run. Read errors and connection errors
   * propagate.
   */
  public static boolean importAll(Path f) throws SQLException, IOException {
    String    line;
    ConnectionManager conn = new ConnectionManager();
    boolean   ok = true;
    
    try (ManagedWriteStatement st = conn.createWriteStatement();
         BufferedReader in = Files.newBufferedReader(f, Charset.defaultCharset())) {

      System.out.println("executing SQL statements from file " + f);
      while ((line = in.readLine()) != null) {
        try {
          st.executeUpdate(line);
        }
        catch (SQLException e) {
          System.err.println("[" + line + "]");
          System.err.println(e.getMessage());
          ok = false;
        }
      }
    }
    return ok;
  }

  public static boolean importAllWithShutdown(Path f) throws IOException, SQLException {
    boolean ok = ExportImport.importAll(f);
    // Not reached if importAll throws.
    Database.shutdown();
    return ok;
  }
}
