package de.ei.eas2.prog;

import de.ei.eas2.gui.GuiMain;

import java.security.Security;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Program that runs the GUI, passing on the host, port and password
 * given on the command line for the connection to the server. Without -pwd the password is taken
 * from the environment variable EAS2_GUI_PWD, which the launcher sets.
 */
public class gui {
    
	/**
	 * The provider is registered before any option is read, so the GUI code started below can rely
	 * on it.
	 */
	public static void main(String[] args) {
		
		Security.addProvider(new BouncyCastleProvider());		
		
		Options options = new Options();
		options.addOption("host",true,"host name or ip for connection to server");
		options.addOption("port",true,"port number for connection to server");
		options.addOption("pwd", true, "password for connection to server");
		try {
			CommandLineParser parser = new DefaultParser();
			CommandLine cmd = parser.parse( options, args);
			// Options left off the command line are passed on as null, the password unless the
			// environment holds it.
			GuiMain.runGui(
				cmd.getOptionValue("host"),
				cmd.getOptionValue("port"),
				cmd.getOptionValue("pwd", System.getenv("EAS2_GUI_PWD"))
			);
		} catch (ParseException e) {
		    // On a parse error only the usage is printed and the GUI never starts.
		    HelpFormatter formatter = new HelpFormatter();
		    formatter.printHelp( "rungui", options);
		}
		
	}
	
}
