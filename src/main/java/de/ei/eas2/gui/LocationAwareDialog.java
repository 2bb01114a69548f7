package de.ei.eas2.gui;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class LocationAwareDialog  extends JDialog {

   /**
    * Every dialog that must be placed by LocationManager needs to be built on this class.
    */
   public LocationAwareDialog(JFrame owner, String title, boolean modal) {
      super(owner, title, modal);
   }

   @Override
   public void setVisible(boolean value) {
      // Push and pop must stay paired: only a hidden dialog that shows pushes, and only a showing
      // dialog that hides pops, one entry, regardless of which dialog it was.
      if (value && !isVisible())
         LocationManager.push(this);
      else if (!value && isVisible())
         LocationManager.pop();

      super.setVisible(value);
   }
}
