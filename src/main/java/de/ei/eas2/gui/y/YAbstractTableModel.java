package de.ei.eas2.gui.y;

import java.awt.Color;

import javax.swing.table.AbstractTableModel;

/**
 * Table model that also exposes whole-row access and a color for each row.
 */
public abstract class YAbstractTableModel extends AbstractTableModel {

	/**
	 * Gets the value at row item.
	 *
	 * @param rowIndex
	 *        the row index
	 * @return the value at
	 */
	public abstract Object getValueAt(int rowIndex);

	/**
	 * Get the foreground color of a row.
	 *
	 * @param row
	 *            the desired row
	 * @return the foreground color
	 */
	public abstract Color getRowForgroundColor(int row);

}
