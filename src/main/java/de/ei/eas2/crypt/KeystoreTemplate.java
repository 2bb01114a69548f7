/*
 * Wraps java.security.KeyStore operations for keystores held as byte arrays: loading, serializing,
 * creating from a certificate, merging, reading entries as X509CertPlus or Eas2Cert, exporting a
 * key entry, building a PKCS#10 request, and checking expiry against two day thresholds. Unless a
 * method takes its own password, the instance password is used both to load and store keystores
 * and to recover keys. Checked keystore failures are rethrown as the unchecked
 * KeyStoreOperationException, and null mandatory arguments raise IllegalArgumentException.
 */
package de.ei.eas2.crypt;

import de.ei.eas2.common.PropertyReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeystoreTemplate {

  private static final Logger logger = LoggerFactory.getLogger(KeystoreTemplate.class);

  private final DateFormat df;
  /**
   * The raw configured day strings are kept so they can be reported in ValidityCheckResult.
   */
  private final String thresholdDays;
  private final String thresholdDays2;
  /**
   * Millisecond offsets added to the current time in the validity checks. Each keeps -1 when its
   * day string cannot be parsed.
   */
  private long threshold = -1L;
  private long threshold2 = -1L;
  public static final String KEYSTORE_PWD = "eas2pw";

  private final String password;
  
  /**
   * 86,400,000 milliseconds.
   */
  private static final long dayMillis = 1000L * 60 * 60 * 24;

  public KeystoreTemplate() {
    // Dates are shown in the medium date-time style of the configured language.
    this(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, new Locale(PropertyReader.getEas2Language())), PropertyReader.getCertValidThresholdDays(), PropertyReader.getCertValidThresholdDays2(), KEYSTORE_PWD);
  }

  private KeystoreTemplate(final DateFormat df, final String thresholdDays, final String thresholdDays2, final String password) {
    this.df = df;
    this.thresholdDays = thresholdDays;
    this.thresholdDays2 = thresholdDays2;
    this.password = password;
    // Both parses share one try block. If the first string is not a number, or is null, the second
    // is never parsed and both stay -1; if only the second fails, the first keeps its value.
    // Example: "30" gives 30 × 86,400,000 = 2,592,000,000 ms.
    try {
      threshold = Long.parseLong(thresholdDays) * dayMillis;
      threshold2 = Long.parseLong(thresholdDays2) * dayMillis;
    } catch (NumberFormatException e) {
    }
  }

  // get certificate from an input Keystore bytearray
  public Eas2Cert readCertificate(final String alias, final byte[] keyStoreAsByteArray, final String type) {
    mandatoryGuard(alias,"Alias");
    mandatoryGuard(keyStoreAsByteArray,"KeyStoreAsByteArray");
    // Returns null when the keystore has no certificate under the alias.
    return getCertificate(alias, readKeystore(keyStoreAsByteArray, type, this.password));
  }

  /**
   * The public readKeystore has already rejected null bytes, so the null branch only matters to
   * callers that skip that guard.
   */
  private KeyStore readKeystore(final byte[] bytes, final String type, final String pwd) {
    if (bytes == null) {
      return null;
    }
    InputStream infile = new ByteArrayInputStream(bytes);
    try {
      KeyStore ks = KeyStore.getInstance(type);
      ks.load(infile, pwd.toCharArray());
      return ks;
    } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
      throw new KeyStoreOperationException(e);
    }
  }

  public KeyStore readKeystore(final byte[] keyStoreAsByteArray) {
    mandatoryGuard(keyStoreAsByteArray,"KeyStoreAsByteArray");
    // The keystore type is fixed to JKS here; use readCertificates for other types or passwords.
    return readKeystore(keyStoreAsByteArray, "JKS", this.password);
  }

  private Eas2Cert getCertificate(final String alias, final KeyStore keystore) {
    mandatoryGuard(alias,"Alias");
    mandatoryGuard(keystore,"KeyStoreAsByteArray");
    X509Certificate cert = certificate(alias, keystore);
    // KeyStore.getCertificate gives null for an unknown alias, and that null is passed on instead
    // of an Eas2Cert.
    if (cert == null) {
      return null;
    }
    return eas2Cert(alias, cert);
  }

  public Eas2Cert eas2Cert(final String alias, final X509Certificate cert) {
    Eas2Cert c = new Eas2Cert();
    c.setAlias(alias);
    c.setSubject(cert.getSubjectX500Principal().toString());
    c.setIssuer(cert.getIssuerX500Principal().toString());
    c.setSerial(cert.getSerialNumber().toString());
    c.setNotBefore(df.format(cert.getNotBefore()));
    c.setNotAfter(df.format(cert.getNotAfter()));
    c.setExpired(false);
    c.setNotYetValid(false);
    // Checked against the current time first, so expired and not-yet-valid are flagged
    // independently of the threshold.
    try {
      cert.checkValidity();
    } catch (CertificateExpiredException e1) {
      c.setExpired(true);
    } catch (CertificateNotYetValidException e1) {
      c.setNotYetValid(true);
    }
    try {
      // Checking at now plus the first threshold marks certificates that will have expired by
      // then, including ones that are already expired. With a 30-day threshold, a certificate
      // ending in 10 days is nearly expired. With the -1 fallback, the check date is one
      // millisecond before now.
      Date checkDate = new Date(System.currentTimeMillis() + this.threshold);
      cert.checkValidity(checkDate);
    } catch (CertificateExpiredException e1) {
      c.setNearlyExpired(true);
    } catch (CertificateNotYetValidException e) {
      // handled above
    }
    return c;
  }

  private X509Certificate certificate(final String alias, final KeyStore keystore) {
    mandatoryGuard(alias,"Alias");
    mandatoryGuard(keystore,"KeyStoreAsByteArray");

    try {
      return (X509Certificate) keystore.getCertificate(alias);
    } catch (KeyStoreException e) {
      throw new KeyStoreOperationException(e);
    }
  }

  /**
   * Parses the first certificate in the bytes and stores it as the single entry of a new keystore
   * of the given type, returning that keystore serialized. isCertReply is passed on to
   * X509CertPlus as its forcePrivate flag.
   */
  public byte[] createKeyStore(final String alias, final byte[] cert, final String type, final boolean isCertReply) {
    mandatoryGuard(alias,"Alias");
    mandatoryGuard(cert,"CertificateAsByteArray");
    try {
      return doCreateKeyStore(alias, cert, type, isCertReply);
    } catch (IOException | PubKeyHandler.ReadPubKeyException e) {
      throw new KeyStoreOperationException(e);
    }
  }

  private byte[] doCreateKeyStore(final String alias, final byte[] cert, final String type, final boolean isCertReply) throws IOException, PubKeyHandler.ReadPubKeyException {
    if (cert == null) {
      return null;
    }
    PubKeyHandler pkh = new PubKeyHandler(cert);
    pkh.readPubKey();
    X509CertPlus cp = pkh.getCertPlus(alias, isCertReply);
    pkh.close();
    KeyStore keystore = newKeyStore(type);
    updateCertificate(cp, keystore);
    return keyStoreToByteArray(keystore);
  }

  public byte[] keyStoreToByteArray(final KeyStore keystore) {
    mandatoryGuard(keystore,"KeyStore");
    try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
      // Serialized with the instance password, so readers must load it with that same password.
      keystore.store(os, password.toCharArray());
      os.flush();
      return os.toByteArray();
    } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException ex) {
      throw new KeyStoreOperationException(ex);
    }
  }

  public KeyStore newKeyStore(final String type) {
    try {
      KeyStore keystore = KeyStore.getInstance(type);
      // Loading from a null stream initializes an empty keystore; KeyStore rejects entries until
      // load has been called.
      keystore.load(null, password.toCharArray());
      return keystore;
    } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException ex) {
      throw new KeyStoreOperationException(ex);
    }
  }

  public final KeyStore mergeKeyStores(Collection<byte[]> keyStoresAsByteArray) {
    // Empty or null arrays are skipped, and each remaining array is loaded as JKS with the
    // instance password before all of its aliases are copied in. When two inputs share an alias,
    // whichever is processed last overwrites the other, and the set gives no defined order.
    KeyStore newKeyStore = newKeyStore("JKS");

    keyStoresAsByteArray.
            stream().
            filter(bytes -> bytes != null && bytes.length > 0).
            map(bytes -> readKeystore(bytes)).
            collect(Collectors.toSet()).
            forEach(ks -> Collections.list(aliases(ks)).
                    stream().
                    forEach(alias -> updateCertificate(mapCertificate(ks, alias, this.password), newKeyStore)));

    return newKeyStore;
  }

  // get the certificate chain of an alias from a keystore
  private Certificate[] certificates(KeyStore ks, String alias) {
    try {
      return ks.getCertificateChain(alias);
    } catch (KeyStoreException ex) {
      throw new KeyStoreOperationException(ex);
    }
  }

  // add, or update a certificate in a keystore
  public void updateCertificate(final X509CertPlus cp, final KeyStore keyStore) {
    mandatoryGuard(keyStore,"KeyStore");
    try {
      doUpdateCertificate(cp, keyStore);
    } catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException | KeysDontMatchException e) {
      throw new KeyStoreOperationException(e);
    }
  }

  private void doUpdateCertificate(final X509CertPlus cp, final KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeysDontMatchException {
    if (cp.isKeyCert()) {
      PrivateKey privkey = cp.getKey();
      // When cp carries no key, the key already stored under the same alias in the target keystore
      // is reused, so updating a certificate keeps the existing private key.
      if (privkey == null) {
        privkey = (PrivateKey) keyStore.getKey(cp.getAlias(), password.toCharArray());
      }
      // The public key of the first chain certificate must pair with the private key;
      // KeyPairTester is called before anything is written.
      KeyPair kp = new KeyPair(cp.getChain()[0].getPublicKey(), privkey);
      KeyPairTester kpt = new KeyPairTester(kp);
      kpt.checkKeyPair();
      keyStore.setKeyEntry(cp.getAlias(), privkey, password.toCharArray(), cp.getChain());
    } else {
      // The JDK refuses to put a certificate entry over an alias that already holds a key entry;
      // that KeyStoreException is wrapped by updateCertificate.
      keyStore.setCertificateEntry(cp.getAlias(), cp.getCert());
    }
  }

  public Collection<X509CertPlus> readCertificates(final byte[] keystoreAsByteArray, final String type, final String pwd) {
    mandatoryGuard(keystoreAsByteArray,"KeystoreAsByteArray");
    KeyStore keystore = readKeystore(keystoreAsByteArray, type, pwd);
    // Every alias is mapped with the caller's password, which is used both to load the keystore
    // and to recover private keys.
    return Collections.list(aliases(keystore)).stream().map(alias -> mapCertificate(keystore, alias, pwd)).collect(Collectors.toList());
  }

  // the aliases in a keystore
  private Enumeration<String> aliases(final KeyStore keystore) {
    try {
      return keystore.aliases();
    } catch (KeyStoreException ex) {
      throw new KeyStoreOperationException(ex);
    }
  }

  public X509CertPlus readCertificate(final KeyStore keystore, final String alias) {
    mandatoryGuard(keystore,"Keystore");
    mandatoryGuard(alias,"Alias");
    return mapCertificate(keystore, alias, this.password);
  }

  private X509CertPlus mapCertificate(final KeyStore keystore, final String alias, String pwd) {
    try {
      // A key entry becomes its chain together with the recovered private key, and any other entry
      // becomes its single certificate. Any failure, including a failed cast, is wrapped.
      return keystore.isKeyEntry(alias) ? new X509CertPlus(alias, certificates(keystore, alias), (PrivateKey) keystore.getKey(alias, pwd.toCharArray())) : new X509CertPlus(alias, certificate(alias, keystore));
    } catch (Exception ex) {
      throw new KeyStoreOperationException(ex);
    }
  }

  // check validity of a certificate
  public ValidityCheckResult checkCertificateValidity(final String alias, final KeyStore ks) {
    mandatoryGuard(ks,"Keystore");
    mandatoryGuard(alias,"Alias");
    X509Certificate cert = null;
    try {        
      mandatoryGuard(ks,"KeyStore");
      mandatoryGuard(alias,"Alias");
      cert = (X509Certificate) ks.getCertificate(alias);
    } catch (KeyStoreException e) {
    }

    if (cert == null) {
      logger.error("certificate '{}' - could not load private key {} from keystore", alias, alias);
      return null;
    }

    ValidityStatus vs = ValidityStatus.valid;
    ValidityCheckResult vcr = new ValidityCheckResult();
    vcr.firstThreshold = this.thresholdDays;
    vcr.secondThreshold = this.thresholdDays2;
    String msg = "valid";
    Date checkDate = new Date(System.currentTimeMillis() + this.threshold);
    try {
      cert.checkValidity(checkDate);
    } catch (CertificateExpiredException e) {
      vs = ValidityStatus.thresholdExceeded;
      msg = "will be expired on " + checkDate;
    } catch (CertificateNotYetValidException e) {
      // handled below
    }

    checkDate = new Date(System.currentTimeMillis() + this.threshold2);
    try {
      cert.checkValidity(checkDate);
    } catch (CertificateExpiredException e) {
      vs = ValidityStatus.thresholdExceeded2;
      msg = "will be expired on " + checkDate;
    } catch (CertificateNotYetValidException e) {
      // handled below
    }

    try {
      // Run last so that expired and notYetValid take precedence over any threshold status.
      cert.checkValidity();
    } catch (CertificateExpiredException e) {
      vs = ValidityStatus.expired;
      msg = "expired";
    } catch (CertificateNotYetValidException e1) {
      vs = ValidityStatus.notYetValid;
      msg = "is not yet valid";
    }

    logger.debug("certificate '{}' {}", alias, msg);

    vcr.status = vs;
    return vcr;
  }

  // guess type of keystore JKS or PKCS12
  public final String tryGuessKeyStoreType(final byte[] keystoreAsByteArray, final String pwd) {
    mandatoryGuard(keystoreAsByteArray,"KeystoreAsByteArray");
    try {
      try (InputStream infile = new ByteArrayInputStream(keystoreAsByteArray)) {
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(infile, pwd.toCharArray());
        return ks.getType();
      }
    } catch (KeyStoreException ex) {
      throw new KeyStoreOperationException(ex);
    } catch (Exception e) {
      try {
        try (InputStream infile = new ByteArrayInputStream(keystoreAsByteArray)) {
          KeyStore ks = KeyStore.getInstance("PKCS12");
          ks.load(infile, pwd.toCharArray());
          return ks.getType();
        }
      } catch (Exception ex) {
        throw new KeyStoreOperationException(ex);
      }
    }
  }

  /**
   * Copies the key entry and chain of one alias into a new JKS keystore. The new keystore and the
   * key are protected with pwd, or with the instance password when pwd is null.
   */
  public byte[] exportPrivateKeyCertificate(final byte[] keyStoreAsByteArray, final String alias, final String pwd) {
    mandatoryGuard(keyStoreAsByteArray,"KeystoreAsByteArray");
    mandatoryGuard(alias,"Alias");
    try {
      return doExportPrivateKeyCertificate(keyStoreAsByteArray, alias, pwd);
    } catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException ex) {
      throw new KeyStoreOperationException(ex);
    }
  }
  
  private byte[] doExportPrivateKeyCertificate(final byte[] keyStoreAsByteArray, String alias, String pwd) throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, IOException{
    KeyStore ks = readKeystore(keyStoreAsByteArray);

    String newPassword;
    newPassword = password;
    if (pwd != null) {
      newPassword = pwd;
    }
    
    Certificate[] chain = ks.getCertificateChain(alias);

    // The source key is always recovered with the instance password, whatever pwd is.
    Key key = ks.getKey(alias, password.toCharArray());
    
    KeyStore keyStore = KeyStore.getInstance("JKS");
    keyStore.load(null, newPassword.toCharArray());

    keyStore.setKeyEntry(alias, key, newPassword.toCharArray(), chain);
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    keyStore.store(buf, newPassword.toCharArray());
    return buf.toByteArray();
  
  }

  // extract certificate request from keystore
  public byte[] getCertificationRequest(final byte[] keyStoreAsByteArray, final String alias) {
    mandatoryGuard(keyStoreAsByteArray,"KeystoreAsByteArray");
    mandatoryGuard(alias,"Alias");
    try {
      return doCertificationRequest(keyStoreAsByteArray, alias);
    } catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException | OperatorCreationException | IOException ex) {
      throw new KeyStoreOperationException(ex);
    }
  }

  private byte[] doCertificationRequest(final byte[] keyStoreAsByteArray, String alias) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, OperatorCreationException, IOException {
    KeyStore ks = readKeystore(keyStoreAsByteArray);
    PrivateKey privkey = (PrivateKey) ks.getKey(alias, password.toCharArray());
    X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
    X500Name subject = new X500Name(cert.getSubjectX500Principal().toString());
    PKCS10CertificationRequestBuilder requestBuilder = new JcaPKCS10CertificationRequestBuilder(subject, cert.getPublicKey());
    // The signer names the "BC" provider, which must already be registered with Security or the
    // build fails.
    PKCS10CertificationRequest req = requestBuilder.build(new JcaContentSignerBuilder("SHA1withRSA").setProvider("BC").build(privkey));
    return req.getEncoded();
  }
  
  /**
   * Checks only for null; empty arrays and empty strings pass.
   */
  private void mandatoryGuard(final Object value, String name) {
    if (value == null) {
      throw new IllegalArgumentException(name + " is mandatory.");
    }
  }  

  /**
   * Declared as an inner, non-static class, so each instance is tied to a KeystoreTemplate; its
   * package-private constructor limits creation to this package.
   */
  public class KeyStoreOperationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    KeyStoreOperationException(final Throwable throwable) {
      super(throwable);
    }
  }
  
  public enum ValidityStatus {
    valid, notYetValid, thresholdExceeded, thresholdExceeded2, expired
  };

  /**
   * Filled by checkCertificateValidity; the two threshold strings are the configured day counts as
   * read, not the parsed values.
   */
  public static class ValidityCheckResult {

    ValidityStatus status;
    String firstThreshold;
    String secondThreshold;

    public boolean isStatusCritical() {
      // notYetValid and valid are the only statuses that do not count as critical.
      return status == ValidityStatus.thresholdExceeded || status == ValidityStatus.thresholdExceeded2 || status == ValidityStatus.expired;
    }

    public ValidityStatus getStatus() {
      return status;
    }

    public String getFirstThreshold() {
      return firstThreshold;
    }

    public String getSecondThreshold() {
      return secondThreshold;
    }

  }
  
}
