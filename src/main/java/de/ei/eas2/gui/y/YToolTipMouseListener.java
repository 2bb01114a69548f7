/*
 * Mouse listener that switches the shared ToolTipManager to the configured initial and dismiss
 * delays while the pointer is over a component. It restores the previous values when the pointer
 * leaves.
 */
package de.ei.eas2.gui.y;

import de.ei.eas2.common.PropertyReader;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ToolTipManager;

public class YToolTipMouseListener
   implements
      MouseListener
{

   /**
    * Both values are seconds from the properties multiplied by 1000; for example, "5" gives 5000
    * ms.
    */
   static final int toolTipDelayInMillis = Integer.parseInt(PropertyReader.getToolTipDelay()) * 1000;
   static final int toolTipDurationInMillis = Integer.parseInt(PropertyReader.getToolTipDuration()) * 1000;

   // save and restore global system values
   private int initialDelay;
   private int dismissDelay;
 
   public void mouseClicked(final MouseEvent e)
   {
   }

   public void mousePressed(final MouseEvent e)
   {
   }

   public void mouseReleased(final MouseEvent e)
   {
   }

   public void mouseEntered(final MouseEvent e)
   {
      // The global values are saved before being overwritten so that mouseExited can restore them;
      // an exit with no earlier enter restores 0 for both delays.
      initialDelay = ToolTipManager.sharedInstance().getInitialDelay();
      dismissDelay = ToolTipManager.sharedInstance().getDismissDelay();
      ToolTipManager.sharedInstance().setInitialDelay(toolTipDelayInMillis);
      ToolTipManager.sharedInstance().setDismissDelay(toolTipDurationInMillis);
   }

   public void mouseExited(final MouseEvent e)
   {
      ToolTipManager.sharedInstance().setInitialDelay(initialDelay);
      ToolTipManager.sharedInstance().setDismissDelay(dismissDelay);
   }

}
