/*
 * Line-wrapping text area whose text is exchanged with tabs and line breaks written as <tab> and
 * <br> tokens. getText encodes them and setText decodes them.
 */
package de.ei.eas2.gui.y;

import java.awt.Color;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

public final class YTextArea extends JTextArea
{

   public YTextArea(final int rows, final int columns, final boolean editable)
   {
      super(rows, columns);
      setLineWrap(true);
      setEditable(editable);
      if (editable)
      {
    	  setBorder(new EtchedBorder(Color.WHITE, Color.GRAY));
      }
      else
      {
    	  setBorder(new JTextField().getBorder());
      }
      // Editable areas get an etched border, and read-only areas borrow a text field's border; the
      // borrowed font makes the area match single-line fields.
      setFont(new JTextField().getFont());
   }
 
   /**
    * For example, "a\tb\r\nc" is returned as "a<tab>b<br>c", because carriage returns are dropped;
    * a literal "<br>" passed to setText comes back as a line break.
    */
   @Override
   public String getText()
   {
      // Encode tabs and line breaks as markup tokens
      return super.getText().replace("\t", "<tab>").replace("\n", "<br>").replace("\r", "");
   }
   
   @Override
   public void setText(final String text)
   {
      if (text != null)
      {
         super.setText(text.replace("<br>", "\n").replace("<tab>", "\t"));
      }
      else
      {
         super.setText(text);
      }
   }
   
}
