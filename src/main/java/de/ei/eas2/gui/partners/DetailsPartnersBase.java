/*
 * Defines what every partner details panel provides: a container to show, conversion between form
 * fields and a Partner, and a validation step that reports errors against a dialog; optional hooks
 * default to doing nothing, false or -1. It also supplies a ring-shaped focus order and a
 * listener. The ring is built by calling addComponent in order and then finish once. The listener
 * focuses the policy's default component when the panel is added to a shown hierarchy.
 */
package de.ei.eas2.gui.partners;

import de.ei.eas2.db.Partner;
import de.ei.eas2.db.PartnerStatus;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.HashMap;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public abstract class DetailsPartnersBase {

  public abstract Container getContainer();
  public abstract Partner getValues();
  public abstract void setValues(Partner p);
  /**
   * Default does nothing; subclasses that display partner statistics override it.
   */
  public void setStatistics(PartnerStatus ps) {  }
  public abstract boolean verifyDialog(JDialog parent);
  
  public boolean isReleaseTransactionsOnSave() { return false; }
  
  /**
   * The base default of -1 means there is no selected tab index to report.
   */
  public int getCurrentlySelectedDetailsTab() { return -1; }
  public boolean isPartnerConfiguredForSmtp() { return false; }
  
  
  /**
   * The maps stay null until the first addComponent, so getComponentAfter or getComponentBefore
   * before any add would throw a NullPointerException.
   */
  protected class MyFocusTraversalPolicy extends FocusTraversalPolicy {

    private HashMap<Component,Component> travNext = null;
    private HashMap<Component,Component> travPrev = null;
    private Component currentComponent = null;
    private Component firstComponent = null;
    private Component lastComponent = null;

    public MyFocusTraversalPolicy() {
      super();
    }

    public Component getFirstComponent(Container c) {
      return firstComponent;
    }

    public Component getLastComponent(Container c) {
      return lastComponent;
    }

    public void addComponent(Component c) {
      if (c==null) return;
      // The first call makes c both first and current, so it briefly maps c to itself. Adding A
      // then B gives travNext {A:B} and travPrev {A:A, B:A}; finish then rewrites travPrev A to B.
      if (travNext==null) {
        this.travNext = new HashMap<>();
        this.travPrev = new HashMap<>();
        this.currentComponent = c;
        this.firstComponent = c;
      }
      this.travNext.put(currentComponent, c);
      this.travPrev.put(c, currentComponent);
      this.currentComponent = c;
    }

    /**
     * Requires at least one prior addComponent call. With a single component A, both maps end up
     * sending A to A.
     */
    public void finish() {
      this.lastComponent = currentComponent;
      travNext.put(lastComponent, firstComponent);
      travPrev.put(firstComponent, lastComponent);
    }

    /**
     * Skips disabled or hidden components; if none in the ring is enabled and visible this loops
     * forever, and a component not in the ring continues from the first (or, backwards, the last).
     */
    public Component getComponentAfter(Container c, Component current) {
      Component tmp = current;
      do {
        tmp = travNext.getOrDefault(tmp, firstComponent);
      } while (!tmp.isEnabled() || !tmp.isVisible());
      return tmp;
    }

    /**
     * Mirrors getComponentAfter by walking travPrev, and falls back to the last component for
     * unknown components.
     */
    public Component getComponentBefore(Container c, Component current) {
      Component tmp = current;
      do {
        tmp = travPrev.getOrDefault(tmp, lastComponent);
      } while (!tmp.isEnabled() || !tmp.isVisible());
      return tmp;
    }

    /**
     * Returns the first added component even if it is disabled or hidden.
     */
    public Component getDefaultComponent(Container c) {
      return getFirstComponent(c);
    }
  }


  // focus traversal mechanics: focus the default component once the panel is shown
  protected class MyAncestorListener implements AncestorListener {
    private JPanel panel = null;

    public MyAncestorListener(JPanel panel) {
      super();
      this.panel = panel;
    }

    public void ancestorMoved(AncestorEvent e) {
    }
    public void ancestorRemoved(AncestorEvent e) {
    }    
    /**
     * Fires when the panel joins a displayed hierarchy; the panel must already have a policy whose
     * default component is non-null.
     */
    public void ancestorAdded(AncestorEvent e) {
      panel.getFocusTraversalPolicy().getDefaultComponent(panel).requestFocus();
    }
  }
}
