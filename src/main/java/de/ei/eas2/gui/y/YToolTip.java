/*
 * Tooltip that, while its window has focus, closes on Escape and stays up for ten minutes on F2;
 * both keys work by adjusting the shared ToolTipManager. The first instance sets the manager's
 * reshow delay to 20 ms, and the static flag makes that happen only once per class load. The delay
 * and duration are read from properties given in seconds.
 */
package de.ei.eas2.gui.y;

import de.ei.eas2.common.PropertyReader;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;

public class YToolTip
   extends
      JToolTip
{
   
   /**
    * Property values are whole seconds multiplied by 1000; for example, "2" gives 2000 ms. A
    * non-numeric value throws during class initialization.
    */
   static final int toolTipDelayInMillis = Integer.parseInt(PropertyReader.getToolTipDelay()) * 1000;
   static final int toolTipDurationInMillis = Integer.parseInt(PropertyReader.getToolTipDuration()) * 1000;
   /**
    * 60 * 10000 is 600000 ms, which is ten minutes.
    */
   static final int tenMinutesInMillis = 60 * 10000;
   
   private static boolean ttmInitialized = false; 
   
   // simple attribute item used for actions
   JComponent c = null;
   
   // constructor
   public YToolTip(final JComponent c)
   {
      super();
      
      // The owning component is kept so the key actions can address synthetic mouse events to it.
      this.c = c;
      
      if (!ttmInitialized)
      {
         initialize();
      }

      // add ESCape instantaneously close any active tool tip
      getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "dismiss");
      getActionMap().put("dismiss", new EscAction());
      
      // add F2 long life
      getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "lock");
      getActionMap().put("lock", new F2Action());
   } 

   @Override
   public void setTipText(String text)
   {
      super.setTipText(text);
   }
   
   protected class EscAction
      extends
         AbstractAction
   {
      public void actionPerformed(final ActionEvent event)
      {
         // immediate dismiss
         ToolTipManager.sharedInstance().setDismissDelay(toolTipDelayInMillis);
         // Passing a synthetic event to the manager's mousePressed handler hides the visible
         // tooltip.
         ToolTipManager.sharedInstance().mousePressed(new MouseEvent(c, 501, 0, 0, 0, 0, 0, false));
      }
   }
 
   protected class F2Action
      extends
         AbstractAction
   {
      public void actionPerformed(final ActionEvent event)
      {
         // long before dismiss
         ToolTipManager.sharedInstance().setDismissDelay(tenMinutesInMillis);
         final Point p = c.getMousePosition();
         // Replaying a mouse move at the current pointer position makes the manager show the
         // tooltip again, now under the ten-minute dismiss delay.
         ToolTipManager.sharedInstance().mouseMoved(new MouseEvent(c, 503, 0, 0, p.x, p.y, 0, false));
      }
   }

   // method for initializing only once
   public static void initialize()
   {
      ToolTipManager.sharedInstance().setReshowDelay(20);
      ttmInitialized = true;
   }

}
