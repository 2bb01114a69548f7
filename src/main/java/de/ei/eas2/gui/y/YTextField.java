/*
 * Text field that, when built with the two- or three-argument constructor, listens to its own
 * document. On every insert, remove or change it first runs the optional ValidityChecker, which
 * sets black text for valid input and red text plus a beep for invalid input. It then passes the
 * text to the optional ContentUpdater. Only one checker and one updater are held, and registering
 * again replaces the earlier one.
 */
package de.ei.eas2.gui.y;

import de.ei.eas2.common.Helper;
import de.ei.eas2.gui.ContentUpdater;
import de.ei.eas2.gui.ValidityChecker;

import java.awt.Color;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class YTextField
   extends
      JTextField
   implements
      DocumentListener
{

   private ValidityChecker vCheck = null;
   private ContentUpdater cUpdate = null;
   
   /**
    * This constructor creates a disabled field and registers no document listener, so checkers and
    * updaters never run for it.
    */
   public YTextField(final int columns)
   {
      super(columns);
      setEnabled(false);
   }
   
   public YTextField(final int columns, final boolean editable)
   {
      super(columns);
      setEditable(editable);
      setBackground(Color.WHITE);
      getDocument().addDocumentListener(this);
   }
 
   public YTextField(final int columns, final boolean editable, final String dflt)
   {
      this(columns, editable);
      // This runs before anything can be registered, so the default text is neither validated nor
      // passed to an updater.
      setText(dflt);
   }
   
   /**
    * After the text is replaced, the caret moves to position 0 so that the start of a long value
    * stays visible.
    */
   public void setText(final String t)
   {
      super.setText(t);

      // set the left-most part visible
      super.setCaretPosition(0);
   }
   
   public void registerValidityChecker(final ValidityChecker vc)
   {
      vCheck = vc;
   }
   
   public void registerContentUpdater(final String nam, final ContentUpdater cu)
   {
      cUpdate = cu;
   }
   
   public void changedUpdate(final DocumentEvent event)
   {
      checkValidity();
      updateContent();
   }

   public void insertUpdate(final DocumentEvent event)
   {
      checkValidity();
      updateContent();
   }

   public void removeUpdate(final DocumentEvent event)
   {
      checkValidity();
      updateContent();
   }

   private void checkValidity()
   {
      if (vCheck == null)
      {
         return;
      }
      if (vCheck.checkValidity(this, getText()))
      {
         setForeground(Color.BLACK);
      }
      else
      {
         setForeground(Color.RED);
         Helper.beep();
      }
   }
   
   private void updateContent()
   {
      if (cUpdate == null)
      {
         return;
      }
      cUpdate.updateContent(getText());
   }

}
