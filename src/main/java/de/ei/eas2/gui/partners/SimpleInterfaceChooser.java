package de.ei.eas2.gui.partners;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.InterfaceUsage;
import de.ei.eas2.gui.GuiMain;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A simple combo box of checkboxes.
 */
public class SimpleInterfaceChooser extends JComboBox<JCheckBox> implements InterfaceUsage {

	private static final long serialVersionUID = 1L;

	protected final static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

	/**
	 * Holds the six checkboxes of one chooser instance; the fields are assigned by
	 * buildCheckBoxArray.
	 */
	private static class CheckBoxes {
		JCheckBox primaryCheckBox;
		JCheckBox secondaryCheckBox;
		JCheckBox primaryRestCheckBox;
		JCheckBox secondaryRestCheckBox;
		JCheckBox tertiaryRestCheckBox;
		JCheckBox quaternaryRestCheckBox;

		public CheckBoxes() {}
	};
	
	// The pointers to this chooser's checkboxes.
	private final CheckBoxes allCheckBoxes;
	/**
	 * A non-null name from the server settings takes precedence over the localized default text
	 * below.
	 */
	private static final String i18nPrimaryOverride = GuiMain.getSrvCss().getPrimaryInterfaceName();
	private static final String i18nSecondaryOverride = GuiMain.getSrvCss().getSecondaryInterfaceName();
	private static final String i18nPrimaryRestOverride = GuiMain.getSrvCss().getPrimaryRestInterfaceName();
	private static final String i18nSecondaryRestOverride = GuiMain.getSrvCss().getSecondaryRestInterfaceName();
	private static final String i18nTertiaryRestOverride = GuiMain.getSrvCss().getTertiaryRestInterfaceName();
	private static final String i18nQuaternaryRestOverride = GuiMain.getSrvCss().getQuaternaryRestInterfaceName();

	// I18n texts
	private static final String i18nPrimary = (i18nPrimaryOverride != null) ? i18nPrimaryOverride : msg.getString("Gui.DetailsPartners.Interface.Primary");
	private static final String i18nSecondary = (i18nSecondaryOverride != null) ? i18nSecondaryOverride : msg.getString("Gui.DetailsPartners.Interface.Secondary");
	private static final String i18nPrimaryRest = (i18nPrimaryRestOverride != null) ? i18nPrimaryRestOverride : msg.getString("Gui.DetailsPartners.Interface.PrimaryRest");
	private static final String i18nSecondaryRest = (i18nSecondaryRestOverride != null) ? i18nSecondaryRestOverride : msg.getString("Gui.DetailsPartners.Interface.SecondaryRest");
	private static final String i18nTertiaryRest = (i18nTertiaryRestOverride != null) ? i18nTertiaryRestOverride : msg.getString("Gui.DetailsPartners.Interface.TertiaryRest");
	private static final String i18nQuaternaryRest = (i18nQuaternaryRestOverride != null) ? i18nQuaternaryRestOverride : msg.getString("Gui.DetailsPartners.Interface.QuaternaryRest");
	
	// whether the Chooser will include REST interfaces
	private final boolean includeRestInterfaces;
	
	// whether third and quaternary REST interface are active
	private static final boolean tertiaryRestInterfaceActive = GuiMain.getSrvCss().isTertiaryInterfaceActive();
	private static final boolean quaternaryRestInterfaceActive = GuiMain.getSrvCss().isQuaternaryInterfaceActive();
	
	/**
	 * Constructor.
	 * @param includeRestInterfaces whether the REST interfaces are offered
	 */
	public SimpleInterfaceChooser(boolean includeRestInterfaces) {
		this(includeRestInterfaces, new CheckBoxes());
	}

	private SimpleInterfaceChooser(boolean includeRestInterfaces, CheckBoxes checkBoxes) {
		// The checkbox array is built before the instance exists, so it must come from a static
		// helper; the helper fills the checkbox holder that this chooser then keeps.
		super(buildCheckBoxArray(includeRestInterfaces, checkBoxes));
		this.allCheckBoxes = checkBoxes;
		this.includeRestInterfaces = includeRestInterfaces;
		setAlternateRenderer();
	}
	
