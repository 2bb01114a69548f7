/*
 * Panel laid out by RiverLayout, with that layout's extra left and right insets set to zero and
 * its top and bottom insets unchanged.
 */
package de.ei.eas2.gui.y;

import java.awt.Insets;

import javax.swing.JPanel;

import se.datadosen.component.RiverLayout;

public class YSubPanel
   extends
      JPanel
{
   
   public YSubPanel()
   {
      final RiverLayout rl = new RiverLayout();
      final Insets i = rl.getExtraInsets();
      i.left = 0;
      i.right = 0;
      rl.setExtraInsets(i);
      setLayout(rl);
   }
   
}
