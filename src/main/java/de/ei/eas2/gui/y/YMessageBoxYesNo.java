/*
 * Question dialog with Yes and No buttons; userChoseYes reads the selected option from opt.
 */
package de.ei.eas2.gui.y;

import java.awt.Component;

import javax.swing.JOptionPane;

public class YMessageBoxYesNo
   extends
      YMessageBox
{

   public YMessageBoxYesNo
      (
         final Component parent,
         final String title,
         final String msg
      )
   {
      super(parent, title, msg, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
   }
   
   public boolean userChoseYes()
   {
      // A null value counts as No; otherwise the value is cast to Integer and compared with
      // YES_OPTION.
      if (opt.getValue() == null)
      {
         return false;
      }
      else
      {
         final int res = (Integer) opt.getValue();
         return (res == JOptionPane.YES_OPTION);
      }
   }
      
}
