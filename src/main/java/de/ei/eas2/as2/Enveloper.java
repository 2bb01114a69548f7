/*
 * Builds the raw HTTP header text for outgoing AS2 POST requests and for MDN responses, and also
 * the multipart/report MDN body. Callers first fill the per-message state through the setters
 * (partner, message ids, file name, type, subject). Each http* method then reads that state, takes
 * Content-Length from the byte array it is handed, and returns only the header bytes, which are
 * sent ahead of that payload. Most AS2 requests go through common(), which assembles the shared
 * request line, host, authorization, AS2 and MDN-request headers; httppure and httppuremulti write
 * a shorter header without the AS2 lines. getContType only works after a method that sets contType
 * has run, and createMDN stores the MIC algorithm that later multipart/signed headers use.
 */
package de.ei.eas2.as2;

import de.ei.eas2.common.Constants;
import de.ei.eas2.common.ErrorState;
import de.ei.eas2.common.FileTypeCombo;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Partner;
import de.ei.eas2.tcpip.ProxyConnection;
import de.ei.eas2.threads.sender.item.SendItem;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.util.encoders.Base64;

public class Enveloper
{
	/**
	 * Shared identification text, reused in the Server, User-Agent and Reporting-UA headers.
	 */
	private final static String serverIdentification = "e-integration AS2 Server V " + Constants.APP_VERSION ;
	
    /**
     * Fixed boundary for the multipart/report MDN body; makeMdnBody and the hcntrprt headers both
     * use it, so the body and its Content-Type always agree.
     */
    private final static String boundary="--------=_BOUNDARY";

    /**
     * Header prefixes end just before their value, which callers append together with CRLF.
     */
    private final static String hpostprf="POST ";
    private final static String hprotcol=" HTTP/1.1" ;
    final public static String hackhead="HTTP/1.1 200 OK";
	private final static String hnoservc="HTTP/1.1 503 Service Unavailable" ;
	private final static String hhostadr="Host: " ;
	final public static String hservrnm="Server: " + serverIdentification ;
	final public static String hconncls="Connection: close";
	private final static String husragnt="User-Agent: " + serverIdentification;
	private final static String hdatetim="Date: " ;

	private final static String has2vers="AS2-Version: 1.2" ;
	private final static String hfeature="EDIINT-Features: multiple-attachments, CEM";
    private final static String has2snto="AS2-To: " ;
    private final static String has2from="AS2-From: " ;
    private final static String hsubject="Subject: " ;
    final public static String hclength="Content-Length: " ;
    private final static String hmimever="MIME-Version: 1.0" ;

    private final static String hmessgid="Message-ID: " ;
    private final static String horgmsid="Original-Message-ID: " ;
    private final static String hreprtua="Reporting-UA: "+ serverIdentification ;
    private final static String horgrcpt="Original-Recipient: " ;
    private final static String hfinrcpt="Final-Recipient: " ;

    /**
     * Ends at "filename" so http() can append either "=" or the RFC 5987 extended form "*=".
     */
    private final static String hcontdis="Content-Disposition: attachment; filename" ;
    private final static String hcnttype="Content-type: " ;

    private final static String hcntmime="Content-Type: application/pkcs7-mime; smime-type=enveloped-data; name=smime.p7m";
    private final static String hcntcmpr="Content-Type: application/pkcs7-mime; smime-type=compressed-data; name=smime.p7m";
    private final static String hcntcert="Content-Type: application/pkcs7-mime; smime-type=certs-only; name=smime.p7c";
    private final static String hcnttext="Content-Type: text/plain; charset=us-ascii";
    private final static String hcntdspn="Content-Type: message/disposition-notification";
    private final static String hcntrprt="Content-Type: multipart/report; report-type=disposition-notification; boundary=" ;

    /**
     * The %s is filled with the MIC algorithm by getHeaderContentTypeSigned; the trailing "; "
     * lets callers append "boundary=...".
     */
    private final static String hcntsign="Content-type: multipart/signed; micalg=%s; protocol=\"application/pkcs7-signature\"; ";
    private final static String hcntrltd="Content-type: multipart/related; " ;
    private final static String hcntfrmd="Content-type: multipart/form-data; " ;

