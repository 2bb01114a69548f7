package de.ei.eas2.gui.admin;

import de.ei.eas2.common.ClientServerSyncer;
import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.gui.y.YColoredTextField;

import java.awt.Container;

import javax.swing.JLabel;
import javax.swing.JPanel;

import se.datadosen.component.RiverLayout;

/**
 * DetailsAdmin shows instance specific details to administrators.
 * 
 */
public final class DetailsAdmin {
	private JPanel panelInfo;
	private YColoredTextField fldInstanceName = null;
	private YColoredTextField fldClientName = null;
	private YColoredTextField fldServerIp = null;
	private YColoredTextField fldServerPort = null;
	private YColoredTextField fldProgVersion = null;
	private YColoredTextField fldProgRevision = null;
	private YColoredTextField fldProtocolVersion = null;
	private YColoredTextField fldSchemaVersion = null;
	private YColoredTextField fldEdition = null;
	private YColoredTextField fldLicenseLimit = null;
	private YColoredTextField fldLicenseHolder = null;
	private YColoredTextField fldLicenseIP = null;
	private YColoredTextField fldLicensePort = null;
	private YColoredTextField fldLicensePartners = null;
	private YColoredTextField fldLicenseHttp = null;
	private YColoredTextField fldLicenseSmtp = null;

	// These values are set in constructor and later used for mapping for display.
	private boolean connectVersion = false;
	private boolean clusterEdition = false;

    private MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

    /**
     * This method initializes DetailsAdmin.
     *
     * @param css The ClientServerSyncer containing the administrative applicable settings.
     * @param cmp The ClientServerSyncer used for comparison.
     */
	public DetailsAdmin(ClientServerSyncer css, ClientServerSyncer cmp) {
		// Defaults to showing server data: instance name, port and license rows are included.
		this(css, cmp, false);
	}
	