	/**
	 * Build the checkboxes of one chooser into the given holder.
	 * Then create an array of these checkboxes to be passed to the constructor.
	 * @param includeRestInterfaces whether the REST interfaces are offered
	 * @param allCheckBoxes the holder receiving the new checkboxes
	 * @return an array of checkboxes
	 */
	private static JCheckBox[] buildCheckBoxArray(boolean includeRestInterfaces, CheckBoxes allCheckBoxes) {
	  ArrayList<JCheckBox> checkBoxes = new ArrayList<>();
	  // Every construction creates fresh checkboxes in its own holder, so each chooser's getters
	  // and setInterfaceUsage act on the boxes it displays.
	  allCheckBoxes.primaryCheckBox = new JCheckBox(i18nPrimary);
	  allCheckBoxes.secondaryCheckBox = new JCheckBox(i18nSecondary);
	  allCheckBoxes.primaryRestCheckBox = new JCheckBox(i18nPrimaryRest);
	  allCheckBoxes.secondaryRestCheckBox = new JCheckBox(i18nSecondaryRest);
	  allCheckBoxes.tertiaryRestCheckBox = new JCheckBox(i18nTertiaryRest);
	  allCheckBoxes.quaternaryRestCheckBox = new JCheckBox(i18nQuaternaryRest);
	  checkBoxes.add(allCheckBoxes.primaryCheckBox);
	  checkBoxes.add(allCheckBoxes.secondaryCheckBox);
	  // Without REST interfaces only the first two boxes are listed, yet all six still exist and
	  // keep a selected state that the getters report.
	  if (includeRestInterfaces) {
		  checkBoxes.add(allCheckBoxes.primaryRestCheckBox);
		  checkBoxes.add(allCheckBoxes.secondaryRestCheckBox);
		  if (tertiaryRestInterfaceActive)
			  checkBoxes.add(allCheckBoxes.tertiaryRestCheckBox);
		  if (quaternaryRestInterfaceActive)
			  checkBoxes.add(allCheckBoxes.quaternaryRestCheckBox);
	  }
	  // A new chooser always starts with only the primary interface checked; all other boxes start
	  // unchecked because they were just created.
	  allCheckBoxes.primaryCheckBox.setSelected(true);
	  JCheckBox[] checkBoxArray = new JCheckBox[checkBoxes.size()];
	  return checkBoxes.toArray(checkBoxArray);
	}

	/**
	 * Set the checked states from the given interface usage.
	 * @param iu the interface usage to show
	 */
	public void setInterfaceUsage(final InterfaceUsage iu) {
		// Any non-zero value counts as used; the getters below always return exactly 0 or 1.
		allCheckBoxes.primaryCheckBox.setSelected(isTrue(iu.getPrimaryInterfaceUsed()));
		allCheckBoxes.secondaryCheckBox.setSelected(isTrue(iu.getSecondaryInterfaceUsed()));
		allCheckBoxes.primaryRestCheckBox.setSelected(isTrue(iu.getPrimaryRestInterfaceUsed()));
		allCheckBoxes.secondaryRestCheckBox.setSelected(isTrue(iu.getSecondaryRestInterfaceUsed()));
		allCheckBoxes.tertiaryRestCheckBox.setSelected(isTrue(iu.getTertiaryRestInterfaceUsed()));
		allCheckBoxes.quaternaryRestCheckBox.setSelected(isTrue(iu.getQuaternaryRestInterfaceUsed()));
	}
	
	/**
	 * @param i integer
	 * @return true if != 0
	 */
	private boolean isTrue(final int i) {
		return i != 0;
	}
	
	// InterfaceUsage
	
	@Override
	public int getPrimaryInterfaceUsed() {
		return integer(allCheckBoxes.primaryCheckBox.isSelected());
	}

	@Override
	public int getSecondaryInterfaceUsed() {
		return integer(allCheckBoxes.secondaryCheckBox.isSelected());
	}

	@Override
	public int getPrimaryRestInterfaceUsed() {
		return integer(allCheckBoxes.primaryRestCheckBox.isSelected());
	}

	@Override
	public int getSecondaryRestInterfaceUsed() {
		return integer(allCheckBoxes.secondaryRestCheckBox.isSelected());
	}