    private final static String dispBaseMessage="Disposition: automatic-action/MDN-sent-automatically; " ;
    private final static String dispNotiTo="Disposition-Notification-To: " ;
    /**
     * Ends with "signed-receipt-micalg=optional, " so common() can append the partner's
     * lower-cased MIC algorithm.
     */
    private final static String dispNotiOpts = "Disposition-Notification-Options: signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, ";
    private final static String rcptDelOpt="Receipt-Delivery-Option: " ;
    
    /**
     * Read from properties once per instance; used only to build fallback async MDN URLs in
     * buildAsyncMdnUrl.
     */
    private final String myAs2Host = PropertyReader.getConnHttpHost() ;
    private final String myAs2Port = PropertyReader.getConnHttpPort() ;
    private final String myAs2PortSSL = PropertyReader.getConnHttpsPort() ;
    private final String myAs2Uri = PropertyReader.getConnHttpUri() ;
	/**
	 * Not final because buildAsyncMdnUrl replaces a null property value with a derived URL.
	 */
	private String asyncMdnUrlHttp = PropertyReader.getAsyncMdnUrlHttp() ;
	private String asyncMdnUrlHttps = PropertyReader.getAsyncMdnUrlHttps() ;
	/**
	 * The async flag decides whether common() writes Message-ID for MDN headers; the sync flag
	 * does the same for createMDN and getHttpHeaderForSignedMDN.
	 */
	private final boolean createMessageIdForAsyncMDN = PropertyReader.isCreateMessageIdForAsyncMdn() ;
	private final boolean createMessageIdForSyncMDN = PropertyReader.isCreateMessageIdForSyncMdn() ;

	/**
	 * Per-message state filled by the setters; every instance header method except httpAck and
	 * httpNoService dereferences partner, so it must be set first.
	 */
	private Partner partner=null ;
    private String msgid=null ;
    private String origMsgid=null ;
    private String name=null ;
    private String type=null ;
    private String subject=null ;
    private String micAlgorithm=null ;
    private String[] headerExtension = null ;
    private String contType = null ;
    /**
     * Passed to SendItem.generateMessageId; only the Optional constructor sets it, the String[]
     * constructor leaves it null.
     */
    private Optional<Long> serverId;

    public Enveloper(Optional<Long> serverId) {
    	this.serverId = serverId;
    	buildAsyncMdnUrl() ;
    }
    
    /**
     * Each element of ext is appended verbatim, followed by CRLF, to every header built by
     * common().
     */
    public Enveloper (String[] ext)
    {
    	headerExtension = ext ;
    	buildAsyncMdnUrl() ;
    }

    private void buildAsyncMdnUrl() {
		if (asyncMdnUrlHttp == null) {
			asyncMdnUrlHttp = "http://"+myAs2Host+":"+myAs2Port+myAs2Uri ;
		}
		if (asyncMdnUrlHttps == null) {
			asyncMdnUrlHttps = "https://"+myAs2Host+":"+myAs2PortSSL+myAs2Uri ;
		}
	} ;

    public void setPartner (Partner p) {  this.partner = p ; }
    public void setMsgid(String msgid) { this.msgid = msgid ; }
    public void setOrigMsgid(String origMsgid) { this.origMsgid = origMsgid ; }
    public void setName (String name) {  this.name = name ; }
    public void setType (String type) {  this.type = type ; }
    public void setSubject(String subject) { this.subject=subject ; }
    /**
     * Works for every contType set here because all prefixes, whether spelled "Content-type: " or
     * "Content-Type: ", are 14 characters long.
     */
    public String getContType() { return contType.substring("Content-type: ".length()); }

