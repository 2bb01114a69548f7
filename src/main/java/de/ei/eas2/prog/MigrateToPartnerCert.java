/*
 * Runs a one-time migration that moves each partner's four key-alias columns into PartnerCert
 * entries. main first loads the license, BouncyCastle and the audit log, then checks an ADMIN
 * marker row. If the marker is missing, it runs these steps in order: read all certificates, clean
 * up partner aliases, add PartnerCerts, clear the old columns, write the marker. readCerts fills
 * expiredCerts and certNotBefore, which the later cleanup and add steps read, so it must run
 * first. Every partner update goes through updatePartner, which also writes an audit entry when
 * the audit log is available.
 */
package de.ei.eas2.prog;

import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.config.audit.AuditLog;
import de.ei.eas2.config.audit.AuditableClasses;
import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.PartnerCert;
import de.ei.eas2.db.conn.ConnectionManager;
import de.ei.eas2.db.conn.ConnectionProvider;
import de.ei.eas2.db.conn.ManagedReadStatement;
import de.ei.eas2.db.conn.ManagedWriteStatement;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.core.config.plugins.util.PluginManager;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

//check TODO for tasks to be done

public class MigrateToPartnerCert {

  /**
   * Created and registered with AuditLog only when the database reports audit-log support.
   */
  private static ConnectionProvider connectionProviderForAuditLog;

  /**
   * Fallback start date for aliases that have no recorded notBefore. It is fixed once when the
   * object is built, so all such entries share the same timestamp.
   */
  private final Timestamp now = new Timestamp(System.currentTimeMillis());
  /**
   * Aliases found expired by readCerts. cleanupExpiredCertificates looks them up here.
   */
  private final Set<String> expiredCerts = new HashSet<>();
  /**
   * Alias to certificate notBefore time, filled by evalNotBeforeDate and used as the PartnerCert
   * start date.
   */
  private final Map<String, Timestamp> certNotBefore = new HashMap<>();
  /**
   * Decides whether updatePartner reloads the partner and writes an audit entry.
   */
  private boolean auditLogSupported;

  private void init() throws Exception {
    PluginManager.addPackage("de.ei.eas2.logging");

    LicenseManager lm = new LicenseManager();
    lm.readLicense("eas2.lic");
    eas2s.setLicman(this, lm);

    Security.addProvider(new BouncyCastleProvider());

    initializeAuditLog();
  }

  /**
   * An empty Optional means no audit support, so updates are not logged. False means the audit log
   * exists but is unused: it is filled with the current data and then marked in place. True only
   * registers the classes and the connection provider.
   */
  private void initializeAuditLog() throws SQLException {
    Database db = new Database();
    Optional<Boolean> auditLogInPlace = db.isAuditLogInPlace();
    if (auditLogInPlace.isPresent()) {
      AuditableClasses.registerClass(Partner.class, List.of("version"));
      connectionProviderForAuditLog = new ConnectionProvider();
      AuditLog.registerConnectionProvider(connectionProviderForAuditLog);
      // TODO Make sure database is updated and auditlog table reflects all existing data.
      if (!auditLogInPlace.get()) {
        System.out.println("first use of audit log system - populating audit log with initial values");
        AuditLog auditLog = AuditLog.getInstance();
        auditLog.populateAuditLogWithInitialStatus();
        db.setAuditLogInPlace();
      }
      auditLogSupported = true;
    } else {
      auditLogSupported = false; // TODO Can this happen at all?
    }
  }

  private void readCerts() throws SQLException, IOException, KeyStoreException {
    KeystoreTemplate keystoreTemplate = new KeystoreTemplate();
    Database database = new Database();
    // The condition "1=1" selects every certificate row.
    try (Database.As2CertIterator certIterator = database.selectCerts("1=1")) {
      As2Cert as2Cert;
      while ((as2Cert = certIterator.next()) != null) {
        if (as2Cert.hasKeyStore()) {
          KeyStore keyStore = keystoreTemplate.readKeystore(as2Cert.getKeyStore());
          checkIfCertificateIsExpired(keystoreTemplate, as2Cert, keyStore);
          evalNotBeforeDate(as2Cert, keyStore);
        } else {
          // Certificates without a keystore get neither an expiry check nor a notBefore entry, so
          // their PartnerCert later starts at now.
          System.err.printf("Certificate '%s' has no keystore.%n", as2Cert.getAlias());
        }
      }
    }
  }

  private void checkIfCertificateIsExpired(KeystoreTemplate keystoreTemplate, As2Cert as2Cert, KeyStore keyStore) {
    KeystoreTemplate.ValidityCheckResult vcr = keystoreTemplate.checkCertificateValidity(as2Cert.getAlias(), keyStore);
    // A null result is treated as not expired.
    if (vcr != null && vcr.getStatus() == KeystoreTemplate.ValidityStatus.expired) {
      System.out.printf("Certificate '%s' is expired.%n", as2Cert.getAlias());
      expiredCerts.add(as2Cert.getAlias());
    }
  }

