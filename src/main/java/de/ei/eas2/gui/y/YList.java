/*
 * List that hands out a YToolTip for hover tips instead of the default tooltip.
 */
package de.ei.eas2.gui.y;

import javax.swing.JList;
import javax.swing.JToolTip;
import javax.swing.ListModel;

public class YList<E> extends JList<E> {

	public YList(ListModel<E> lm) {
		super(lm);
	}

	// Uses the custom tooltip.
	@Override
	public JToolTip createToolTip() {
		return new YToolTip(this);
	}
	
}
