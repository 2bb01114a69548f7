/*
 * Captures the running program's version, protocol and schema generations, license state and
 * instance settings in one snapshot. It also serializes the snapshot to a single tab-separated
 * line and rebuilds it from one. The constructor always fills local version data, but fills
 * license and configuration values only when a license manager exists; otherwise the declared
 * defaults remain. dumpObject and loadObject share one fixed field order that differs from the
 * declaration order, so a new field must go into both at the same position. areCompatible judges a
 * pair of snapshots by protocol major version and generation.
 */
package de.ei.eas2.common;

import de.ei.eas2.config.ConfigDispatcher;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.tcpip.TcpMisc;

//======================================================================
public class ClientServerSyncer extends DbObject {
    //------------------------------------------------------------------
    // CLIENT PROPERTIES
    //------------------------------------------------------------------
    
    // NETWORK
    private String serverIp = null;
    /**
     * Unlike serverIp, which the constructor always fills, the port is set only when a license
     * manager is present.
     */
    private String serverPort = null;
    
    // VERSIONS
    private String progVersion = null;
    /**
     * The constructor always sets the version fields, whatever the license state.
     */
    private String progRevision = null;
    private String protocolVersion = null;
    private String protocolGeneration = null;
    private String schemaVersion = null;
    private String schemaGeneration = null;
    
    // LICENSE
    private boolean connectVersion = false;
    /**
     * Only the license-manager branch of the constructor and loadObject set this, since there is
     * no setter.
     */
    private boolean configOnly = false;    
    private String licenseLimit = null;
    /**
     * The OK flags start false, so a snapshot built without a license manager reports the time
     * limit and IP as not OK.
     */
    private boolean licenseLimitOK = false;
    private String licenseHolder = null;
    private String licenseIP = null;
    private boolean licenseIPOK = false;
    private String licensePort = null;
    /**
     * Starts true, unlike the other OK flags, so without a license manager the port counts as
     * acceptable.
     */
    private boolean licensePortOK = true;
    private String licensePartners = null;
    private boolean licenseHttp = false;
    private boolean licenseSmtp = false;
    private String licensePartnerCcPid = null;
    private String licenseProviderMode = null;
    
    // INSTANCE SETTINGS
    private String instanceName = null;
    /**
     * Starts true, and loadObject also falls back to true when a dump ends before this field.
     */
    private boolean createPartnerEnabled = true;
    private String interfaceOutLogicVersion = null;
    private String timeZoneId = null;
    /**
     * Read back with Integer.valueOf, so a non-numeric dumped value makes loadObject throw
     * LoadObjectException.
     */
    private int offsetUTC = 0;
    
    // INTERFACES
    private boolean secondaryInterfaceActive = false;
    /**
     * These flags stay false unless the license-manager branch reads them from the properties or a
     * dump supplies them.
     */
    private boolean tertiaryInterfaceActive = false;
    private boolean quaternaryInterfaceActive = false;
        
    // SOME SETTINGS A GUI NEEDS TO KNOW ...
    private boolean commandOnReceiveActive = false;
    private boolean guiPolicyOperatorMailMandatory = false;
    private boolean guiPolicyCommandOnReceiveChecked = false;
    private boolean guiPolicyCommandOnReceiveLocked = false;
    private boolean guiPolicyCustomerNumberMandatory = false;
    private boolean exportImportAlwaysActive = false;
    
    // CLUSTER EDITION
    private boolean clusterEdition = false;
    /**
     * The cluster flag and interface names come only from the license-manager branch or a dump.
     * The names may stay null.
     */
    private String primaryInterfaceName = null;
    private String secondaryInterfaceName = null;
    private String primaryRestInterfaceName = null;
    private String secondaryRestInterfaceName = null;
    private String tertiaryRestInterfaceName = null;
    private String quaternaryRestInterfaceName = null;
    
    //------------------------------------------------------------------
    // GETTERS
    //------------------------------------------------------------------
    public String getServerIp() {
        return serverIp;
    }
    
