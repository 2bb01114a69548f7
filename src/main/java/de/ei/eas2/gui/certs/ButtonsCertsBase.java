/*
 * Abstract button panel that recomputes its enabled states and exposes its Swing container.
 */
package de.ei.eas2.gui.certs;

import java.awt.Container;

public abstract class ButtonsCertsBase {

    abstract public void setButtonsEnabled();

    abstract public Container getContainer();

}
