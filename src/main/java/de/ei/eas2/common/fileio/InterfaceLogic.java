/*
 * Decides whether the server or the GUI runs in single, full multi or restricted multi provider
 * mode. It combines the incoming and outgoing interface logic versions ("1" simple, "2" complex,
 * "3" provider only) with the provider mode "SINGLE" or "MULTI". The server versions are read once
 * at class load, while the GUI checks query GuiMain.getSrvCss() on every call. Each receive check
 * builds on the matching send check, so the incoming logic can only narrow what the outgoing logic
 * allows.
 */
package de.ei.eas2.common.fileio;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.prog.eas2s;

public class InterfaceLogic {

    private static final String INTERFACE_LOGIC_SIMPLE = "1";
    private static final String INTERFACE_LOGIC_COMPLEX = "2";
    private static final String INTERFACE_LOGIC_PROVIDER_ONLY = "3";
    /**
     * Read once when the class loads; later property changes are not seen here.
     */
    private static final String interfaceInLogicVersion = PropertyReader.getInterfaceInLogicVersion();
    private static final String interfaceOutLogicVersion = PropertyReader.getInterfaceOutLogicVersion();

    private static boolean isInterfaceInLogicSimple() {
        return INTERFACE_LOGIC_SIMPLE.equals(interfaceInLogicVersion);
    }

    private static boolean isInterfaceInLogicComplex() {
        return INTERFACE_LOGIC_COMPLEX.equals(interfaceInLogicVersion);
    }

    private static boolean isInterfaceInLogicProviderOnly() {
        return INTERFACE_LOGIC_PROVIDER_ONLY.equals(interfaceInLogicVersion);
    }

    private static boolean isInterfaceOutLogicSimple() {
        return INTERFACE_LOGIC_SIMPLE.equals(interfaceOutLogicVersion);
    }

    private static boolean isInterfaceOutLogicComplex() {
        return INTERFACE_LOGIC_COMPLEX.equals(interfaceOutLogicVersion);
    }

    private static boolean isInterfaceOutLogicProviderOnly() {
        return INTERFACE_LOGIC_PROVIDER_ONLY.equals(interfaceOutLogicVersion);
    }

    /**
     * Looks only at the outgoing logic version, not at the license provider mode.
     */
    public static boolean isGuiSingleProviderMode() {
        return INTERFACE_LOGIC_SIMPLE.equals(GuiMain.getSrvCss().getInterfaceOutLogicVersion());
    }

    public static boolean isGuiMultiProviderMode() {
        return "MULTI".equals(GuiMain.getSrvCss().getLicenseProviderMode())
                && (INTERFACE_LOGIC_COMPLEX.equals(GuiMain.getSrvCss().getInterfaceOutLogicVersion())
                    || INTERFACE_LOGIC_PROVIDER_ONLY.equals(GuiMain.getSrvCss().getInterfaceOutLogicVersion())
        );
    }

    public static boolean isGuiRestrictedMultiProviderMode() {
        return "MULTI".equals(GuiMain.getSrvCss().getLicenseProviderMode())
                && INTERFACE_LOGIC_PROVIDER_ONLY.equals(GuiMain.getSrvCss().getInterfaceOutLogicVersion());
    }

    public static boolean isSingleProviderModeForSend() {
        return isInterfaceOutLogicSimple() || "SINGLE".equals(eas2s.getProviderMode());
    }

    /**
     * Example: outgoing "2" with MULTI but incoming "1" is still single provider for receiving.
     */
    public static boolean isSingleProviderModeForRecv() {
        return isInterfaceInLogicSimple() || isSingleProviderModeForSend();
    }

    public static boolean isFullMultiProviderModeForSend() {
        return isInterfaceOutLogicComplex() && "MULTI".equals(eas2s.getProviderMode());
    }

    public static boolean isRestrictedMultiProviderModeForSend() {
        return isInterfaceOutLogicProviderOnly() && "MULTI".equals(eas2s.getProviderMode());
    }

    /**
     * Needs incoming and outgoing "2" plus MULTI; incoming "2" with outgoing "3" and MULTI matches
     * none of the three receive modes.
     */
    public static boolean isFullMultiProviderModeForRecv() {
        return isInterfaceInLogicComplex() && isFullMultiProviderModeForSend();
    }

    public static boolean isRestrictedMultiProviderModeForRecv() {
        return isInterfaceInLogicProviderOnly() && isRestrictedMultiProviderModeForSend();
    }
}