    public String getServerPort() {
        return serverPort;
    }
    
    public String getProgVersion() {
        return progVersion;
    }
    
    public String getProgRevision() {
        return progRevision;
    }
    
    public String getProtocolVersion() {
        return protocolVersion;
    }
    
    public String getProtocolGeneration() {
        return protocolGeneration;
    }
    
    public String getSchemaVersion() {
        return schemaVersion;
    }
    
    public String getSchemaGeneration() {
        return schemaGeneration;
    }
    
    public boolean isConnectVersion() {
        return connectVersion;
    }

    /**
     * Enabling or disabling connect mode also forces HTTP to licensed and SMTP to unlicensed,
     * whatever value is passed.
     */
    public void setConnectVersion(boolean connectVersion) {
        this.connectVersion = connectVersion;
        licenseHttp = true;
        licenseSmtp = false;
    }

    public boolean isClusterEdition() {
        return clusterEdition;
    }
    
    public boolean isConfigOnly() {
        return configOnly;
    }
    
    public String getLicenseLimit() {
        return licenseLimit;
    }
    
    public boolean isLicenseLimitOK() {
        return licenseLimitOK;
    }
    
    public String getLicenseHolder() {
        return licenseHolder;
    }
    
    public String getLicenseIP() {
        return licenseIP;
    }
    
    public boolean isLicenseIPOK() {
        return licenseIPOK;
    }
    
    public String getLicensePort() {
        return licensePort;
    }
    
    public boolean isLicensePortOK() {
        return licensePortOK;
    }
    
    public String getLicensePartners() {
        return licensePartners;
    }
    
    public boolean isLicenseHttp() {
        return licenseHttp;
    }
    
    public boolean isLicenseSmtp() {
        return licenseSmtp;
    }
    
    public String getLicensePartnerCcPid() {
        return licensePartnerCcPid;
    }
    
    public String getLicenseProviderMode() {
        return licenseProviderMode;
    }
    
    public String getInstanceName() {
        return instanceName;
    }
    
    public boolean isCreatePartnerEnabled() {
        return createPartnerEnabled;
    }
    
    public String getInterfaceOutLogicVersion() {
        return interfaceOutLogicVersion;
    }
    
    public String getTimeZoneId() {
        return timeZoneId;
    }
    
    public int getOffsetUTC() {
        return offsetUTC;
    }

    public boolean isSecondaryInterfaceActive() {
        return secondaryInterfaceActive;
    }

    public boolean isTertiaryInterfaceActive() {
        return tertiaryInterfaceActive;
    }

    public boolean isQuaternaryInterfaceActive() {
        return quaternaryInterfaceActive;
    }

    public String getPrimaryInterfaceName() {
        return primaryInterfaceName;
    }

    public String getSecondaryInterfaceName() {
        return secondaryInterfaceName;
    }

    public String getPrimaryRestInterfaceName() {
        return primaryRestInterfaceName;
    }

    public String getSecondaryRestInterfaceName() {
        return secondaryRestInterfaceName;
    }

    public String getTertiaryRestInterfaceName() {
        return tertiaryRestInterfaceName;
    }

    public String getQuaternaryRestInterfaceName() {
        return quaternaryRestInterfaceName;
    }

    public boolean isCommandOnReceiveActive() {
        return commandOnReceiveActive;
    }

    public boolean isGuiPolicyOperatorMailMandatory() {
        return guiPolicyOperatorMailMandatory;
    }

    public boolean isGuiPolicyCommandOnReceiveChecked() {
        return guiPolicyCommandOnReceiveChecked;
    }

    public boolean isGuiPolicyCommandOnReceiveLocked() {
        return guiPolicyCommandOnReceiveLocked;
    }

    public boolean isGuiPolicyCustomerNumberMandatory() {
        return guiPolicyCustomerNumberMandatory;
    }

    public boolean isExportImportAlwaysActive() {
        return exportImportAlwaysActive;
    }

