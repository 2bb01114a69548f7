/*
 * Base for building a table row's tooltip as an HTML string. Subclasses implement
 * createToolTipText and assemble the text with the protected helpers, each of which appends one
 * fragment to a StringBuilder the caller supplies. The caller must pair the begin and end helpers
 * itself, for example appendHtmlBegin before the content and appendHtmlEnd after it, because
 * nothing checks their order.
 */
package de.ei.eas2.gui.y;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;

public abstract class YToolTipTextFactory
{

   // Localized output
   protected static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

   // base class method used for main content
   public abstract String createToolTipText(final Object rowObject);
   
   // utility methods used for html supported text
   protected void appendHtmlBegin(final StringBuilder sb)
   {
      sb.append("<html>");
   }
   
   protected void appendHtmlEnd(final StringBuilder sb)
   {
      sb.append("</html>");
   }
   
   protected void appendTableBegin(final StringBuilder sb)
   {
      sb.append("<table border=1 cellspacing=0>");
   }
   
   protected void appendTableEnd(final StringBuilder sb)
   {
      sb.append("</table>");
   }
   
   protected void appendTableHeading(final StringBuilder sb, final String... heading)
   {
      sb.append("<tr>");
      for (String h : heading)
      {
         sb.append("<th>");
         sb.append(h);
         sb.append("</th>");
      }
      sb.append("</tr>");
   }
   
   protected void appendTableRow(final StringBuilder sb, final String... row)
   {
      sb.append("<tr>");
      for (int i = 0; i <row.length; i++)
      {
         String r = row[i];
         // Every cell except the first is bold and blue, so a row ("Size", "12") shows a plain
         // label followed by a highlighted value.
         if (i > 0)
         {
            r = "<b><font color='blue'>" + r + "</font></b>";
         }
         sb.append("<td>");
         sb.append(r);
         sb.append("</td>");
      }
      sb.append("</tr>");
   }
   
   protected void appendTextHeading(final StringBuilder sb, final String heading)
   {
      sb.append("<h4>");
      sb.append(heading);
      sb.append("</h4>");
   }
   
   protected void appendKeyValuePair(final StringBuilder sb, final String key, final Object value)
   {
      // A pair with a null key or a null value is skipped entirely; otherwise five non-breaking
      // spaces follow it to separate it from the next pair.
      if ((key == null) || (value == null))
      {
         return;
      }
      sb.append(key);
      sb.append(":&nbsp;<b><font color='blue'>");
      sb.append(value);
      sb.append("</font></b>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
   }
 
   protected void appendPlainText(final StringBuilder sb, final String text)
   {
      sb.append(text);
   }
    
   protected void appendNewLine(final StringBuilder sb)
   {
      sb.append("<br>");
   }
 
   protected void appendHelpText(final StringBuilder sb)
   {
      sb.append("<hr/><i><font color='purple'>");
      // The localized help text is set in purple italics below a horizontal rule.
      sb.append(msg.getString("Gui.ToolTips.General.HelpText"));
      sb.append("</font></i>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
   }
   
}
