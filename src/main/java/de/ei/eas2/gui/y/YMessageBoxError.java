/*
 * Error dialog: passes parent, title and message to YMessageBox with the error message type fixed.
 */
package de.ei.eas2.gui.y;

import java.awt.Component;

import javax.swing.JOptionPane;

public final class YMessageBoxError
   extends
      YMessageBox
{
   public YMessageBoxError
      (
         final Component parent,
         final String title,
         final String msg
      )
   {
      super(parent, title, msg, JOptionPane.ERROR_MESSAGE);
   }
   
}