    //------------------------------------------------------------------
    // CONSTRUCTOR (SERVER SETTINGS ONLY IF A LICENSE MANAGER IS PRESENT)
    //------------------------------------------------------------------
    public ClientServerSyncer() {
        boolean serverInfosAreAvailable;
        
        // Whether a license manager exists decides how much gets filled. Without one, only
        // address, versions, time zone and UTC offset are set.
        if (eas2s.getLicenseManager() != null) {
            serverInfosAreAvailable = true;
        } else {
            serverInfosAreAvailable = false;
        }
        
        serverIp = TcpMisc.getLocalIpAddress().getRealAddress();
        progVersion = Constants.APP_VERSION;
        progRevision = Constants.APP_REVISION;
        protocolVersion = ConfigDispatcher.getProtocolVersion();
        protocolGeneration = ConfigDispatcher.getProtocolGeneration();
        schemaVersion = Database.getSchemaVersion();
        schemaGeneration = Database.getSchemaGeneration();
        timeZoneId = Helper.getTimeZoneID();
        offsetUTC = Helper.getUTCOffsetSeconds();
        
        // Every license manager call in this branch depends on the null check above having found
        // one.
        if (serverInfosAreAvailable) {
            serverPort = PropertyReader.getConnConfigPort();
            instanceName = PropertyReader.getEas2InstanceName();
            createPartnerEnabled = PropertyReader.getEas2InstanceCreatePartnerEnabled();
            // Connect and config-only modes come from the program class, not the license manager,
            // yet are also read only in this branch.
            connectVersion = eas2s.isConnectVersion(); 
            configOnly = eas2s.isConfigOnly();       
            licenseLimit = eas2s.getLicenseManager().getLicTimeLimit();
            licenseLimitOK = eas2s.getLicenseManager().isTimeLimitOK();
            licenseHolder = eas2s.getLicenseManager().getLicCompanyName();
            licenseIP = eas2s.getLicenseManager().getLicIPAddress();
            licenseIPOK = eas2s.getLicenseManager().isIPAddressOK();
            licensePort = eas2s.getLicenseManager().getLicPortNo();
            // The port counts as OK when it matches the license or when the license leaves it
            // unrestricted.
            licensePortOK = eas2s.getLicenseManager().isPortNoOK() || eas2s.getLicenseManager().isPortNoUnrestricted();
            licensePartners = eas2s.getLicenseManager().getLicPartners();
            // The license returns these flags as text. Only the exact string 1 enables a
            // transport, and any other value disables it.
            licenseHttp = eas2s.getLicenseManager().getLicHttp().equals("1");
            licenseSmtp = eas2s.getLicenseManager().getLicSmtp().equals("1");
            licensePartnerCcPid = eas2s.getLicenseManager().getLicPartnerCcPid();
            licenseProviderMode = eas2s.getLicenseManager().getLicProviderMode();
            interfaceOutLogicVersion = PropertyReader.getInterfaceOutLogicVersion();
            secondaryInterfaceActive = PropertyReader.isSecondaryInterfaceRootActive();
            tertiaryInterfaceActive = PropertyReader.isTertiaryInterfaceRootActive();
            quaternaryInterfaceActive = PropertyReader.isQuaternaryInterfaceRootActive();
            primaryInterfaceName = PropertyReader.getPrimaryInterfaceName();
            secondaryInterfaceName = PropertyReader.getSecondaryInterfaceName();
            primaryRestInterfaceName = PropertyReader.getPrimaryRestInterfaceName();
            secondaryRestInterfaceName = PropertyReader.getSecondaryRestInterfaceName();
            tertiaryRestInterfaceName = PropertyReader.getTertiaryRestInterfaceName();
            quaternaryRestInterfaceName = PropertyReader.getQuaternaryRestInterfaceName();
            commandOnReceiveActive = PropertyReader.isCommandOnReceiveActive();
            guiPolicyOperatorMailMandatory = PropertyReader.isGuiPolicyOperatorMailMandatory();
            guiPolicyCommandOnReceiveChecked = PropertyReader.isGuiPolicyCommandOnReceiveChecked();
            guiPolicyCommandOnReceiveLocked = PropertyReader.isGuiPolicyCommandOnReceiveLocked();
            guiPolicyCustomerNumberMandatory = PropertyReader.isGuiPolicyCustomerNumberMandatory();
            // The constructor always reports export/import as inactive; only loadObject can set it
            // true.
            exportImportAlwaysActive = false;
            clusterEdition = eas2s.getLicenseManager().isClusterEdition();
        }
    }
    
