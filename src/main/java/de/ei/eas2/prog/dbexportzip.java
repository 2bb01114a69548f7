/*
 * Command-line tool that exports the whole database into a zip file. The file is given with the
 * required -file option.
 */
package de.ei.eas2.prog;

import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.db.ExportZip;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class dbexportzip
{
	private static final String FILE_OPTION = "file";

	/**
	 * Loads the license from eas2.lic before exporting. It exits with status 0 when the export
	 * returns, so the constructor never returns normally.
	 */
	@SuppressWarnings("unused")
	public dbexportzip(String path) throws Exception {

		LicenseManager lm = new LicenseManager();
		lm.readLicense("eas2.lic");
		eas2s.setLicman(this, lm);

		Path expfile = Paths.get(path);

		ExportZip exportZip = new ExportZip(expfile);
		exportZip.exportAll();

		System.exit(0);
	}

	public static void main(String[] args) throws Exception {
		// create Options object
		Options options = new Options();

		// add file option
		options.addOption(FILE_OPTION, true, "zipfile for export");

		CommandLineParser parser = new DefaultParser();
		try
		{
			// parse the command line arguments
			CommandLine line = parser.parse(options, args);

			// validate that file has been set
			if (!line.hasOption(FILE_OPTION))
			{
				System.err.println("File is required.");
				exit(options);
			}
			else
			{
				String file = line.getOptionValue(FILE_OPTION);
				new dbexportzip(file);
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
		formatter.printHelp("dbexportzip", options);
		System.exit(1);
	}
}
