/*
 * Warning dialog: forwards parent, title and message to YMessageBox with the warning message type
 * fixed.
 */
package de.ei.eas2.gui.y;

import java.awt.Component;

import javax.swing.JOptionPane;

public class YMessageBoxWarning
   extends
      YMessageBox
{

   public YMessageBoxWarning
      (
         final Component parent,
         final String title,
         final String msg
      )
   {
      super(parent, title, msg, JOptionPane.WARNING_MESSAGE);
   }
 
}
