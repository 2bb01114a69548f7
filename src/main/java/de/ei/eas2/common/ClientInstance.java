/*
 * Records one connected GUI client (id, name, mode, address and last access time) and decides from
 * that time whether the client has sat idle longer than a configured number of hours. Instances
 * persist as a tab-separated line through dumpObject and are rebuilt by loadObject, which reads
 * fields in the same order. compareTo orders instances by client id.
 */
package de.ei.eas2.common;

import de.ei.eas2.db.DbObject;

import java.time.Duration;
import java.time.LocalDateTime;

//======================================================================
public class ClientInstance extends DbObject {
    //------------------------------------------------------------------
    // FIXED KNOWLEDGE REGARDING GUI MODES
    //------------------------------------------------------------------
    public static enum Mode {
        ADMIN,
        NORMAL
    }
    
    //------------------------------------------------------------------
    // FIXED KNOWLEDGE REGARING GUI TIME-OUT
    //------------------------------------------------------------------
    private static final String maxIdleTime = PropertyReader.getGuiClientMaxIdle();
    /**
     * The configured value is read as hours: a setting of 8 gives PT8H, which is 28800 seconds. It
     * must be text that Duration.parse accepts, otherwise class initialisation fails.
     */
    private static final Duration maxIdleDuration = Duration.parse("PT" + maxIdleTime + "H");
    
    //------------------------------------------------------------------
    // SHARED MESSAGE OBJECT
    //------------------------------------------------------------------
    protected static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language(), false);
    
    //------------------------------------------------------------------
    // CLIENT PROPERTIES
    //------------------------------------------------------------------
    private String clientId = null;
    private String clientName = null;
    private Mode clientMode = null;
    private String clientIp = null;
    /**
     * Set at construction. Only updateLastAccess and loadObject move it afterwards.
     */
    private LocalDateTime lastAccess = LocalDateTime.now();
    
    //------------------------------------------------------------------
    // GETTERS & SETTERS
    //------------------------------------------------------------------
    public String getClientId() { return clientId; }
    public void setClientId(String clientId) { this.clientId = clientId; }
    
    public String getClientName() { return clientName; }
    public void setClientName(String clientName) { this.clientName = clientName; }
    
    public Mode getClientMode() { return clientMode; }
    public void setClientMode(Mode clientMode) { this.clientMode = clientMode; }
    
    public String getClientIp() { return clientIp; }
    public void setClientIp(String clientIp) { this.clientIp = clientIp; }
    
    public void updateLastAccess() {
        lastAccess = LocalDateTime.now();
    }
    
    //------------------------------------------------------------------
    // IDLE CHECK
    //------------------------------------------------------------------
    public boolean isIdle() {
        // Compares whole seconds and requires strictly more than the limit. With 8 hours, an
        // access 28800 seconds ago is not idle, but one 28801 seconds ago is.
        Duration realDuration = Duration.between(lastAccess, LocalDateTime.now());
        
        return realDuration.getSeconds() > maxIdleDuration.getSeconds();
    }
    
    //------------------------------------------------------------------
    // CONSTRUCTORS
    //------------------------------------------------------------------
    public ClientInstance() {
    }
    
    public ClientInstance(String id) {
        clientId = id;
    }
    
    //------------------------------------------------------------------
    // DATA PERSISTENCY
    //------------------------------------------------------------------
    @Override
    public String dumpObject() {
        // String concatenation writes null fields as the text null. The closing dot keeps
        // String.split in loadObject from dropping empty trailing fields.
        return
            clientId   + "\t" +
            clientName + "\t" +
            clientMode + "\t" +
            clientIp   + "\t" +
            lastAccess + "\t" +
           ".";
    }

    @Override
    public void loadObject(String o) throws LoadObjectException {
        String[] fields = o.split("\t");
        
        // The closing dot and anything after the fifth field are ignored. A line with fewer than
        // five fields fails with LoadObjectException.
        try {
            int i = 0;
            clientId   = nullify(fields[i++]);
            clientName = nullify(fields[i++]);
            // Only the exact text ADMIN restores admin mode. Anything else, including a dumped
            // null, becomes NORMAL.
            clientMode = fields[i++].equals(ClientInstance.Mode.ADMIN.toString())? ClientInstance.Mode.ADMIN : ClientInstance.Mode.NORMAL;
            clientIp   = nullify(fields[i++]);
            lastAccess = LocalDateTime.parse(fields[i++]);
            
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new LoadObjectException(e);
        }
    }
    
    //==================================================================
    // STRING REPRESENTATION & ORDERING
    //==================================================================
    @Override
    public String toString() {
        // Produces text such as " name (ip/label) LA: time ". The localized label from msg appears
        // only for admin clients.
        String res = " " + clientName + " (" + clientIp;
        
        if (clientMode == ClientInstance.Mode.ADMIN) {
            res += "/" + msg.getString("Common.ClientInstance.Mode.Admin");
        }
        
        res += ") LA: " + lastAccess + " ";
        
        
        return res;
    }
    
    @Override
    public int compareTo(DbObject o) {
        // Expects the other object to be a ClientInstance and orders by natural string order of
        // client ids.
        ClientInstance ci = (ClientInstance)o;
        return clientId.compareTo(ci.clientId);
    }
    
}
