/*
 * Holds the data of a stored MDN file for createAsyncMDN: disposition type, text message, error
 * flag and original message id. Until loadFile runs the values are "processed", an empty message,
 * false and null. loadFile reads optional leading "msgid:", "error:" and "warning:" lines in that
 * order, then treats all remaining lines as the message text.
 */
package de.ei.eas2.as2;

import de.ei.eas2.common.Helper;
import de.ei.eas2.common.PropertyReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

public class MDNFile
{
    private String disptype;
    private String message;
    private boolean disperror;
    private String msgid;
    
    public MDNFile (){
    	disptype = "processed" ;
    	message = "" ;
    	disperror = false ;
    	msgid = null ;
    }

    public String getDisptype() { return disptype; }
    public String getMessage() { return message; }
    public boolean isDisperror() { return disperror; }
    public String getMsgid() { return msgid; }

    /**
     * Example: lines "msgid: X", "error: bad", "text" give msgid "X", disptype "failed/error:
     * bad", disperror true and message "text\r\n"; a following "warning: w" line would extend
     * disptype to "failed/error: bad/warning: w". Read errors are caught, leaving the fields as
     * far as reading got.
     */
    public void loadFile (Path f)
    {
    	// Stays this marker when the file has no leading msgid: line.
    	msgid = "##unkown##" ;
    	String infEncoding = PropertyReader.getInfFileEncoding() ;
    	Charset charset = Helper.getCharsetForName (infEncoding) ;
        try (BufferedReader in = Files.newBufferedReader(f, charset) )
        {
            if (in.ready())
            {
                String line = in.readLine();
		if (line.startsWith("msgid:"))
                {
                    msgid = line.substring(6).trim() ;
                    if (in.ready()) line = in.readLine();
                }
                if (line.startsWith("error:"))
                {
                    disptype = "failed/" + line;
                    disperror = true;
                    if (in.ready()) line = in.readLine();
                }
                if (line.startsWith("warning:"))
                {
                    disptype = disptype + "/" + line;
                    if (in.ready()) line = in.readLine();
                }
                // The first line that matched none of the prefixes starts the message; each line
                // is stored with CRLF.
                message = message + line + "\r\n";
            }
            while (in.ready())
            {
                String line = in.readLine();
                message = message + line + "\r\n";
            }
        }catch (IOException ioe) {} ;
    }
}