    /**
     * This method initializes DetailsAdmin.
     *
     * @param css The ClientServerSyncer containing the settings to display.
     * @param cmp The ClientServerSyncer used for comparison.
     * @param isGuiInfo Are the data of the GUI local instead of Server instance?
     */
	public DetailsAdmin(ClientServerSyncer css, ClientServerSyncer cmp, boolean isGuiInfo) {
		// css is read here and never written, so it must be non-null. Its version getters are also
		// assumed non-null by the equals calls below.
		connectVersion = css.isConnectVersion();
		clusterEdition = css.isClusterEdition();
        
		JLabel lblInstanceName = new JLabel(msg.getString("Gui.DetailsAdmin.InstName"));
		JLabel lblClientName = new JLabel(msg.getString("Gui.DetailsAdmin.ClientName"));
		JLabel lblServerIp = new JLabel(msg.getString("Gui.DetailsAdmin.IPAddress"));
		JLabel lblServerPort = new JLabel(msg.getString("Gui.DetailsAdmin.ConfigPort"));
		JLabel lblProgVersion = new JLabel(msg.getString("Gui.DetailsAdmin.ProgVersion"));
		JLabel lblProgRevision = new JLabel(msg.getString("Gui.DetailsAdmin.ProgRevision"));
		JLabel lblProtocolVersion = new JLabel(msg.getString("Gui.DetailsAdmin.CSProtocol"));
		JLabel lblSchemaVersion = new JLabel(msg.getString("Gui.DetailsAdmin.DBSchema"));
		JLabel lblConnectVersion = new JLabel(msg.getString("Gui.DetailsAdmin.LicenseType"));
		JLabel lblLicenseLimit = new JLabel(msg.getString("Gui.DetailsAdmin.LicenseLimit"));
		JLabel lblLicenseHolder = new JLabel(msg.getString("Gui.DetailsAdmin.LicenseHolder"));
		JLabel lblLicenseIP = new JLabel(msg.getString("Gui.DetailsAdmin.LicenseIP"));
		JLabel lblLicensePort = new JLabel(msg.getString("Gui.DetailsAdmin.LicensePort"));
		JLabel lblLicensePartners = new JLabel(msg.getString("Gui.DetailsAdmin.LicensePartners"));
		JLabel lblLicenseHttp = new JLabel(msg.getString("Gui.DetailsAdmin.LicenseHttp"));
		JLabel lblLicenseSmtp = new JLabel(msg.getString("Gui.DetailsAdmin.LicenseSmtp"));

		fldInstanceName = new YColoredTextField(15);
		fldClientName = new YColoredTextField(15);
		fldServerIp = new YColoredTextField(15);
		fldServerPort = new YColoredTextField(15);
		fldProgVersion = new YColoredTextField(15);
		fldProgRevision = new YColoredTextField(15);
		fldProtocolVersion = new YColoredTextField(15);
		fldSchemaVersion = new YColoredTextField(15);
		fldEdition = new YColoredTextField(15);
		fldLicenseLimit = new YColoredTextField(15);
		fldLicenseHolder = new YColoredTextField(15);
		fldLicenseIP = new YColoredTextField(15);
		fldLicensePort = new YColoredTextField(15);
		fldLicensePartners = new YColoredTextField(15);
		fldLicenseHttp = new YColoredTextField(15);
		fldLicenseSmtp = new YColoredTextField(15);
		
		fldInstanceName.setText(css.getInstanceName());
		// Client name comes from the local properties
		fldClientName.setText(PropertyReader.getEas2GuiClientName());
		fldServerIp.setText(css.getServerIp());
		fldServerPort.setText(css.getServerPort());
		fldProgVersion.setText(css.getProgVersion());
		fldProgRevision.setText(css.getProgRevision());
		fldProtocolVersion.setText(css.getProtocolVersion());
		fldSchemaVersion.setText(css.getSchemaVersion());
		// Later assignments override earlier ones: cluster wins over connect, and connect wins
		// over the enterprise default.
		fldEdition.setText(msg.getString("Gui.DetailsAdmin.Enterprise"));
		if (connectVersion) {
			fldEdition.setText(msg.getString("Gui.DetailsAdmin.Connect"));
		}
		if (clusterEdition) {
			fldEdition.setText(msg.getString("Gui.DetailsAdmin.ClusterEdition"));
		}
		fldLicenseLimit.setText(mapLicenseLimitToText(css.getLicenseLimit()));
		fldLicenseHolder.setText(mapLicenseHolderToText(css.getLicenseHolder()));
		fldLicenseIP.setText(mapLicenseIPToText(css.getLicenseIP()));
		fldLicensePort.setText(mapLicensePortToText(css.getLicensePort()));
		fldLicensePartners.setText(mapLicensePartnersToText(css.getLicensePartners()));
		fldLicenseHttp.setText(mapLicenseProtocolToText(css.isLicenseHttp()));
		fldLicenseSmtp.setText(mapLicenseProtocolToText(css.isLicenseSmtp()));

		// Mark values that differ from the comparison
		if (! css.getProgVersion().equals(cmp.getProgVersion())) {
			fldProgVersion.setWarningColor();
		}
		if (! css.getProgRevision().equals(cmp.getProgRevision())) {
			fldProgRevision.setWarningColor();
		}
		if (! css.getProtocolVersion().equals(cmp.getProtocolVersion())) {
			fldProtocolVersion.setWarningColor();
			// Check for incompatible versions
			// ... depending on who is the server:
			if (isGuiInfo) { // referencing GUI is local
				if (! ClientServerSyncer.areCompatible(css, cmp)) {
					fldProtocolVersion.setErrorColor();
				}
			} else {
				if (! ClientServerSyncer.areCompatible(cmp, css)) {
					fldProtocolVersion.setErrorColor();
				}
			}
		}
		// Schema differences use the same compatibility test as the protocol, not a
		// schema-specific one.
		if (! css.getSchemaVersion().equals(cmp.getSchemaVersion())) {
			fldSchemaVersion.setWarningColor();
			// Check for incompatible versions
			// ... depending on who is the server:
			if (isGuiInfo) { // referencing GUI is local
				if (! ClientServerSyncer.areCompatible(css, cmp)) {
					fldSchemaVersion.setErrorColor();
				}
			} else {
				if (! ClientServerSyncer.areCompatible(cmp, css)) {
					fldSchemaVersion.setErrorColor();
				}
			}
		}
		// colored error, if license check fails
		fldLicenseLimit.setErrorColor(! css.isLicenseLimitOK());
		fldLicenseIP.setErrorColor(! css.isLicenseIPOK());
		fldLicensePort.setErrorColor(! css.isLicensePortOK());

		// UI

		RiverLayout rl = new RiverLayout();
		// A zero vertical gap keeps the many rows compact.
		rl.setVgap(0);
		panelInfo = new JPanel(rl);
		
		// GUI info shows the client name and server info shows the instance name, always in the
		// first row.
		if (! isGuiInfo) {
			panelInfo.add("left", lblInstanceName);
			panelInfo.add("tab", fldInstanceName);
		} else {
			panelInfo.add("left", lblClientName);
			panelInfo.add("tab", fldClientName);
		}
		panelInfo.add("br", lblServerIp);
		panelInfo.add("tab", fldServerIp);
		// The port row, the edition row and all license rows appear only for server data.
		if (! isGuiInfo) {
			panelInfo.add("br", lblServerPort);
			panelInfo.add("tab", fldServerPort);
		}
		panelInfo.add("br", lblProgVersion);
		panelInfo.add("tab", fldProgVersion);
		panelInfo.add("br", lblProgRevision);
		panelInfo.add("tab", fldProgRevision);
		panelInfo.add("br", lblProtocolVersion);
		panelInfo.add("tab", fldProtocolVersion);
		panelInfo.add("br", lblSchemaVersion);
		panelInfo.add("tab", fldSchemaVersion);
		if (! isGuiInfo) {
			panelInfo.add("br", lblConnectVersion);
			panelInfo.add("tab", fldEdition);
			panelInfo.add("br", lblLicenseLimit);
			panelInfo.add("tab", fldLicenseLimit);
			panelInfo.add("br", lblLicenseHolder);
			panelInfo.add("tab", fldLicenseHolder);
			panelInfo.add("br", lblLicenseIP);
			panelInfo.add("tab", fldLicenseIP);
			panelInfo.add("br", lblLicensePort);
			panelInfo.add("tab", fldLicensePort);
			panelInfo.add("br", lblLicensePartners);
			panelInfo.add("tab", fldLicensePartners);
			panelInfo.add("br", lblLicenseHttp);
			panelInfo.add("tab", fldLicenseHttp);
			panelInfo.add("br", lblLicenseSmtp);
			panelInfo.add("tab", fldLicenseSmtp);
		}
	}

