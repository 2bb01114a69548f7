/*
 * Information dialog: forwards parent, title and message to YMessageBox with the information
 * message type fixed.
 */
package de.ei.eas2.gui.y;

import java.awt.Component;

import javax.swing.JOptionPane;

public final class YMessageBoxInfo
   extends
      YMessageBox
{
   public YMessageBoxInfo
      (
         final Component parent,
         final String title,
         final String msg
      )
   {
      super(parent, title, msg, JOptionPane.INFORMATION_MESSAGE);
   }
   
}
