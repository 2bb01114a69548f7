package de.ei.eas2.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads serialized record lists from a ZIP file, one entry per record class, and writes them to
 * the database in batches through the matching Database methods.
 */
public class ImportZip {
	private final Database db = new Database();

	private final Path path;
	private final int batchSize;
	private final boolean truncateTables;

	/**
	 * Maps a record class to the Database method that takes a Collection of that class. It is
	 * filled once in the constructor.
	 */
	private final Map<Class<?>, Method> databaseOperations = new HashMap<>();

	/**
	 * Initializes a new {@code ImportZip} instance that is capable for importing
	 * the specified ZIP file into the database.
	 *
	 * @param path the path to the ZIP file which contains the data that should be
	 *             imported into the database.
	 */
	public ImportZip(final Path path, final int batchSize, final boolean truncateTables) {
		this.path = path;
		this.batchSize = batchSize;
		this.truncateTables = truncateTables;

		// Collects the Database methods that take a single Collection of records,
		// keyed by the record class.
		Arrays.asList(Database.class.getMethods()).stream()
				.filter(m -> m.getParameterTypes().length == 1
						&& m.getParameterTypes()[0].equals(Collection.class) // method has a single Collection argument
						&& m.getReturnType().equals(void.class)
						&& m.getParameterTypes()[0].getGenericInterfaces().length == 1
						&& ((ParameterizedType) m.getGenericParameterTypes()[0]).getActualTypeArguments().length == 1)
				.forEach(m -> {
					// The element type of the Collection parameter becomes the key, so a second
					// such method for the same class replaces the first.
					final Class<?> record = (Class<?>) ((ParameterizedType) m.getGenericParameterTypes()[0])
							.getActualTypeArguments()[0];
					databaseOperations.put(record, m);
				});
	}

	private final Consumer<List<?>> insertConsumer(final Class<?> clazz, final Collection<?> batchList) {
		// Classes without a matching Database method are rejected before anything is invoked.
		if (!databaseOperations.containsKey(clazz)) {
			throw new IllegalArgumentException("No InsertConsumer found for class: " + clazz.getName());
		}
		Method m = databaseOperations.get(clazz);
		try {
			return (Consumer<List<?>>) m.invoke(db, batchList);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Imports all entries from the file specified for this {@code ImportZip}
	 * instance into the EAS database.
	 *
	 * @throws Exception if the file that contains the data to import cannot be read
	 *                   or if some entry within the file cannot be deserialized
	 *                   into a Java object.
	 */
	public final void importAll() throws Exception {
		
		// Runs only when truncateTables is set, and always before the first entry is read.
		if (truncateTables) {
			db.delAllPartners();
			db.delAllCerts();
			db.delAllMailServers();
			db.delAllMultifiles();
			db.delAllTransactions();
			db.delAllAs2Servers();
			db.delAllPgpKeyRingStores();
		}
		
		// Entries are imported in this fixed order, and the ZIP file is opened once per entry.
		processEntry(As2Cert.class);
		processEntry(MailSrv.class);
		processEntry(Partner.class);
		processEntry(PgpKeyRingCollectionStore.class);
		processEntry(As2Server.class);
		processEntry(Transaction.class);
		processEntry(Multifile.class);

		// Reached only if every entry was imported; an exception from any entry propagates past
		// it.
		Database.shutdown();
	}

	private <T> void processEntry(final Class<T> target) throws ClassNotFoundException, IOException {
		// The ZIP entry name must equal the simple class name, e.g. "MailSrv". If no entry has
		// that name, the list is empty.
		final List<T> rows = getEntry(target.getSimpleName());
		importBatch(rows, (List<T> batchList) -> insertConsumer(target, batchList));
	}

	private <T> void importBatch(final List<T> rows, final Consumer<List<T>> databaseOperation) {
		// batchSize must be positive, since zero makes the division throw ArithmeticException.
		int numberOfBatches = (int) Math.ceil(rows.size() / batchSize);
		IntStream.rangeClosed(0, numberOfBatches).forEach(i -> {
			// Example: 250 rows with batchSize 100 give numberOfBatches 2, so i runs from 0 to 2
			// and the batches are rows 0-100, 100-200 and 200-250.
			final int fromIndex = batchSize * i;
			final int toIndex = Math.min(batchSize * (i + 1), rows.size());
			final List<T> batch = rows.subList(fromIndex, toIndex);

			databaseOperation.accept(batch);
		});
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> getEntry(final String name) throws IOException, ClassNotFoundException {
		List<T> result = new ArrayList<>();
		// The archive is scanned from the start, and only the first entry with the matching name
		// is read.
		try (final InputStream is = Files.newInputStream(path); ZipInputStream zipInputStream = new ZipInputStream(is)) {
			for (ZipEntry zipEntry = null; (zipEntry = zipInputStream.getNextEntry()) != null;) {
				if (zipEntry.getName().equals(name)) {
					// Closing this stream also closes the ZIP stream, so the loop must end right
					// after reading.
					try (ObjectInputStream objectInputStream = new ObjectInputStream(zipInputStream)) {
						// Set before readObject, so only classes under de.ei.eas2 and java are
						// admitted and all others are rejected.
						objectInputStream.setObjectInputFilter(
								ObjectInputFilter.Config.createFilter("de.ei.eas2.**;java.**;!*"));
						// Element types are not checked here; a wrong type only fails when the
						// rows are used.
						result = (List<T>) objectInputStream.readObject();
						break;
					}
				}
			}
		}
		return result;
	}
}
