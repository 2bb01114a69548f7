package de.ei.eas2.gui;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

@SuppressWarnings("serial")
public class MainMenu extends JMenuBar implements ActionListener {

   private JMenuItem aboutItem;
   private JMenuItem exitItem;
   private final Runnable closeGui;
   private static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

   /**
    * @param closeGui the close path of the window the menu belongs to, as MacOS takes it
    */
   public MainMenu(Runnable closeGui) {
      this.closeGui = closeGui;

      // Menu title is fixed text, not localized like its items.
      JMenu m = new JMenu("e-AS2 GUI");
      aboutItem = new JMenuItem(msg.getString("Gui.MainMenu.About"));
      aboutItem.addActionListener(this);
      m.add(aboutItem);
      m.addSeparator();
      exitItem = new JMenuItem(msg.getString("Gui.MainMenu.Exit"));
      exitItem.addActionListener(this);
      m.add(exitItem);
      add(m);
   }
   
   @Override
   public void actionPerformed(ActionEvent e) {
      // AboutDialog
      if (e.getSource().equals(aboutItem)){
         new DialogAbout();
         return;
      }
      // Exit
      if (e.getSource().equals(exitItem)){
         // Routes through the window's close path: the launcher stores its server list, the GUI logs out.
         closeGui.run();
         return;
      }
   }
}