	@Override
	public int getTertiaryRestInterfaceUsed() {
		return integer(allCheckBoxes.tertiaryRestCheckBox.isSelected());
	}

	@Override
	public int getQuaternaryRestInterfaceUsed() {
		return integer(allCheckBoxes.quaternaryRestCheckBox.isSelected());
	}

	// end InterfaceUsage
	
	/**
	 * @param b a boolean
	 * @return 0 if false, 1 if true
	 */
	private int integer(final boolean b) {
		return b ? 1 : 0;
	}
	
	/**
	 * @return a string with a comma separated list of all selected interfaces
	 */
	public final String getSelection() {
		StringBuffer result = new StringBuffer();
		if (allCheckBoxes.primaryCheckBox.isSelected()) append(result, i18nPrimary);
		if (allCheckBoxes.secondaryCheckBox.isSelected()) append(result, i18nSecondary);
		// With REST interfaces hidden, a checked REST box is shown as "!" so a selection the user
		// cannot see still appears in the summary.
		if (allCheckBoxes.primaryRestCheckBox.isSelected()) append(result, includeRestInterfaces ? i18nPrimaryRest : "!");
		if (allCheckBoxes.secondaryRestCheckBox.isSelected()) append(result, includeRestInterfaces ? i18nSecondaryRest : "!");
		if (allCheckBoxes.tertiaryRestCheckBox.isSelected()) append(result, includeRestInterfaces ? i18nTertiaryRest : "!");
		if (allCheckBoxes.quaternaryRestCheckBox.isSelected()) append(result, includeRestInterfaces ? i18nQuaternaryRest : "!");
		return result.toString();
	}
	
	/**
	 * @param sb a string buffer
	 * @param s a string
	 */
	private void append(final StringBuffer sb, final String s) {
		// Separator goes only between entries, e.g. primary and secondary checked gives "Primary,
		// Secondary"; nothing checked gives an empty string.
		if (sb.length() > 0) sb.append(", ");
		sb.append(s);
	}
	
	/**
	 * Override default ListCellRenderer to get the alternate color mechanism.
	 */
	private void setAlternateRenderer() {
		setRenderer(new ComboBoxRenderer());
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) { itemSelected(); }
		});
	}
			
	/**
	 * Checkbox in combo selected. Toggle its checked state.
	 */
	void itemSelected() {
		// A combo box action fires on each pick, so choosing an entry flips its checkbox; picking
		// the same entry twice returns it to its old state.
		JCheckBox jcb = (JCheckBox)getSelectedItem();
		jcb.setSelected(! jcb.isSelected());
	}

	/**
	 * Renderer for check boxes in list.
	 */
	class ComboBoxRenderer implements ListCellRenderer<JCheckBox> {
		
		/**
		 * Constructor.
		 */
		public ComboBoxRenderer() {
			// setOpaque is not a ListCellRenderer method, so this call resolves to the enclosing
			// combo box, not to the renderer.
			setOpaque(true);
		}
		
		/**
		 * Implementation of ComboBoxRenderer
		 */
		@Override
		public JCheckBox getListCellRendererComponent(final JList<? extends JCheckBox> list,
			  final JCheckBox component, final int index, final boolean isSelected, final boolean cellHasFocus) {
			// The checkbox instance itself is returned as the cell, so colors are set on every
			// call to undo the highlight of a previously selected row.
			if (isSelected) {
				component.setBackground(list.getSelectionBackground());
				component.setForeground(list.getSelectionForeground());
			} else {
				component.setBackground(list.getBackground());
				component.setForeground(list.getForeground());
			}
			return component;
		}
	}

	public static String getI18nPrimary() {
		return i18nPrimary;
	}

	public static String getI18nSecondary() {
		return i18nSecondary;
	}

	public static String getI18nPrimaryRest() {
		return i18nPrimaryRest;
	}

	public static String getI18nSecondaryRest() {
		return i18nSecondaryRest;
	}

	public static String getI18nTertiaryRest() {
		return i18nTertiaryRest;
	}

	public static String getI18nQuaternaryRest() {
		return i18nQuaternaryRest;
	}
};
