/*
 * Icon-only button whose image is loaded once from audit.png beside the class and shared by every
 * instance. Its tooltip comes from the localized message key Gui.Buttons.Audit.
 */
package de.ei.eas2.gui.y;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class YShowAuditLogButton
   extends
      JButton
   implements
      FocusListener
{

   // Localized output
   private static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());
   
   private static ImageIcon auditLogIcon = null;
 
   static
   {
      auditLogIcon = new ImageIcon(YShowAuditLogButton.class.getResource("audit.png"));
   }
   
   public YShowAuditLogButton()
   {
      setIcon(auditLogIcon);
      setMargin(new Insets(0, 0, 0, 0));
      setBorderPainted(false);
      setContentAreaFilled(false);
      setFocusPainted(false);
      setOpaque(false);
      // With margins, border, fill and focus painting all off, sizing the button to the icon's
      // width and height leaves only the image visible.
      setPreferredSize(new Dimension(auditLogIcon.getIconWidth(), auditLogIcon.getIconHeight()));
      setToolTipText(msg.getString("Gui.Buttons.Audit"));
      addFocusListener(this);
   }

   public void focusGained(final FocusEvent fe)
   {
   }

   public void focusLost(final FocusEvent fe)
   {
   }

}
