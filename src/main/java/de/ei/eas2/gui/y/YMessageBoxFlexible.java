/*
 * Message box whose message type, option list and initially selected option are all chosen by the
 * caller; getValue then returns the raw value held by opt.
 */
package de.ei.eas2.gui.y;

import java.awt.Component;

public class YMessageBoxFlexible
   extends
      YMessageBox
{

   public YMessageBoxFlexible
      (
         final Component parent,
         final String title,
         final String msg,
         final int type,
         final Object[] options,
         final Object initial
      )
   {
      super(parent, title, msg, type, options, initial);
   }
   
   public Object getValue()
   {
      return opt.getValue();
   }
   
}
