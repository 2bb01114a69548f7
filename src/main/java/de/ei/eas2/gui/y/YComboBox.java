/*
 * Combo box that remembers the index that was selected before the latest setSelectedIndex call.
 */
package de.ei.eas2.gui.y;

import javax.swing.JComboBox;

public class YComboBox<E> extends JComboBox<E> {

	private int previouslySelectedIndex = -1;
	
	public YComboBox (E[] items) {
		super(items);
	}

	@Override
	public void setSelectedIndex(int anIndex) {
		// Read before the change; stays -1 until this override first runs.
		previouslySelectedIndex = super.getSelectedIndex();
		super.setSelectedIndex(anIndex);
	}

	public int getPreviouslySelectedIndex() {
		return previouslySelectedIndex;
	}

}
