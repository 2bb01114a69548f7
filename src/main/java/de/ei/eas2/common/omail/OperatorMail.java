package de.ei.eas2.common.omail;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.prog.eas2s;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//
// common superclass for all types of automatic e-AS2
// operator notification mails currently supported
//
public abstract class OperatorMail {

    // logger for this class
    protected static final Logger logger = LoggerFactory
	.getLogger(OperatorMail.class);


    // allowed severity values (only for info, warn, error -- debug
    // is not an option)
    //
    public enum SEVERITY { INFO, WARN, ERROR };


    // this is so we don't have to call the eas2s.isConnectVersion()
    // method every now and then ...
    //
    private static final boolean connectVersion = eas2s.isConnectVersion();



    // helper to build a standard prefix for subjects...
    //
    protected String subjectPrefix(long incidentId, long quno, String custno) {
	
	// A missing instance name still yields a well-formed prefix, so mail filters on the bracket
	// format keep matching.
	String instance = PropertyReader.getEas2InstanceName();
	if ( instance == null ) instance = "undef";
	
	String strIncidentId = "/I:undef";
	// Zero or negative ids count as "no incident", which is why the shorter overloads pass 0.
	if ( incidentId > 0 ) strIncidentId = "/I:" + incidentId;
	
	String strQuno = "/T:undef";
	if ( quno > 0 ) strQuno = "/T:" + quno;
	
	String strCustno = "/C:undef";
	// Example: id 0, quno 17, custno "42" on instance "P1" gives "[E/P1/I:undef/T:17/C:42] ".
	if ( custno != null ) strCustno = "/C:" + custno;

	// for eas2connect we don't need (want) Incident and
	// Customer information in the prefix
	//
	if ( connectVersion ) {
	    // In the connect version the same example becomes "[E/P1/T:17] "; only the transaction
	    // part is kept.
	    strIncidentId = "";
	    strCustno = "";
	}
	
	return "[E/" + instance + strIncidentId + strQuno + strCustno + "] ";
    }


    /**
     * Overloads chain downwards, each filling the missing leading argument with 0 or null.
     */
    protected String subjectPrefix(long quno, String custno) {
	return subjectPrefix(0, quno, custno);
    }

    protected String subjectPrefix(String custno) {
	return subjectPrefix(0, custno);
    }

    protected String subjectPrefix() {
	return subjectPrefix(null);
    }


    /**
     * Returns null only for a null severity, and that case throws in the switch first; unlike
     * subjectPrefix, a missing instance becomes "" and gives "[info/] ".
     */
    protected String subjectPrefixWithSeverity(SEVERITY severity) {
	String prefix = null;
	String instance = PropertyReader.getEas2InstanceName();
	if ( instance == null ) instance = "";
	switch ( severity ) {
	    case INFO:
		prefix = "[info/" + instance + "] ";
		break;
	    case WARN:
		prefix = "[warn/" + instance + "] ";
		break;
	    case ERROR:
		prefix = "[error/" + instance + "] ";
		break;
	}
	return prefix;
    }


    // helper to build standard e-ecc X-Headers...
    //
    protected HashMap<String,String> makeXHeaders(long incidentId, 
	    String incidentStatus, long quno, String tnid, String custno) {

	HashMap<String,String> xHeaders = new HashMap<String, String>();
        
	// Incident, status, customer and system headers are left out in the connect version, matching
	// the subject prefix.
	if ( ! connectVersion ) {	// see comment in previous method...
	    if ( incidentId > 0 ) {
		xHeaders.put("X-ECC-IncidentID", String.valueOf(incidentId));
	    }
	    
	    if ( incidentStatus != null ) {
		xHeaders.put("X-ECC-IncidentStatus", incidentStatus);
	    }

	    if ( custno != null ) {
		xHeaders.put("X-ECC-CompanyNumber", custno);
	    }
	    
	    String instance = PropertyReader.getEas2InstanceName();
	    if ( instance != null ) {
		xHeaders.put("X-ECC-SysID", instance);
	    }
	}
	
	// Transaction and partner headers are added in both versions; an empty map means no extra
	// headers.
	if ( quno > 0 ) {
            xHeaders.put("X-ECC-TaID", String.valueOf(quno));
	}
	
        if ( tnid != null ) {
            xHeaders.put("X-ECC-TNID", tnid);
        }
	
	return xHeaders;
    }


    protected HashMap<String,String> makeXHeaders(long quno,
	    String tnid, String custno) {
	// Passing 0 and null here drops the incident id and status headers.
	return makeXHeaders( 0, null, quno, tnid, custno);
    }


    protected HashMap<String,String> makeXHeaders(String tnid, String custno) {
	return makeXHeaders(0, tnid, custno);
    }


    protected HashMap<String,String> makeXHeaders() {
	return makeXHeaders(null, null);
    }


}
