package de.ei.eas2.gui.y;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * YTable whose columns are sized to their header and cell content instead of being squeezed into
 * the visible width; meant to sit in a scroll pane with a horizontal scroll bar.
 */
public class YTableAutoAdjustable
   extends
      YTable
{

   public YTableAutoAdjustable
      (
         final TableModel tm,
         final ListSelectionListener l
      )
   {
      super(tm, l);
      // Without this the table would shrink the columns again to the viewport width.
      setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
   }

   /**
    * Sets every column's preferred width to the widest of its header and its cells as rendered
    * now; to be called again whenever the rows change.
    */
   public void adjustColumns()
   {
      final int spacing = getIntercellSpacing().width;
      for (int col = 0; col < getColumnCount(); col++)
      {
         final TableColumn column = getColumnModel().getColumn(col);
         int width = 0;
         TableCellRenderer headerRenderer = column.getHeaderRenderer();
         if (headerRenderer == null && getTableHeader() != null)
         {
            headerRenderer = getTableHeader().getDefaultRenderer();
         }
         if (headerRenderer != null)
         {
            // Row -1 is passed because the header is not a table cell; it is rendered without
            // selection or focus.
            final Component h = headerRenderer.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, -1, col);
            width = h.getPreferredSize().width;
         }
         // Every row is rendered, so the work grows with rows times columns.
         for (int row = 0; row < getRowCount(); row++)
         {
            // prepareRenderer sets up the component for this cell's value, so its preferred width
            // fits the actual content.
            final Component c = prepareRenderer(getCellRenderer(row, col), row, col);
            width = Math.max(width, c.getPreferredSize().width);
         }
         // Adds the intercell spacing and 2 more pixels, so content 80 wide with spacing 1 gives a
         // preferred width of 83.
         column.setPreferredWidth(width + spacing + 2);
      }
      revalidate();
      repaint();
   }

}
