/*
 * Runs ImportReplace for REPLACE or ImportInsert for INSERTONLY on the given file; a null mode
 * makes the switch throw.
 */
package de.ei.eas2.expimp;

import de.ei.eas2.expimp.imp.ImportInsert;
import de.ei.eas2.expimp.imp.ImportReplace;

import java.nio.file.Path;

public class Import {

	public enum ImportMode { REPLACE, INSERTONLY }

	public Import (ImportMode mode) {
		this.mode = mode;
	}

	ImportMode mode;

	public void importData (Path file) throws Exception {

		switch (mode) {
			case REPLACE:		new ImportReplace().importData(file);
								break;
			case INSERTONLY:	new ImportInsert().importData(file);
								break;
		}
	}
}
