/*
 * Holds the configured servers as a sorted array and presents them to the table as five columns,
 * with a text colour per connection state. It keeps the file serverlist.conf in the working
 * directory in step with the array. The constructor loads the file and sorts it. Adding and
 * deleting rewrite the file, while replacing a row only re-sorts. testConnection sets a server's
 * state from a login attempt and fires a table-changed event before and after the attempt, so the
 * state column and colours refresh.
 */
package de.ei.eas2.gui.eas2srv;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.gui.y.YAbstractTableModel;
import de.ei.eas2.object.EAS2Srv;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.TableModelEvent;

public class ModelEAS2Srv
extends YAbstractTableModel
{
    /**
     * Static but filled by each constructor, so every model instance shares the headers built by
     * the most recently created one.
     */
    private static String[] colNames = null;
    /**
     * Kept in the servers' natural order, so row indices can shift after an add or a replace.
     */
    private EAS2Srv[] eas2Servers = null;

    MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

    public void storeServerList()
    {
        writeServerList();
    }

    private void writeServerList()
    {
        File file;
        file = new File("serverlist.conf");

        // The file is overwritten with one dumpObject line per server, in current array order; if
        // the file cannot be opened, the error is dropped and the in-memory list stays as it is.
        try (PrintWriter out = new PrintWriter(new FileOutputStream(file)))
        {
            for(EAS2Srv server : eas2Servers)
            {
                out.println(server.dumpObject());
            }
        }
        catch (IOException ignoreMe)
        {
        }
    }

    private void readServerList()
    {
        List<EAS2Srv> serverList = new ArrayList<EAS2Srv>();
        File file;

        file = new File("serverlist.conf");

        // A missing file stops reading; servers loaded before that point are kept and the error is
        // ignored. A line that fails to load is skipped.
        try (BufferedReader in = new BufferedReader(new FileReader(file)))
        {
            for (String line = in.readLine(); line != null;
                    line = in.readLine())
            {
                EAS2Srv server = new EAS2Srv();
                try
                {
                    // Each line is expected in the form writeServerList produces with dumpObject,
                    // so a stored list loads back as the same servers.
                    server.loadObject(line);
                }
                catch (DbObject.LoadObjectException ignoreMe)
                {
                    continue;
                }
                serverList.add(server);
            }
        }
        catch (IOException ignoreMe)
        {
        }

        // Always leaves a non-null array, which is empty when no line loaded.
        eas2Servers = serverList.toArray(new EAS2Srv[0]);
    }

    public ModelEAS2Srv()
    {
        // Header keys are numbered from 1, so column 0 takes its title from key
        // Gui.ModelEAS2Srv.Col.1 and column 4 from Col.5.
        colNames = new String[this.getColumnCount()];

        for (int i = 0; i < this.getColumnCount(); i++)
        {
            colNames[i] = msg.getString("Gui.ModelEAS2Srv.Col." + (i + 1));
        }

        readServerList();

        // Sorting here sets up the order that addEAS2Srv and setEAS2SrvAt keep when they re-sort
        // and search for the new position.
        Arrays.sort(eas2Servers);
    }

    @Override
    public int getColumnCount()
    {
        return 5;
    }

    @Override
    public int getRowCount()
    {
        return eas2Servers.length;
    }

    @Override
    public String getColumnName(int columnIndex)
    {
        return colNames[columnIndex];
    }

    /**
     * Column 4 reports Integer, so the table treats the port as a number; every other index,
     * including unknown ones, reports String.
     */
    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        Class c;

        switch (columnIndex)
        {
        case 0:
        case 1:
        case 2:
        case 3:
            c = String.class;
            break;
        case 4:
            c = Integer.class;
            break;

        default:
            c = String.class;
            break;
        }// switch
        return c;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        EAS2Srv s = eas2Servers[rowIndex];

        switch (columnIndex)
        {
        // A missing instance name or version is returned as an empty string instead of null.
        case 0:
            if (s.getInstanceName() != null)
            {
                return s.getInstanceName();
            }
            return new String();
        case 1:
            if (s.getVersionString() != null)
            {
                return s.getVersionString();
            }
            return new String();
        // Any state other than the four named ones, including UNKOWN and null, reads as unknown.
        case 2:
            if (s.getCurrentState() == EAS2Srv.ServerState.UP)
            {
                return msg.getString("Gui.TabEAS2Srv.EAS2Up");
            }

            if (s.getCurrentState() == EAS2Srv.ServerState.DOWN)
            {
                return msg.getString("Gui.TabEAS2Srv.EAS2Down");
            }

            if (s.getCurrentState() == EAS2Srv.ServerState.PWD_WRONG)
            {
                return msg.getString("Gui.TabEAS2Srv.EAS2PwdWrong");
            }

            if (s.getCurrentState() == EAS2Srv.ServerState.UNSUPPORTED)
            {
                return msg.getString("Gui.TabEAS2Srv.EAS2Unsupported");
            }

            return msg.getString("Gui.TabEAS2Srv.EAS2Unknown");

        case 3:
            return s.getHost();
        case 4:
            return s.getPort();

        default:
            return "?";
        }// switch
    }

    @Override
    public EAS2Srv getValueAt(int index)
    {
        return eas2Servers[index];
    }

    /**
     * Black for UP, red for DOWN, orange for a wrong password and gray for every other state,
     * including UNKOWN and UNSUPPORTED.
     */
    @Override
    public Color getRowForgroundColor(int index)
    {
        EAS2Srv s = eas2Servers[index];

        if (s.getCurrentState() == EAS2Srv.ServerState.UP) return Color.BLACK;

        if (s.getCurrentState() == EAS2Srv.ServerState.DOWN) return Color.RED;

        if (s.getCurrentState() == EAS2Srv.ServerState.PWD_WRONG) return Color.ORANGE;

        return Color.GRAY;
    }

    /**
     * Returns the first row that compares equal to the new server. Because the sort keeps equal
     * elements in their existing order and the new server was appended last, an equal server
     * already in the list is found first, and its row is returned.
     */
    public int addEAS2Srv(EAS2Srv server)
    {
        // create new array with the same length as the old one plus one row
        EAS2Srv[] sa = new EAS2Srv[eas2Servers.length + 1];

        // copy old content
        System.arraycopy(eas2Servers, 0, sa, 0, eas2Servers.length);

        // add new server-object to the end
        sa[eas2Servers.length] = server;

        // sort the new array
        Arrays.sort(sa);

        // set internal EAS2Srv array to the new array
        eas2Servers = sa;

        // store the new table
        storeServerList();

        // get the position where the new server-object is located
        for (int i = 0; i < eas2Servers.length; i++)
        {
            if (eas2Servers[i].compareTo(server) == 0)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces the row, re-sorts and returns the replacement's new row, without rewriting
     * serverlist.conf or firing a table event. For example, replacing row 0 of three with a server
     * that sorts last returns 2.
     */
    public int setEAS2SrvAt(int index, EAS2Srv server)
    {
        eas2Servers[index] = server;

        Arrays.sort(eas2Servers);

        // get the position where the new server-object is located
        for (int i = 0; i < eas2Servers.length; i++)
        {
            if (eas2Servers[i].compareTo(server) == 0)
            {
                return i;
            }
        }
        return -1;
    }

    public int deleteEAS2Srv(int index)
    {
        // Builds an array one shorter and copies the rows before and after index around the gap,
        // so index must name an existing row.
        EAS2Srv[] sa = new EAS2Srv[eas2Servers.length - 1];

        System.arraycopy(eas2Servers, 0, sa, 0, index);
        System.arraycopy(eas2Servers, index + 1, sa, index, eas2Servers.length
                - index - 1);

        eas2Servers = sa;
        storeServerList();
        fireTableChanged(new TableModelEvent(this));

        // Returns the row that now takes the deleted one's place, or the row before it when the
        // last row was deleted. Deleting row 2 of three returns 1, and deleting the only row
        // returns -1.
        if (index < eas2Servers.length) return index;
        return index - 1;
    }

    public void testConnection(EAS2Srv server)
    {
        // The state is reset to UNKOWN and the table refreshed before the login, so the row reads
        // unknown while the attempt runs.
        server.setCurrentState(null, EAS2Srv.ServerState.UNKOWN, null);
        fireTableChanged(new TableModelEvent(this));

        try
        {
            ConnectionFactory.ConfigurationSession cfgSession = ConnectionFactory
                    .loginToConfigServer(server.getHost(), server.getPort(),
                            server.getPasswd());

            // Each failure state stores the session's srvCss with the matching server state and
            // returns; the finally block still fires the refresh.
            if (cfgSession.state == ConnectionFactory.SessionState.WRONG_PASSWORD)
            {
                server.setCurrentState(cfgSession.srvCss,
                        EAS2Srv.ServerState.PWD_WRONG, null);
                return;
            }

            if (cfgSession.state == ConnectionFactory.SessionState.SERVER_NOT_COMPATIBLE)
            {
                server.setCurrentState(cfgSession.srvCss,
                        EAS2Srv.ServerState.UNSUPPORTED, null);
                return;
            }

            if (cfgSession.state == ConnectionFactory.SessionState.EXCEPTION)
            {
                server.setCurrentState(cfgSession.srvCss,
                        EAS2Srv.ServerState.DOWN, null);
                return;
            }

            // A session state that is none of the checked ones and not ESTABLISHED leaves the
            // server at UNKOWN.
            if (cfgSession.state != ConnectionFactory.SessionState.ESTABLISHED) return;

            server.setCurrentState(cfgSession.srvCss, EAS2Srv.ServerState.UP,
                    null);
        }
        finally
        {
            fireTableChanged(new TableModelEvent(this));
        }
    }
}// ModelEAS2Srv
