/*
 * Builds the HTML tooltip for one As2Cert in the certificate list using the appenders inherited
 * from YToolTipTextFactory. getInstance creates one shared instance lazily. The text has an
 * administration part (alias, name, flags) and a certificate part filled from the entry's
 * Eas2Cert, followed by the help text.
 */
package de.ei.eas2.gui.certs;

import de.ei.eas2.crypt.Eas2Cert;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.y.YToolTipTextFactory;

/**
 * ToolTipTexte für die Certificate-Liste. Ladet alle relevanten Informationen zusammen
 */
public class CertsToolTipTextFactory extends YToolTipTextFactory {

    private static CertsToolTipTextFactory ctttf = null;

    /**
     * This is read once, when the shared instance is built, so for the life of the process the
     * Dflt1 and Dflt2 rows are either always included or always left out.
     */
    boolean connectVersion = GuiMain.getSrvCss().isConnectVersion();

    public static CertsToolTipTextFactory getInstance() {
        if (ctttf == null) {
            ctttf = new CertsToolTipTextFactory();
        }
        return ctttf;
    }

    private CertsToolTipTextFactory() {
        super();
    }

    /**
     * Erzeugt den ToolTipText für das übergebene Zertifikat (As2Cert).
     */
    @Override
    public String createToolTipText(final Object o_i) {
        // Any argument that is not an As2Cert fails here with a ClassCastException.
        As2Cert c = (As2Cert) o_i;
        // sonderlocke for certificate
        return createToolTipTextForCertificate(c);
    }

    private String createToolTipTextForCertificate(As2Cert c) {
        StringBuilder ttt = new StringBuilder();

        appendHtmlBegin(ttt);

        appendTextHeading(ttt, this.msg.getString("Gui.ToolTips.Cert.H.Admin"));

        appendKeyValuePair(ttt, this.msg.getString("Gui.ToolTips.Cert.F.Alias"), c.getAlias());
        appendKeyValuePair(ttt, this.msg.getString("Gui.ToolTips.Cert.F.Name"), c.getName());

        appendNewLine(ttt);

        appendKeyValuePair(ttt, this.msg.getString("Gui.ToolTips.Cert.F.Priv"), flagToText(c.getPriv()));
        // In the connect version only the priv flag row is shown.
        if (!this.connectVersion) {
            appendKeyValuePair(ttt, this.msg.getString("Gui.ToolTips.Cert.F.Dflt1"), flagToText(c.getDflt1()));
            appendKeyValuePair(ttt, this.msg.getString("Gui.ToolTips.Cert.F.Dflt2"), flagToText(c.getDflt2()));
        }

        appendNewLine(ttt);

        // ALL THE REST (from certificate content)

        appendTextHeading(ttt, this.msg.getString("Gui.ToolTips.Cert.H.Cert"));

        // With no certificate, the section heading is still written but no fields follow it.
        Eas2Cert cert = c.getCert();
        if (cert != null) {
            appendKeyValuePair(ttt, this.msg.getString("Gui.ToolTips.Cert.F.Subject"), cert.getSubject());
            appendNewLine(ttt);
            appendKeyValuePair(ttt, this.msg.getString("Gui.ToolTips.Cert.F.Issuer"), cert.getIssuer());
            appendNewLine(ttt);


            appendKeyValuePair(ttt, this.msg.getString("Gui.ToolTips.Cert.F.Serial"), cert.getSerial());
            appendNewLine(ttt);

            appendKeyValuePair(ttt, this.msg.getString("Gui.ToolTips.Cert.F.ValidFrom"), cert.getNotBefore());
            appendKeyValuePair(ttt, this.msg.getString("Gui.ToolTips.Cert.F.ValidTo"), cert.getNotAfter());


            appendNewLine(ttt);
            appendNewLine(ttt);
        }

        appendHelpText(ttt);

        appendHtmlEnd(ttt);

        return ttt.toString();
    }

    /**
     * Maps a stored flag to localised text: 0 gives No, and any other value, such as 1 or -1,
     * gives Yes.
     */
    private String flagToText(final int flag_i) {
        if (flag_i == 0) {
            return this.msg.getString("Gui.ToolTips.Cert.V.No");
        } else {
            return this.msg.getString("Gui.ToolTips.Cert.V.Yes");
        }

    }


}
