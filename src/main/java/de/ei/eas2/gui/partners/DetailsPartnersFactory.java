/*
 * Picks the connect or enterprise partner details panel from the server edition flag, which is
 * checked again on every call.
 */
package de.ei.eas2.gui.partners;

import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.gui.GuiMain;

public class DetailsPartnersFactory {
  
  
  /**
   * requestedTabIndex and dup reach only the enterprise panel, while
   * forceConnectionParametersEditable reaches only the connect panel.
   */
  protected static DetailsPartnersBase newPartnerDetails(Partner p, int requestedTabIndex,boolean dup,boolean forceConnectionParametersEditable) {
    if (GuiMain.getSrvCss().isConnectVersion()) {
      return new DetailsPartnersConnect(p,forceConnectionParametersEditable);
    }
    return new DetailsPartnersEnterprise(p, requestedTabIndex,dup);    
  }

  protected static DetailsPartnersBase newPartnerDetails() {
    if (GuiMain.getSrvCss().isConnectVersion()) {
      return new DetailsPartnersConnect();
    }
    return new DetailsPartnersEnterprise();    
  }

  
  /**
   * In the connect edition this returns null, so callers must handle a null panel.
   */
  protected static DetailsPartnersBase newPartnerDetails(Transaction t) {
    if (GuiMain.getSrvCss().isConnectVersion()) {
      // not implemented
      return null;
    } else {
      return new DetailsPartnersEnterprise(t);
    }
  }
  
}
