package de.ei.eas2.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.util.Stack;

import javax.swing.JDialog;

/**
 * The <code>LocationManager</code> manages the location of each new Dialog opened.
 *
 */
public class LocationManager {

   private static Stack<Component> components = new Stack<>();

   /*
    * Places the dialog offset from the last opened dialog, or from the
    * top-level ancestor if no dialog is open.
    */
   public static void push(JDialog d) {
      // Stays null if the dialog has no parent and no dialog is open; the location is then left
      // unchanged.
      Point p = null;
      Container parentContainer = d.getParent();

      // Ends with the location of the topmost ancestor, normally the main window.
      while (parentContainer != null) {
         p = parentContainer.getLocation();
         parentContainer = parentContainer.getParent();
      }

      // An open dialog takes precedence over the ancestor, so nested dialogs cascade.
      if (!components.empty()) {
         p = components.peek().getLocation();
      }

      if (p != null) {
         // Offset of 40 pixels, e.g. a parent at (100,50) places the dialog at (140,90).
         p.x += 40;
         p.y += 40;
         d.setLocation(p);
      }

      components.push(d);
   }

   public static void pop() {
      // Throws EmptyStackException when called without a matching push.
      components.pop();
   }

}
