/*
 * Shows the stored connection status of one partner as four small monospaced text lines: outgoing,
 * incoming, counters and, in red, an incident line.
 */
package de.ei.eas2.gui.partners;

import de.ei.eas2.db.PartnerStatus;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.datadosen.component.RiverLayout;

public class PanelPartnerStatus extends JPanel {
    JLabel lblLine1 = new JLabel();
    JLabel lblLine2 = new JLabel();
    JLabel lblLine3 = new JLabel();
    JLabel lblLine4 = new JLabel();

    /**
     * Creates the panel and adds 4 labels.
     */
    public PanelPartnerStatus() {
        lblLine1.setForeground(Color.blue);
        lblLine2.setForeground(Color.blue);
        lblLine3.setForeground(Color.blue);
        lblLine4.setForeground(Color.red);
        Font f = lblLine1.getFont();
        // The size comes from the label's default font, reduced by two points, and the same font
        // is shared by all four labels.
        Font small = new Font("Monospaced", Font.PLAIN, f.getSize() - 2);
        lblLine1.setFont(small);
        lblLine2.setFont(small);
        lblLine3.setFont(small);
        lblLine4.setFont(small);
        // Zero gaps and an empty border keep the lines tight against each other.
        setLayout(new RiverLayout(0, 0));
        setBorder(BorderFactory.createEmptyBorder());
        // RiverLayout's "br" constraint starts a new line, so the labels stack vertically in this
        // order.
        add("left", lblLine1);
        add("br", lblLine2);
        add("br", lblLine3);
        add("br", lblLine4);
    }

    /**
     * This method fills in the status data for a single partner.
     */
    public void setValues(PartnerStatus ps) {
        // A null status leaves the text from the previous call unchanged.
        if (ps == null) {
            return;
        }
        lblLine1.setText("out - first conn: " + ps.getFirstConnOutgoing()
            + ", last conn: " + ps.getLastConnOutgoing()
            + ", last sent: " + ps.getLastSent()
            + ", IP: " + ps.getLastOutgoingIP());
        lblLine2.setText("in  - first conn: " + ps.getFirstConnIncoming()
            + ", last conn: " + ps.getLastConnIncoming()
            + ", last rcvd: " + ps.getLastReceived()
            + ", IP: " + ps.getLastIncomingIP());
        lblLine3.setText("counters - conn out: " + ps.getConnCountOutgoing()
            + ", conn in: " + ps.getConnCountIncoming()
            + ", fail out: " + ps.getFailCountOutgoing()
            + " - remote UA: " + ps.getLastUserAgent());
        // The incident line is cleared first, so an earlier partner's incident does not remain
        // when the current partner is not marked down.
        lblLine4.setText("");
        if (ps.getPartnerDown() != 0) {
            lblLine4.setText("incident - id/count: " + ps.getIncidentId() + "/" + ps.getIncidentCount() + ", cause: " + ps.getIncidentCause());
        }
    }
}
