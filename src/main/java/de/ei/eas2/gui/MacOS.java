/*
 * Hooks the desktop About and Quit actions: About opens the about dialog, and Quit runs the close
 * routine handed to the constructor.
 */
package de.ei.eas2.gui;

import java.awt.Desktop;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;

public final class MacOS implements AboutHandler, QuitHandler {

   private Runnable closeFunction =null;
   
   public MacOS(Runnable closeFunction){
      // Asks Swing to show menu bars in the screen's top menu bar instead of inside the window.
      System.setProperty("apple.laf.useScreenMenuBar", "true");
      Desktop.getDesktop().setAboutHandler(this);
      Desktop.getDesktop().setQuitHandler(this);
      this.closeFunction=closeFunction;
   }

   @Override
   public void handleAbout(AboutEvent e) {
      new DialogAbout();
   }

   @Override
   public void handleQuitRequestWith(QuitEvent e, QuitResponse response) {
      // The whole quit goes to the stored routine, which in GuiMain disposes the window, logs out
      // and exits.
      this.closeFunction.run();
   }
   
}
