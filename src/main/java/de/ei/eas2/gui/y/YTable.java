/*
 * Single-selection table that passes selection changes to the listener given at construction. In
 * prepareRenderer it styles each cell: it adds optional tooltip text from a YToolTipTextFactory,
 * applies a per-row foreground colour from the model, and shades alternate rows. Tooltips are
 * YToolTip instances. A YToolTipMouseListener changes the tooltip timing while the mouse is over
 * the table.
 */
package de.ei.eas2.gui.y;

import de.ei.eas2.common.PropertyReader;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class YTable
   extends
      JTable
{
   
   private YToolTipTextFactory tttf = null;
   
   public YTable
      (
         final TableModel tm,
         final ListSelectionListener l
      )
   {
      super(tm);
      setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
      setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      final ListSelectionModel lsm = getSelectionModel();
      lsm.addListSelectionListener(l);
      addMouseListener(new YToolTipMouseListener());
   }
 
   public void setPreferredColumnWidth(final int colIdx, final int width)
   {
      getColumnModel().getColumn(colIdx).setPreferredWidth(width);
   }
   
   /**
    * Setting equal minimum and maximum widths stops both the user and auto-resize from changing
    * this column.
    */
   public void setFixedColumnWidth(final int colIdx, final int width)
   {
      getColumnModel().getColumn(colIdx).setMinWidth(width);
      getColumnModel().getColumn(colIdx).setMaxWidth(width);
   }
 
   public void setToolTipTextFactory(final YToolTipTextFactory tttf)
   {
      this.tttf = tttf;
   }
   
   @Override
   public JToolTip createToolTip()
   {
      return new YToolTip(this);
   }
   
   @Override
   public Component prepareRenderer
      (
         final TableCellRenderer renderer,
         final int rowIndex,
         final int vColIndex
      )
   {
      // The model must be a YAbstractTableModel; any other model makes this cast throw whenever a
      // cell is rendered.
      final YAbstractTableModel model = (YAbstractTableModel) getModel();
      final JComponent c = (JComponent) super.prepareRenderer(renderer, rowIndex, vColIndex);

      if (tttf != null)
      {
         // have the custom tool tip factory supplied text generated
         final Object rowObject = model.getValueAt(rowIndex);
         c.setToolTipText(tttf.createToolTipText(rowObject));
      }

      // Selected cells keep the selection colours already applied by super.prepareRenderer.
      if (isCellSelected(rowIndex, vColIndex))
      {
         // simply return the prepared component
         return c;
      }
      
      // first check for color overrides
      final Color fgc = model.getRowForgroundColor(rowIndex);
      if (fgc != null)
      {
         c.setForeground(fgc);
      }
      else
      {
         // The renderer component is reused across cells, so both colours are always set
         // explicitly; otherwise a colour from the previous cell would carry over.
         c.setForeground(getForeground());
      }
      
      // Odd rows get the configured alternate colour and even rows get the table background; for
      // example, row 3 gives 3 % 2 == 1 and is shaded, while row 4 is not.
      if (rowIndex % 2 == 1)
      {
         c.setBackground(PropertyReader.getAlternateRowsColor());
      }
      else
      {
         c.setBackground(getBackground());
      }
      return c;
   }
   
}