    /**
     * Maps a license limit to something more speaking.
     * 
     * @param ll The raw license limit String
     * @return The speaking license limit String
     */
    private String mapLicenseLimitToText(String ll) {
    	// Limit is given as yyyymmdd, 99999999 means unlimited; shown as dd.mm.yyyy
        String unlimited = msg.getString("Gui.DetailsAdmin.LicenseUnlimited");
        String unset = msg.getString("Gui.DetailsAdmin.LicenseUnset");
        
    	// Both a real null and the literal text "null", in any case, count as unset.
    	if (ll == null) return unset;
    	if (ll.equalsIgnoreCase("null")) return unset;
    	if (ll.equals("99999999")) return unlimited;
    	
    	// The digits are reordered to day.month.year, so input 'YYYYMMDD' becomes 'DD.MM.YYYY'.
    	// Input shorter than eight characters makes substring throw.
    	return ll.substring(6, 8) + "." + ll.substring(4, 6) + "." + ll.substring(0, 4);
    }
    
    /**
     * Maps a license IP spec to something more speaking.
     * 
     * @param lip The raw license IP String
     * @return The speaking license IP String
     */
    private String mapLicenseIPToText(String lip) {
    	// *.*.*.* means unlimited
        String unlimited = msg.getString("Gui.DetailsAdmin.LicenseUnlimited");
        String unset = msg.getString("Gui.DetailsAdmin.LicenseUnset");

    	if (lip == null) return unset;
    	if (lip.equalsIgnoreCase("null")) return unset;
    	// Only the exact wildcard pattern counts as unlimited. Partial wildcards are shown
    	// unchanged.
    	if (lip.equals("*.*.*.*")) return unlimited;
    	
    	return lip;
    }
    
    /**
     * Maps a license port spec to something more speaking.
     * 
     * @param lport The raw license port String
     * @return The speaking license port String
     */
    private String mapLicensePortToText(String lport) {
    	// 0 means unlimited
        String unlimited = msg.getString("Gui.DetailsAdmin.LicenseUnlimited");
        String unset = msg.getString("Gui.DetailsAdmin.LicenseUnset");

    	if (lport == null) return unset;
    	if (lport.equalsIgnoreCase("null")) return unset;
    	// Port "0" is shown as unlimited.
    	if (lport.equals("0")) return unlimited;
    	
    	return lport;
    }
    
    /**
     * Maps a number of license partners to something more speaking.
     * 
     * @param lpar The raw Connect number String
     * @return The speaking Connect number String
     */
    private String mapLicensePartnersToText(String lpar) {
    	// 0 means unlimited
        String unlimited = msg.getString("Gui.DetailsAdmin.LicenseUnlimited");
        String unset = msg.getString("Gui.DetailsAdmin.LicenseUnset");

    	if (lpar == null) return unset;
    	if (lpar.equalsIgnoreCase("null")) return unset;
    	// A partner count of "0" is shown as unlimited.
    	if (lpar.equals("0")) return unlimited;
    	
    	return lpar;
    }

    /**
     * Maps a license holder to something more speaking.<br/>
     * 
     * @param lh The raw license holder String
     * @return The speaking license holder String
     */
    private String mapLicenseHolderToText(String lh) {
        String unset = msg.getString("Gui.DetailsAdmin.LicenseUnset");

    	// The connect version always shows the holder as unset, whatever the value.
    	if (connectVersion) return unset;

    	if (lh == null) return unset;
    	if (lh.equalsIgnoreCase("null")) return unset;

    	return lh;
    }
    
    /**
     * Maps a license protocol to something more speaking.
     * 
     * @param lp The raw license protocol boolean
     * @return The speaking availability String
     */
    private String mapLicenseProtocolToText(boolean lp) {
        return lp
                ? msg.getString("Gui.DetailsAdmin.LicenseAvailable")
                : msg.getString("Gui.DetailsAdmin.LicenseUnavailable");
    }

	/**
	 * Returns the panel holding the details.
	 * 
	 * @return a panel
	 */
	public Container getContainer() {
		return panelInfo;
	}
}
