/*
 * Flattens a MIME part tree into a list of leaf parts, each holding decoded bytes and a few
 * headers, and reduces address lists to bare addresses. convMime2BinParts is the entry point.
 * processPart dispatches on content type: it recurses through processMultipart for multiparts and
 * directly for embedded messages, so every leaf becomes one BinaryMailBodyPart in depth-first
 * order. A failure anywhere in that recursion discards the whole result. getCoreMailAddress stands
 * apart and logs bad input instead of throwing.
 */
package de.ei.eas2.as2;

import de.ei.eas2.common.Helper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MimeHelper {
    private static final Logger logger = LoggerFactory.getLogger(MimeHelper.class);
    
    private MimeHelper() {
        // final class - no instantiation required
    }
    
    /**
     * Holds one leaf. Only processPart fills its fields. content and type are always assigned,
     * while name and id may stay null.
     */
    public static class BinaryMailBodyPart {
        protected String name;
        protected String type;
        protected String id;
        protected byte[] content;
        
        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getId() {
            return id;
        }

        public byte[] getContent() {
            return content;
        }
    }

    /**
     * Keeps every exception away from callers. On failure it logs the message, prints the stack
     * trace only when debug logging is on, and returns an empty list, so leaves collected before
     * the failure are lost.
     */
    public static ArrayList<BinaryMailBodyPart> convMime2BinParts(Part part) {
        try {
            return processPart(part);
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
            logger.error("UNEXPECTED MIME CONVERSION ERROR: {}", e.getMessage());
            return new ArrayList<>();
        }
    }
    
    /**
     * The prefix checks lowercase the content type, so Multipart/Mixed still counts as a
     * multipart. Anything that is neither multipart nor message/rfc822 is treated as a leaf.
     */
    private static ArrayList<BinaryMailBodyPart> processPart(Part part) throws MessagingException, IOException {
        logger.debug(part.getClass().getName());       
        
        String contentType = part.getContentType();
        
        if (contentType.toLowerCase().startsWith("multipart/")) {
            return processMultipart((Multipart)part.getContent());
            
        } else if (contentType.toLowerCase().startsWith("message/rfc822")) {
            return processPart((Part)part.getContent());
            
        } else {
            // 1) READ MIME BODY CONTENT
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // getInputStream yields the body with its transfer encoding removed, so content holds
            // decoded bytes. try-with-resources closes the stream even when a read fails.
            try (InputStream in = new BufferedInputStream(part.getInputStream())) {
                int b;
                while ((b = in.read()) != -1) {
                    out.write(b);
                }
            }
            
            // 2) CONSTRUCT BINARY BODY PART & FILL IN ALL "INTERESTING" MIME HEADERS
            BinaryMailBodyPart bmbp = new BinaryMailBodyPart();
            bmbp.content = out.toByteArray();
            try {
                // A MessagingException leaves name null. An UnsupportedEncodingException from
                // decodeText keeps the raw encoded file name, because the assignment above has
                // already happened.
                bmbp.name = part.getFileName();
                if (bmbp.name != null) {
                    bmbp.name = MimeUtility.decodeText(bmbp.name);
                }
            } catch (MessagingException e) {
                // no file name available
            } catch (UnsupportedEncodingException e) {
                // unknown charset, keep the undecoded name
            }
            
            bmbp.type = part.getContentType();
            // A part labelled octet-stream but sent as 7bit is reclassified as text/plain. Only
            // the first Content-Transfer-Encoding value is checked, and this prefix test, unlike
            // the earlier ones, is case-sensitive.
            if (bmbp.type.startsWith("application/octet-stream")) {
                String[] cte = part.getHeader("content-transfer-encoding");
                if (cte != null && cte[0].equalsIgnoreCase("7bit")) {
                    bmbp.type = "text/plain";
                }
            }
            // Only the first Content-ID value is used, passed through Helper.getCoreId.
            String[] ci = part.getHeader("content-id");
            if (ci != null) {
                bmbp.id = Helper.getCoreId(ci[0]);
            }
            
            // 3) RETURN THIS PART
            ArrayList<BinaryMailBodyPart> allParts = new ArrayList<>();
            allParts.add(bmbp);
            return allParts;
        }
    }
    
    private static ArrayList<BinaryMailBodyPart> processMultipart(Multipart multipart) throws MessagingException, IOException {
        logger.debug("{} ({} parts)", multipart.getClass().getName(), multipart.getCount());
        
        ArrayList<BinaryMailBodyPart> allParts = new ArrayList<>();
        for (int i = 0; i < multipart.getCount(); i++) {
            allParts.addAll(processPart(multipart.getBodyPart(i)));
        } 
        
        return allParts;
    }

    /**
     * Parses a comma-separated list and keeps only the address of each entry, dropping display
     * names. On a malformed list, parse throws before result is replaced, so the empty array is
     * returned rather than a partial one.
     */
    public static String[] getCoreMailAddress(String addresses) {
        String[] result = new String[0];
        
        try {
            InternetAddress[] iAddresses = InternetAddress.parse(addresses);
            result = new String[iAddresses.length];
            for (int i = 0; i < iAddresses.length; i++) {
                result[i] = iAddresses[i].getAddress();
            }
        } catch (AddressException e) {
            logger.error("MALFORMED MAIL ADDRESS: [{}]", addresses);
            logger.error("                      : {}", e.getMessage());
        }
        
        return result;
    }

}
