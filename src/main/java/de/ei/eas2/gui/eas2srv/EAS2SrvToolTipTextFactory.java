/*
 * Builds the HTML tooltip text shown for one server row. createToolTipText casts the row object
 * and hands it to a builder, which places a heading, the server's parameters, a blank line and the
 * inherited help text between the HTML begin and end markers. Every label comes from the inherited
 * msg lookup, and getInstance hands out one shared instance.
 */
package de.ei.eas2.gui.eas2srv;

import de.ei.eas2.gui.y.YToolTipTextFactory;
import de.ei.eas2.object.EAS2Srv;

public class EAS2SrvToolTipTextFactory
extends YToolTipTextFactory
{
    /**
     * Created by the first getInstance call and reused by every later call.
     */
    private static EAS2SrvToolTipTextFactory instance = null;

    public static EAS2SrvToolTipTextFactory getInstance()
    {
        if (instance == null) instance = new EAS2SrvToolTipTextFactory();
        return instance;
    }

    private EAS2SrvToolTipTextFactory()
    {
    }

    @Override
    public String createToolTipText(Object o)
    {
        // The cast expects an EAS2Srv, so callers must pass the server object of the row; any
        // other type throws ClassCastException.
        EAS2Srv srv = (EAS2Srv) o;
        return createToolTipTextForEAS2Srv(srv);
    }

    private String createToolTipTextForEAS2Srv(EAS2Srv srv)
    {
        StringBuilder ttt = new StringBuilder();
        appendHtmlBegin(ttt);
        appendTextHeading(ttt, msg.getString("Gui.ToolTips.EAS2.H.Server"));
        appendEAS2ParameterSet(ttt, srv);
        appendNewLine(ttt);
        appendHelpText(ttt);
        appendHtmlEnd(ttt);
        return ttt.toString();
    }

    private void appendEAS2ParameterSet(StringBuilder sb, EAS2Srv m)
    {
        int port = m.getPort();

        // A stored port of 0 is shown as 30000, so a server saved without a port reads 30000 in
        // the tooltip; the server object itself keeps 0.
        if (port == 0)
        {
            port = 30000;
        }

        appendServerParameterSet(sb, m, port);
    }

    private void appendServerParameterSet(StringBuilder sb, EAS2Srv m, int port)
    {
        // Instance name and version appear only when an instance name is known, followed by a
        // blank line that separates them from the connection fields.
        if (m.getInstanceName() != null)
        {
            appendKeyValuePair(sb, msg.getString("Gui.ToolTips.EAS2.F.Instance"),
                    m.getInstanceName());
            appendKeyValuePair(sb, msg.getString("Gui.ToolTips.EAS2.F.Version"),
                    m.getVersionString());
            appendNewLine(sb);
        }

        appendKeyValuePair(sb, msg.getString("Gui.ToolTips.EAS2.F.Host"),
                m.getHost());
        appendKeyValuePair(sb, msg.getString("Gui.ToolTips.EAS2.F.Port"), port);
        appendNewLine(sb);

        appendKeyValuePair(sb, msg.getString("Gui.ToolTips.EAS2.F.Pwd"), m.getPasswd());
        appendNewLine(sb);

        // At most one of the five state checks matches, so at most one State line is written; a
        // state outside these five writes none.
        if (m.getCurrentState() == EAS2Srv.ServerState.UP)
        {
            appendKeyValuePair(sb, msg.getString("Gui.ToolTips.EAS2.F.State"),
                    msg.getString("Gui.TabEAS2Srv.EAS2Up"));
        }

        if (m.getCurrentState() == EAS2Srv.ServerState.DOWN)
        {
            appendKeyValuePair(sb, msg.getString("Gui.ToolTips.EAS2.F.State"),
                    msg.getString("Gui.TabEAS2Srv.EAS2Down"));
        }

        if (m.getCurrentState() == EAS2Srv.ServerState.PWD_WRONG)
        {
            appendKeyValuePair(sb, msg.getString("Gui.ToolTips.EAS2.F.State"),
                    msg.getString("Gui.TabEAS2Srv.EAS2PwdWrong"));
        }

        if (m.getCurrentState() == EAS2Srv.ServerState.UNKOWN)
        {
            appendKeyValuePair(sb, msg.getString("Gui.ToolTips.EAS2.F.State"),
                    msg.getString("Gui.TabEAS2Srv.EAS2Unknown"));
        }

        if (m.getCurrentState() == EAS2Srv.ServerState.UNSUPPORTED)
        {
            appendKeyValuePair(sb, msg.getString("Gui.ToolTips.EAS2.F.State"),
                    msg.getString("Gui.TabEAS2Srv.EAS2Unsupported"));
        }

        appendNewLine(sb);

        // The server description is shown as the message only for a DOWN server.
        if (m.getCurrentState() == EAS2Srv.ServerState.DOWN)
        {
            appendKeyValuePair(sb, msg.getString("Gui.ToolTips.EAS2.F.Msg"),
                    m.getDescr());
        }

        appendNewLine(sb);
    }
}