    /**
     * SimpleDateFormat is not thread-safe, and this single static instance is shared by every
     * Enveloper, so genDateTime formats while holding its lock.
     */
    private static SimpleDateFormat df = new SimpleDateFormat ("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH) ;
    private String genDateTime()
    {
        GregorianCalendar cal = new GregorianCalendar() ;
        synchronized (df) { return df.format(cal.getTime()) ; }
    }

    /**
     * Returns the header lines shared by AS2 requests, ending just before Content-Type, which
     * callers append with the blank line. len is the payload byte count; isMDN drops Subject and
     * all MDN-request headers; requestSignedMdn adds Disposition-Notification-Options.
     */
    private String common(int len, boolean isMDN, boolean requestSignedMdn)
    {
		// Supplies the request URI and extra authorization text, the latter inserted verbatim
		// between Date and AS2-Version.
		ProxyConnection.ProxyConnectionHeaderModifications pchm = ProxyConnection.getHeaderModifications(partner) ;
		String common = hpostprf+ prepareFilteredUri(pchm.getUri()) +hprotcol+"\r\n" 
	                                       + hhostadr + partner.getServer()+":"+partner.getPortno()+"\r\n"
	                                       + httpBasicAuthorization()
		                                   + hconncls+"\r\n"
	                                       + husragnt + "\r\n" 
	                                       + hdatetim + genDateTime() + "\r\n" 
	                                       + pchm.getAuth()
	                                       + has2vers + "\r\n" 
	                                       + hfeature + "\r\n"
	                                       + has2snto + partner.getHisid() + "\r\n"
	                                       + has2from + partner.getMyid() + "\r\n"
	                                       +  hclength + len + "\r\n"
	                                       + hmimever + "\r\n" 
	                                       ;
		// Non-MDN requests always carry Message-ID; MDNs carry it only when
		// createMessageIdForAsyncMDN is set.
		if (!isMDN || createMessageIdForAsyncMDN) {
			common += hmessgid + msgid + "\r\n" ;
		}
		if (headerExtension != null)
		{
			for (int i=0; i < headerExtension.length; i++) common += headerExtension[i]+ "\r\n" ;
		}
		if (!isMDN)
		{
			if (subject != null) common += hsubject + subject + "\r\n" ;
			// Any positive ack mode requests an MDN; Disposition-Notification-To always gets the
			// HTTP URL, whatever the SSL setting.
			if (partner.getAckmode() > 0)
			{
				common += dispNotiTo  ;
			    common += asyncMdnUrlHttp+ "\r\n" ;
			    if (requestSignedMdn) {
			    	common += dispNotiOpts + partner.getMicAlg().toLowerCase() + "\r\n" ;
			    }
			}
			// For asynchronous MDNs the return URL follows the partner's SSL flag: usessl 0
			// selects HTTP, any other value HTTPS.
			if (partner.getAckmode() == Partner.ACK_ASYN) {
				if (partner.getUsessl() == 0)
					common += rcptDelOpt +asyncMdnUrlHttp+ "\r\n" ;
				else	
					common += rcptDelOpt +asyncMdnUrlHttps+ "\r\n" ;
			}
			if (partner.getAckmode() == Partner.ACK_MAIL)
			{
				String mailto = PropertyReader.getMailTo() ;
				// A non-blank partner email replaces the globally configured mail address.
				if (partner.getEmail() != null && !partner.getEmail().trim().isEmpty()) mailto = partner.getEmail() ;
				common += rcptDelOpt + "mailto:" ;
				common += mailto + "\r\n" ;
			}
		}
     return common ;
    }

    /**
     * Header for an unencrypted, unsigned file; the file name and MIME type come from
     * FileTypeCombo built from name and type.
     */
    public byte[] http (byte[] bb)
    {
        int bblen=bb.length ;
        FileTypeCombo ftc = new FileTypeCombo (name, type);
        contType = hcnttype + ftc.getFiletype() ;
        String header = common (bblen, false, false) + hcontdis + (ftc.isRfc5987Encoded() ? "*=" : "=") + "\""+ftc.getFilename()+"\"\r\n"
                                            + contType + "\r\n\r\n" ;
        // getBytes uses the platform default charset.
        return header.getBytes() ;
    }

    /**
     * Header for an S/MIME enveloped payload; whether a signed MDN is requested follows
     * reqSignedMdn.
     */
    public byte []httpcrypt (byte [] bb, boolean reqSignedMdn)
    {
        int bblen=bb.length ;
        contType = hcntmime ;
        String header = common (bblen, false, reqSignedMdn) + contType + "\r\n\r\n" ;
        return header.getBytes() ;
    }

    /**
     * Header for an S/MIME compressed payload; whether a signed MDN is requested follows
     * reqSignedMdn.
     */
    public byte []httpcompress (byte [] bb, boolean reqSignedMdn)
    {
        int bblen=bb.length ;
        contType = hcntcmpr ;
        String header = common (bblen, false, reqSignedMdn) + contType + "\r\n\r\n" ;
        return header.getBytes() ;
    }

    /**
     * Plain HTTP POST header without AS2, MIME-Version or MDN-request lines; contType is left
     * unchanged.
     */
    public byte []httppure (byte [] bb)
    {
		ProxyConnection.ProxyConnectionHeaderModifications pchm = ProxyConnection.getHeaderModifications(partner) ;
		int bblen=bb.length ;
		FileTypeCombo ftc = new FileTypeCombo (name, type);
        String header = hpostprf+ prepareFilteredUri(pchm.getUri()) +hprotcol+"\r\n" 
                                             + hhostadr + partner.getServer()+":"+partner.getPortno()+"\r\n"
                                             + httpBasicAuthorization()
                                             + hconncls+"\r\n"
                                             + husragnt + "\r\n" 
                                             + hdatetim + genDateTime() + "\r\n"
                                             + pchm.getAuth()
                                             + hclength + bblen + "\r\n"
                                             + hcnttype + ftc.getFiletype() + "\r\n\r\n"
                                             ;
        return header.getBytes() ;
    }
    
    /**
     * Returns an empty string unless both user and password are non-null. Example: user "u",
     * password "p" encodes "u:p" as "dTpw".
     */
    private String httpBasicAuthorization() {
    	if (partner.getHttpuser() == null ) return "" ;
    	if (partner.getHttppasswd() == null) return "" ;
    	
    	String authString = partner.getHttpuser()+":"+partner.getHttppasswd() ;
    	byte [] authEncoded = Base64.encode (authString.getBytes());
    	return "Authorization: Basic "+ new String (authEncoded) + "\r\n" ;
		
	}

	/**
	 * Replaces placeholders segment by segment and rejoins with "/". Example: "/as2/<to>" with
	 * hisid "B" splits to ["", "as2", "<to>"] and returns "/as2/B". Blank input or "/" returns
	 * "/".
	 */
	private String prepareFilteredUri (String uri)
    {
    	if (StringUtils.isBlank(uri)) return "/" ;
    	if (uri.trim().equals("/")) return "/" ;
    	
    	String [] parts = uri.split("/") ;
    	 
    	for (int i=0; i < parts.length; i++)
    	{
    		parts[i] = filterUriPart (parts[i]) ;
    	}
    	String res="" ;
    	for (int i=0;i < (parts.length-1); i++)
    	{
    		parts[i] = parts[i] + "/" ;
    		res += parts[i] ;
    	}
    	res += parts[parts.length - 1] ;
    	// String.split drops trailing empty segments, so a trailing slash is restored here.
    	if (uri.endsWith("/")) res += "/" ;
    	
    	
		return res;
	}

	/**
	 * Placeholders are checked in the order <from>, <to>, <name>, <subj>; only the first kind
	 * found is substituted, with all its occurrences in the segment replaced.
	 */
	private String filterUriPart(String part) {
		if (part.contains("<from>")) return part.replace("<from>", partner.getMyid()) ;
		if (part.contains("<to>")) return part.replace("<to>", partner.getHisid()) ;
		if (part.contains("<name>")) return part.replace("<name>", name) ;
		if (part.contains("<subj>")) return part.replace("<subj>", subject) ;
		return part;
	}

	/**
	 * Header for a certs-only S/MIME payload, with the fixed attachment name smime.p7c.
	 */
	public byte []httpcert (byte [] bb)
    {
        int bblen=bb.length ;
        String header = common (bblen, false, false) + hcontdis + "=smime.p7c\r\n" + hcntcert + "\r\n\r\n" ;
        return header.getBytes() ;
    }

    /**
     * Header for a multipart/signed payload; the boundary is read from the payload's first line,
     * and a signed MDN is always requested.
     */
    public byte []httpsig (byte [] bb)
    {
        int bblen=bb.length ;
        String alt_boundary = getBoundary(bb) ;
        contType = getHeaderContentTypeSigned () + "boundary=" + "\"" + alt_boundary + "\"" ;
        String header = common (bblen, false, true) + contType + "\r\n\r\n" ;
        return header.getBytes() ;
    }

	private String getHeaderContentTypeSigned() {
		return String.format (hcntsign, getMicAlgorithmForContentType()) ;
	}

	/**
	 * micAlgorithm is assigned only in createMDN, so an instance that has not built an MDN falls
	 * back to "sha1"; a null partner also gives "sha1".
	 */
	private String getMicAlgorithmForContentType() {
		   // always use sha1 for content type for legacy partners
		if ((partner != null) && (partner.isLegacyMDN()==false)) {
			if(micAlgorithm == null) return "sha1" ;
			return micAlgorithm ;
		}else {
			return "sha1" ;
		}
	}

	/**
	 * Header for a multipart/related payload carrying several files, with the boundary read from
	 * the payload's first line.
	 */
	public byte []httpmultifile (byte [] bb)
    {
        int bblen=bb.length ;
        String alt_boundary = getBoundary(bb) ;
        contType = hcntrltd + "boundary=" + "\"" + alt_boundary + "\"";
        String header = common (bblen, false, false) + contType + "\r\n\r\n" ;
        return header.getBytes() ;
    }

    /**
     * Like httppure, but with a multipart/form-data Content-Type whose boundary is read from the
     * payload's first line.
     */
    public byte []httppuremulti (byte [] bb)
    {
		ProxyConnection.ProxyConnectionHeaderModifications pchm = ProxyConnection.getHeaderModifications(partner) ;
		int bblen=bb.length ;
        String alt_boundary = getBoundary(bb) ;
        contType = hcntfrmd + "boundary=" + "\"" + alt_boundary + "\"";
         String header = hpostprf+ prepareFilteredUri(pchm.getUri())+hprotcol+"\r\n" 					 
        		 						+ hhostadr + partner.getServer()+":"+partner.getPortno()+"\r\n"
        		 					    + httpBasicAuthorization()
                                        + hconncls+"\r\n"
                                        + husragnt + "\r\n" 
                                        + hdatetim + genDateTime() + "\r\n" 
                                        + pchm.getAuth()
                                        + hclength + bblen + "\r\n"
                                        +  contType + "\r\n\r\n" ;

        return header.getBytes() ;
    }

    /**
     * A null msg sends the default body "200 OK"; Content-Length is the string's char count, which
     * matches its byte count only for single-byte text.
     */
    public static byte[] httpAck (String msg)
    {
    	String shortmsg=new String("200 OK").toUpperCase();
    	if (msg != null) shortmsg=msg ;
    	String ack = hackhead + "\r\n"
    			+ hservrnm + "\r\n"
    			+ hconncls + "\r\n"
    			+ hclength + shortmsg.length() + "\r\n\r\n"
    			+ shortmsg ;
    	return ack.getBytes() ;
    }

    public static byte[] httpAck ()
    {
    	return httpAck (null);
    }

    /**
     * Same as httpAck but with status 503 and the default body "503 Service Unavailable".
     */
    public static byte[] httpNoService (String msg)
    {
    	String shortmsg=new String("503 Service Unavailable").toUpperCase();
    	if (msg != null) shortmsg=msg ;
    	String ack = hnoservc + "\r\n"
    			+ hservrnm + "\r\n"
    			+ hconncls + "\r\n"
    			+ hclength + shortmsg.length() + "\r\n\r\n"
    			+ shortmsg ;
		return ack.getBytes() ;
    }

    /**
     * Builds a synchronous MDN. Unsigned, it returns a complete HTTP 200 response with a
     * multipart/report header and the body; signed, it returns only the body, which is then signed
     * and preceded by getHttpHeaderForSignedMDN. micalg is stored for later signed Content-Type
     * headers.
     */
    public byte[] createMDN (ErrorState err, String mic, String micalg, boolean signed)
    {
    	micAlgorithm = micalg ;
        String dispMessage ;
        MDNHelper hlp = new MDNHelper (err, partner) ;
        String disptype = hlp.getDisptype() ;
        String message = hlp.getMessage() ;
        dispMessage = dispBaseMessage + disptype ;
        String micLine = "" ;
        if (signed == true)
        {
        	// The MIC line is written only when signed and mic is non-null; micalg is then
        	// dereferenced and must be non-null.
        	if (mic!= null) micLine = "Received-Content-MIC: " + mic + ", "+micalg.toLowerCase()+"\r\n" ;
        }
	    String body = makeMdnBody (dispMessage, message, micLine) ;

        String pre="" ;

        if (signed == false)
        {
            pre += hackhead + "\r\n"
                    + hservrnm + "\r\n"
                    + hconncls + "\r\n"
                    + hcntrprt + "\"" + boundary +"\"" + "\r\n"
                    + has2vers + "\r\n"
                    + hfeature + "\r\n"
                    + has2from + partner.getMyid() + "\r\n"
                    + has2snto + partner.getHisid() + "\r\n"
                    + hclength + body.length() + "\r\n"
                    ;
            if (createMessageIdForSyncMDN) {
            	pre += hmessgid + newMessageId() + "\r\n" ;
            }
            pre += "\r\n" ;
        }
        return (pre+body).getBytes() ;
    }

    /**
     * Wraps the generated id in angle brackets.
     */
    private String newMessageId() {
		return "<" + SendItem.generateMessageId(serverId) + ">" ;
	}

	/**
	 * HTTP 200 header for a signed synchronous MDN; Content-Length is the signed byte count and
	 * the boundary is read from its first line.
	 */
	public byte[] getHttpHeaderForSignedMDN (byte[] mdn)
    {
    	int bblen=mdn.length;
    	String alt_boundary = getBoundary (mdn) ;

    	String header = hackhead + "\r\n"
                + hservrnm + "\r\n"
                + hconncls + "\r\n"
                + has2vers + "\r\n"
                + hfeature + "\r\n"
                + has2from + partner.getMyid() + "\r\n"
                + has2snto + partner.getHisid() + "\r\n"
                + hclength + bblen + "\r\n"
                ;
    	if (createMessageIdForSyncMDN) {
    		header += hmessgid + newMessageId() + "\r\n" ;
    	}
 		        
    	// The micalg parameter comes from micAlgorithm, so createMDN should have run first on this
    	// instance.
    	header += getHeaderContentTypeSigned() + "boundary=" + "\"" + alt_boundary + "\"" + "\r\n\r\n" ;
    	
    	return header.getBytes() ;
    }

    /**
     * Builds only the body of an asynchronous MDN from data loaded into an MDNFile; signed only
     * controls whether the MIC line is added. The header comes from getHttpHeaderForAsyncMDN or
     * getHttpHeaderForAsyncSignedMDN.
     */
    public byte[] createAsyncMDN(MDNFile mdn, String mic, String micalg, boolean signed)
    {
    	String dispMessage = dispBaseMessage + mdn.getDisptype() ;
        String micLine = "" ;
        if (signed == true)
        {
        	if (mic!= null) micLine = "Received-Content-MIC: " + mic + ", "+micalg.toLowerCase()+"\r\n" ;
        }
	    String body = makeMdnBody (dispMessage, mdn.getMessage(), micLine) ;

    	return body.getBytes() ;
    }

    /**
     * An asynchronous MDN goes out as an AS2 POST built by common() with isMDN true, so no Subject
     * or MDN-request headers are added.
     */
    public byte[] getHttpHeaderForAsyncMDN (byte[] asyncMDN)
    {
    	int bblen=asyncMDN.length;
    	String header = common(bblen, true, false)
	                + hcntrprt + "\"" + boundary +"\"" + "\r\n\r\n" ;

    	return header.getBytes() ;
    }

    /**
     * The signed variant reads the boundary from the signed MDN's first line; the micalg is "sha1"
     * unless createMDN set micAlgorithm on this instance.
     */
    public byte[] getHttpHeaderForAsyncSignedMDN (byte[] asyncMDN)
    {
    	int messageLen=asyncMDN.length;
    	String alt_boundary = getBoundary (asyncMDN) ;
    	String header = common(messageLen, true, false)
    			+ getHeaderContentTypeSigned() 
    			+ "boundary=" + "\"" + alt_boundary + "\"" 
    			+ "\r\n\r\n" ;    	
    	return header.getBytes() ;
    }

    /**
     * Two parts: the human-readable text, then the message/disposition-notification fields.
     * Original- and Final-Recipient both use partner.getMyid(), and the closing delimiter is "--"
     * + boundary + "--".
     */
    public String makeMdnBody(String dispMsg, String txtMsg, String micLine)
    {
        return "--"+boundary+"\r\n"
                +hcnttext + "\r\n\r\n"
                +txtMsg+"\r\n\r\n"
                +"--"+boundary+"\r\n"
                +hcntdspn+"\r\n\r\n"
                +hreprtua+"\r\n"
                +horgrcpt+partner.getMyid()+"\r\n"
                +hfinrcpt+partner.getMyid()+"\r\n"
                +horgmsid+origMsgid+"\r\n"
                +dispMsg+"\r\n"
                +micLine
                +"\r\n--"+boundary+"--\r\n" ;
    }

    // boundary is the first line of the body, without its leading "--"
    public static  String getBoundary(byte[] bb)
    {
    	int pos;
        // Scans from index 2 to the first CR or LF. Example: bytes "--abc\r\n..." stop at pos 5,
        // so new String(bb, 2, 3) gives "abc". The array must contain a CR or LF after index 2.
        for (pos=2; !(bb[pos]==0x0d || bb[pos]==0x0a); pos++) ;
        return new String(bb, 2, pos-2) ;
    }
}
