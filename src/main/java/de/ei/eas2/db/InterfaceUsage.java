/*
 * Declares six int-valued getters: two for primary and secondary interfaces, and four for numbered
 * REST interfaces.
 */
package de.ei.eas2.db;

public interface InterfaceUsage {

	public int getPrimaryInterfaceUsed();

	public int getSecondaryInterfaceUsed();

	public int getPrimaryRestInterfaceUsed();

	public int getSecondaryRestInterfaceUsed();

	public int getTertiaryRestInterfaceUsed();

	public int getQuaternaryRestInterfaceUsed();

}