  private void evalNotBeforeDate(As2Cert as2Cert, KeyStore keyStore) throws KeyStoreException {
    X509Certificate x509Certificate = (X509Certificate) keyStore.getCertificate(as2Cert.getAlias());
    // When the keystore has no certificate under the alias, no notBefore is stored and the alias
    // falls back to now.
    if (x509Certificate == null) {
      System.err.printf("Can't read certificate '%s'.", as2Cert.getAlias());
    } else {
      Date notBefore = x509Certificate.getNotBefore();
      certNotBefore.put(as2Cert.getAlias(), new Timestamp(notBefore.getTime()));
      System.out.printf("Certificate '%s' is valid after '%s'.%n", as2Cert.getAlias(), notBefore);
    }
  }

  private void addPartnerCerts() throws SQLException, IOException {
    Database database = new Database();
    try (Database.PartnerIterator partnerIterator = database.selectPartners("1=1")) {
      Partner partner;
      while ((partner = partnerIterator.next()) != null) {
        // The non-short-circuit |= makes all four aliases be tried even after one succeeds. The
        // partner is then written once if any alias was added. The two keyalias columns become
        // public-key entries and the two mykeyalias columns become private-key entries.
        boolean partnerCertAdded = addPartnerCert(partner, partner.getKeyalias(), false);
        partnerCertAdded |= addPartnerCert(partner, partner.getKeyalias2(), false);
        partnerCertAdded |= addPartnerCert(partner, partner.getMykeyalias(), true);
        partnerCertAdded |= addPartnerCert(partner, partner.getMykeyalias2(), true);
        if (partnerCertAdded) {
          updatePartner(database, partner);
        }
      }
    }
  }

  private boolean addPartnerCert(Partner partner, String alias, boolean privateKey) {
    // Null or blank aliases are skipped, so an empty column adds nothing.
    if (isNotBlank(alias)) {
      PartnerCert partnerCert = new PartnerCert();
      partnerCert.setKeyAlias(alias);
      partnerCert.setPrivateKey(privateKey);
      // An alias whose certificate notBefore was recorded uses that time; any other alias uses
      // now.
      partnerCert.setToUseFrom(certNotBefore.getOrDefault(alias, now));
      partner.addPartnerCert(partnerCert);
      System.out.printf("Add %s key '%s' to partner '%s'.%n", privateKey ? "private" : "public", alias, partner.getPid());
      return true;
    }
    return false;
  }

  /**
   * This must run after addPartnerCerts, because it clears the columns that step reads. Only
   * partners with at least one alias set are rewritten.
   */
  private void removeOldConfiguration() throws SQLException, IOException {
    Database database = new Database();
    String condition = "KEYALIAS is not null or KEYALIAS2 is not null or MYKEYALIAS is not null or MYKEYALIAS2 is not null";
    try (Database.PartnerIterator partnerIterator = database.selectPartners(condition)) {
      Partner partner;
      while ((partner = partnerIterator.next()) != null) {
        System.out.printf("Remove old keyalias configuration from partner '%s'.%n", partner.getPid());
        partner.setUseallkeys(0);
        partner.setKeyalias(null);
        partner.setKeyalias2(null);
        partner.setMykeyalias(null);
        partner.setMykeyalias2(null);
        updatePartner(database, partner);
      }
    }
  }

  private void updatePartner(Database database, Partner partner) throws SQLException {
    database.updPartner(partner);
    if (auditLogSupported) {
      // The partner is read back after the update so the audit entry records what was actually
      // stored.
      Partner reloadedPartner = database.getPartner(partner.getPid());
      AuditLog.getInstance().logChangedObject("MigrateToPartnerCert", reloadedPartner, reloadedPartner.getPid());
    }
  }

  private boolean isNotBlank(String value) {
    return value != null && !value.isBlank();
  }

  /**
   * These cleanups run before addPartnerCerts, so any alias they remove never becomes a
   * PartnerCert.
   */
  private void cleanupPartner() throws SQLException, IOException {
    Database database = new Database();
    cleanupOrphanedAliases(database);
    cleanupDuplicatedAliases(database);
    cleanupDuplicatedMyAliases(database);
    cleanupExpiredCertificates(database);
  }

  private void cleanupOrphanedAliases(Database database) throws IOException, SQLException {
    // With USEALLKEYS 0 only KEYALIAS is kept. For example, a partner with KEYALIAS "a",
    // MYKEYALIAS "b" and USEALLKEYS 0 ends up with only "a", and MYKEYALIAS is cleared.
    String condition = "USEALLKEYS=0 and (KEYALIAS2 is not null or MYKEYALIAS is not null or MYKEYALIAS2 is not null)";
    try (Database.PartnerIterator partnerIterator = database.selectPartners(condition)) {
      Partner partner;
      while ((partner = partnerIterator.next()) != null) {
        if (partner.getKeyalias2() != null) {
          System.out.printf("Removed orphaned key alias 2 '%s' (USEALLKEYS is 0) from partner '%s'.%n", partner.getKeyalias2(), partner.getPid());
        }
        if (partner.getMykeyalias() != null) {
          System.out.printf("Removed orphaned mykey alias '%s' (USEALLKEYS is 0) from partner '%s'.%n", partner.getMykeyalias(), partner.getPid());
        }
        if (partner.getMykeyalias2() != null) {
          System.out.printf("Removed orphaned mykey alias 2 '%s' (USEALLKEYS is 0) from partner '%s'.%n", partner.getMykeyalias2(), partner.getPid());
        }
        partner.setKeyalias2(null);
        partner.setMykeyalias((null));
        partner.setMykeyalias2(null);
        updatePartner(database, partner);
      }
    }
  }

