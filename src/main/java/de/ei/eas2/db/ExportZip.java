/*
 * At construction, uses reflection to map each row class to the Database method that selects it. A
 * method qualifies when its name contains "select", it takes a single String, and it returns an
 * IteratorBase subtype. The row class is the return type of that iterator's public next() method.
 * exportAll writes one zip entry per listed class, named after its simple class name, each holding
 * a serialised ArrayList of every row, then shuts the database down.
 */
package de.ei.eas2.db;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Java object serialisation export.
 * 
 * Finds all select(...) methods of {@link Database} returning an IteratorBase and selects all rows.<br>
 * Stores them as Collections which then go into a ZipOutputStream, one entry per class.
 * 
 */
public class ExportZip {

  private static final String NEXT_METHOD_NAME = "next";
  private static final String SELECT_ALL = "1=1";
  private static final String SELECT_ITERATOR_METHOD_PATTERN = "select";
  private final Database db; 
  private final Map<Class<?>, Method> iteratorSuppliers;
  private final Path path;

  public ExportZip(final Path path) {
    this.db = new Database();
    this.iteratorSuppliers = new HashMap<>();
    this.path = path;
    
    Arrays.asList(Database.class.getMethods())
      .stream()
      .filter(method -> {
        // If two qualifying methods yield the same row class, the one met later in getMethods
        // order replaces the earlier one, and that order is not specified.
        return Database.IteratorBase.class.isAssignableFrom(method.getReturnType()) &&
              method.getParameterTypes().length == 1 &&
              method.getParameterTypes()[0].equals(String.class) &&
              method.getName().contains(SELECT_ITERATOR_METHOD_PATTERN);
      })
     .forEach(method -> { iteratorSuppliers.put(this.resultType(method.getReturnType()), method);});

  }
  
  private Database.IteratorBase select(final Class<?> target) {
    if (!this.iteratorSuppliers.containsKey(target)) {
      throw new IllegalArgumentException("No IteratorBase found for class: " + target.getName());
    }
    final Method method = this.iteratorSuppliers.get(target);
    try {
      // Passes "1=1" as the where text so that all rows are selected. Reflection failures,
      // including exceptions thrown by the select method itself, become IllegalStateException.
      return (Database.IteratorBase) method.invoke(this.db, ExportZip.SELECT_ALL);
    } catch ( Exception ex) {
      throw new IllegalStateException(ex);
    }
  }
  
  private Class<?> resultType(final Class<?> iteratorType) {
    try {
      return iteratorType.getMethod(NEXT_METHOD_NAME).getReturnType();
    } catch ( Exception ex) {
      throw new IllegalStateException(ex);
    }
  }
  
  public void exportAll() throws IOException {
    try (final OutputStream os = Files.newOutputStream(this.path); 
         final ZipOutputStream zipOutputStream = new ZipOutputStream(os)) {
      this.export(zipOutputStream, Partner.class);
      this.export(zipOutputStream, As2Cert.class);
      this.export(zipOutputStream, PgpKeyRingCollectionStore.class);
      
      this.export(zipOutputStream, MailSrv.class);
      this.export(zipOutputStream, As2Server.class);
      
      this.export(zipOutputStream, Transaction.class);
      this.export(zipOutputStream, Multifile.class);
    }
    // Skipped if writing any entry throws.
    Database.shutdown();
  }
  @SuppressWarnings("unchecked")
  private <T> void export(final ZipOutputStream zipOutputStream, final Class<T> clazz) throws IOException {
    final ZipEntry zipEntry = new ZipEntry(clazz.getSimpleName());
    zipOutputStream.putNextEntry(zipEntry);
    // A new ObjectOutputStream per entry writes its own stream header, so each entry can be read
    // with its own ObjectInputStream. It is left unclosed, because closing it would also close the
    // zip stream. Every row must be Serializable, or writeObject throws.
    final ObjectOutputStream objectOutputStream = new ObjectOutputStream(zipOutputStream);
    
    try (final Database.IteratorBase pi = this.select(clazz)) {
      final Collection<T> rows = new ArrayList<>();
      T p;
      // The unchecked cast holds because the map is keyed by the return type of next().
      while ((p = (T) pi.next()) != null) {
        rows.add(p);
      }
      objectOutputStream.writeObject(rows);
      
    } finally {
      zipOutputStream.closeEntry();
    }
  }
}