    //------------------------------------------------------------------
    // DATA PERSISTENCY
    //------------------------------------------------------------------
    @Override
    public String dumpObject() {
        // Index 0 holds the constant tag SYNC, which loadObject skips. Booleans and numbers are
        // written as text and null strings as the text null. The closing dot keeps split from
        // dropping empty trailing fields and lets loadObject recognise dumps without
        // createPartnerEnabled.
        return "SYNC"                                           + "\t" +
               protocolGeneration                               + "\t" +
               schemaGeneration                                 + "\t" +
               connectVersion                                   + "\t" +
               clusterEdition                                   + "\t" +
               configOnly                                       + "\t" +
               schemaVersion                                    + "\t" +
               protocolVersion                                  + "\t" +
               progVersion                                      + "\t" +
               progRevision                                     + "\t" +
               instanceName                                     + "\t" +
               serverIp                                         + "\t" +
               serverPort                                       + "\t" +
               interfaceOutLogicVersion                         + "\t" +
               licenseLimit                                     + "\t" +
               licenseLimitOK                                   + "\t" +
               licenseHolder                                    + "\t" +
               licenseIP                                        + "\t" +
               licenseIPOK                                      + "\t" +
               licensePartners                                  + "\t" +
               licensePort                                      + "\t" +
               licensePortOK                                    + "\t" +
               licenseHttp                                      + "\t" +
               licenseSmtp                                      + "\t" +
               licensePartnerCcPid                              + "\t" +
               licenseProviderMode                              + "\t" +
               timeZoneId                                       + "\t" +
               offsetUTC                                        + "\t" +
               secondaryInterfaceActive                         + "\t" +
               tertiaryInterfaceActive                          + "\t" +
               quaternaryInterfaceActive                        + "\t" +
               commandOnReceiveActive                           + "\t" +
               exportImportAlwaysActive                         + "\t" +
               guiPolicyOperatorMailMandatory                   + "\t" +
               guiPolicyCommandOnReceiveChecked                 + "\t" +
               guiPolicyCommandOnReceiveLocked                  + "\t" +
               guiPolicyCustomerNumberMandatory                 + "\t" +

               primaryInterfaceName                         + "\t" +
               secondaryInterfaceName                         + "\t" +

               primaryRestInterfaceName                         + "\t" +
               secondaryRestInterfaceName                       + "\t" +
               tertiaryRestInterfaceName                        + "\t" +
               quaternaryRestInterfaceName                      + "\t" +
               
               createPartnerEnabled                             + "\t" +
              ".";
    }

