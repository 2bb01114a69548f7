/*
 * Label that shows one of three states (ok, not ok, unknown) as an icon, and keeps an error
 * message only in the not-ok state. The three icons are loaded once from PNG resources beside the
 * class and shared by all labels. The optional StateDetails object is stored separately, and none
 * of the state setters reads or clears it.
 */
package de.ei.eas2.gui.y;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class YStateHoldingLabel
   extends
      JLabel
{

   private static final ImageIcon okIcon;
   private static final ImageIcon notOkIcon;
   private static final ImageIcon unknownIcon;
   
   static
   {
      okIcon = new ImageIcon(YStateHoldingLabel.class.getResource("ok.png"));
      notOkIcon = new ImageIcon(YStateHoldingLabel.class.getResource("notok.png"));
      unknownIcon = new ImageIcon(YStateHoldingLabel.class.getResource("unknown.png"));
   }
  
   // Marker for additional state details attached to the label
   public interface StateDetails { boolean isOk(); };
   
   // internal state     
   private String errorMessage = null;

   private StateDetails stateDetails = null;
   
   /**
    * Every new label starts in the unknown state.
    */
   public YStateHoldingLabel()
   {
      setStateToUnknown();
   }
   
   public void setStateToOk()
   {
      setIcon(okIcon);
      errorMessage = null;
   }
   
   public void setStateToNotOk(final String errorMessage)
   {
      setIcon(notOkIcon);
      // The message is stored exactly as given, including null; setStateToOk and setStateToUnknown
      // both reset it to null.
      this.errorMessage = errorMessage;
   }

   public void setStateToUnknown()
   {
      setIcon(unknownIcon);
      errorMessage = null;
   }

   public String getErrorMessage()
   {
      return errorMessage;
   }
   
   public void addStateDetails(final StateDetails details)
   {
      stateDetails = details;
   }
   
   public StateDetails getStateDetails()
   {
      return stateDetails;
   }
   
}
