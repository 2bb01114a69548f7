/*
 * One check that reports whether an object is valid, given a description.
 */
package de.ei.eas2.gui;

public interface ValidityChecker {

   public boolean checkValidity(Object o, String description);

}