    @Override
    public void loadObject(String o) throws LoadObjectException {
        String[] fields = o.split("\t");
        
        try {
            // Starts at 1 to skip the tag, and each i++ must match the same field's position in
            // dumpObject. Boolean.valueOf is true only for the text true, ignoring case, so a
            // dumped null becomes false. Only some string fields go through nullify; the others
            // keep the dumped text as it is.
            int i = 1;
            protocolGeneration = fields[i++];
            schemaGeneration = fields[i++];
            connectVersion = Boolean.valueOf(fields[i++]);
            clusterEdition = Boolean.valueOf(fields[i++]);
            configOnly = Boolean.valueOf(fields[i++]);
            schemaVersion = fields[i++];
            protocolVersion = fields[i++];
            progVersion = fields[i++];
            progRevision = fields[i++];
            instanceName = nullify(fields[i++]);
            serverIp = fields[i++];
            serverPort = fields[i++];
            interfaceOutLogicVersion = nullify(fields[i++]);
            licenseLimit = fields[i++];
            licenseLimitOK = Boolean.valueOf(fields[i++]);
            licenseHolder = fields[i++];
            licenseIP = fields[i++];
            licenseIPOK = Boolean.valueOf(fields[i++]);
            licensePartners = fields[i++];
            licensePort = fields[i++];
            licensePortOK = Boolean.valueOf(fields[i++]);
            licenseHttp = Boolean.valueOf(fields[i++]);
            licenseSmtp = Boolean.valueOf(fields[i++]);
            licensePartnerCcPid = fields[i++];
            licenseProviderMode = fields[i++];
            timeZoneId = fields[i++];
            offsetUTC = Integer.valueOf(fields[i++]);
            secondaryInterfaceActive = Boolean.valueOf(fields[i++]);
            tertiaryInterfaceActive = Boolean.valueOf(fields[i++]);
            quaternaryInterfaceActive = Boolean.valueOf(fields[i++]);
            commandOnReceiveActive = Boolean.valueOf(fields[i++]);
            exportImportAlwaysActive = Boolean.valueOf(fields[i++]);
            guiPolicyOperatorMailMandatory = Boolean.valueOf(fields[i++]);
            guiPolicyCommandOnReceiveChecked = Boolean.valueOf(fields[i++]);
            guiPolicyCommandOnReceiveLocked = Boolean.valueOf(fields[i++]);
            guiPolicyCustomerNumberMandatory = Boolean.valueOf(fields[i++]);
            primaryInterfaceName = nullify(fields[i++]);
            secondaryInterfaceName = nullify(fields[i++]);
            primaryRestInterfaceName = nullify(fields[i++]);
            secondaryRestInterfaceName = nullify(fields[i++]);
            tertiaryRestInterfaceName = nullify(fields[i++]);
            // After this read, i is 43. A current dump has createPartnerEnabled at 43 and the dot
            // at 44, so its length is 45: since 44 >= 45 is false, the value is read. An older
            // dump has the dot at 43 and length 44: since 44 >= 44 is true, the default true is
            // used.
            quaternaryRestInterfaceName = nullify(fields[i++]);
            // older dumps end before this field, default to enabled
            createPartnerEnabled = (i + 1 >= fields.length) ? true : Boolean.valueOf(fields[i++]);

        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            throw new LoadObjectException(e);
        }
    }
    
    //==================================================================
    // COMPATIBILITY CHECK CLIENT VS. SERVER
    //==================================================================
    @Override
    public int compareTo(DbObject o) {
        // Always returns 1, so no two snapshots ever compare as equal. Compatibility is decided by
        // areCompatible instead.
        return 1; // unequal anytime
    }
    
    /**
     * Both protocol versions need a numeric part before the first dot, and both generations must
     * be plain integers, otherwise parseInt throws. For example, GUI 10.2 with generation 5
     * against server 9.1 with generation 4 passes, while the same GUI against server generation 6
     * fails.
     */
    public static boolean areCompatible(ClientServerSyncer gui, ClientServerSyncer server) {
        // Splitting on the dot keeps the text before the first dot, so 9.4.1 gives 9, and a
        // version without a dot is used whole.
        String guiMajorVersion = gui.protocolVersion.split("\\.")[0];
        String serverMajorVersion = server.protocolVersion.split("\\.")[0];
        
        int guiMV = Integer.parseInt(guiMajorVersion);
        int serverMV = Integer.parseInt(serverMajorVersion);
        
        int guiGen = Integer.parseInt(gui.protocolGeneration);
        int serverGen = Integer.parseInt(server.protocolGeneration);
        
        if (guiMV < 9) {
            return false;
        }
        
        if (serverMV < 9) {
            return false;
        }
        
        // An equal generation is enough. Only a GUI generation older than the server's is
        // rejected.
        if (guiGen < serverGen) {
            return false;
        }
        
        return true;
    }
    
    //==================================================================
    // STRING REPRESENTATION
    //==================================================================
    @Override
    public String toString() {
        // The text form is only the program version. All other fields appear only in dumpObject.
        return progVersion;
    }

}
