/*
 * Builds the HTML tooltip for a key table row through one lazily created shared instance.
 * createToolTipText casts the row object to PgpKey, then uses inherited append helpers to write a
 * heading, five labelled fields separated by line breaks, a blank line, the help text and the
 * closing HTML.
 */
package de.ei.eas2.gui.pgp;

import de.ei.eas2.crypt.pgp.PgpKey;
import de.ei.eas2.gui.y.YToolTipTextFactory;

/**
 * Factory to create tool tips describing a key.
 */
public class PGPToolTipTextFactory extends YToolTipTextFactory {

    /** Singleton instance. */
    private static PGPToolTipTextFactory ptttf = null;

    
    /**
     * Return the singleton instance.
     */
    public static PGPToolTipTextFactory getInstance() {
        // The instance is created on the first call and reused afterwards.
        if (ptttf == null) {
            ptttf = new PGPToolTipTextFactory();
        }
        return ptttf;
   }
    private PGPToolTipTextFactory() {}    // prevent instantiation from outside

    /**
     * Create tool tip for given key.
     */
    @Override
    public String createToolTipText(final Object o) {
        // Any object that is not a PgpKey throws ClassCastException here.
        PgpKey c = (PgpKey)o;
        return createToolTipTextForKey(c);
    }

    /**
     * HTML for tooltip.
     */
    private String createToolTipTextForKey(final PgpKey k) {
        StringBuilder ttt = new StringBuilder();
        appendHtmlBegin(ttt);
        appendTextHeading(ttt, msg.getString("Gui.ToolTips.Pgp.H.Key"));
        appendKeyValuePair(ttt, msg.getString("Gui.ToolTips.Pgp.F.Name"), k.getName());
        appendNewLine(ttt);
        appendKeyValuePair(ttt, msg.getString("Gui.ToolTips.Pgp.F.Email"), k.getEmail());
        appendNewLine(ttt);
        appendKeyValuePair(ttt, msg.getString("Gui.ToolTips.Pgp.F.Serial"), k.getSerial());
        appendNewLine(ttt);
        appendKeyValuePair(ttt, msg.getString("Gui.ToolTips.Pgp.F.ValidTo"), k.getValidTo());
        appendNewLine(ttt);
        // The secret flag is shown as a localized yes or no from flagToText.
        appendKeyValuePair(ttt, msg.getString("Gui.ToolTips.Pgp.F.Secret"), flagToText(k.isSecret()));
        appendNewLine(ttt);
        // The second line break leaves a blank line between the fields and the help text.
        appendNewLine(ttt);
        appendHelpText(ttt);
        appendHtmlEnd(ttt);
        return ttt.toString();
    }

    /**
     * Get localized Yes/No-string for the passed boolean.
     */
    private String flagToText(final boolean flag) {
        if (flag) {
            return msg.getString("Gui.ToolTips.Cert.V.Yes");
        }
        return msg.getString("Gui.ToolTips.Cert.V.No");
    }
}
