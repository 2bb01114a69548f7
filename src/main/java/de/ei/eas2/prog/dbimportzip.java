/*
 * Command-line tool that imports a database zip file. -file is required, -size sets the insert
 * batch size, and -force empties the tables before inserting. main checks the options and passes
 * them to the constructor, which loads the license, runs ImportZip and exits with status 0.
 */
package de.ei.eas2.prog;

import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.db.ImportZip;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class dbimportzip
{
	private static final String BATCH_SIZE_OPTION = "size";

	private static final String FILE_OPTION = "file";
	private static final String FORCE_OPTION = "force";

	@SuppressWarnings("unused")
	public dbimportzip(final String path, final int batchSize, final boolean truncate)
			throws Exception
	{

		LicenseManager lm = new LicenseManager();
		lm.readLicense("eas2.lic");
		eas2s.setLicman(this, lm);

		Path impfile = Paths.get(path);

		ImportZip importZip = new ImportZip(impfile, batchSize, truncate);
		importZip.importAll();

		System.exit(0);
	}

	public static void main(String[] args) throws Exception
	{
		// create Options object
		Options options = new Options();

		// add file option
		options.addOption(FORCE_OPTION, false, "force overwrite database (truncate tables before insert)");
		options.addOption(FILE_OPTION, true, "zipfile for import");
		options.addOption(BATCH_SIZE_OPTION, true, "batch size for inserts, default: 50, range: [5,1000]");

		CommandLineParser parser = new DefaultParser();
		// parse the command line arguments
		try
		{
			CommandLine line = parser.parse(options, args);

			// validate that file has been set
			if (!line.hasOption(FILE_OPTION))
			{
				System.err.println("File is required.");
				exit(options);
			}
			else
			{
				// Default batch size used when -size is not given.
				int batchSize = 50;
				if (line.hasOption(BATCH_SIZE_OPTION))
				{
					// A non-numeric value throws NumberFormatException, which is not a
					// ParseException, so it leaves main without the usage text.
					batchSize = Integer.parseInt(line.getOptionValue(BATCH_SIZE_OPTION));
					// Both bounds are inclusive: 5 and 1000 are accepted, while 4 or 1001 print
					// usage and exit with status 1.
					if (batchSize < 5 || batchSize > 1000)
					{
						System.err.println("Wrong value for batchsize, range: [5,1000].");
						exit(options);
					}
				}
				// -force takes no value; its presence alone turns on truncation.
				boolean force = line.hasOption(FORCE_OPTION);
				String file = line.getOptionValue(FILE_OPTION);
				new dbimportzip(file, batchSize, force);
			}
		}
		catch (ParseException exp)
		{
			// oops, something went wrong
			System.err.println("Wrong Arguments: " + exp.getMessage());
			exit(options);
		}
	}

	/**
	 * Prints usage for the given options and ends the process with status 1.
	 */
	private static void exit(final Options options)
	{
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("dbimportzip", options);
		System.exit(1);
	}
}
