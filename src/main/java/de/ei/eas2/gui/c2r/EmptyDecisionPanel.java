/*
 * A DecisionPanel that adds no behavior of its own to the base class.
 */
package de.ei.eas2.gui.c2r;

public class EmptyDecisionPanel extends DecisionPanel {

}
