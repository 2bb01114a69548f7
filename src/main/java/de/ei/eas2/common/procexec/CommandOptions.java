/*
 * Builds the argument array for an external receive command from the configured base command,
 * split on whitespace, plus trailing slots filled from a received file. In res-interface mode the
 * given path is an attribute file: its key/value entries supply transaction id, message id, pid,
 * sender, receiver and part count, and the data file is that path minus its last four characters.
 * Otherwise the pid and provider are the names of the file's parent and grandparent directories.
 * In both modes the last slot holds the data file's absolute path, and the getters expose the
 * values parsed here.
 */
package de.ei.eas2.common.procexec;

import de.ei.eas2.common.KeyValueFile;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.fileio.InterfaceLogic;
import de.ei.eas2.prog.eas2s;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.StringTokenizer;

public class CommandOptions {
    /**
     * Evaluated once when the class loads, so the slot layout and the parse branch are the same
     * for every instance.
     */
    private static final boolean resInterface = PropertyReader.isInterfaceInResFile() || eas2s.isClusterEdition();
    private static final String baseCommand = PropertyReader.getCommandOnReceive();
    private String[] commandComponents = null;

    private Path attributeFile = null;
    private Path dataFile = null;
    
    private long tid = 0;
    private String msgid = null;
    private String provid = null;
    private String pid = null;
    private int parts = 0; 
    

    // Konstruktor für dateizeiliche Schnittstelle und Datentransfersschnittstelle 
    public CommandOptions(Path f) throws IOException {
        initBaseCommandComponents();
        int cclen = commandComponents.length;
        dataFile = f;
        String dfname = f.toAbsolutePath().toString();
        if (resInterface) {
            // Strips the last four characters, e.g. "/in/abc.xyz" becomes "/in/abc", which becomes
            // the data file and the final argument.
            dfname = dfname.substring(0, dfname.length() - 4);
            attributeFile = f;
            dataFile = Paths.get(dfname);
            KeyValueFile res = new KeyValueFile(f);
            // A non-numeric TRANS_ID value makes parseLong throw NumberFormatException out of the
            // constructor.
            tid = Long.parseLong(res.get("TRANS_ID"));
            msgid = res.get("MESSAGE_ID");
            pid = res.get("P_INT_ID");
            parts = res.getCount("FILENAME");

            // The six trailing slots, cclen-6 to cclen-1, match extraOptCount 6; the base command
            // tokens stay in front untouched.
            commandComponents[cclen-6] = pid;
            commandComponents[cclen-5] = res.get("AS2FROM");
            commandComponents[cclen-4] = res.get("AS2TO");
            commandComponents[cclen-3] = msgid;
            commandComponents[cclen-2] = String.valueOf(parts);
        } else {
            pid = f.getParent().toFile().getName();
            provid = f.getParent().getParent().toFile().getName(); 
            // Without full multi-provider mode only two slots were added, so cclen-3 would be a
            // base token; the guard below writes the provider there only when the third slot
            // exists.
            commandComponents[cclen-2] = pid;
            if (InterfaceLogic.isFullMultiProviderModeForRecv())
                commandComponents[cclen-3] = provid;
        }
        commandComponents[cclen-1] = dfname;
    }
    
    /**
     * The array is held per instance and built once for it, so each instance writes its values
     * into its own array.
     */
    private void initBaseCommandComponents() {
        if (commandComponents != null)
            return;
        
        // Two extra slots by default (pid and file name); six in the res interface. Full
        // multi-provider mode uses three outside the res interface.
        int extraOptCount = 2;
        
        // The same two conditions as the constructor's branches, so every slot index written there
        // exists.
        if (resInterface)
            extraOptCount = 6;
        
        else if (InterfaceLogic.isFullMultiProviderModeForRecv())
            extraOptCount = 3;
        
        StringTokenizer st = new StringTokenizer(baseCommand);
        commandComponents = new String[st.countTokens() +  extraOptCount];
        int i = 0;
        while (st.hasMoreTokens())
            commandComponents[i++] = st.nextToken();
    }

    /**
     * Returns this instance's own array, not a copy.
     */
    protected String[] getCommandLine() {
        return commandComponents;
    }

    public Path getAttributeFile() {
        return attributeFile;
    }

    public Path getDataFile() {
        return dataFile;
    }

    public Path getDataFile(int part) {
        // Appends "-" and the part number to the absolute path, e.g. "/in/abc" with part 2 gives
        // "/in/abc-2".
        return Paths.get(dataFile.toAbsolutePath() + "-" + part);
    }

    public long getTid() {
        return tid;
    }

    public String getMsgid() {
        return msgid;
    }

    public String getProvid() {
        return provid;
    }

    public String getPid() {
        return pid;
    }

    public int getParts() {
        return parts;
    }
}