  private void cleanupDuplicatedAliases(Database database) throws IOException, SQLException {
    // The SQL equality skips rows where KEYALIAS is null. Only the second copy is cleared, so the
    // first alias still becomes a PartnerCert.
    String condition = "USEALLKEYS=1 and (KEYALIAS is not null and KEYALIAS = KEYALIAS2)";
    try (Database.PartnerIterator partnerIterator = database.selectPartners(condition)) {
      Partner partner;
      while ((partner = partnerIterator.next()) != null) {
        System.out.printf("Removed duplicate key alias 2 '%s' from partner '%s'.", partner.getKeyalias2(), partner.getPid());
        partner.setKeyalias2(null);
        updatePartner(database, partner);
      }
    }
  }

  private void cleanupDuplicatedMyAliases(Database database) throws IOException, SQLException {
    String condition = "USEALLKEYS=1 and (MYKEYALIAS is not null and MYKEYALIAS = MYKEYALIAS2)";
    try (Database.PartnerIterator partnerIterator = database.selectPartners(condition)) {
      Partner partner;
      while ((partner = partnerIterator.next()) != null) {
        System.out.printf("Removed duplicate mykey alias 2 '%s' from partner '%s'.", partner.getMykeyalias2(), partner.getPid());
        partner.setMykeyalias2(null);
        updatePartner(database, partner);
      }
    }
  }

  private void cleanupExpiredCertificates(Database database) throws SQLException, IOException {
    // Only the second aliases are removed when expired. An expired first alias stays and is
    // migrated.
    String condition = "USEALLKEYS=1 and (KEYALIAS2 is not null or MYKEYALIAS2 is not null)";
    try (Database.PartnerIterator partnerIterator = database.selectPartners(condition)) {
      Partner partner;
      while ((partner = partnerIterator.next()) != null) {
        boolean changed = false;
        if (isNotBlank(partner.getKeyalias2()) && expiredCerts.contains(partner.getKeyalias2())) {
          System.out.printf("Remove expired key alias2 '%s' from partner '%s'.", partner.getKeyalias2(), partner.getPid());
          partner.setKeyalias2(null);
          changed = true;
        }
        if (isNotBlank(partner.getMykeyalias2()) && expiredCerts.contains(partner.getMykeyalias2())) {
          System.out.printf("Remove expired mykey alias2 '%s' from partner '%s'.", partner.getMykeyalias2(), partner.getPid());
          partner.setMykeyalias2(null);
          changed = true;
        }
        if (changed) {
          updatePartner(database, partner);
        }
      }
    }
  }

  private boolean isMigrationDone() throws SQLException, IOException {
    ConnectionManager connectionManager = new ConnectionManager();
    // On HSQLDB the marker is never read, so the migration runs again on every start.
    if (ConnectionManager.isHSQLDB()) {
      return false;
    }
    String cmd = "select AVALUE from ADMIN where AKEY = 'PARTNER_CERT_MIGRATED'";
    try (
        ManagedReadStatement st = connectionManager.createReadStatement();
        ResultSet rs = st.executeQuery(cmd)
    ) {
      // Only an AVALUE of exactly "1" counts as done.
      if (rs.next()) {
        String res = rs.getString(1);
        if (res.equals("1")) {
          return true;
        }
      }
      return false;
    }
  }

  private void setMigrationDoneMarker() throws SQLException, IOException {
    ConnectionManager connectionManager = new ConnectionManager();
    // On HSQLDB no marker is written, matching isMigrationDone.
    if (ConnectionManager.isHSQLDB()) {
      return;
    }
    try (ManagedWriteStatement writeStatement = connectionManager.createWriteStatement()) {
      // The marker is inserted as a new row, not updated.
      writeStatement.execute("insert into ADMIN values ('PARTNER_CERT_MIGRATED', '1')");
    }
  }

  public static void main(String[] args) {
    MigrateToPartnerCert migrateToPartnerCert = new MigrateToPartnerCert();
    try {
      migrateToPartnerCert.init();
      // The marker is written only after every step has succeeded, so a run that throws leaves no
      // marker.
      if (migrateToPartnerCert.isMigrationDone()) {
        System.out.println("Migration already done.");
      } else {
        migrateToPartnerCert.readCerts();
        migrateToPartnerCert.cleanupPartner();
        migrateToPartnerCert.addPartnerCerts();
        migrateToPartnerCert.removeOldConfiguration();
        migrateToPartnerCert.setMigrationDoneMarker();
      }
    } catch (Exception e) {
      System.err.println("Migration failed.");
      e.printStackTrace();
    } finally {
      // Runs whether the migration succeeded, failed or was skipped.
      Database.shutdown();
    }
  }
}
