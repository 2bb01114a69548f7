package de.ei.eas2.gui.y;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import se.datadosen.component.RiverLayout;

/**
 * Two sorted lists whose items move between the sides through the arrow buttons. E must be
 * Comparable so the lists can be sorted.
 */
public class YDoubleListChooser<E extends Comparable<? super E>> extends JPanel implements ActionListener {

	@SuppressWarnings("hiding")
	public enum SetMode {

		/**
		 * Don't affect other side: setting the content of one side leaves the
		 * content of the other side unchanged.
		 * <p>
		 * Side left: A, B<br>
		 * Side right: A, B, C
		 */
		DONT_AFFECT_OTHER_SIDE,

		/**
		 * Remove from other side: if you have A, B, C both left and right and then you
		 * add B to the left, you only get A and C on the right.
		 * <p>
		 * Side left: A, B<br>
		 * Side right: C
		 */
		REMOVE_FROM_OTHER_SIDE

	};

	// Models
	private ModelList modelLeft = new ModelList();
	private ModelList modelRight = new ModelList();

	// Lists
	private JList<E> listLeft = new JList<>(modelLeft);
	private JList<E> listRight = new JList<>(modelRight);

	// Scrollpanes
	private JScrollPane scrollPaneLeft = new JScrollPane(listLeft);
	private JScrollPane scrollPaneRight = new JScrollPane(listRight);

	// Navigation buttons to move between lists
	private JButton btnShiftLeft = new JButton(UTF8.leftArrow());
	private JButton btnShiftRight = new JButton(UTF8.rightArrow());

	// Subpanels
	private JPanel leftPanel = new JPanel(new RiverLayout());
	private JPanel rightPanel = new JPanel(new RiverLayout());
	private JPanel midPanel = new YSubPanel();

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		leftPanel.setEnabled(enabled);
		rightPanel.setEnabled(enabled);
		midPanel.setEnabled(enabled);
		listLeft.setEnabled(enabled);
		listRight.setEnabled(enabled);
		btnShiftLeft.setEnabled(enabled);
		btnShiftRight.setEnabled(enabled);
	}

	public YDoubleListChooser(List<E> leftContent, List<E> rightContent) {
		this(leftContent, rightContent, 200, 125);
	}

	public YDoubleListChooser(List<E> leftContent, List<E> rightContent, int width, int height) {

		// Put lists into scroll panes and configure them
		scrollPaneLeft.setPreferredSize(new Dimension(width, height));
		scrollPaneRight.setPreferredSize(new Dimension(width, height));

		// Configure buttons
		btnShiftLeft.addActionListener(this);
		btnShiftRight.addActionListener(this);
		// actionPerformed tells the buttons apart by these names. Renaming one disables its
		// button.
		btnShiftLeft.setName("LEFT");
		btnShiftRight.setName("RIGHT");

		// Add content to models
		modelLeft.addItems(leftContent);
		// Items are neither copied nor checked for duplicates. An item can appear on both sides or
		// twice on one side.
		modelRight.addItems(rightContent);

		// Complete layout
		setLayout(new RiverLayout());
		leftPanel.setBorder(BorderFactory.createTitledBorder(""));
		leftPanel.add("left", scrollPaneLeft);
		rightPanel.setBorder(BorderFactory.createTitledBorder(""));
		rightPanel.add("left", scrollPaneRight);
		midPanel.add("left", btnShiftLeft);
		midPanel.add("br", btnShiftRight);
		add("left", leftPanel);
		add("tab", midPanel);
		add("tab", rightPanel);
		setBorder(BorderFactory.createTitledBorder(""));
	}

	public void setBorderTitle(String title) {
		setBorder(BorderFactory.createTitledBorder(title));
	}

	public void setLeftBorderTitle(String title) {
		leftPanel.setBorder(BorderFactory.createTitledBorder(title));
	}

	public void setRightBorderTitle(String title) {
		rightPanel.setBorder(BorderFactory.createTitledBorder(title));
	}

	public void setLeftContent(List<E> content) {
		setLeftContent(content, SetMode.DONT_AFFECT_OTHER_SIDE);
	}

	public void setLeftContent(List<E> content, SetMode mode) {
		modelLeft.reset();
		modelLeft.addItems(content);
		// removeAll drops every equal occurrence, so duplicates disappear too.
		if (mode == SetMode.REMOVE_FROM_OTHER_SIDE) modelRight.removeItems(content);
	}

	public void setRightContent(List<E> content) {
		setRightContent(content, SetMode.DONT_AFFECT_OTHER_SIDE);
	}

	public void setRightContent(List<E> content, SetMode mode) {
		modelRight.reset();
		modelRight.addItems(content);
		if (mode == SetMode.REMOVE_FROM_OTHER_SIDE) modelLeft.removeItems(content);
	}

	public List<E> getLeftContent() {
		return modelLeft.getContent();
	}

	public List<E> getRightContent() {
		return modelRight.getContent();
	}

	public class ModelList extends AbstractListModel<E> {

		private ArrayList<E> content = new ArrayList<>();

		@Override
		public int getSize() {
			return content.size();
		}

		@Override
		public E getElementAt(int index) {
			return content.get(index);
		}

		protected void addItems(List<E> items) {
			content.addAll(items);
			Collections.sort(content);
			// The event range 0..0 covers only the first row, even though the whole list has
			// changed.
			fireContentsChanged(this, 0, 0);
		}

		protected void removeItems(List<E> items) {
			content.removeAll(items);
			Collections.sort(content);
			fireContentsChanged(this, 0, 0);
		}

		protected void reset() {
			content.clear();
			fireContentsChanged(this, 0, 0);
		}

		protected List<E> getContent() {
			// Returns a copy of the list. Changes made by the caller do not affect the model.
			return new ArrayList<>(content);
		}

	};

	/**
	 * Moves one or more selected items from the right list to the left one and
	 * clears selection on both lists afterwards.
	 */
	private void moveSelectedItemsFromRightToLeft() {
		List<E> selectedItems = listRight.getSelectedValuesList();
		// The items are added before they are removed. Without a selection, both calls do nothing.
		modelLeft.addItems(selectedItems);
		modelRight.removeItems(selectedItems);
		listLeft.clearSelection();
		listRight.clearSelection();
	}

	/**
	 * Moves one or more selected items from the left list to the right one and
	 * clears selection on both lists afterwards.
	 */
	private void moveSelectedItemsFromLeftToRight() {
		List<E> selectedItems = listLeft.getSelectedValuesList();
		modelRight.addItems(selectedItems);
		modelLeft.removeItems(selectedItems);
		listLeft.clearSelection();
		listRight.clearSelection();
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		// Get side to move from
		JComponent c = (JComponent) e.getSource();
		// A component without a name throws a NullPointerException in this switch.
		switch (c.getName()) {
			case "LEFT":
				moveSelectedItemsFromRightToLeft();
				break;
			case "RIGHT":
				moveSelectedItemsFromLeftToRight();
				break;
		}

	}

}
